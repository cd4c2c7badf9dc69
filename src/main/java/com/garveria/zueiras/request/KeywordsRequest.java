/*
 * Loads the app's keywords starting from a time tag with an authenticated GET and parses them into
 * a KeywordResult.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.KeywordResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class KeywordsRequest extends BaseRequest<KeywordResult> {

    private String url;

    public KeywordsRequest(Context context, long timetag) {
        super(context, KeywordResult.class);
        // The long is written in decimal, so timetag 1500 gives ?from=1500.
        url =  apiUrl + "/apps/"+appId+"/keywords?from=" + timetag;
    }

    @Override
    public KeywordResult loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);

        // An error status throws HttpResponseException instead of returning.
        KeywordResult results = request.execute().parseAs(KeywordResult.class);

        return results;
    }
}
