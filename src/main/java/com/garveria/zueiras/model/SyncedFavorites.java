package com.garveria.zueiras.model;

/**
 * Answer of the favorites sync: the synced asset ids, comma-separated.
 */
public class SyncedFavorites {

    private String favorites;
}
