package com.garveria.zueiras.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the API. Every callback runs on the main thread.
 */
public class ServiceGenerator {

    /** Java system property that replaces the API base URL, e.g. "http://127.0.0.1:8080/api/". */
    public static final String API_URL_PROPERTY = "zueiras.api.url";

    private static final String API_URL = "https://api.memes.example/api/";

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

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
                .client(HTTP_CLIENT)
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
}
