package com.garveria.zueiras.util;

/**
 * Told by an asset row when its asset is shared or added to or removed from the favourites.
 */
public interface FavoriteListener {

    void itemShared(int assetId);

    void addedFavorite(String id);

    void removedFavorite(String id);
}
