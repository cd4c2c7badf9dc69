/*
 * Fetches a page of assets as an AssetResult, with the filter chosen by which constructor is used:
 * ordering with optional tags or seed, a username or keyword search, or a time_travel path. Each
 * constructor only builds the url field; loadDataFromNetwork then runs the same authenticated GET
 * with a 10-second connect timeout and JSON parsing for all of them.
 */
package com.garveria.zueiras.request;

import android.content.Context;
import android.net.Uri;

import com.garveria.zueiras.model.AssetResult;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Builds one asset-list URL per constructor. Query values are inserted as given; only the keyword
 * constructors percent-encode their key.
 */
public class AssetsRequest extends BaseRequest<AssetResult> {

    private String url;

    /**
     * Overloads are told apart by parameter types; (order, tags, per_page, page) and (order, seed,
     * per_page, page) differ only in whether the second argument is a String or an int.
     */
    public AssetsRequest(Context context, String order, String tags, int seed, int per_page, int page) {
        super(context, AssetResult.class);
        // For order "new", tags "cats", seed 7, per_page 20, page 2 the query reads
        // ?order=new&tags=cats&seed=7&per_page=20&page=2.
        url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&tags=" + tags + "&seed=" + seed + "&per_page=" + per_page + "&page=" + page;
    }

    public AssetsRequest(Context context, String order, int seed, int per_page, int page) {
        super(context, AssetResult.class);
        url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&seed=" + seed + "&per_page=" + per_page + "&page=" + page;
    }

    public AssetsRequest(Context context, String order, int per_page, int page) {
        super(context, AssetResult.class);
        url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&per_page=" + per_page + "&page=" + page;
    }

    public AssetsRequest(Context context, String order, String tags, int per_page, int page) {
        super(context, AssetResult.class);
        url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&tags=" + tags + "&per_page=" + per_page + "&page=" + page;
    }

    public AssetsRequest(Context context, String order, boolean separated, String keyword, int per_page, int page) {
        super(context, AssetResult.class);
        // The key is percent-encoded, so "#", "&", "+" or a space stay in its value; "#foo" becomes
        // "%23foo".
        String key = Uri.encode(keyword);
        // separated picks the username filter; otherwise the same key filters by keywords.
        if (separated)
            url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&username=" + key + "&per_page=" + per_page + "&page=" + page;
        else
            url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&keywords=" + key + "&per_page=" + per_page + "&page=" + page;
    }

    public AssetsRequest(Context context, String order, boolean separated, String keyword, int per_page, int page, boolean ignore_published) {
        super(context, AssetResult.class);
        String key = Uri.encode(keyword);
        // username with ignore_published=1 is used only when both flags are true; every other
        // combination, including separated alone, falls back to the keywords query without that
        // flag.
        if (separated && ignore_published)
            url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&username=" + key + "&per_page=" + per_page + "&page=" + page + "&ignore_published=1";
        else
            url = apiUrl + "/apps/" + appId + "/assets?order=" + order + "&keywords=" + key + "&per_page=" + per_page + "&page=" + page;
    }

    public AssetsRequest(Context context, String keyword) {
        super(context, AssetResult.class);
        // The keyword goes straight into the path, unencoded, and no paging parameters are sent.
        url = apiUrl + "/apps/" + appId + "/time_travel/" + keyword;
    }

    @Override
    public AssetResult loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        request.setParser(new GsonFactory().createJsonObjectParser());
        // set timeout to 10 seconds
        request.setConnectTimeout(10000);
        addAuthenticationHeaderAndUserAgent(request);

        // An error status from the server throws HttpResponseException out of this method.
        AssetResult results = request.execute().parseAs(AssetResult.class);

        return results;
    }
}
