package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.Config;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The remote configuration; not tied to an app.
 */
public interface ConfigService {

    @GET("config")
    Call<Config> getConfig();
}
