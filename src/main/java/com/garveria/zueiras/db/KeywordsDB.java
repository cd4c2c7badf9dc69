package com.garveria.zueiras.db;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's keywords per language ("pt", "en", "es"), kept on the device for the keyword
 * suggestions.
 */
public class KeywordsDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "keywords.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_KEYWORDS = "keywords";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LANG = "lang";

    public KeywordsDB(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_KEYWORDS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, " + COLUMN_LANG + " TEXT NOT NULL)");
        db.execSQL("CREATE INDEX keywords_lang_name ON " + TABLE_KEYWORDS + " (" + COLUMN_LANG + ", "
                + COLUMN_NAME + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when no keyword is stored for the language.
     */
    public boolean isEmpty(String lang) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_KEYWORDS,
                COLUMN_LANG + " = ?", new String[] {lang}) == 0;
    }

    /**
     * Replaces the language's keywords with the given ones, in one transaction. It does the
     * database work on the calling thread, so call it off the main thread.
     */
    public void updateData(ArrayList<String> names, String lang) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_KEYWORDS, COLUMN_LANG + " = ?", new String[] {lang});
            ContentValues values = new ContentValues();
            for (String name : names) {
                values.put(COLUMN_NAME, name);
                values.put(COLUMN_LANG, lang);
                db.insert(TABLE_KEYWORDS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The language's keywords starting with the filter (ignoring ASCII case), in alphabetical
     * order, as a cursor with the columns _id and SearchManager.SUGGEST_COLUMN_TEXT_1.
     */
    public Cursor getKeywords(String filter, String lang) {
        String prefix = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return getReadableDatabase().rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_NAME + " AS "
                + SearchManager.SUGGEST_COLUMN_TEXT_1 + " FROM " + TABLE_KEYWORDS
                + " WHERE " + COLUMN_LANG + " = ? AND " + COLUMN_NAME + " LIKE ? ESCAPE '\\'"
                + " ORDER BY " + COLUMN_NAME + " COLLATE NOCASE", new String[] {lang, prefix});
    }
}
