/*
 * Loads the newest-first page of assets whose ids are sent in a POST body, parsing the reply as an
 * AssetResult.
 */
package com.garveria.zueiras.request;

import android.content.Context;

import com.garveria.zueiras.model.AssetResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FavsRequest extends BaseRequest<AssetResult> {

    private String ids;
    private String url;

    public FavsRequest(Context context, String ids, int per_page, int page) {
        super(context, AssetResult.class);
        // -1 is always prepended, so ids "3,7" becomes "-1,3,7" and an empty string becomes "-1,".
        this.ids = "-1," + ids;
        url =  apiUrl + "/apps/"+appId+"/assets/favs?order=new&per_page="+per_page+"&page="+page;
    }

    @Override
    public AssetResult loadDataFromNetwork() throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Sent as the JSON object {"ids": "-1,..."}, a single comma-joined string rather than an
        // array.
        params.put("ids", ids);
        JsonHttpContent content = new JsonHttpContent(new GsonFactory(), params);
        HttpRequest req = getHttpRequestFactory().buildPostRequest(new GenericUrl(url), content);
        req.setParser(new GsonFactory().createJsonObjectParser());
        addAuthenticationHeaderAndUserAgent(req);
        // Unlike AddKeywordsRequest, an error status here throws rather than returning a value.
        AssetResult results = req.execute().parseAs(AssetResult.class);

        return results;
    }
}
