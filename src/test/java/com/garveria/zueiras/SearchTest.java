package com.garveria.zueiras;

import android.app.SearchManager;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.model.Asset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.garveria.zueiras.AssetListTest.adapter;
import static com.garveria.zueiras.AssetListTest.assets;
import static com.garveria.zueiras.AssetListTest.container;
import static com.garveria.zueiras.AssetListTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: SearchActivity lists the assets of a keyword or of an author. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void keywordSearchListsTheAssetsHavingIt() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "#fail");
        SearchActivity search = start(intent);
        RecyclerView list = container(search);

        assertEquals("#fail", search.getSupportActionBar().getTitle());
        assertTrue(ids(list).containsAll(List.of(2, 6, 12, 14, 18)));
        for (int i = 0; i < assets(list); i++) {
            Asset asset = adapter(list).getItem(i);
            assertTrue(asset.getId() + " " + asset.getKeywords(), asset.getKeywords().stream().anyMatch("#fail"::equalsIgnoreCase));
        }
    }

    @Test
    public void usernameSearchListsThatUsersPublishedAssets() {
        Intent intent = new Intent().putExtra("SEARCH_QUERY", "tester").putExtra("SEARCH_BY_USERNAME", true);
        RecyclerView list = container(start(intent));

        List<Integer> ids = ids(list);
        assertTrue(ids.toString(), ids.containsAll(List.of(3, 9, 15)));
        assertFalse("awaiting votes", ids.contains(21));
        assertFalse("rejected", ids.contains(22));
        for (int i = 0; i < assets(list); i++) {
            assertEquals("tester", adapter(list).getItem(i).getUser().getUsername());
        }
    }

    private static SearchActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }
}
