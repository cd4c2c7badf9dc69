/*
 * Fetches the keyword list of one asset with an authenticated GET and parses the JSON reply into
 * an AssetKeywordResult.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.AssetKeywordResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class AssetKeywordsRequest extends BaseRequest<AssetKeywordResult> {

    private String url;

    public AssetKeywordsRequest(Context context, int assetId) {
        super(context, AssetKeywordResult.class);
        // Same path that AddKeywordsRequest posts to; here it is only read.
        url =  apiUrl + "/apps/"+ appId +"/assets/"+ assetId +"/keywords";
    }

    @Override
    public AssetKeywordResult loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        // The parser lets parseAs map the JSON body onto the result class.
        request.setParser(new GsonFactory().createJsonObjectParser());

        addAuthenticationHeaderAndUserAgent(request);

        // An error status throws HttpResponseException here.
        AssetKeywordResult results = request.execute().parseAs(AssetKeywordResult.class);

        return results;
    }
}
