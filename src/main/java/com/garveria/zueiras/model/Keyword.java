package com.garveria.zueiras.model;

/**
 * A keyword and the number of assets that have it.
 */
public class Keyword {

    private String name;
    private int count;

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
