package com.garveria.zueiras;

import android.os.Bundle;

/**
 * The hot keywords. HotFragment brings its own toolbar.
 */
public class HotActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_main_zwa, HotFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
