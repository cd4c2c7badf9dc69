package com.garveria.zueiras.model;

import java.util.List;

/**
 * The keywords of one asset.
 */
public class AssetKeywordResult {

    private List<Keyword> keywords;

    /** May be null. */
    public List<Keyword> getKeywords() {
        return keywords;
    }
}
