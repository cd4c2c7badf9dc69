/*
 * Exercises ItemFragment's paging through the screens that host it. A short page ends a list, tag
 * sections filter their tabs, an empty favourites list makes no request, and an empty last page
 * keeps the listed items. Failed pages stop the loading, and a list that is replaced leaves the
 * event bus. Request counts come from AppTest.answering, so a count of zero shows that scrolling
 * or opening asked the server for nothing. The section, tab, assets and ids helpers come from
 * AssetListTest.
 */
package com.garveria.zueiras;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garveria.zueiras.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static com.garveria.zueiras.AssetListTest.assets;
import static com.garveria.zueiras.AssetListTest.ids;
import static com.garveria.zueiras.AssetListTest.section;
import static com.garveria.zueiras.AssetListTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** The rules of ItemFragment's paging and of the lists its branches ask for. */
@RunWith(RobolectricTestRunner.class)
public class ItemFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void aShortPageEndsTheListAndScrollingAsksForNoMore() throws Exception {
        // Four assets is fewer than the ten-item first pages used below, so this page already
        // marks the end.
        RecyclerView list = tab(section("Sports"), 1);
        assertEquals(4, assets(list));

        int requests = requestsDuring(() -> {
            // Position 4 is the first one after the last asset, where scrolling would ask for more
            // if the list were still open.
            list.scrollToPosition(4);
            // The clock is advanced so that any delayed page load would have run before the count
            // is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
            AppTest.idle();
        });
        assertEquals(0, requests);
        assertEquals(4, assets(list));
    }

    @Test
    public void sectionListsAndItsRandomTabKeepToTheSectionsTag() {
        Activity gaming = section("Gaming");
        // Tab 1 lists the tag's assets in a fixed order. Tab 0 is random, so only its set of ids
        // is compared.
        assertEquals(List.of(18, 12, 6), ids(tab(gaming, 1)));
        assertEquals(Set.of(6, 12, 18), new HashSet<>(ids(tab(gaming, 0))));
    }

    @Test
    public void noFavouritesShowsTheEmptyLayoutWithoutARequest() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.idle();
        int requests = requestsDuring(() -> {
            // The title is passed straight to the handler, so no drawer delay is involved.
            main.onNavigationDrawerItemSelected("Favoritos");
            AppTest.idle();
        });
        assertEquals(0, requests);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_favs).getVisibility());
    }

    @Test
    public void anEmptyLastPageKeepsTheListedFavouritesShown() {
        // Ten favourites fill page 1, so the page requested after it comes back empty.
        for (int id = 1; id <= 10; id++) {
            App.getInstance(RuntimeEnvironment.getApplication()).addFavorite(String.valueOf(id));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationDrawerItemSelected("Favoritos");
        AppTest.idle();
        RecyclerView list = AssetListTest.container(main);
        AppTest.waitFor("page 1", () -> assets(list) == 10);

        list.scrollToPosition(10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The test scrolls again on each poll so the row at position 10 stays laid out. Its
        // turning INVISIBLE marks the end of the list.
        AppTest.waitFor("the empty last page (footer hidden)", () -> {
            list.scrollToPosition(10);
            RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(10);
            return footer != null && footer.itemView.getVisibility() == View.INVISIBLE;
        });
        assertEquals(10, assets(list));
        // Items were listed, so the empty layout must stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.empty_favs).getVisibility());
    }

    @Test
    public void failedPagesEndTheLoadingAndKeepTheListedPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        // An error answer to the random tab's first page ends its spinner.
        AppTest.answering(500, null, () -> {
            // Position 5 is the sixth tab, the random one.
            pager.setCurrentItem(5);
            AppTest.idle();
            // This reaches the fragment at position 5 so its swipe layout can be read.
            Fragment random = (Fragment) pager.getAdapter().instantiateItem(pager, 5);
            SwipeRefreshLayout swipe = random.requireView().findViewById(R.id.swipe_container);
            AppTest.waitFor("the answer", () -> !swipe.isRefreshing());
        });

        // A network failure of the news tab's second page keeps the first.
        RecyclerView list = tab(main, 2);
        AppTest.waitFor("page 1", () -> assets(list) == 10);
        AppTest.offline(() -> {
            list.scrollToPosition(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
            // After the delayed trigger, the extra idle time lets the failed request's callback
            // run.
            AppTest.idleFor(500);
        });
        assertEquals(10, assets(list));
    }

    @Test
    public void aListLeftBehindIsOffTheBus() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationDrawerItemSelected("Favoritos");
        AppTest.idle();
        Fragment favourites = main.getSupportFragmentManager().findFragmentById(R.id.container_main_zwa);
        main.onNavigationDrawerItemSelected("Hot");
        AppTest.idle();
        // unregister throws for an object that is not registered. The throw therefore proves that
        // the favourites fragment had already left the bus when Hot replaced it.
        assertThrows(IllegalArgumentException.class, () -> Zuapp.getInstance().getEventBus().unregister(favourites));
    }

    /** Counts the API requests made while the action runs, all answered with 500. */
    private static int requestsDuring(Runnable action) throws IOException {
        // Returns the count that answering reports.
        return AppTest.answering(500, null, action);
    }
}
