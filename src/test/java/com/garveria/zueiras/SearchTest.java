/*
 * Checks both ways SearchActivity is reached. A keyword typed into the home toolbar's search view
 * must produce an ACTION_SEARCH intent, and a username search is given as extras. Each test starts
 * SearchActivity with its intent, requires some seeded ids to appear and checks that every listed
 * asset matches the keyword or the author. searchableInfo builds the search configuration from the
 * manifest's metadata through reflection, so the search view can submit the query.
 */
package com.garveria.zueiras;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.model.Asset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import static com.garveria.zueiras.AssetListTest.adapter;
import static com.garveria.zueiras.AssetListTest.assets;
import static com.garveria.zueiras.AssetListTest.container;
import static com.garveria.zueiras.AssetListTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SearchActivity lists the assets of a keyword (from the home search item) or of an author. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void homeSearchItemListsTheAssetsHavingTheKeyword() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer opens by itself on the first start; the search item shows once it is closed.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
        AppTest.idle();
        // The search item lives in the toolbar's menu; it is expanded to reach its SearchView.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        // A SearchView with no searchable info does not launch a search when the query is
        // submitted.
        searchView.setSearchableInfo(searchableInfo(main));
        // Passing true submits the query, which records the search intent.
        searchView.setQuery("#fail", true);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("#fail", intent.getStringExtra(SearchManager.QUERY));
        // Robolectric only records the intent, so the test starts SearchActivity with it directly.
        SearchActivity search = start(intent);
        RecyclerView list = container(search);

        assertEquals("#fail", search.getSupportActionBar().getTitle());
        // containsAll lets the seed hold more matching assets. The loop then checks every asset
        // that is listed.
        assertTrue(ids(list).containsAll(List.of(2, 6, 12, 14, 18)));
        for (int i = 0; i < assets(list); i++) {
            Asset asset = adapter(list).getItem(i);
            // Keywords are compared ignoring case, and the failure message shows the asset's id
            // and keywords.
            assertTrue(asset.getId() + " " + asset.getKeywords(), asset.getKeywords().stream().anyMatch("#fail"::equalsIgnoreCase));
        }
    }

    @Test
    public void usernameSearchListsThatUsersPublishedAssets() {
        // These extras are the same ones the top authors screen sends when a row is tapped.
        Intent intent = new Intent().putExtra("SEARCH_QUERY", "tester").putExtra("SEARCH_BY_USERNAME", true);
        RecyclerView list = container(start(intent));

        List<Integer> ids = ids(list);
        assertTrue(ids.toString(), ids.containsAll(List.of(3, 9, 15)));
        // Assets 21 and 22 belong to tester but are voting and rejected, so a username search must
        // leave them out.
        assertFalse("awaiting votes", ids.contains(21));
        assertFalse("rejected", ids.contains(22));
        for (int i = 0; i < assets(list); i++) {
            assertEquals("tester", adapter(list).getItem(i).getUser().getUsername());
        }
    }

    /** What the system's SearchManager answers for SearchActivity, read from the app's manifest. */
    private static SearchableInfo searchableInfo(Context context) throws Exception {
        ComponentName name = new ComponentName(context, SearchActivity.class);
        // GET_META_DATA is needed for loadXmlMetaData to find the android.app.searchable entry.
        ActivityInfo activity = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
        XmlResourceParser xml = activity.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
        // getActivityMetaData is a non-public static method, called with its explicit parameter
        // types.
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                ClassParameter.from(ComponentName.class, name));
    }

    private static SearchActivity start(Intent intent) {
        // setClass points any intent at SearchActivity, including the username intent, which names
        // no component.
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }
}
