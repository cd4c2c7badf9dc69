package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Records a hit on an asset as a POST with no body.
 */
public class HitRequest extends BaseRequest<Boolean>  {


    private String url;

    public HitRequest(Context context, int assetId) {
        super(context, Boolean.class);
        url =  apiUrl + "/apps/" + appId + "/assets/" + assetId + "/hits";
    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), null);
        addAuthenticationHeaderAndUserAgent(request);

        // The reply is awaited and released; an error status or I/O failure throws, so true means
        // the server recorded the hit.
        request.execute().disconnect();

        return true;
    }
}
