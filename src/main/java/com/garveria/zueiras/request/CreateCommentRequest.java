/*
 * Posts a comment on an asset as the signed-in user and returns the HTTP status code instead of
 * throwing on an error status.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.Zuapp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CreateCommentRequest extends BaseRequest<Integer> {

    private String comment;
    private String url;

    public CreateCommentRequest(Context context, int id, String comment) {
        super(context, Integer.class);
        this.comment = comment;
        // The user's authentication token is read once, here, and travels in the query string; it
        // is not re-read at send time.
        url =  apiUrl + "/apps/" + appId+ "/assets/"  + id + "/comments?authentication_token=" + Zuapp.getInstance().getSignedInUser().getAuthenticationToken();
    }

    @Override
    public Integer loadDataFromNetwork() throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // JSON body is {"body": comment}.
        params.put("body", comment);
        JsonHttpContent content = new JsonHttpContent(new GsonFactory(), params);
        HttpRequest req = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), content);

        addAuthenticationHeaderAndUserAgent(req);
        try {
            HttpResponse response = req.execute();
            response.disconnect();
            return response.getStatusCode();
        } catch (HttpResponseException e) {
            // Non-2xx replies return their status code; other IOExceptions still reach the caller.
            return e.getStatusCode();
        }
    }
}
