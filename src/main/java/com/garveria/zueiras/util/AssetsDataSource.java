/*
 * Reads and writes one row per asset in the rates table, keyed by the asset id. Each call goes
 * through the acquire/release pair of LocalDataSource, so the database is opened and closed per
 * call unless open() was called first.
 */
package com.garveria.zueiras.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garveria.zueiras.model.Asset;

/**
 * The user's rate of each asset on this device: -1 disliked, 0 unrated, 1 liked.
 */
public class AssetsDataSource extends LocalDataSource {

    public AssetsDataSource(Context context) {
        super(context);
    }

    /**
     * The stored rate of the asset, 0 when it was never rated.
     */
    public int getRate(Asset asset) {
        SQLiteDatabase db = acquire();
        // The id is bound as a string argument. When there is no row the cursor is empty, and the
        // next line turns that into 0.
        try (Cursor cursor = db.query(LocalDatabase.TABLE_RATES, new String[] {LocalDatabase.COLUMN_RATE},
                LocalDatabase.COLUMN_ASSET_ID + " = ?", new String[] {String.valueOf(asset.getId())},
                null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            release();
        }
    }

    public void setRate(Asset asset, int rate) {
        SQLiteDatabase db = acquire();
        try {
            ContentValues values = new ContentValues();
            values.put(LocalDatabase.COLUMN_ASSET_ID, asset.getId());
            values.put(LocalDatabase.COLUMN_RATE, rate);
            // Replace on conflict keeps one row per asset: rating 1 and then -1 leaves only -1.
            db.insertWithOnConflict(LocalDatabase.TABLE_RATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            release();
        }
    }
}
