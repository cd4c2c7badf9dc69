/*
 * Application singleton that other code reaches through getInstance, which returns null until
 * onCreate has run. It holds an event bus, a main-thread handler and analytics trackers, and it
 * keeps settings in a private preferences file: config and user JSON, chosen language, a resume
 * counter, the last interstitial time and a few flags. The chosen language picks the localized
 * config strings, the app id and the locale, and it is appended to analytics names. Interstitial
 * gating works in two steps: touchAdShowedAt stores the current time, and allowedToShowAd compares
 * the seconds elapsed since then with the config's minimum.
 */
package com.garveria.zueiras;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.garveria.zueiras.model.Config;
import com.garveria.zueiras.model.User;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Bus;

import java.util.Calendar;
import java.util.Locale;

public class Zuapp extends Application {

    private InterstitialAd afterLoadMoreInterstitial;
    /**
     * Name of the private preferences file returned by getPreferences; the PREF_ fields below are
     * keys inside it, while the hide-comments and dark-mode flags are read from the default shared
     * preferences instead.
     */
    private String PREFS = "ZWA_PREFS";
    private String PREF_SHOWED_AD_AT = "SHOWED_AD_AT";
    private String PREF_CONFIG = "CONFIG";
    private String PREF_LANG = "LANG_PREF";
    private String PREF_USER = "USER_PREF";
    private String PREF_RESUME_COUNT = "PREF_RESUME_COUNT";
    private String PREF_CREATED_DIR = "PREF_CREATED_DIR";
    private String PREF_REG_INVITE = "PREF_REG_INVITE";
    private String PREF_REG_INVITED_BY = "PREF_REG_INVITED_BY";

    private Handler mMainThreadHandler;

    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    private Tracker mTracker = null;
    /**
     * Assigned in onCreate, so it stays null for code that runs before the Application has been
     * created.
     */
    private static Zuapp _instance;
    private Bus mBus;

    public static Zuapp getInstance() {
        return _instance;
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AppEventsLogger.activateApp(this);

        MultiDex.install(getBaseContext());
        // Published only after Firebase and the Facebook event logger are set up, so getInstance
        // callers find those already active.
        _instance = this;

        mBus = new Bus();

        // Bound to the main looper, so any Runnable posted through getMainThreadHandler runs on
        // the UI thread whatever thread posts it.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Comments";
            String description = "Comments";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications posted with the id COMMENTS_CHANNEL are grouped under this channel at
            // default importance.
            NotificationChannel channel = new NotificationChannel("COMMENTS_CHANNEL", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public Bus getEventBus() {
        return mBus;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes secondary dex
        // classes loadable before any other setup touches them.
        MultiDex.install(this);
    }

    private SharedPreferences getPreferences() {
        return getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Handler getMainThreadHandler() {
        return mMainThreadHandler;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; the local dispatch
     * period of 1800 seconds batches hits before they are sent.
     */
    synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            analytics.setLocalDispatchPeriod(1800);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker.enableExceptionReporting(false);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }

        return mTracker;
    }


    public void setConfig(Config config) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREF_CONFIG, config.toJson());
        // commit writes synchronously, so a getConfig right after this call reads the new JSON.
        editor.commit();
    }

    public Config getConfig() {
        String json = getPreferences().getString(PREF_CONFIG, null);
        Config config = Config.fromJson(json);
        // When fromJson yields null, a default Config is returned, so callers always receive a
        // non-null object.
        return config == null ? new Config() : config;
    }

    /**
     * Keeps the stored counter cycling from 1 up to the config's resume count; with a limit of 3,
     * stored values go 1, 2, 3 and then back to 1. A stored value already above the limit never
     * matches, so it keeps growing.
     */
    public void increaseResumeCount() {
        int resumeCount = getPreferences().getInt(PREF_RESUME_COUNT, 0);
        Config config = getConfig();
        SharedPreferences.Editor editor = getPreferences().edit();

        if (resumeCount == config.getResumeCount())
            resumeCount = 0;

        editor.putInt(PREF_RESUME_COUNT, ++resumeCount);
        editor.commit();
    }

    public int getResumeCount() {
        return getPreferences().getInt(PREF_RESUME_COUNT, 0);
    }

