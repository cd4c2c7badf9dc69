/*
 * Hosts CommentsFragment for one asset, whose id comes from the ASSET_ID extra and is read by the
 * fragment through getAssetId.
 */
package com.garveria.zueiras;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

public class CommentsActivity extends BaseActivity {

    int assetId;

    @Override protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        assetId = getIntent().getIntExtra("ASSET_ID", -1);
        if (assetId == -1) {
            // finish() only schedules closing, so the rest of onCreate still runs with an id of
            // -1.
            finish();
        }
        setTitle(getString(R.string.menu_comments));

        getSupportFragmentManager().beginTransaction().replace(R.id.container_main_zwa, CommentsFragment.newInstance(), "Comments").commitAllowingStateLoss();
    }

    public int getAssetId () {
        return assetId;
    }
}
