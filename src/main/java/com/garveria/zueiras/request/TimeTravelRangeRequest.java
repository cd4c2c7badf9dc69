/*
 * Fetches the app's time-travel ranges with an unauthenticated-URL GET. The JSON reply is parsed
 * into a TimeTravelRange. The URL is fixed in the constructor from the inherited apiUrl and appId,
 * and loadDataFromNetwork sends it once per call.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.TimeTravelRange;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class TimeTravelRangeRequest extends BaseRequest<TimeTravelRange> {
    private String url;

    public TimeTravelRangeRequest(Context context) {
        super(context, TimeTravelRange.class);
        // For example, an appId of 7 gives apiUrl + "/apps/7/time_travel_ranges".
        this.url = apiUrl + "/apps/" + appId + "/time_travel_ranges";
    }

    public TimeTravelRange loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(this.url));
        // Without this parser, the parseAs call below could not decode the reply.
        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);

        // An error status or I/O failure throws here and is passed up unchanged.
        HttpResponse response = request.execute();
        return response.parseAs(TimeTravelRange.class);
    }
}
