/*
 * Declares the per-app asset endpoints for Retrofit; every path starts with apps/{app}. The list
 * queries all hit the same apps/{app}/assets URL and differ only in which query parameters they
 * add: order, tags, seed, keywords or username. Paged calls take per_page and page, while the
 * single-asset, voting, popular and ranking calls take none. Likes and dislikes use POST to add
 * and DELETE on the same path to remove, which Asset.toggleLike and toggleDislike combine to
 * switch a rate.
 */
package com.garveria.zueiras.network.services;

import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.AssetResult;
import com.garveria.zueiras.model.KeywordResult;
import com.garveria.zueiras.model.TopAuthorsResult;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Asset lists, single assets, shares, likes and uploads of one app. Pages start at 1.
 */
public interface AssetService {

    /**
     * This is the plain listing, with order and paging only and no filter. Int query values are
     * never left out, so a page of 0 is still sent.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findAll(@Path("app") String app,
                              @Query("order") String order,
                              @Query("per_page") int perPage,
                              @Query("page") int page);

    /**
     * Retrofit URL-encodes the tags here, unlike the encoded keywords and username queries below,
     * so a '#' in a tag becomes %23 on the wire.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findAssetsByTags(@Path("app") String app,
                                       @Query("order") String order,
                                       @Query("tags") String tags,
                                       @Query("per_page") int perPage,
                                       @Query("page") int page);

    /**
     * This is the same endpoint as findAll plus a seed. As findRelated's doc shows, the seed sets
     * the order, so reusing one seed across pages asks for one order.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findAssetsRandomly(@Path("app") String app,
                                         @Query("order") String order,
                                         @Query("seed") int seed,
                                         @Query("per_page") int perPage,
                                         @Query("page") int page);

    /**
     * Combines the tag filter of findAssetsByTags with the seed of findAssetsRandomly; the
     * arguments go app, order, tags, seed, then paging.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findAssetsRandomlyInSection(@Path("app") String app,
                                                  @Query("order") String order,
                                                  @Query("tags") String tags,
                                                  @Query("seed") int seed,
                                                  @Query("per_page") int perPage,
                                                  @Query("page") int page);

    /**
     * Assets sharing the given tag, in the order of the seed.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findRelated(@Path("app") String app,
                                  @Query("order") String order,
                                  @Query("tags") String tag,
                                  @Query("seed") int seed,
                                  @Query("per_page") int perPage,
                                  @Query("page") int page);

    /**
     * The keywords arrive already escaped ('#' as %23) and are sent as they are.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findAssetsByKeywords(@Path("app") String app,
                                           @Query("order") String order,
                                           @Query(value = "keywords", encoded = true) String keywords,
                                           @Query("per_page") int perPage,
                                           @Query("page") int page);

    /**
     * The username arrives already escaped ('#' as %23). ignorePublished 1 also lists the user's
     * unpublished assets.
     */
    @GET("apps/{app}/assets")
    Call<AssetResult> findAssetsByUsername(@Path("app") String app,
                                           @Query("order") String order,
                                           @Query(value = "username", encoded = true) String username,
                                           @Query("per_page") int perPage,
                                           @Query("page") int page,
                                           @Query("ignore_published") int ignorePublished);

    /**
     * The body holds the ids as {"ids": "-1,3,7"}.
     */
    @POST("apps/{app}/assets/favs")
    Call<AssetResult> updateFavorites(@Path("app") String app,
                                      @Query("order") String order,
                                      @Query("per_page") int perPage,
                                      @Query("page") int page,
                                      @Body HashMap<String, String> body);

    /**
     * Assets published on the given day ("dd-MM-yyyy").
     */
    @GET("apps/{app}/time_travel/{date}")
    Call<AssetResult> findByDate(@Path("app") String app, @Path("date") String date);

    /**
     * Returns the assets up for voting, with no paging parameters, so the server decides how many
     * come back.
     */
    @GET("apps/{app}/voting")
    Call<AssetResult> forVoting(@Path("app") String app);

    /**
     * Returns a bare Asset, not wrapped in an AssetResult like the list calls.
     */
    @GET("apps/{app}/assets/{id}/single")
    Call<Asset> get(@Path("app") String app, @Path("id") int id);

    /**
     * Returns popular keywords in the same KeywordResult shape as KeywordService.getKeywords, but
     * without a from time.
     */
    @GET("apps/{app}/popular")
    Call<KeywordResult> popular(@Path("app") String app);

    /**
     * Fetches the whole authors ranking in one unpaged call.
     */
    @GET("apps/{app}/top_authors")
    Call<TopAuthorsResult> topAuthors(@Path("app") String app);

    /**
     * Counts one share ("hit") of the asset.
     */
    @POST("apps/{app}/assets/{id}/hits")
    Call<Boolean> increaseShareCount(@Path("app") String app, @Path("id") int assetId);

    /**
     * Asset.toggleLike sends this after raising likesCount locally and ignores the Boolean answer.
     */
    @POST("apps/{app}/assets/{id}/likes")
    Call<Boolean> like(@Path("app") String app, @Path("id") int assetId);

    /**
     * Uses the same path as like, but with DELETE; it is sent when a like is undone or replaced by
     * a dislike.
     */
    @DELETE("apps/{app}/assets/{id}/likes")
    Call<Boolean> removeLike(@Path("app") String app, @Path("id") int assetId);

    /**
     * Asset.toggleDislike sends this after raising dislikesCount locally.
     */
    @POST("apps/{app}/assets/{id}/dislikes")
    Call<Boolean> dislike(@Path("app") String app, @Path("id") int assetId);

    /**
     * Sent when a dislike is undone or replaced by a like.
     */
    @DELETE("apps/{app}/assets/{id}/dislikes")
    Call<Boolean> removeDislike(@Path("app") String app, @Path("id") int assetId);

    /**
     * Sends a new image or video with its properties ({"keywords": "a, b"}). A null token is left
     * out of the query.
     */
    @Multipart
    @POST("apps/{app}/assets")
    Call<Asset> upload(@Path("app") String app,
                       @Query("authentication_token") String authToken,
                       @Part("properties") RequestBody properties,
                       @Part MultipartBody.Part file);
}
