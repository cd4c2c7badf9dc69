/*
 * Fetches the app configuration and does not fail outward on a bad reply: any exception while
 * executing or parsing yields a new Config instead.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.Config;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class ConfigRequest extends BaseRequest<Config> {

    /**
     * apiUrl is already set here, as base-class field initializers run before this one.
     */
    private String url = apiUrl + "/config";

    public ConfigRequest(Context context) {
        super(context, Config.class);
    }

    @Override
    public Config loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        request.setParser(new GsonFactory().createJsonObjectParser());
        //set timeout to 2 seconds
        request.setConnectTimeout(2000);
        addAuthenticationHeaderAndUserAgent(request);

        Config config = null;
        try {
            config = request.execute().parseAs(Config.class);
        } catch (Exception e) {
            // A new, unfilled Config is returned, so callers cannot tell a failed fetch from a
            // real one by exception.
            config = new Config();
        }

        return config;
    }
}
