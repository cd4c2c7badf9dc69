package com.garveria.zueiras.model;

import java.util.List;

/**
 * The comments of an asset, oldest first.
 */
public class CommentsResult {

    private List<Comment> comments;

    public List<Comment> getComments() {
        return comments;
    }
}
