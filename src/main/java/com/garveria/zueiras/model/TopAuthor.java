package com.garveria.zueiras.model;

/**
 * An author of the ranking, with the number of published uploads.
 */
public class TopAuthor {

    private String username;
    private int uploadCount;

    public String getUsername() {
        return username;
    }

    public int getUploadCount() {
        return uploadCount;
    }
}
