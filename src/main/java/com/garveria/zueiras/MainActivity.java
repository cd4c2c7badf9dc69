package com.garveria.zueiras;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.garveria.zueiras.model.Section;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's main screen: the navigation drawer and, beside it, the content chosen there. Each
 * choice puts a new fragment in container_main_zwa (a fragment is never shown twice, since
 * ItemFragment registers on the event bus each time its view is built).
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String HOME = "In\u00edcio";

    private static final String[] LANGUAGES = {"pt", "en", "es"};

    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, new ArrayList<Section>());

        if (savedInstanceState == null) {
            showHomeSection(false);

            // An asset id (from a notification or link, passed on by SplashActivity) opens it.
            String assetId = getIntent().getStringExtra("ASSET_ID_EXTRA");
            if (assetId != null) {
                Intent intent = new Intent(this, AssetDetailActivity.class);
                intent.putExtra("ASSET_ID_EXTRA", assetId);
                startActivity(intent);
            }
        }
    }

    /**
     * The drawer's user area is refreshed each time the screen comes to the front, so a sign in
     * from wherever it was started (drawer, voting tab, asset detail) shows there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mNavigationDrawerFragment.updateUserInfo();
    }

    /**
     * The screen's search shows while the drawer is closed (the drawer shows its own menu while
     * open); as on the category screen, a submitted query goes to SearchActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            SearchView searchView = (SearchView) searchItem.getActionView();
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }

                // Returning false lets the SearchView send the query on after the view collapses.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchItem.collapseActionView();
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the home tabs. With selectInDrawer the drawer also moves its highlight to home; it
     * then closes and calls back with "Início" a moment later, which shows home.
     */
    public void showHomeSection(boolean selectInDrawer) {
        if (selectInDrawer) {
            mNavigationDrawerFragment.selectHome();
        } else {
            showFragment(MainFragment.newInstance(HOME, true));
        }
    }

    /**
     * Called by the drawer after its own logout: the drawer is refreshed and home is shown, since
     * the current screen may belong to the signed-out user.
     */
    public void onLogout() {
        mNavigationDrawerFragment.updateUserInfo();
        showHomeSection(true);
    }

    @Override
    public void onNavigationDrawerItemSelected(String section) {
        if (section.equals(HOME)) {
            showHomeSection(false);
        } else if (section.equals("Hot")) {
            showFragment(HotFragment.newInstance());
        } else if (section.equals("Favoritos")) {
            showFragment(ItemFragment.newInstance("Favoritos", "new", null));
        } else if (section.equals("UserImages")) {
            // The drawer shows this row only to a signed-in user.
            String username = Zuapp.getInstance().getSignedInUser().getUsername();
            showFragment(ItemFragment.newInstance("UserImages", "new", username, false, true));
        } else if (section.equals("NewUpload")) {
            showFragment(UploadFragment.newInstance());
        } else if (section.equals("Language")) {
            showLanguageDialog();
        } else if (section.equals("Settings")) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    private void showFragment(Fragment fragment) {
        // The drawer calls back 300 ms after a tap, possibly after the state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_main_zwa, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Lets the user pick pt, en or es, then restarts the app from the splash screen in it.
     */
    private void showLanguageDialog() {
        String[] names = {
                getString(R.string.language_name_pt),
                getString(R.string.language_name_en),
                getString(R.string.language_name_es)
        };
        int current = Arrays.asList(LANGUAGES).indexOf(Zuapp.getInstance().getSelectedLanguage());

        new AlertDialog.Builder(this)
                .setTitle(R.string.language_dialog_title)
                .setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Zuapp.getInstance().selectLanguage(MainActivity.this, LANGUAGES[which]);

                        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }
}
