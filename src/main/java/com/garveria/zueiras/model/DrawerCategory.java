package com.garveria.zueiras.model;

/**
 * A section entry of the navigation drawer.
 */
public class DrawerCategory {

    public String label;
    public boolean selected;
}
