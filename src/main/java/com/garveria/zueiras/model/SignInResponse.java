package com.garveria.zueiras.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of sign in, sign up and Facebook linking: the user, or error codes such as
 * "username_taken" and "invalid_credentials".
 */
public class SignInResponse {

    private User user;
    private List<String> errors = new ArrayList<>();

    /** May be null when there are errors. */
    public User getUser() {
        return user;
    }

    public List<String> getErrors() {
        return errors;
    }
}
