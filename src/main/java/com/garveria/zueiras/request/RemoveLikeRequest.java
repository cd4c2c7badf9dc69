package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Removes a like with a DELETE on the path that LikeRequest posts to.
 */
public class RemoveLikeRequest extends BaseRequest<Boolean>  {

    private String url;

    public RemoveLikeRequest(Context context, int assetId) {
        super(context, Boolean.class);
        url =  apiUrl + "/apps/" + appId + "/assets/"  + assetId + "/likes";
    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildDeleteRequest(new GenericUrl(url));
        addAuthenticationHeaderAndUserAgent(request);

        // The reply is awaited and released; an error status or I/O failure throws, so true means
        // the server removed the like.
        request.execute().disconnect();

        return true;
    }
}
