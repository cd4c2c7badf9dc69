package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.AppUser;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Submits an invitation code together with the device UUID.
 */
public class InvitationRequest extends BaseRequest<Boolean>  {

    private String url;

    public InvitationRequest(Context context, String invitationCode) {
        super(context, Boolean.class);
        // The code and the UUID are appended to the URL unescaped.
        url =  apiUrl + "/invitations/" + invitationCode + "?uuid=" + AppUser.findOrCreateUUID(context);

    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), null);
        addAuthenticationHeaderAndUserAgent(request);

        // The reply is awaited and released; a rejected code or I/O failure throws, so true means
        // the server accepted it.
        request.execute().disconnect();

        return true;
    }
}
