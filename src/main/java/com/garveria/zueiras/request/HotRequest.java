/*
 * Loads the popular keywords of the current app with an authenticated GET, parsing the JSON reply
 * into a KeywordResult.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.KeywordResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class HotRequest extends BaseRequest<KeywordResult> {

    private String url;

    public HotRequest(Context context) {
        super(context, KeywordResult.class);
        // No paging or filter parameters are sent; the path alone selects the list.
        url =  apiUrl + "/apps/"+appId+ "/popular";
    }

    @Override
    public KeywordResult loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        // The body is parsed as KeywordResult, the class given to the base constructor.
        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);

        // An error status throws HttpResponseException out of this method.
        KeywordResult results = request.execute().parseAs(KeywordResult.class);

        return results;
    }
}
