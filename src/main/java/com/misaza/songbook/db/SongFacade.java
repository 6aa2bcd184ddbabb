/*
 * Provides data access for songs in SQLite through a plain song table and two FTS4 tables, f_song
 * over title and text and t_song over title only, which serve prefix searches with highlighted
 * snippets. Read methods set fullObj, run a query that stores its result in the shared cursor,
 * drain it with nextSong, then close the cursor. Because cursor and fullObj are instance fields,
 * one read must finish before the next starts. fullObj must be set before the query runs, since it
 * decides which columns are selected. Writes go through songToValues, and edit can also copy the
 * favorite flag into the search tables.
 */
package com.misaza.songbook.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.misaza.songbook.activities.TableTestInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SongFacade {
    SQLiteDatabase db;
    /**
     * Result of the most recent query; each read replaces it, and the reading method closes it
     * after draining.
     */
    Cursor cursor;
    static String tableName = "song";
    /**
     * Decides whether the list queries add _data, _tonality and _fav and whether nextSong reads
     * them; it stays null until a read method sets it.
     */
    Boolean fullObj;

    public SongFacade(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Column order matters: SELECT * in find and findByNumber relies on _id, _number and _title
     * being columns 0 to 2, which nextSong reads by position.
     */
    public static String createTable() {
        return "CREATE TABLE " + tableName
                + " ( _id INTEGER PRIMARY KEY, _number INTEGER, _title TEXT, _data TEXT, _tonality TEXT, _fav INTEGER);";
    }

    //read

    public List<Song> getAll() {
        return getAll(false);
    }

    public List<Song> getAll(boolean full) {
        fullObj = full;
        Song song;
        findAll();
        List<Song> songs = new ArrayList<>();
        // nextSong(false, full) takes the title from column 2; with full, it also reduces _data to
        // letters and spaces.
        while ((song = nextSong(false, full)) != null) {
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    public List<Song> getAllFavorite() {
        return getAllFavorite(false);
    }

    public List<Song> getAllFavorite(boolean full) {
        fullObj = full;
        Song song;
        findAllFavorite();
        List<Song> songs = new ArrayList<>();
        while ((song = nextSong(false, full)) != null) {
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    /**
     * Searches f_song when filterDV is true and t_song otherwise; because fullObj is false,
     * results hold only id, number and a snippet-based title. Each timing is printed in whole
     * milliseconds, e.g. 2,500,000 ns prints 2.
     */
    public List<Song> findSongs(String textFilter, boolean onlyFav, boolean filterDV) {
        Song song;
        fullObj = false;
        long startTime = System.nanoTime();
        long endTime = System.nanoTime();
        long duration = (endTime - startTime) / 1000000;
        System.out.println(duration);

        startTime = System.nanoTime();
        if (filterDV) {
            filterF(textFilter, onlyFav);

        } else {
            filterT(textFilter, onlyFav);
        }
        endTime = System.nanoTime();
        duration = (endTime - startTime) / 1000000;
        System.out.println(duration);

        startTime = System.nanoTime();
        List<Song> songs = new ArrayList<>();
        // filterDV doubles as nextSong's full flag, so text-search rows can fall back to the title
        // plus a text snippet, which only f_song queries supply in column 4.
        while ((song = nextSong(true, filterDV)) != null) {
            songs.add(song);
        }
        endTime = System.nanoTime();
        duration = (endTime - startTime) / 1000000;
        System.out.println(duration);

        cursor.close();
        return songs;
    }

    public Song get(Integer id) {
        fullObj = true;
        Song song;
        find(id);
        // _id is the primary key, so at most one row matches; nextSong gives null when none does.
        song = nextSong();
        cursor.close();
        return song;
    }

    public Song getByNumber(Integer number) {
        fullObj = true;
        Song song;
        // _number is not unique in the schema, so only the first matching row is returned, or null
        // if none matches.
        findByNumber(number);
        song = nextSong();
        cursor.close();
        return song;
    }

    //utils

    //fullText index
    public void createFVT() {
        db.execSQL("DROP TABLE IF EXISTS f_song;");
        // This column order fixes the snippet column indices used in filterF: 1 is _title and 2 is
        // _data. _id and _fav are copied so that results map back to songs and can be limited to
        // favorites.
        db.execSQL("CREATE VIRTUAL TABLE f_song USING FTS4(tokenize=unicode61,_number,_title,_data,_id,_fav);");
        // Copies the song table as it is now; later rows reach search only when this runs again,
        // and _fav changes arrive only through edit(song, Boolean).
        db.execSQL("INSERT INTO f_song SELECT _number,_title,_data,_id,_fav FROM " + tableName + ";");
    }

    //titleIndex
    public void createTVT() {
        db.execSQL("DROP TABLE IF EXISTS t_song;");
        db.execSQL("CREATE VIRTUAL TABLE t_song USING FTS4(tokenize=unicode61,_number,_title,_id,_fav);");
        db.execSQL("INSERT INTO t_song SELECT _number,_title,_id,_fav FROM " + tableName + ";");
    }

    private void filterF(String filter, boolean onlyFav) {
        // The last two snippet arguments are the column and the token count, giving up to 18
        // tokens of the title and 16 of the text, with matches wrapped in <b>. The ORDER BY uses
        // the start of offsets(), whose first number is the column of the first match, so title
        // hits ('1 ...') sort before text hits ('2 ...'), then by song number.
        String query = "SELECT _id,_number,_title," +
                "snippet(f_song, '<b>', '</b>', '...',1,18) as t_snippet," +
                "snippet(f_song, '<b>', '</b>', '...',2,16) as d_snippet" +
                " FROM f_song WHERE " +
                (onlyFav ? "_fav = 1 AND " : "") +
                "f_song MATCH ?" +
                " ORDER BY substr(offsets(f_song),0,6), _number LIMIT 1000";
        // The quoted filter with a trailing * is a phrase query whose last word matches as a
        // prefix, e.g. "lord*". A quote in the filter would end the phrase, so it becomes a space.
        cursor = db.rawQuery(query, new String[]{"\"" + filter.replace("\"", " ") + "*\""});
    }

    private void filterT(String filter, boolean onlyFav) {

        // Same search over titles only, so its rows have no column 4.
        String query = "SELECT _id,_number,_title," +
                "snippet(t_song, '<b>', '</b>', '...',1,18) as t_snippet" +
                " FROM t_song WHERE " +
                (onlyFav ? "_fav = 1 AND " : "") +
                "t_song MATCH ?" +
                " ORDER BY substr(offsets(t_song),0,6), _number LIMIT 1000";
        cursor = db.rawQuery(query, new String[]{"\"" + filter.replace("\"", " ") + "*\""});
    }

    private void findAll() {
        // Without fullObj only id, number and title are selected, which keeps list loading light.
        String query = "SELECT _id,_number,_title" +
                (fullObj ? ",_data, _tonality, _fav" : "") +
                " FROM " + tableName +
                " ORDER BY _number";
        cursor = db.rawQuery(query, null);

    }

    private void findAllFavorite() {
        String query = "SELECT _id,_number,_title" +
                (fullObj ? ",_data, _tonality, _fav" : "") +
                " FROM " + tableName +
                " WHERE _fav = 1 ORDER BY _number";
        cursor = db.rawQuery(query, null);

    }

    private void find(Integer id) {
        // The Integer is appended as text, e.g. id 7 gives WHERE _id =7.
        String query = "SELECT * FROM " + tableName + " WHERE _id =" + id;
        cursor = db.rawQuery(query, null);
    }

    private void findByNumber(Integer number) {
        String query = "SELECT * FROM " + tableName + " WHERE _number =" + number;
        cursor = db.rawQuery(query, null);
    }

    public Song nextSong() {
        return nextSong(false);
    }

    public Song nextSong(boolean withSnippets) {
        return nextSong(withSnippets, false);
    }

    public Song nextSong(boolean withSnippets, boolean full) {
        Song song;
        // Returns null once the cursor is exhausted, which ends the callers' loops; the cursor is
        // not closed here.
        if (cursor.moveToNext()) {
            song = new Song();
            song.setId(cursor.getInt(0));
            song.setNumber(cursor.getInt(1));
            String tSnippet;
            String dSnippet;
            if (withSnippets == false) {
                song.setTitle(cursor.getString(2));
            } else {
                tSnippet = "";
                dSnippet = "";
                try {
                    // Column 3 holds the title snippet in search queries; if the read throws, the
                    // empty default stays.
                    tSnippet = cursor.getString(3);
                } catch (Exception e) {
                }
                // Title-only searches always use the snippet; text searches use it only when the
                // title matched, e.g. searching grace in Amazing Grace shows Amazing <b>Grace</b>.
                if (!full || tSnippet.contains("<b>")) {
                    song.setTitle(tSnippet);
                } else {
                    // no match in the title: show the title with the text snippet below it
                    try {
                        dSnippet = cursor.getString(4);
                    } catch (Exception e) {
                    }
                    // $, # and % in the text snippet become spaces.
                    dSnippet = dSnippet.replaceAll("[$#%]", " ");
                    song.setTitle(cursor.getString(2) + "<br/><small>" + dSnippet + "</small>");
                }
            }

            if (fullObj) {
                // Looked up by name because column positions differ between SELECT * and the
                // findAll column list.
                song.setTonality(cursor.getString(cursor.getColumnIndex("_tonality")));
                song.setFavorite(cursor.getInt(cursor.getColumnIndex("_fav")) == 1);
                try {
                    if(full){
                        // With full, each run of non-letters becomes a single space after a
                        // leading space, so 'Oh, Lord!' becomes ' Oh Lord '.
                        song.setData(" " + cursor.getString(cursor.getColumnIndex("_data")).replaceAll("[^\\p{L}]+", " "));
                    } else {
                        song.setData(cursor.getString(cursor.getColumnIndex("_data")));
                    }
                } catch (Exception e) {
                    // A failed data read is printed and the song keeps no data, but the row is
                    // still returned.
                    System.err.println(  e );
                }

            }

        } else
            song = null;

        return song;
    }

    //create
    public void create(Song song) {
        long newRowId = db.insert(tableName, null, songToValues(song));
        // The row id from insert, which is -1 on failure, is written back into the song.
        song.setId((int) newRowId);
    }

    //update
    public void edit(Song song, Boolean updateFavItem) {
        // Updates by _id; on Lollipop and later the favorite flag is then copied into t_song and
        // f_song so favorite-only searches match.
        db.update(tableName, songToValues(song), "_id=" + song.getId(), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ContentValues values = new ContentValues();
            values.put("_fav", song.getFavorite() ? 1 : 0);
            db.update("t_song", values, "_id=" + song.getId(), null);
            db.update("f_song", values, "_id=" + song.getId(), null);
        }
    }

    public void edit(Song song) {
        db.update(tableName, songToValues(song), "_id=" + song.getId(), null);
    }

    private ContentValues songToValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("_id", song.getId());
        values.put("_number", song.getNumber());
        values.put("_title", song.getTitle());
        values.put("_fav", song.getFavorite() ? 1 : 0);
        values.put("_tonality", song.getTonality());
        values.put("_data", song.getData());
        return values;
    }

    /**
     * Expects a JSON array [id, number, title, data, tonality], e.g. [5,12,"Hymn","text","G"]
     * gives id 5 and number 12. On a parse error the trace is printed and a partly filled Song is
     * returned. The favorite flag is not read.
     */
    public static Song stringToSong(String song) {
        Song s = new Song();
        try {
            JSONArray jArray = new JSONArray(song);
            s.setId(jArray.getInt(0));
            s.setNumber(jArray.getInt(1));
            s.setTitle(jArray.getString(2));
            s.setData(jArray.getString(3));
            s.setTonality(jArray.getString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public void close() {
        db.close();
    }

    /**
     * The parameter shadows the static tableName, so both queries use the argument.
     */
    public TableTestInfo tableTest(String tableName) {
        boolean tableExists = false;
        // -1 means the table is missing or its count was not read.
        int count = -1;
        TableTestInfo tti;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            if (cursor.moveToNext()) {
                tableExists = cursor.getString(0).equals(tableName);
            }
            cursor.close();
            if (tableExists) {
                cursor = db.rawQuery("SELECT count(*) FROM " + tableName, null);
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
            return new TableTestInfo(tableName, tableExists, count);
        } catch (Exception e) {
            tti = new TableTestInfo(tableName, tableExists, count);
            tti.setException(e);
            return tti;
        }
    }
}
