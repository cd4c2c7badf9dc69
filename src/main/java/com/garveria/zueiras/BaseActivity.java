/*
 * Shared base for the app's screens: subclasses that call through get the user's chosen language
 * applied to resources in onCreate and onStart, ad SDK startup, a connectivity check, analytics
 * start and stop reports, and the storage-permission flow. verifyStoragePermissions explains
 * before asking and askStoragePermissions asks directly, but both use REQUEST_WRITE_STORAGE, so
 * onRequestPermissionsResult handles either. A grant shows a success dialog and creates the image
 * folder, recording that in the Zuapp singleton. A denial with no rationale leads to a dialog that
 * opens this app's system settings page.
 */
package com.garveria.zueiras;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.util.ConnectionDetector;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    static final int REQUEST_READ_STORAGE = 1;
    static final int REQUEST_WRITE_STORAGE = 2;
    /**
     * Read and write are requested together, and both must be granted for hasStoragePermissions to
     * return true.
     */
    static String[] PERMISSIONS_READ_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Override protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the resources already carry the selected language when a
        // subclass inflates its layout.
        setLocale();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        super.onCreate(savedInstanceState);
        Zuapp.getInstance().getTracker();
    }

    public void setLocale() {
        String pendingLocaleChange = Zuapp.getInstance().getSelectedLanguage();

        // The stored language string is used as the language code; the Configuration is changed in
        // place and pushed back with updateConfiguration, so later lookups through these Resources
        // use it.
        Locale locale = new Locale(pendingLocaleChange);
        Resources res = getResources();
        // change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    public void verifyStoragePermissions () {
        // Nothing is shown when the permissions are already held; otherwise the request starts
        // only when the button is tapped, so cancelling the dialog asks nothing.
        if (!hasStoragePermissions()) {
            DefaultDialog alertToHelpUser = new DefaultDialog(this);
            alertToHelpUser.setAlertTitle(R.string.little_help);
            alertToHelpUser.setAlertMessage(R.string.permission_friendly);
            alertToHelpUser.setCancelable(true);
            alertToHelpUser.setAlertPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(BaseActivity.this,
                            PERMISSIONS_READ_STORAGE,
                            REQUEST_WRITE_STORAGE
                    );
                }
            });
            alertToHelpUser.show();
        }
    }

    public void askStoragePermissions () {
        if (!hasStoragePermissions()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_READ_STORAGE, REQUEST_WRITE_STORAGE);

        }
    }

    public boolean hasStoragePermissions () {
        boolean hasPermission = true;

        // Before Marshmallow storage permissions are granted at install time, so the check is
        // skipped and true is returned; from then on the loop stops at the first permission not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (String permission : PERMISSIONS_READ_STORAGE) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
        }

        return hasPermission;
    }

    // Callback with the request from calling requestPermissions(...)
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An interrupted request delivers empty arrays; the else branch then loops over
            // nothing, showRationale stays true and no dialog appears. Success is judged by
            // re-checking the permissions, not by the grant codes.
            if (grantResults.length > 0 && hasStoragePermissions()) {
                DefaultDialog alert = new DefaultDialog(this);
                alert.setAlertMessage(R.string.well_done);
                alert.setAlertTitle(R.string.cool);
                alert.setAlertPositiveButton(R.string.got_it, null);
                alert.setKind("happy");
                alert.show();
                createImageDir();
            } else {
                boolean showRationale = true;
                // Each pass overwrites showRationale, so only the last permission in the array
                // decides whether the settings dialog is offered.
                for (String permission : permissions) {
                    showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                }
                if (!showRationale) {
                    // user denied flagging NEVER ASK AGAIN,
                    // so direct them to the app settings
                    showNavigateToSettingsDialog();
                }
            }
        }
    }

    private void createImageDir() {
        // getExternalFilesDir(null) is the app's own external files folder; mkdirs also creates
        // any missing parent folders.
        String path = getExternalFilesDir(null).getAbsolutePath() + "/ZueirasWhatsApp";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Zuapp.getInstance().setDirCreated(true);
    }


    private void showNavigateToSettingsDialog() {
        DefaultDialog alert = new DefaultDialog(this);
        alert.setTitle(R.string.little_help);
        alert.setAlertMessage(R.string.missing_permissions);
        alert.setAlertPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                startInstalledAppDetailsActivity();
            }
        });
        alert.show();
    }

    // navigating user to app settings
    private void startInstalledAppDetailsActivity () {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI points the details screen at this app; the flags start it in its own
        // task, keep it out of history once left and out of the recents list.
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    @Override protected void onStart () {
        // Applied again on every start so a language picked on another screen takes effect when
        // this one returns to the front.
        setLocale();
        ConnectionDetector connectionDetector = new ConnectionDetector(this);
        if (!connectionDetector.isConnectingToInternet()) {
            sendToNotConnectedScreen();
        }
        super.onStart();
        GoogleAnalytics.getInstance(Zuapp.getInstance()).reportActivityStart(this);

        if (getSupportActionBar() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A zero elevation removes the action bar's shadow; elevation exists only from
            // Lollipop on.
            getSupportActionBar().setElevation(0);
        }
    }

    private void sendToNotConnectedScreen () {
    }

    @Override protected void onDestroy () {
        super.onDestroy();
    }

    @Override protected void onStop () {
        // An exception from super.onStop or the analytics report is logged and not rethrown.
        try {
            super.onStop();
            GoogleAnalytics.getInstance(Zuapp.getInstance()).reportActivityStop(this);
        } catch (Exception e) {
            Log.e("APP", "Application started offline");
        }
        System.gc();
    }

}
