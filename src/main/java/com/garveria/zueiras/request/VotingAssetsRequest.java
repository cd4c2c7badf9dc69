/*
 * Fetches the assets that are open for voting in the current app. It sends a GET to
 * apps/{appId}/voting and parses the reply into an AssetResult. The URL is fixed in the
 * constructor, and each loadDataFromNetwork call sends one request.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.AssetResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class VotingAssetsRequest extends BaseRequest<AssetResult> {
    private String url;

    public VotingAssetsRequest(Context context) {
        super(context, AssetResult.class);
        // For example, an appId of 3 gives apiUrl + "/apps/3/voting".
        this.url = apiUrl + "/apps/" + appId + "/voting";
    }

    public AssetResult loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(this.url));
        request.setParser(new GsonFactory().createJsonObjectParser());

        // The limit is 10000 ms, and it applies only to establishing the connection, not to
        // reading the reply. No other request in this package sets it.
        request.setConnectTimeout(10000);

        addAuthenticationHeaderAndUserAgent(request);

        HttpResponse response = request.execute();
        // Failures propagate as exceptions, and no fallback AssetResult is built.
        return response.parseAs(AssetResult.class);
    }
}
