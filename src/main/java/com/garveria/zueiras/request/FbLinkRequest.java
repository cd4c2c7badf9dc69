/*
 * Posts the whole User object as JSON to that user's link endpoint and parses the reply as a
 * SignInResponse.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.User;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class FbLinkRequest extends BaseRequest<SignInResponse> {

    User user;
    private String url;

    public FbLinkRequest(Context context, User user) {
        super(context, SignInResponse.class);
        this.user =  user;
        // The id is taken at construction; later changes to the user's id do not move the request.
        url =  apiUrl + "/users/" + user.getId() + "/link";
    }

    @Override
    public SignInResponse loadDataFromNetwork() throws IOException {
        // Gson serializes the User's fields when the request body is written during execute, not
        // when the request was built.
        JsonHttpContent content = new JsonHttpContent(new GsonFactory(), user);
        HttpRequest req = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), content);
        req.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(req);
        SignInResponse response = req.execute().parseAs(SignInResponse.class);

        return response;
    }

}
