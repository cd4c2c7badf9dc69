/*
 * Registers a user by posting the given User as JSON to the sign_up endpoint. The reply is read
 * into the same SignInResponse type that sign-in uses. The constructor builds the URL once, with
 * uuid and an optional invited_by parameter, and loadDataFromNetwork sends to it. With the
 * library's default settings, an error status or I/O failure throws from execute, and no fallback
 * value is returned.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.AppUser;
import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.User;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class SignUpRequest extends BaseRequest<SignInResponse> {
    User user;
    private String url;

    public SignUpRequest(Context context, User user) {
        super(context, SignInResponse.class);
        this.user = user;
        // The URL is built as apiUrl + "/sign_up?uuid=" + id. Because uuid already starts the
        // query, invited_by is appended with "&".
        this.url = apiUrl + "/sign_up?uuid=" + AppUser.findOrCreateUUID(context);
        String invitedBy = Zuapp.getInstance().getInvitedBy();
        // A null invitedBy adds nothing, so the request then carries only the uuid parameter.
        if (invitedBy != null) {
            this.url += "&invited_by=" + invitedBy;
        }
    }

    public SignInResponse loadDataFromNetwork() throws IOException {
        // Gson serializes the User that was passed to the constructor, and no copy is taken.
        HttpContent json = new JsonHttpContent(new GsonFactory(), user);

        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(this.url),
                json);
        request.setParser(new GsonFactory().createJsonObjectParser());
        // The headers are applied to this built request, so they must come after buildPostRequest.
        addAuthenticationHeaderAndUserAgent(request);

        HttpResponse response = request.execute();
        return response.parseAs(SignInResponse.class);
    }
}
