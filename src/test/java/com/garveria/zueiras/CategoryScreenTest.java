/*
 * Opens the categories tab of MainActivity and checks that it lists as many sections as the server
 * returns, with the first name in the first row. Tapping that row must start CategoryActivity,
 * which is then built from the recorded intent. The new activity must have four tabs whose titles
 * come from string resources looked up by name. Three of those tabs must list only assets of the
 * section, sorted in descending order by a key, and the toolbar must hold a SearchView.
 */
package com.garveria.zueiras;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garveria.zueiras.adapter.ImageAdapter;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.SectionResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.SectionService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The categories tab lists the server's sections; a section opens its own sorted tabs. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void categoryTabOpensSectionWithSortedTabsAndSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        RecyclerView sections = main.findViewById(R.id.categories_list);
        // The server's sections give both the expected row count and the name of the first
        // section.
        SectionResult server = ServiceGenerator.createService(SectionService.class).getSections("5").execute().body();
        int count = server.getSections().size();
        // The wait also needs a laid-out child, since getChildAt(0) below reads a view, not an
        // adapter item.
        AppTest.waitFor("sections", () -> sections.getAdapter().getItemCount() == count && sections.getChildCount() > 0);
        String name = server.getSections().get(0).getName();
        TextView row = sections.getChildAt(0).findViewById(R.id.category_name);
        assertEquals(name, row.getText().toString());

        sections.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, open).setup().get();
        AppTest.idle();

        TabLayout tabs = category.findViewById(R.id.main_tabs);
        // Titles are resource names resolved through getIdentifier, so a renamed string resource
        // makes this lookup fail.
        String[] titles = {"tab_random", "tab_news", "tab_shared", "tab_liked"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            int id = category.getResources().getIdentifier(titles[i], "string", category.getPackageName());
            // Tab i must show the string for titles[i], in this order.
            assertEquals(category.getString(id), tabs.getTabAt(i).getText().toString());
        }

        // news: newest first; shared: most shares (hits) first; liked: most likes first.
        assertSorted(category, 1, name, a -> a.getDatePublishedAt().getTime());
        assertSorted(category, 2, name, a -> a.getHits());
        assertSorted(category, 3, name, a -> a.getLikesCount());

        Toolbar toolbar = category.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_search).getActionView() instanceof SearchView);
    }

    /** Shows the tab and checks its list, as the adapter holds it, is of the section and in descending order. */
    private static void assertSorted(CategoryActivity category, int tab, String section, ToLongFunction<Asset> key) {
        ViewPager pager = category.findViewById(R.id.main_pager);
        pager.setCurrentItem(tab);
        AppTest.idle();
        PagerAdapter tabs = pager.getAdapter();
        // instantiateItem hands back the fragment the pager adapter holds for this tab.
        Fragment page = (Fragment) tabs.instantiateItem(pager, tab);
        RecyclerView list = page.getView().findViewById(R.id.fragment_item_list_rcv_list);
        // Waits until the tab's adapter has at least one item.
        AppTest.waitFor("tab " + tab, () -> list.getAdapter().getItemCount() > 0);
        ImageAdapter adapter = (ImageAdapter) list.getAdapter();
        List<Long> keys = new ArrayList<>();
        // The bound stops one short of the item count to skip the adapter's footer row.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            // Each listed asset must carry the section's name among its tags.
            assertTrue(adapter.getItem(i).getTags().contains(section));
            keys.add(key.applyAsLong(adapter.getItem(i)));
        }
        // More than two keys are needed, so the order check compares at least two pairs.
        assertTrue("tab " + tab + " has too few assets: " + keys, keys.size() > 2);
        for (int i = 1; i < keys.size(); i++) {
            // Equal neighbours pass: keys 9, 9, 4 count as sorted, and 4, 9 fails.
            assertTrue("tab " + tab + " out of order: " + keys, keys.get(i - 1) >= keys.get(i));
        }
    }
}
