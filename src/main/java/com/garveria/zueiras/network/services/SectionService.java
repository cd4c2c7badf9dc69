/*
 * Fetches the section list of one app in a single unpaged GET, wrapped in SectionResult.
 */
package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.SectionResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The sections (categories) of an app.
 */
public interface SectionService {

    @GET("apps/{app}/sections")
    Call<SectionResult> getSections(@Path("app") String app);
}
