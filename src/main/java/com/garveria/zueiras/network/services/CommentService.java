package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.CommentsResult;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Comments of an asset.
 */
public interface CommentService {

    @GET("apps/{app}/assets/{id}/comments")
    Call<CommentsResult> getComments(@Path("app") String app, @Path("id") int assetId);

    /**
     * The body is {"body": text}. The server answers 403 for an invalid token and 406 when the
     * user commented too recently.
     */
    @POST("apps/{app}/assets/{id}/comments")
    Call<Void> createComment(@Path("app") String app,
                             @Path("id") int assetId,
                             @Query("authentication_token") String authToken,
                             @Body HashMap<String, Object> body);

    @POST("apps/{app}/comments/{id}/report_abuse")
    Call<Boolean> reportAbuse(@Path("app") String app, @Path("id") int commentId);
}
