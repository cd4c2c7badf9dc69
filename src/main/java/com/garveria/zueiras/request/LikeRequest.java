package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Sends a like as a POST with no body.
 */
public class LikeRequest extends BaseRequest<Boolean> {


    private String url;

    public LikeRequest(Context context, int assetId) {
        super(context, Boolean.class);
        url =  apiUrl + "/apps/" + appId + "/assets/"  + assetId + "/likes";
    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), null);
        addAuthenticationHeaderAndUserAgent(request);

        // The reply is awaited and released; an error status or I/O failure throws, so true means
        // the server took the like.
        request.execute().disconnect();

        return true;
    }
}
