package com.garveria.zueiras.model;

/**
 * A section (category) of an app.
 */
public class Section {

    private String name;

    public String getName() {
        return name;
    }
}
