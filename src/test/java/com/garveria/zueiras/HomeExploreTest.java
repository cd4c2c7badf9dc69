/*
 * Opens MainActivity, taps the drawer's home row and checks that a new MainFragment replaces the
 * first fragment. The tab strip must show six tabs whose titles come from named string resources,
 * and the pager must start on the explore tab. Once the explore cards load from the stub server,
 * their rows are compared with author and keyword lists the test fetches itself. Each card's more
 * button must then start its full screen.
 */
package com.garveria.zueiras;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garveria.zueiras.model.KeywordResult;
import com.garveria.zueiras.model.TopAuthorsResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home from the drawer, its six tabs and the explore tab's three cards. */
@RunWith(RobolectricTestRunner.class)
public class HomeExploreTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void drawerHomeShowsSixTabsAndExploreCardsWithTheirMoreButtons() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fragment is kept so the test can prove that home installs a fresh one rather
        // than keeping it.
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.container_main_zwa);
        main.findViewById(R.id.drawer_home_button).performClick();
        // The clock is advanced past the drawer's delay before the container is read again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));

        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container_main_zwa);
        assertTrue(home instanceof MainFragment);
        assertNotSame(first, home);
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        String[] titles = {"menu_explore", "menu_categories", "tab_news", "tab_shared", "tab_voting", "tab_random"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            // Titles are looked up by resource name so they match the running locale. A misspelled
            // name returns id 0, and getString then throws.
            int id = main.getResources().getIdentifier(titles[i], "string", main.getPackageName());
            // Tab i must show the i-th title, so the order is checked along with the text.
            assertEquals(main.getString(id), tabs.getTabAt(i).getText().toString());
        }
        // Position 0 is the explore tab, whose cards are read below.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());

        LinearLayout authors = main.findViewById(R.id.explore_top_authors_list);
        LinearLayout hot = main.findViewById(R.id.explore_hot_list);
        // The two cards load independently, so the test waits for both.
        AppTest.waitFor("explore cards", () -> authors.getChildCount() > 0 && hot.getChildCount() > 0);

        AssetService service = ServiceGenerator.createService(AssetService.class);
        TopAuthorsResult top = service.topAuthors("5").execute().body();
        KeywordResult popular = service.popular("5").execute().body();
        // The authors card shows at most four rows: ten authors give 4 rows, two authors give 2.
        assertEquals(Math.min(4, top.getAuthors().size()), authors.getChildCount());
        assertEquals(top.getAuthors().get(0).getUsername(), text(authors.getChildAt(0), R.id.author_username));
        // The hot card shows at most six keywords, in the server's order, which the loop checks
        // one by one.
        assertEquals(Math.min(6, popular.getKeywords().size()), hot.getChildCount());
        for (int i = 0; i < hot.getChildCount(); i++) {
            assertEquals(popular.getKeywords().get(i).getName(), text(hot.getChildAt(i), R.id.keyword_name));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.explore_top_authors_card).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.explore_hot_card).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.explore_time_travel_card).getVisibility());

        assertOpens(main, R.id.explore_top_authors_more, TopAuthorsActivity.class);
        assertOpens(main, R.id.explore_hot_more, HotActivity.class);
        assertOpens(main, R.id.explore_time_travel_more, TimeTravelActivity.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the button and checks which activity the recorded intent names; reading the intent
     * removes it.
     */
    private static void assertOpens(MainActivity main, int button, Class<?> screen) {
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }
}
