package com.garveria.zueiras.model;

import java.util.List;

/**
 * Keywords of an app, with the server time of the answer.
 */
public class KeywordResult {

    private long time;
    private List<Keyword> keywords;

    /** Server time in seconds since the epoch. */
    public long getTime() {
        return time;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }
}
