package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.TimeTravelRange;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The range of days that time travel can pick.
 */
public interface TimeTravelService {

    @GET("apps/{app}/time_travel_ranges")
    Call<TimeTravelRange> getTimeTravelRange(@Path("app") String app);
}
