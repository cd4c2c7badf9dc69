package com.garveria.zueiras;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

public class FavoritesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // commitAllowingStateLoss lets the add go through even after state is saved, accepting
        // that it may be lost on restore. A recreated activity gets its fragment back.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_main_zwa, ItemFragment.newInstance(getString(R.string.menu_favorites), "popular", null), getString(R.string.menu_favorites))
                    .commitAllowingStateLoss();
        }
        setTitle(getString(R.string.menu_favorites));
    }
}
