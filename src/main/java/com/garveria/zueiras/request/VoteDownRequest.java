package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import java.io.IOException;

/**
 * Casts a down vote on one asset.
 */
public class VoteDownRequest extends BaseRequest<Boolean> {
    private String url;

    public VoteDownRequest(Context context, int asset_id) {
        super(context, Boolean.class);
        this.url = apiUrl + "/apps/" + appId + "/assets/" + asset_id + "/vote_down";
    }

    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        // Null content sends a POST with an empty body.
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(this.url), null);
        addAuthenticationHeaderAndUserAgent(request);
        // The reply is awaited and released; an error status or I/O failure throws, so true means
        // the server took the vote.
        request.execute().disconnect();
        return true;

    }
}
