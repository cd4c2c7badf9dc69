package com.garveria.zueiras;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

/**
 * The authors with the most uploads. TopAuthorsFragment has no toolbar, so this screen brings
 * one.
 */
public class TopAuthorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_host);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.top_authors_screen_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_main_zwa, TopAuthorsFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
