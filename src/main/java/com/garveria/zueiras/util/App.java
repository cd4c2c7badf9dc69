package com.garveria.zueiras.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's favourites on the device, across restarts, and the favourites string last sent
 * to the server. There is one instance for the application context.
 */
public class App {

    private static final String PREFS = "ZWA_FAVORITES";
    private static final String PREF_FAVORITES = "favorites";
    private static final String PREF_LAST_SYNCED = "last_synced_favorites";

    private static App _instance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final Favorite mFavorites;

    private App(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mFavorites = new Favorite(mPreferences.getString(PREF_FAVORITES, ""));
    }

    /**
     * Any context of the app gives the same instance, since it is keyed to the application context.
     */
    public static synchronized App getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (_instance == null || _instance.mContext != appContext) {
            _instance = new App(appContext);
        }
        return _instance;
    }

    /**
     * The live favourites: addFavorite and removeFavorite change this same object.
     */
    public Favorite favorites() {
        return mFavorites;
    }

    public boolean isEmpty() {
        return mFavorites.count() == 0;
    }

    public void addFavorite(String id) {
        mFavorites.add(id);
        saveFavorites();
    }

    public void removeFavorite(String id) {
        mFavorites.remove(id);
        saveFavorites();
    }

    /**
     * The favourites string as it was when last synced. It starts as "" (no favourites synced), so
     * the first sync happens as soon as there is any favourite.
     */
    public String getLastSyncedFavoritesString() {
        return mPreferences.getString(PREF_LAST_SYNCED, "");
    }

    /**
     * Records the current favourites as the last synced ones.
     */
    public void saveLastSyncedFavorites() {
        mPreferences.edit().putString(PREF_LAST_SYNCED, mFavorites.toString()).apply();
    }

    private void saveFavorites() {
        mPreferences.edit().putString(PREF_FAVORITES, mFavorites.toString()).apply();
    }
}
