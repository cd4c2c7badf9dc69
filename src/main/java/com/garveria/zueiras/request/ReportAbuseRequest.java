package com.garveria.zueiras.request;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;

/**
 * Reports a comment by its id. The path is not scoped to the app.
 */
public class ReportAbuseRequest extends BaseRequest<Boolean>  {

    private String url;

    public ReportAbuseRequest(Context context, int commentId) {
        super(context, Boolean.class);
        url =  apiUrl + "/comments/" + commentId + "/report_abuse";
    }

    @Override
    public Boolean loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), null);
        addAuthenticationHeaderAndUserAgent(request);

        // The reply is awaited and released; an error status or I/O failure throws, so true means
        // the server took the report.
        request.execute().disconnect();

        return true;
    }
}
