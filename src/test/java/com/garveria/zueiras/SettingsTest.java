/*
 * Opens SettingsActivity, finds its PreferenceFragment in the main container and checks six switch
 * preferences both as shown and as stored in the default SharedPreferences. The keys and defaults
 * arrays are paired by index, so an entry added to one needs a matching entry in the other.
 */
package com.garveria.zueiras;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The settings screen: its six preferences with their defaults. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsTheSixPreferencesWithTheirDefaults() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Pending main-looper work runs before the fragment is looked up.
        AppTest.idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container_main_zwa);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String[] keys = {"pref_hide_comments", "pref_dark_mode", "pref_share_facebook",
                "pref_share_whatsapp", "pref_share_telegram", "pref_share_instagram"};
        boolean[] defaults = {false, false, true, true, false, true};
        // The fallback passed to getBoolean is the opposite of the expected default, so that check
        // passes only when the key is actually stored with the default, not when it is missing.
        for (int i = 0; i < keys.length; i++) {
            TwoStatePreference preference = (TwoStatePreference) fragment.findPreference(keys[i]);
            assertEquals(keys[i], defaults[i], preference.isChecked());
            // What the app reads (Zuapp, ImageAdapter) is the same value.
            assertEquals(keys[i], defaults[i], prefs.getBoolean(keys[i], !defaults[i]));
        }
    }
}
