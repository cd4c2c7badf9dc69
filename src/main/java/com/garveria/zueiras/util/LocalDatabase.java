/*
 * SQLiteOpenHelper that creates four tables on the first open. Each table is keyed by an INTEGER
 * PRIMARY KEY id, which the data sources rely on to hold at most one row per asset or comment.
 */
package com.garveria.zueiras.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database, one table per data source: the user's rate of each asset, the votes
 * given, the comments reported as abuse and the assets whose comments are listened to.
 */
class LocalDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zueiras.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide whether
     * onCreate or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_RATES = "asset_rates";
    static final String TABLE_VOTES = "asset_votes";
    static final String TABLE_REPORTED_COMMENTS = "reported_comments";
    static final String TABLE_LISTENED_ASSETS = "listened_assets";

    static final String COLUMN_ASSET_ID = "asset_id";
    static final String COLUMN_COMMENT_ID = "comment_id";
    static final String COLUMN_RATE = "rate";
    static final String COLUMN_VOTE = "vote";

    LocalDatabase(Context context) {
        // Passing the application context keeps the helper from holding an activity alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rates and votes are both keyed by asset id, so an insert with CONFLICT_REPLACE
        // overwrites the earlier value.
        db.execSQL("CREATE TABLE " + TABLE_RATES + " (" + COLUMN_ASSET_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_RATE + " INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_VOTES + " (" + COLUMN_ASSET_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_VOTE + " INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_REPORTED_COMMENTS + " (" + COLUMN_COMMENT_ID
                + " INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE " + TABLE_LISTENED_ASSETS + " (" + COLUMN_ASSET_ID
                + " INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
