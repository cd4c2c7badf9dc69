package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Removes a dislike with a DELETE on the path that DislikeRequest posts to.
 */
public class RemoveDislikeRequest extends BaseRequest<Boolean> {

    private String url;

    public RemoveDislikeRequest(Context context, int assetId)  {
        super(context, Boolean.class);
        url =  apiUrl + "/apps/" + appId + "/assets/"  + assetId + "/dislikes";
    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildDeleteRequest(new GenericUrl(url));
        addAuthenticationHeaderAndUserAgent(request);
        // The request is not awaited, so true says nothing about the server's reply.
        request.executeAsync();

        return true;
    }
}
