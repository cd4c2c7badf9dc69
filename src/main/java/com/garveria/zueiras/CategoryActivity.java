/*
 * Hosts one content section chosen by the caller: the name from the SECTION_NAME extra becomes the
 * title, is tracked as a page, and is passed to a MainFragment placed in main_container. The
 * options menu adds a search action wired to SearchActivity.
 */
package com.garveria.zueiras;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CategoryActivity extends BaseActivity {

    private String mSection;
    private CharSequence mTitle;
    private Boolean mEnableSearch = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, since window features must be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // The extra must be present: a null name would make updateTitle throw on mTitle.equals.
        mSection = getIntent().getStringExtra("SECTION_NAME");
        mTitle = mSection;
        Zuapp.getInstance().trackPage(mSection);

        updateTitle();
        showFragment();
    }

    private void showFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tagToUse = "MainFragmentTag" + mTitle;
        // The tag includes the title, so after recreation the fragment the manager already holds
        // is reused; for a section "News" the tag is "MainFragmentTagNews".
        Fragment fragment = fragmentManager.findFragmentByTag(tagToUse);
        mEnableSearch = true;
        if (fragment == null) {
            fragment = MainFragment.newInstance(mSection, false);
        }

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.main_container, fragment, tagToUse).disallowAddToBackStack();
            // commitAllowingStateLoss lets the replace go through even after state was saved, at
            // the cost of the change being lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override protected void onSaveInstanceState (Bundle outState) {
        outState.putString("KEY_LAST_SECTION", mSection);
        super.onSaveInstanceState(outState);
    }

    private void updateTitle() {
        // The home section's literal name is swapped for the localized menu_home string; any other
        // name is shown as it is.
        if (mTitle.equals("In\u00edcio")) {
            setTitle(getString(R.string.menu_home));
        } else {
            setTitle(mTitle);
        }
    }


    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        if (mEnableSearch) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (searchView != null) {
                try {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
                } catch (Exception e) {
                    menu.findItem(R.id.menu_search).setVisible(false);
                    Zuapp.getInstance().trackEvent("search", "component error", null);
                }
                searchView.setIconifiedByDefault(true);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override public boolean onQueryTextChange(String newText) {
                        return false;
                    }

                    @Override public boolean onQueryTextSubmit(String query) {
                        searchView.setIconified(true);
                        searchView.clearFocus();
                        menu.findItem(R.id.menu_search).collapseActionView();
                        // Returning false lets SearchView run its default submit, sending the
                        // query to the searchable activity after the field is collapsed above.
                        return false;
                    }
                });
            }
        }

        return true;
    }
}
