package com.garveria.zueiras;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

/**
 * The newest assets for a keyword (a standard ACTION_SEARCH intent with SearchManager.QUERY) or
 * for an author (extras SEARCH_QUERY and SEARCH_BY_USERNAME), under a toolbar titled with it.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_host);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showResults(getIntent());
    }

    /**
     * The activity is singleTop: a search started from here comes back through this method.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showResults(intent);
    }

    private void showResults(Intent intent) {
        String query;
        boolean byUsername = false;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        } else {
            query = intent.getStringExtra("SEARCH_QUERY");
            byUsername = intent.getBooleanExtra("SEARCH_BY_USERNAME", false);
        }

        getSupportActionBar().setTitle(query);

        // Always a new ItemFragment: it registers on the event bus each time its view is built.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_main_zwa, ItemFragment.newInstance(null, "new", query, byUsername))
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
