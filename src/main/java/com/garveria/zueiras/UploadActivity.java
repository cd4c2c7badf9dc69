/*
 * Hosts the upload screen and admits it only when storage permissions are held. onCreate sets up
 * the toolbar, then either requests the permissions or adds UploadFragment.
 * onRequestPermissionsResult adds the fragment once both permissions are granted and finishes the
 * activity otherwise. hasPermissions is the single check used on both paths.
 */
package com.garveria.zueiras;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

public class UploadActivity extends BaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    static final int REQUEST_READ_STORAGE = 1;
    /**
     * Both read and write access are requested, and hasPermissions requires both to be granted.
     */
    static String[] PERMISSIONS_READ_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    UploadFragment uploadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.menu_upload));

        // The fragment is added only after permissions are granted. Otherwise
        // onRequestPermissionsResult decides. A recreated activity gets its fragment back.
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_READ_STORAGE, REQUEST_READ_STORAGE);
        } else if (savedInstanceState == null) {
            loadFragment();
        }
    }

    private void loadFragment() {
        // commitAllowingStateLoss avoids the exception a plain commit throws when called after the
        // activity's state has been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_main_zwa, UploadFragment.newInstance())
                .commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_READ_STORAGE:
                // Rechecks the permissions instead of reading grantResults, so denying either
                // permission finishes the activity.
                if(hasPermissions()) {
                    loadFragment();
                } else {
                    finish();
                }
        }
    }

    private boolean hasPermissions() {
        int res = 0;
        // Before Android 6.0, permissions are granted at install time, so there is nothing to
        // check at runtime.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Returns false at the first permission not granted.
        for(String perms: PERMISSIONS_READ_STORAGE) {
            res = ActivityCompat.checkSelfPermission(UploadActivity.this, perms);
            if(res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
