/*
 * Keeps one row per reported comment id in the reported-comments table; whether that row exists is
 * the whole record.
 */
package com.garveria.zueiras.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The comments reported as abuse from this device. Works without open(): each call then opens and
 * closes the database itself.
 */
public class CommentsAbuseDataSource extends LocalDataSource {

    public CommentsAbuseDataSource(Context context) {
        super(context);
    }

    public boolean reportedAbuse(int commentId) {
        SQLiteDatabase db = acquire();
        try {
            // Counts the rows with this id. Since comment_id is the primary key, the count is 0 or
            // 1.
            return DatabaseUtils.queryNumEntries(db, LocalDatabase.TABLE_REPORTED_COMMENTS,
                    LocalDatabase.COLUMN_COMMENT_ID + " = ?", new String[] {String.valueOf(commentId)}) > 0;
        } finally {
            release();
        }
    }

    public void setReportAbuse(int commentId) {
        SQLiteDatabase db = acquire();
        try {
            ContentValues values = new ContentValues();
            values.put(LocalDatabase.COLUMN_COMMENT_ID, commentId);
            // Ignore on conflict makes a second report of the same comment a no-op rather than an
            // error.
            db.insertWithOnConflict(LocalDatabase.TABLE_REPORTED_COMMENTS, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            release();
        }
    }
}
