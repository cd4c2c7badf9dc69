/*
 * Asks the server whether a username is acceptable by sending a GET to valid_username with the
 * name in the query. The JSON reply is parsed into UsernameValidation. The URL is built once in
 * the constructor, and loadDataFromNetwork sends it unchanged.
 */
package com.garveria.zueiras.request;

import android.content.Context;
import android.net.Uri;

import com.garveria.zueiras.model.UsernameValidation;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class UsernameValidationRequest extends BaseRequest<UsernameValidation> {
    private String url;

    public UsernameValidationRequest(Context context, String username) {
        super(context, UsernameValidation.class);
        // Uri.encode percent-escapes reserved characters, so "a b&c" becomes "a%20b%26c". This
        // keeps the input inside one username parameter.
        this.url = apiUrl + "/valid_username?username=" + Uri.encode(username);
    }

    public UsernameValidation loadDataFromNetwork() throws IOException {
        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(this.url));
        request.setParser(new GsonFactory().createJsonObjectParser());
        // The auth header and user agent are added after the request is built, because they are
        // set on that request object.
        addAuthenticationHeaderAndUserAgent(request);

        HttpResponse response = request.execute();
        // An error status or I/O failure throws to the caller rather than producing a result.
        return response.parseAs(UsernameValidation.class);
    }
}
