package com.garveria.zueiras.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the data sources on LocalDatabase. open() keeps the database open until close(); a data
 * source that was never opened opens the database for each call and closes it again.
 */
abstract class LocalDataSource {

    private final LocalDatabase mHelper;
    private SQLiteDatabase mDatabase;
    private boolean mOpened;

    LocalDataSource(Context context) {
        mHelper = new LocalDatabase(context);
    }

    /**
     * Opens the database; calling it again while open does nothing.
     */
    public void open() {
        mOpened = true;
        acquire();
    }

    public void close() {
        mOpened = false;
        if (mDatabase != null) {
            mHelper.close();
            mDatabase = null;
        }
    }

    /**
     * The database for one call, to be given back with release().
     */
    SQLiteDatabase acquire() {
        if (mDatabase == null) {
            mDatabase = mHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    void release() {
        if (!mOpened) {
            close();
        }
    }
}
