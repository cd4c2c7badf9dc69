/*
 * Gets the top authors for the current app with a GET to apps/{appId}/top_authors. The JSON reply
 * is parsed into a TopAuthorsResult. The URL is built once in the constructor, and the inherited
 * factory and header helper finish the request.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.TopAuthorsResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class TopAuthorsRequest extends BaseRequest<TopAuthorsResult> {
    private String url;

    public TopAuthorsRequest(Context context) {
        super(context, TopAuthorsResult.class);
        // The URL has no query string; any credentials come only from
        // addAuthenticationHeaderAndUserAgent.
        this.url = apiUrl + "/apps/" + appId + "/top_authors";
    }

    public TopAuthorsResult loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(this.url));
        // The Gson parser is what allows parseAs to map the body onto TopAuthorsResult.
        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);

        // Failures are not caught here, so they reach the caller as exceptions.
        HttpResponse response = request.execute();
        return response.parseAs(TopAuthorsResult.class);
    }
}
