/*
 * Creates an asset by posting the given Upload as JSON to apps/{appId}/assets. The reply is parsed
 * into the resulting Asset. The constructor decides the URL: a signed-in user's authentication
 * token is added as a query parameter, while a call made with no user goes to the bare path.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.Upload;
import com.garveria.zueiras.model.User;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class UploadRequest extends BaseRequest<Asset> {
    Upload upload;
    private String url;

    public UploadRequest(Context context, Upload upload) {
        super(context, Asset.class);
        this.upload = upload;
        // The user is read at construction, so a sign-in or sign-out after this point does not
        // change the URL.
        User user = Zuapp.getInstance().getSignedInUser();
        this.url = apiUrl + "/apps/" + appId + "/assets";
        // With no user signed in, the URL stays apiUrl/apps/{appId}/assets, with no query string.
        if (user != null) {
            this.url += "?authentication_token=" + user.getAuthenticationToken();
        }
    }

    public Asset loadDataFromNetwork() throws IOException {
        // The Upload is serialized by Gson when the body is written during execute.
        HttpContent json = new JsonHttpContent(new GsonFactory(), upload);

        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(this.url),
                json);

        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);

        // An error status or I/O failure throws and is not turned into a default Asset.
        HttpResponse response = request.execute();
        return response.parseAs(Asset.class);
    }
}
