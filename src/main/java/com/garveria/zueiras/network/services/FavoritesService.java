package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.SyncedFavorites;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Sends the local favorites (comma-separated asset ids) and returns the synced list.
 */
public interface FavoritesService {

    @FormUrlEncoded
    @POST("sync/favorites")
    Call<SyncedFavorites> syncFavorites(@Field("favorites") String favorites);
}
