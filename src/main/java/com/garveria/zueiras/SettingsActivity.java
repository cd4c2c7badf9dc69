package com.garveria.zueiras;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.widget.Toolbar;

/**
 * The settings screen. Its preferences (res/xml/preferences.xml) are the default
 * SharedPreferences keys the app reads: pref_hide_comments, pref_dark_mode and the
 * pref_share_* buttons.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_host);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_screen_title);

        // The framework fragment manager: PreferenceFragment is a framework fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container_main_zwa, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
