/*
 * Robolectric tests of the rules on the Zuapp instance: the ad gap, interstitial paging, the
 * resume-count cycle, and language-to-app-id mapping. Config is set through setConfig with JSON
 * parsed by Config.fromJson. The last ad time is recorded by touchAdShowedAt. adShownSecondsAgo
 * rewrites that time in the "ZWA_PREFS" preferences under "SHOWED_AD_AT" so elapsed time can be
 * faked without waiting.
 */
package com.garveria.zueiras;

import android.content.Context;
import android.content.SharedPreferences;

import com.garveria.zueiras.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Zuapp's rules: when ads may show, how the resume count cycles, which app and locale a language picks. */
@RunWith(RobolectricTestRunner.class)
public class ZuappRulesTest {

    private final Zuapp app = Zuapp.getInstance();

    @Test
    public void adIsAllowedFirstThenOnlyAfterTheGap() {
        // With no time recorded, even a 3600-second gap allows an ad.
        assertTrue("no ad recorded yet", app.allowedToShowAd(3600));
        app.touchAdShowedAt();
        assertFalse("ad just shown", app.allowedToShowAd(60));
        adShownSecondsAgo(30);
        // Shown 30 s ago with a 60 s gap, so not allowed yet. Shown 90 s ago, it is.
        assertFalse(app.allowedToShowAd(60));
        adShownSecondsAgo(90);
        assertTrue(app.allowedToShowAd(60));
    }

    @Test
    public void interstitialOnlyWhenEnabledOnTheConfiguredPageAndAfterTheGap() {
        app.setConfig(Config.fromJson("{\"ad_min_time\":60}"));
        // Only ad_min_time is set and there is no interstitial block, so the answer is false even
        // on page 3.
        assertFalse("no interstitial config", app.allowedToLoadInterstitialAds(3));
        app.setConfig(Config.fromJson("{\"ad_min_time\":60,\"ad_interstitial_config\":"
                + "{\"after_load_more_enabled\":false,\"after_load_more_pages\":3}}"));
        assertFalse("disabled", app.allowedToLoadInterstitialAds(3));

        app.setConfig(Config.fromJson("{\"ad_min_time\":60,\"ad_interstitial_config\":"
                + "{\"after_load_more_enabled\":true,\"after_load_more_pages\":3}}"));
        // With after_load_more_pages 3, only page 3 passes; pages 2 and 4 don't. Recording an ad
        // then blocks page 3 as well until ad_min_time passes.
        assertTrue(app.allowedToLoadInterstitialAds(3));
        assertFalse(app.allowedToLoadInterstitialAds(2));
        assertFalse(app.allowedToLoadInterstitialAds(4));
        app.touchAdShowedAt();
        assertFalse("within the gap", app.allowedToLoadInterstitialAds(3));
    }

    @Test
    public void resumeCountCyclesUpToTheConfiguredLimit() {
        app.setConfig(Config.fromJson("{\"resume_count\":3}"));
        // With resume_count 3 the count goes 1, 2, 3 and then wraps back to 1 instead of reaching
        // 4.
        int[] expected = {1, 2, 3, 1, 2};
        for (int count : expected) {
            app.increaseResumeCount();
            assertEquals(count, app.getResumeCount());
        }
    }

    @Test
    public void languagePicksAppIdAndLocaleWithEnglishForTheRest() {
        // Sets the device language to Spanish before any language is chosen, so the app id and
        // locale follow the device.
        RuntimeEnvironment.setQualifiers("es");
        assertEquals("device language without a choice", "6", app.getAppId());
        assertEquals("es", app.getSelectedLocale().getLanguage());

        // Each row gives the chosen language, the expected app id and the expected language. An
        // unlisted one such as "fr" falls back to "5" and English.
        String[][] cases = {{"pt", "4", "pt"}, {"en", "5", "en"}, {"es", "6", "es"}, {"fr", "5", "en"}};
        for (String[] c : cases) {
            app.selectLanguage(app, c[0]);
            assertEquals(c[0], c[1], app.getAppId());
            assertEquals(c[0], c[2], app.getSelectedLanguage());
            assertEquals(c[0], c[2], app.getSelectedLocale().getLanguage());
        }
    }

    private void adShownSecondsAgo(long seconds) {
        SharedPreferences prefs = app.getSharedPreferences("ZWA_PREFS", Context.MODE_PRIVATE);
        // Example: 90 seconds stores a time 90000 ms before now. commit writes it synchronously,
        // so the next check reads it.
        prefs.edit().putLong("SHOWED_AD_AT", System.currentTimeMillis() - seconds * 1000).commit();
    }
}
