package com.garveria.zueiras;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings screen: its six preferences with their defaults, and dark mode applied at once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final int nightModeBefore = AppCompatDelegate.getDefaultNightMode();

    @Before
    public void setUp() throws Exception {
        forgetOtherActivities();
    }

    @After
    public void restoreNightMode() throws Exception {
        forgetOtherActivities();
        AppCompatDelegate.setDefaultNightMode(nightModeBefore);
    }

    /**
     * A night mode change recreates every activity AppCompat still knows; activities of earlier
     * tests, never destroyed, would be recreated too. AppCompat keeps them in a static set.
     */
    private static void forgetOtherActivities() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @Test
    public void showsDefaultsAndTogglingDarkModeAppliesNightMode() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        AppTest.idle();
        PreferenceFragment fragment = settings(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String[] keys = {"pref_hide_comments", "pref_dark_mode", "pref_share_facebook",
                "pref_share_whatsapp", "pref_share_telegram", "pref_share_instagram"};
        boolean[] defaults = {false, false, true, true, false, true};
        for (int i = 0; i < keys.length; i++) {
            TwoStatePreference preference = (TwoStatePreference) fragment.findPreference(keys[i]);
            assertEquals(keys[i], defaults[i], preference.isChecked());
            // What the app reads (Zuapp, ImageAdapter) is the same value.
            assertEquals(keys[i], defaults[i], prefs.getBoolean(keys[i], !defaults[i]));
        }

        tapRow(fragment, "pref_dark_mode");
        assertTrue(Zuapp.getInstance().darkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // AppCompat recreates the screen in the new mode; the switch is tapped again there.
        tapRow(settings(controller.get()), "pref_dark_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    private static PreferenceFragment settings(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container_main_zwa);
    }

    /** Taps the list row of the preference with this key, as a user would. */
    private static void tapRow(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (key.equals(((Preference) adapter.getItem(position)).getKey())) {
                list.performItemClick(null, position, adapter.getItemId(position));
                AppTest.idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
