package com.garveria.zueiras.events;

import com.garveria.zueiras.model.Asset;

/**
 * Posted on the app's event bus when the user acted on an asset (e.g. added it to the favourites),
 * so lists showing it can refresh.
 */
public class AssetActionEvent {

    private final Asset mAsset;

    public AssetActionEvent(Asset asset) {
        mAsset = asset;
    }

    public Asset getAsset() {
        return mAsset;
    }
}
