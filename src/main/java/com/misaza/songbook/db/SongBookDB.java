/*
 * Opens songbook.db at schema version 1 and creates the song table from the SQL that SongFacade
 * supplies. onCreate runs only when the database file does not exist yet.
 */
package com.misaza.songbook.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The song database. Only the song table is made here; its search indexes t_song and f_song are
 * made by SongFacade.createTVT and createFVT after a download.
 */
public class SongBookDB extends SQLiteOpenHelper {

    public SongBookDB(Context context) {
        // The null factory makes queries return the default cursor type.
        super(context, "songbook.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SongFacade.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
