/*
 * Retrofit declarations for the two vote calls. Each call POSTs to a path filled from the app name
 * and the asset id, and is answered with a Boolean.
 */
package com.garveria.zueiras.network.services;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Votes on assets waiting for approval.
 */
public interface VoteService {

    @POST("apps/{app}/assets/{id}/vote_up")
    Call<Boolean> voteUp(@Path("app") String app, @Path("id") int assetId);

    @POST("apps/{app}/assets/{id}/vote_down")
    Call<Boolean> voteDown(@Path("app") String app, @Path("id") int assetId);
}
