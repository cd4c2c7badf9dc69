/*
 * Loads the comments of one asset with an authenticated GET and parses the JSON reply into a
 * CommentsResult.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.CommentsResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class CommentsRequest extends BaseRequest<CommentsResult> {

    private String url;

    public CommentsRequest(Context context, int id) {
        super(context, CommentsResult.class);
        // The id is the asset id, giving e.g. .../assets/42/comments.
        url =  apiUrl + "/apps/"+appId+"/assets/"+id+"/comments";
    }

    @Override
    public CommentsResult loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        request.setParser(new GsonFactory().createJsonObjectParser());

        addAuthenticationHeaderAndUserAgent(request);

        // An error status throws HttpResponseException instead of returning a result.
        CommentsResult results = request.execute().parseAs(CommentsResult.class);

        return results;
    }
}
