package com.garveria.zueiras;

import android.os.Bundle;

/**
 * Assets of a chosen past day. TimeTravelFragment brings its own toolbar.
 */
public class TimeTravelActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_main_zwa, TimeTravelFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
