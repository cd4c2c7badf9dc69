/*
 * Checks the three explore screens against data the test fetches itself through the app's
 * services: hot keywords, top authors and time travel. Each test starts the screen, waits for its
 * asynchronous load and then compares rows. Taps are checked through the intent that Robolectric
 * records, without starting the next screen. The last test runs with the server unreachable and
 * only requires that two loading spinners end as GONE.
 */
package com.garveria.zueiras;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.model.Keyword;
import com.garveria.zueiras.model.TimeTravelRange;
import com.garveria.zueiras.model.TopAuthor;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.network.services.TimeTravelService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The explore screens: hot keywords, top authors and time travel. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * This is the app id passed to every direct service call. The screens themselves get no such
     * extra, so they are expected to load the same data.
     */
    private final String app = "5";

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void hotKeywordsListsServerKeywordsAndTapSearchesKeyword() throws Exception {
        List<Keyword> popular = ServiceGenerator.createService(AssetService.class).popular(app).execute().body().getKeywords();
        HotActivity activity = Robolectric.buildActivity(HotActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.hot_list);
        // The adapter can report items before layout has created any child views, and
        // getChildAt(0) below needs a child.
        AppTest.waitFor("hot keywords", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        assertEquals(popular.size(), list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals(popular.get(0).getName(), text(first, R.id.keyword_name));
        // The label is the count followed by " IMAGES", so a count of 12 gives "12 IMAGES".
        assertEquals(popular.get(0).getCount() + " IMAGES", text(first, R.id.keyword_count_label));

        first.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // recorded start.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(popular.get(0).getName(), search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void topAuthorsListsAuthorsInOrderAndTapSearchesUsername() throws Exception {
        List<TopAuthor> authors = ServiceGenerator.createService(AssetService.class).topAuthors(app).execute().body().getAuthors();
        TopAuthorsActivity activity = Robolectric.buildActivity(TopAuthorsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.top_authors_list);
        // More than three children guarantees that the header and rows 1 to 3 exist for the loop.
        AppTest.waitFor("top authors", () -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 3);

        // Row 0 is the header; then the authors, ranked from 1, most uploads first.
        assertEquals(authors.size() + 1, list.getAdapter().getItemCount());
        // The loop starts at Integer.MAX_VALUE so the first author always passes the descending
        // check.
        int previous = Integer.MAX_VALUE;
        for (int row = 1; row <= 3; row++) {
            View item = list.getChildAt(row);
            TopAuthor author = authors.get(row - 1);
            assertEquals(author.getUsername(), text(item, R.id.author_username));
            assertEquals(String.valueOf(row), text(item, R.id.trophy_number));
            // Only the number before the first space is kept, so a text starting "7 " gives 7.
            int count = Integer.parseInt(text(item, R.id.author_count).split(" ")[0]);
            assertEquals(author.getUploadCount(), count);
            assertTrue("counts descend", count <= previous);
            previous = count;
        }

        // Child 0 is the header, so child 1 holds the first author.
        list.getChildAt(1).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(authors.get(0).getUsername(), search.getStringExtra("SEARCH_QUERY"));
        // With a default of false, a missing extra fails this check.
        assertTrue(search.getBooleanExtra("SEARCH_BY_USERNAME", false));
    }

    @Test
    public void timeTravelOffersServerRangeAndListsAssetsOfPickedDay() throws Exception {
        TimeTravelRange range = ServiceGenerator.createService(TimeTravelService.class).getTimeTravelRange(app).execute().body();
        TimeTravelActivity activity = Robolectric.buildActivity(TimeTravelActivity.class).setup().get();
        View main = activity.findViewById(R.id.fragment_time_travel_main_content);
        AppTest.waitFor("range", () -> main.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.fragment_time_travel_btn_open_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // This format must turn the picker's bounds back into exactly the server's range strings.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        assertEquals(range.getStart(), format.format(picker.getDatePicker().getMinDate()));
        assertEquals(range.getEnd(), format.format(picker.getDatePicker().getMaxDate()));

        // The first seeded day of app "5" (10-12-2026) has the assets 1 to 4.
        Calendar day = Calendar.getInstance();
        // The day is parsed with the same format. Calendar.MONTH is zero-based, as onDateSet
        // expects.
        day.setTime(format.parse("10-12-2026"));
        int expected = ServiceGenerator.createService(AssetService.class).findByDate(app, "10-12-2026").execute().body().getAssets().size();
        // The listener is called directly instead of through the dialog's widgets.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        RecyclerView list = activity.findViewById(R.id.fragment_time_travel_rcv_list);
        AppTest.waitFor("assets of the day", () -> list.getVisibility() == View.VISIBLE);
        // Asserting the seeded count makes a change to the stub data fail here, instead of the
        // list check passing against a different number.
        assertEquals(4, expected);
        assertEquals(expected, list.getAdapter().getItemCount());
        // After a pick, the date button's text starts with the R.string.youre_in text.
        assertTrue(((TextView) activity.findViewById(R.id.fragment_time_travel_btn_selected_date)).getText().toString()
                .startsWith(activity.getString(R.string.youre_in)));
    }

    @Test
    public void withoutTheServerHotAndCategoriesStopTheirSpinners() throws Exception {
        // Both activities are created inside the offline block, so both of their first requests
        // fail.
        AppTest.offline(() -> {
            View hot = Robolectric.buildActivity(HotActivity.class).setup().get().findViewById(R.id.hot_loading);
            View categories = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.categories_loading);
            AppTest.waitFor("the failures", () -> hot.getVisibility() == View.GONE && categories.getVisibility() == View.GONE);
        });
    }

    /**
     * Reads the text of a TextView found by id under the given view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
