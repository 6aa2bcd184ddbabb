/*
 * Holds a table's name, whether it exists and its row count, plus an optional exception, and
 * formats them as one line of a report.
 */
package com.misaza.songbook.activities;

/**
 * What SongFacade.tableTest found of one table, for the error reports.
 */
public class TableTestInfo {
    String tableName;
    boolean exists;
    int count;
    Exception exception;

    public TableTestInfo(String tableName, boolean exists, int count) {
        this.tableName = tableName;
        this.exists = exists;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * For example, "t_song", true and 6 give "t_song exists-true count-6\n"; a set exception is
     * added after a space, before the newline.
     */
    public String getString() {
        return tableName + " exists-" + exists + " count-" + count
                + (exception == null ? "" : " " + exception) + "\n";
    }
}
