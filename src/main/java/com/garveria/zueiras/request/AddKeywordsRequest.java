/*
 * Posts a keyword list for one asset as a JSON body and reports success as a Boolean rather than
 * throwing on an HTTP error status.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AddKeywordsRequest extends BaseRequest<Boolean> {

    private String keywords;
    private String url;

    public AddKeywordsRequest(Context context, int assetId, String keywords) {
        super(context, Boolean.class);
        this.keywords = keywords;
        // For asset 42 this gives apiUrl + "/apps/" + appId + "/assets/42/keywords".
        url = apiUrl + "/apps/" + appId + "/assets/"+ assetId +"/keywords";
    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // The body is the JSON object {"keyword_list": keywords}, with the string passed through
        // unchanged.
        params.put("keyword_list", keywords);
        JsonHttpContent content = new JsonHttpContent(new GsonFactory(), params);
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), content);

        addAuthenticationHeaderAndUserAgent(request);
        try {
            HttpResponse response = request.execute();
            // The status stays readable after the connection is released.
            response.disconnect();

            if (response.isSuccessStatusCode()) {
                return true;
            } else {
                return false;
            }
        } catch (HttpResponseException e) {
            return false;
        }
    }
}
