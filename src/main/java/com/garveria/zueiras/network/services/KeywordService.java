package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.AssetKeywordResult;
import com.garveria.zueiras.model.KeywordResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Keywords of an app and of single assets.
 */
public interface KeywordService {

    /**
     * All keywords of the app, with the server time in seconds. from is the time of the last update.
     */
    @GET("apps/{app}/keywords")
    Call<KeywordResult> getKeywords(@Path("app") String app, @Query("from") long from);

    @GET("apps/{app}/assets/{id}/keywords")
    Call<AssetKeywordResult> getAssetKeywords(@Path("app") String app, @Path("id") int assetId);

    /**
     * Adds comma-separated keywords.
     */
    @FormUrlEncoded
    @POST("apps/{app}/assets/{id}/keywords")
    Call<Boolean> addKeywordsToAsset(@Path("app") String app,
                                     @Path("id") int assetId,
                                     @Field("keyword_list") String text);
}
