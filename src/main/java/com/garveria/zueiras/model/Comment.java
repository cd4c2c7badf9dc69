/*
 * Holds one comment as read from the server; with only getters, its values are set solely when the
 * answer is parsed.
 */
package com.garveria.zueiras.model;

import java.util.Date;

/**
 * A comment on an asset.
 */
public class Comment {

    /**
     * The id that CommentService.reportAbuse takes to flag this comment.
     */
    private int id;
    private String username;
    private String body;
    private String pictureUrl;
    private Date dateCreatedAt;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getBody() {
        return body;
    }

    /** May be null. */
    public String getPictureUrl() {
        return pictureUrl;
    }

    /** May be null. */
    public Date getDateCreatedAt() {
        return dateCreatedAt;
    }
}
