/*
 * Gives every API request a shared base URL, the current app id and a helper that stamps the
 * request with a Basic Authorization header and a versioned User-Agent. Subclasses build their URL
 * from apiUrl and appId in their constructor and call the helper on each request before executing
 * it.
 */
package com.garveria.zueiras.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.garveria.zueiras.R;
import com.garveria.zueiras.Zuapp;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

public abstract class BaseRequest<T> extends GoogleHttpClientSpiceRequest<T> {

   /**
    * Base64 without line wrap, since a newline would break the header value.
    */
   final String basicAuth = "Basic " +  Base64.encodeToString("YOUR_API_USER:YOUR_API_KEY".getBytes(), Base64.NO_WRAP);

   protected String apiUrl   = "https://api.memes.example/api";
   protected String accessToken;
    /**
     * Read from the Zuapp singleton each time a request object is built, after super() returns and
     * before the constructor body runs.
     */
    protected String appId = Zuapp.getInstance().getAppId();
    private String version;

   public BaseRequest(Context context, Class clazz) {
      super(clazz);
      if (context != null)
         accessToken = context.getResources().getString(R.string.access_token);
      // Without a context, or if the package lookup fails, the user agent becomes
      // "ZWA/Unknown version".
      PackageInfo pInfo = null;
      try {
         if (context != null)
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         version = pInfo != null ? pInfo.versionName : "Unknown version";
      } catch (PackageManager.NameNotFoundException e) {
         version = "Unknown version";
      }


   }

   public void addAuthenticationHeaderAndUserAgent(HttpRequest request) {
      HttpHeaders headers = request.getHeaders();
      headers.setAuthorization(basicAuth);
      // Replaces any earlier Authorization and User-Agent values on this request.
      headers.setUserAgent("ZWA/" + version);
   }

}
