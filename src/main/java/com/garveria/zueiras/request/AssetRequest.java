/*
 * Loads a single asset, addressed by its guid, with an authenticated GET and a JSON parser.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.Asset;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class AssetRequest extends BaseRequest<Asset> {

    private String url;

    public AssetRequest(Context context, String guid) {
        super(context, Asset.class);
        // The guid is placed in the path as given, without encoding; e.g. guid "ab12" gives
        // .../assets/ab12/single.
        url = apiUrl + "/apps/"+appId+"/assets/"+guid+"/single";
    }

    @Override
    public Asset loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        request.setParser(new GsonFactory().createJsonObjectParser());
        // Limits only the connect phase to 10 seconds; reading the body is not limited here.
        request.setConnectTimeout(10000);

        addAuthenticationHeaderAndUserAgent(request);

        Asset asset = request.execute().parseAs(Asset.class);

        return asset;
    }
}
