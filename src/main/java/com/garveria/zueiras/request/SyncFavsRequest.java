package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.Zuapp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * Uploads the local favorite ids as one comma-separated string under the "favorites" key.
 */
public class SyncFavsRequest extends BaseRequest<Boolean> {
    private String url;
    private String ids;

    /**
     * For example, dbsIds "3,7" is sent as "-1,3,7", and an empty dbsIds gives "-1,".
     */
    public SyncFavsRequest(Context context, String dbsIds) {
        super(context, Boolean.class);
        // ids are always sent with a leading -1 entry
        this.ids = "-1," + dbsIds;
        // getSignedInUser() must return a user here; if it is null, this throws before any request
        // exists.
        this.url = apiUrl + "/sync/favorites?authentication_token="
                + Zuapp.getInstance().getSignedInUser().getAuthenticationToken();
    }

    public Boolean loadDataFromNetwork() throws IOException {
        HashMap params = new HashMap<String, Object>();
        params.put("favorites", ids);

        HttpContent json = new JsonHttpContent(new GsonFactory(), params);

        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(this.url),
                json);

        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);
        // Any exception from the call yields false, so true means the server accepted the sync.
        try {
            request.execute().disconnect();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
