/*
 * Loads the signed-in user's synced favorites. It sends a GET to sync/favorites with the
 * authentication token in the query string and parses the JSON into SyncedFavorites. Any failure
 * during execute or parsing returns an object whose favorites string is empty, so callers always
 * get a non-null result.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.SyncedFavorites;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class SyncedFavsRequest extends BaseRequest<SyncedFavorites> {
    private String url;

    public SyncedFavsRequest(Context context) {
        super(context, SyncedFavorites.class);
        // getSignedInUser() must be non-null when this is built, or the constructor throws.
        this.url = apiUrl + "/sync/favorites?authentication_token=" + Zuapp.getInstance().getSignedInUser().getAuthenticationToken();
    }

    public SyncedFavorites loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(this.url));
        // parseAs needs this Gson parser to map the JSON reply onto SyncedFavorites.
        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);
        // The catch covers I/O errors, error statuses and parse failures alike. A caller therefore
        // cannot tell a failed sync from an account that has no favorites.
        try {
            HttpResponse response = request.execute();
            return response.parseAs(SyncedFavorites.class);
        } catch (Exception e) {
            SyncedFavorites fav = new SyncedFavorites();
            // An empty string stands for "no favorites" in this fallback result.
            fav.setFavorites("");
            return fav;
        }
    }


}
