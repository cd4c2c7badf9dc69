/*
 * Launch screen that sets night mode, starts crash reporting and a logo animation, then sends two
 * independent requests: one for keywords and one for the remote config. Navigation to MainActivity
 * happens only from the config callback, on success or failure, so the splash lasts as long as
 * that request. The keyword reply is written to the local keyword database on a background task
 * when the database is empty for the selected language, or when the stored update time is more
 * than KEYWORDS_UPDATE_RATE behind the server time. A signed-in user's favorites are also pushed
 * when they differ from the last synced snapshot.
 */
package com.garveria.zueiras;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.garveria.zueiras.db.KeywordsDB;
import com.garveria.zueiras.model.Config;
import com.garveria.zueiras.model.Keyword;
import com.garveria.zueiras.model.KeywordResult;
import com.garveria.zueiras.model.SyncedFavorites;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.ConfigService;
import com.garveria.zueiras.network.services.FavoritesService;
import com.garveria.zueiras.network.services.KeywordService;
import com.garveria.zueiras.util.App;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    private KeywordsDB db;
    /**
     * Starts TRUE and is overwritten in onCreate before the keyword request is sent. TRUE forces a
     * keyword reload whatever the timestamps say.
     */
    private Boolean mDBEmpty = Boolean.TRUE;

    private long mStartTime = 0;
    /**
     * Set as soon as a config request is sent, so onStart does not send a second one after
     * onCreate.
     */
    private boolean mGotConfig = false;

    /**
     * Serves both as the staleness threshold for keywords and as the step to which stored update
     * times are rounded down.
     */
    private final static int KEYWORDS_UPDATE_RATE = 3600;

    ImageView mFlagImageView;
    ImageView mLogoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Zuapp.getInstance().darkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        setContentView(R.layout.activity_splash);

        mStartTime = System.currentTimeMillis();

        Fabric.with(this, new Crashlytics());

        mFlagImageView = findViewById(R.id.splash_flag);
        mLogoImageView = findViewById(R.id.splash_logo);

        // Any failure to load or start the animation is swallowed, and the splash carries on
        // without it.
        try {
            Animation start = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.tween);
            mLogoImageView.startAnimation(start);
        } catch (Exception e) {}

        setLocale();

        db = new KeywordsDB(this);
        // Emptiness is checked for the selected language, and the answer is kept for the keyword
        // callback.
        mDBEmpty = db.isEmpty(Zuapp.getInstance().getSelectedLanguage());

        getKeywordsIfNeeded();
        // Neither call waits for the other, and only the config callback leaves this screen, so
        // keyword loading can still be running when MainActivity starts.
        getConfig();

        if (Zuapp.getInstance().getSignedInUser() != null) {
            syncFavs();
        }

        setFlag();
    }

    private void syncFavs() {
        String currentFavs = App.getInstance(this).favorites().toString();
        String lastSyncedFavoritesString = App.getInstance(this).getLastSyncedFavoritesString();

        // A null snapshot never triggers a sync, and an unchanged list skips the request. The
        // comparison is made on the string forms of the favorites.
        if (lastSyncedFavoritesString != null &&
                currentFavs != null &&
                !lastSyncedFavoritesString.equals(currentFavs)) {
            FavoritesService favoritesService = ServiceGenerator.createService(FavoritesService.class);
            Call<SyncedFavorites> call = favoritesService.syncFavorites("-1," + currentFavs);
            call.enqueue(new Callback<SyncedFavorites>() {

                @Override
                public void onResponse(Call<SyncedFavorites> call,
                                       Response<SyncedFavorites> response) {
                    // The snapshot is updated only on an HTTP success, so a failed or rejected
                    // push leaves it as it was and the next launch tries again.
                    if (response.isSuccessful()) {
                        App.getInstance(SplashActivity.this).saveLastSyncedFavorites();
                    }
                }

                @Override
                public void onFailure(Call<SyncedFavorites> call, Throwable t) {
                }
            });
        }
    }

    private void setFlag() {
        String locale = Zuapp.getInstance().getSelectedLanguage();
        // Only pt and es get a flag; any other language leaves the image from the layout.
        if (locale.equals("pt")) {
            mFlagImageView.setImageResource(R.drawable.ic_flag_pt);
        } else if (locale.equals("es")) {
            mFlagImageView.setImageResource(R.drawable.ic_flag_es);
        }
    }

    private void updateKeywords(List<Keyword> keywords, String locale) {

        ArrayList<String> keywordsStrings = new ArrayList<>();
        for (int i = 0; i < keywords.size(); i++) {
            Keyword keyword = keywords.get(i);
            keywordsStrings.add(keyword.getName());
        }

        db.updateData(keywordsStrings, locale);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Runs the database writes off the main thread. Each list passed to execute is stored under
     * the language selected at the moment the task runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadKeywordsTask extends AsyncTask<List<Keyword>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Keyword>... params) {
            String selectedLanguage = Zuapp.getInstance().getSelectedLanguage();
            for (int i = 0; i < params.length; i++) {
                List<Keyword> keywords = params[i];
                updateKeywords(keywords, selectedLanguage);
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    private void goToMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity in the back stack if there is one, and
        // finish() below removes the splash either way.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // An ASSET_ID_EXTRA from the launching intent is passed through, so a launch that names an
        // asset reaches MainActivity with it.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String assetId = getIntent().getExtras().getString("ASSET_ID_EXTRA");
            if (assetId != null) {
                intent.putExtra("ASSET_ID_EXTRA", assetId);
            }
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends the request again only if none was sent yet; after onCreate the flag is already
        // true.
        if (!mGotConfig) {
            getConfig();
        }
    }

    private void getConfig() {
        mGotConfig = true;

        ServiceGenerator.createService(ConfigService.class).getConfig().enqueue(new Callback<Config>() {

            @Override
            public void onResponse(Call<Config> call, Response<Config> response) {

                Config config = response.body();
                // The config is stored only when a body arrives with an ad network set, but any
                // reply still moves on to MainActivity.
                if (config != null) {
                    if (config.getAdNetwork() != null) {
                        SharedPreferences settings = getSharedPreferences("ZWA_PREFS", MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = settings.edit();

                        prefEditor.commit();
                        Zuapp.getInstance().setConfig(config);
                    }
                }

                goToMainActivity();
            }

            @Override
            public void onFailure(Call<Config> call, Throwable t) {
                // the app goes on with the stored (or default) config
                goToMainActivity();
            }
        });
    }

    private void getKeywordsIfNeeded() {

        KeywordService keywordsService = ServiceGenerator.createService(KeywordService.class);
        String appId = Zuapp.getInstance().getAppId();

        // The stored update time is sent with the request, for example 0 on the first run for a
        // language.
        Call<KeywordResult> call = keywordsService.getKeywords(appId, getKeywordsLastUpdateTime());
        call.enqueue(new Callback<KeywordResult>() {

            @Override
            public void onResponse(Call<KeywordResult> call,
                                   Response<KeywordResult> response) {
                long startedAtTime = getKeywordsLastUpdateTime();
                KeywordResult keywordResult = response.body();
                if (keywordResult != null) {
                    Log.d("ZWA", "Last request at: " + startedAtTime + " " + "- Now:" + keywordResult.getTime());

                    // Example: a stored time of 7200 and a server time of 10900 give 3700 > 3600,
                    // so the keywords are reloaded. A server time of 10700 gives 3500, which
                    // reloads only if the database was empty.
                    if (mDBEmpty || keywordResult.getTime() - startedAtTime > KEYWORDS_UPDATE_RATE) {
                        new LoadKeywordsTask().execute(keywordResult.getKeywords());
                        // The server's own time is stored rather than the device clock, so later
                        // comparisons use a single clock.
                        setKeywordsLastUpdateTime(keywordResult.getTime());
                    }
                }
            }

            @Override
            public void onFailure(Call<KeywordResult> call, Throwable t) {
                // ignored
            }
        });
    }

    private void setKeywordsLastUpdateTime(long value) {
        SharedPreferences settings = getSharedPreferences("ZWA_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Integer division rounds down to a multiple of KEYWORDS_UPDATE_RATE: 7300 becomes 7200,
        // and 3599 becomes 0.
        long floored = (value / KEYWORDS_UPDATE_RATE) * KEYWORDS_UPDATE_RATE;
        // Each language has its own upper-cased key, so 'pt' is stored under
        // KEYWORDS_LAST_UPDATE_PREF_PT.
        editor.putLong("KEYWORDS_LAST_UPDATE_PREF_" + Zuapp.getInstance().getSelectedLanguage().toUpperCase(), floored);
        editor.commit();
    }

    private long getKeywordsLastUpdateTime() {
        SharedPreferences settings = getSharedPreferences("ZWA_PREFS", MODE_PRIVATE);
        // Defaults to 0 when nothing was stored, so the first reply for a language is compared
        // against zero.
        return settings.getLong("KEYWORDS_LAST_UPDATE_PREF_" + Zuapp.getInstance().getSelectedLanguage().toUpperCase(), 0);
    }
}
