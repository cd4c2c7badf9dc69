package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Sign in, sign up and Facebook linking. A null invitedBy is left out of the query.
 */
public interface SessionService {

    /**
     * The user's email holds the email or the username.
     */
    @POST("sign_in")
    Call<SignInResponse> signIn(@Query("uuid") String uuid,
                                @Query("invited_by") String invitedBy,
                                @Body User user);

    @POST("sign_up")
    Call<SignInResponse> signUp(@Query("uuid") String uuid,
                                @Query("invited_by") String invitedBy,
                                @Body User user);

    /**
     * Links the user with the given id to the Facebook credentials in the body.
     */
    @POST("users/{id}/link")
    Call<SignInResponse> linkFacebookAccount(@Path("id") int id, @Body User user);
}
