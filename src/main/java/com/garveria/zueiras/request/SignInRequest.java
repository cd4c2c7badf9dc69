/*
 * Signs a user in by posting the given User as a JSON body to the sign_in endpoint and parsing the
 * reply into a SignInResponse. The constructor builds the whole URL once, and loadDataFromNetwork
 * reuses it. apiUrl, the request factory and the header step come from BaseRequest. A failed call
 * or an error status surfaces as an exception, not as a fallback value.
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

public class SignInRequest extends BaseRequest<SignInResponse> {
    User user;

    private String url;

    public SignInRequest(Context context, User user) {
        super(context, SignInResponse.class);
        this.user = user;
        // The uuid parameter opens the query string, which is why invited_by below is joined with
        // "&" rather than "?".
        this.url = apiUrl + "/sign_in?uuid=" + AppUser.findOrCreateUUID(context);
        String invitedBy = Zuapp.getInstance().getInvitedBy();
        // When getInvitedBy returns null, the invited_by parameter is left out entirely.
        if (invitedBy != null) {
            this.url += "&invited_by=" + invitedBy;
        }
    }

    public SignInResponse loadDataFromNetwork() throws IOException {
        // The body holds a reference to the User, so its fields are read when the content is
        // written during execute.
        HttpContent json = new JsonHttpContent(new GsonFactory(), user);

        HttpRequestFactory requestFactory = getHttpRequestFactory();
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(this.url),
                json);
        // parseAs below needs this JSON parser to turn the reply into SignInResponse.
        request.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(request);

        HttpResponse response = request.execute();
        return response.parseAs(SignInResponse.class);
    }
}
