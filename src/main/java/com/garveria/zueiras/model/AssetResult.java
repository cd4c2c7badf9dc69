package com.garveria.zueiras.model;

import java.util.List;

/**
 * One page of assets.
 */
public class AssetResult {

    private List<Asset> assets;

    public List<Asset> getAssets() {
        return assets;
    }
}
