package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import java.io.IOException;

/**
 * Casts an up vote on one asset; for example, asset_id 42 posts to /assets/42/vote_up.
 */
public class VoteUpRequest extends BaseRequest<Boolean> {
    private String url;

    public VoteUpRequest(Context context, int asset_id) {
        super(context, Boolean.class);
        this.url = apiUrl + "/apps/" + appId + "/assets/" + asset_id + "/vote_up";
    }

    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(this.url), null);
        addAuthenticationHeaderAndUserAgent(request);
        // The reply is awaited and released unread; an error status or I/O failure throws, so true
        // means the server took the vote.
        request.execute().disconnect();
        return true;
    }
}
