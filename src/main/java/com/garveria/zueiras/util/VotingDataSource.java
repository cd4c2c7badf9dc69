package com.garveria.zueiras.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garveria.zueiras.model.Asset;

/**
 * The votes given on this device to assets awaiting approval.
 */
public class VotingDataSource extends LocalDataSource {

    public VotingDataSource(Context context) {
        super(context);
    }

    /**
     * Records a vote on the asset; a later vote on the same asset replaces it.
     */
    public void setVote(Asset asset, int vote) {
        SQLiteDatabase db = acquire();
        try {
            ContentValues values = new ContentValues();
            values.put(LocalDatabase.COLUMN_ASSET_ID, asset.getId());
            values.put(LocalDatabase.COLUMN_VOTE, vote);
            db.insertWithOnConflict(LocalDatabase.TABLE_VOTES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            release();
        }
    }

    public boolean haveVoted(Asset asset) {
        SQLiteDatabase db = acquire();
        try {
            return DatabaseUtils.queryNumEntries(db, LocalDatabase.TABLE_VOTES,
                    LocalDatabase.COLUMN_ASSET_ID + " = ?", new String[] {String.valueOf(asset.getId())}) > 0;
        } finally {
            release();
        }
    }
}