    public void setUser(User user) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Passing null removes the key, which makes getSignedInUser return null afterwards.
        if (user == null) {
            editor.remove(PREF_USER);
            editor.commit();
        } else {
            editor.putString(PREF_USER, user.toJson());
            editor.commit();
        }
    }

    public User getSignedInUser() {
        String json = getPreferences().getString(PREF_USER, null);
        if (json == null)
            return null;
        return User.fromJson(json);
    }

    /**
     * Uses the stored language, or the device locale's language when none is stored; pt and es get
     * their own message and every other value falls back to English.
     */
    public String getTopAuthorsMessage() {
        String language = getResources().getConfiguration().locale.getLanguage();
        String selectedLang = getPreferences().getString(PREF_LANG, language);
        if (getConfig() != null) {
            if (selectedLang.equals("pt")) {
                return getConfig().getRankingMessagePt();
            } else if (selectedLang.equals("es")) {
                return getConfig().getRankingMessageEs();
            } else {
                return getConfig().getRankingMessageEn();
            }
        }
        return "";
    }

    public String getFacebookPage() {
        String language = getResources().getConfiguration().locale.getLanguage();
        String selectedLang = getPreferences().getString(PREF_LANG, language);
        if (getConfig() != null) {
            if (selectedLang.equals("pt")) {
                return getConfig().getFacebookPagePt();
            } else if (selectedLang.equals("es")) {
                return getConfig().getFacebookPageEs();
            } else {
                return getConfig().getFacebookPageEn();
            }
        }
        return "";
    }

    /**
     * Maps the normalized language to an id: es gives "6", en gives "5", and pt, the only
     * remaining case, gives "4".
     */
    public String getAppId() {
        String selectedLang = getSelectedLanguage();
        if (selectedLang.equals("es"))
            return "6";
        if (selectedLang.equals("en"))
            return "5";
        return "4";
    }

    /**
     * A stored or device language outside pt, en and es collapses to en; for example, a device set
     * to French with nothing stored yields "en".
     */
    public String getSelectedLanguage() {
        String language = getResources().getConfiguration().locale.getLanguage();
        String selectedLang = getPreferences().getString(PREF_LANG, language);
        if (selectedLang.equals("pt") || selectedLang.equals("en") || selectedLang.equals("es")) {
            return selectedLang;
        } else {
            return "en";
        }
    }

    public Locale getSelectedLocale() {
        String selectedLang = getSelectedLanguage();
        if (selectedLang.equals("es")) {
            return new Locale("es", "");
        } else if (selectedLang.equals("en")) {
            return Locale.ENGLISH;
        } else {
            // Only pt reaches this branch, and it builds a locale with no country.
            return new Locale("pt", "");
        }
    }

    public boolean hasLearnedVoting() {
        return getPreferences().getBoolean("PREF_LEARNED_VOTING", false);
    }

    public void setLearnedVoting() {
        getPreferences().edit().putBoolean("PREF_LEARNED_VOTING", true).apply();
    }

    public void selectLanguage(Context context, String language) {
        // commit is synchronous, so language reads that follow right away, such as
        // getSelectedLanguage, already see the new choice; the context argument is not used.
        getPreferences().edit().putString(PREF_LANG, language).commit();
    }

    public boolean isDirCreated() {
        return getPreferences().getBoolean(PREF_CREATED_DIR, false);
    }

    public void setDirCreated(boolean dirCreated) {
        getPreferences().edit().putBoolean(PREF_CREATED_DIR, dirCreated).commit();
    }

    public boolean registeredInvitation() {
        return getPreferences().getBoolean(PREF_REG_INVITE, false);
    }

    public void setRegisteredInvitation(boolean registeredInvitation) {
        getPreferences().edit().putBoolean(PREF_REG_INVITE, registeredInvitation).apply();
    }

    public String getInvitedBy() {
        return getPreferences().getString(PREF_REG_INVITED_BY, null);
    }

    public void setInvitedBy(String invitedBy) {
        getPreferences().edit().putString(PREF_REG_INVITED_BY, invitedBy).apply();
    }

    public void touchAdShowedAt() {
        // Wall-clock milliseconds that allowedToShowAd later subtracts from the current time.
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(PREF_SHOWED_AD_AT, timeMillis);
        editor.commit();
    }

    public boolean disableComments() {
        // Read from the default shared preferences rather than the private PREFS file.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("pref_hide_comments", false);
    }


    public boolean darkMode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("pref_dark_mode", false);
    }

    public Boolean allowedToLoadInterstitialAds() {
        Config config = getConfig();
        if (config != null) {
            return allowedToShowAd(config.getAdMinTime());
        }
        return false;
    }

    /**
     * Returns true only when an interstitial config exists, after-load-more is enabled, the
     * cooldown has passed and seePage equals the configured page. With the configured page set to
     * 2, seePage 2 can pass and seePage 3 cannot.
     */
    public Boolean allowedToLoadInterstitialAds(int seePage) {
        Config config = getConfig();
        if (config != null) {
            if (config.getAdInterstitialConfig() == null)
                return false;

            if (!config.getAdInterstitialConfig().isAfterLoadMoreEnabled())
                return false;

            // checar se foi mostrado e passado ao tempo
            if (allowedToShowAd(config.getAdMinTime())) {

                // checar se a página se enquadra nas que tem o anuncio
                if (config.getAdInterstitialConfig().getAfterLoadMorePages() == seePage) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * A saved value of -1 means no ad has been recorded yet, so showing is allowed. Otherwise the
     * elapsed time is truncated to whole seconds and must exceed minTime strictly: saved at
     * 10:00:00 and checked at 10:01:30 gives 90, which passes for a minTime of 60 but fails for a
     * minTime of 90.
     */
    public boolean allowedToShowAd(long minTime) {

        long timeMillisSaved = getPreferences().getLong(PREF_SHOWED_AD_AT, -1);
        if (timeMillisSaved == -1) {
            return true;
        }
        long timeMillisNow = Calendar.getInstance().getTimeInMillis();
        long diffTimeSeconds = (timeMillisNow - timeMillisSaved) / 1000;

        if (diffTimeSeconds > minTime) {
            return true;
        }

        return false;
    }

    public void trackPage(String page) {
        Tracker t = getTracker();
        // The screen name carries the language suffix, so page "Home" under Portuguese is reported
        // as "Home-pt".
        t.setScreenName(page + "-" + getSelectedLanguage());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        Tracker t = getTracker();
        String language = getSelectedLanguage();
        // A null category is sent as null without a suffix; any other category becomes, for
        // example, "Share-en".
        if (category != null) {
            category = category + "-" + language;
        }
        t.send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void logEvent(String eventName, Bundle bundleParams) {
        // The Firebase instance is assigned in onCreate, and this check skips logging while it is
        // still null.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, bundleParams);
        }
    }
}
