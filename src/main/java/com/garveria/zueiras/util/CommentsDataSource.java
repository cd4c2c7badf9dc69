/*
 * Tracks listened assets as bare asset-id rows: addListener inserts one, removeListener deletes it
 * and isListening checks for it, each through acquire and release.
 */
package com.garveria.zueiras.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garveria.zueiras.model.Asset;

/**
 * The assets whose new comments the user listens to on this device.
 */
public class CommentsDataSource extends LocalDataSource {

    public CommentsDataSource(Context context) {
        super(context);
    }

    public boolean isListening(Asset asset) {
        SQLiteDatabase db = acquire();
        try {
            // A count above 0 means the user is listening. The primary key on asset_id keeps the
            // count at most 1.
            return DatabaseUtils.queryNumEntries(db, LocalDatabase.TABLE_LISTENED_ASSETS,
                    LocalDatabase.COLUMN_ASSET_ID + " = ?", new String[] {String.valueOf(asset.getId())}) > 0;
        } finally {
            release();
        }
    }

    public void addListener(Asset asset) {
        SQLiteDatabase db = acquire();
        try {
            ContentValues values = new ContentValues();
            values.put(LocalDatabase.COLUMN_ASSET_ID, asset.getId());
            // Ignore on conflict lets addListener be called twice for the same asset without an
            // error or a second row.
            db.insertWithOnConflict(LocalDatabase.TABLE_LISTENED_ASSETS, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            release();
        }
    }

    public void removeListener(Asset asset) {
        SQLiteDatabase db = acquire();
        try {
            // Deleting an asset that was not listened to removes nothing and raises no error.
            db.delete(LocalDatabase.TABLE_LISTENED_ASSETS, LocalDatabase.COLUMN_ASSET_ID + " = ?",
                    new String[] {String.valueOf(asset.getId())});
        } finally {
            release();
        }
    }
}
