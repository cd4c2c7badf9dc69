package com.garveria.zueiras.model;

import java.util.List;

/**
 * The authors ranking, most uploads first.
 */
public class TopAuthorsResult {

    private List<TopAuthor> authors;

    public List<TopAuthor> getAuthors() {
        return authors;
    }
}
