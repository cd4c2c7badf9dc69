/*
 * Carries the account both ways: the session calls send it as the request body, and SignInResponse
 * brings it back. toJson and fromJson use the API's Gson, so stored keys are snake_case, such as
 * authentication_token.
 */
package com.garveria.zueiras.model;

import com.garveria.zueiras.network.ServiceGenerator;

/**
 * The signed-in user, also the body of the session calls. Stored locally as JSON.
 */
public class User {

    private int id;
    private String username;
    private String email;
    /**
     * There is a setter but no getter; Gson reads fields directly, so the value still goes out in
     * session request bodies.
     */
    private String password;
    private String pictureUrl;
    private String authenticationToken;
    private boolean richUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /** A rich user has linked a Facebook account. */
    public boolean isRichUser() {
        return richUser;
    }

    public String toJson() {
        return ServiceGenerator.gson().toJson(this);
    }

    /**
     * Unlike Config.fromJson, malformed text throws JsonParseException instead of giving null; a
     * null string yields null, as Gson returns for it.
     */
    public static User fromJson(String json) {
        return ServiceGenerator.gson().fromJson(json, User.class);
    }
}
