package com.garveria.zueiras.network;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.garveria.zueiras.Zuapp;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the API. Every call carries the API's basic authorization and
 * the "ZWA/<version>" user agent, and every callback runs on the main thread.
 */
public class ServiceGenerator {

    /** Java system property that replaces the API base URL, e.g. "http://127.0.0.1:8080/api/". */
    public static final String API_URL_PROPERTY = "zueiras.api.url";

    private static final String API_URL = "https://api.memes.example/api/";

    private static final String BASIC_AUTH = "Basic "
            + Base64.encodeToString("YOUR_API_USER:YOUR_API_KEY".getBytes(), Base64.NO_WRAP);

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

    private static OkHttpClient httpClient;

    /**
     * Marks a String @Body parameter that is sent as a JSON object holding it under the given key,
     * e.g. @Body @JsonKey("keyword_list") "a, b" sends {"keyword_list":"a, b"}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface JsonKey {
        String value();
    }

    /**
     * The Gson of the API (snake_case keys, "yyyy-MM-dd'T'HH:mm:ssZ" dates), also used by the
     * models that are stored as JSON.
     */
    public static Gson gson() {
        return GSON;
    }

    /**
     * The base URL is read on every call, so the system property can be set at any time before a
     * service is created.
     */
    public static <S> S createService(Class<S> serviceClass) {
        String baseUrl = System.getProperty(API_URL_PROPERTY, API_URL);
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getHttpClient())
                .addConverterFactory(new JsonKeyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();

        return retrofit.create(serviceClass);
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            final String userAgent = "ZWA/" + getVersion();

            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request().newBuilder()
                                    .header("Authorization", BASIC_AUTH)
                                    .header("User-Agent", userAgent)
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return httpClient;
    }

    private static String getVersion() {
        Zuapp app = Zuapp.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown version";
        }
    }

    /**
     * Converts the String bodies marked with {@link JsonKey}; other bodies go to Gson.
     */
    private static class JsonKeyConverterFactory extends Converter.Factory {
        private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            for (Annotation annotation : parameterAnnotations) {
                if (annotation instanceof JsonKey) {
                    final String key = ((JsonKey) annotation).value();
                    return new Converter<String, RequestBody>() {
                        @Override
                        public RequestBody convert(String value) {
                            JsonObject body = new JsonObject();
                            body.addProperty(key, value);
                            return RequestBody.create(GSON.toJson(body), JSON);
                        }
                    };
                }
            }
            return null;
        }
    }
}
