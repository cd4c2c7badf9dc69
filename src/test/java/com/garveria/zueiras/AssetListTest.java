/*
 * Exercises the asset lists shown in the pagers of MainActivity and CategoryActivity, under
 * Robolectric and against a server started before each test. The helpers find a tab's RecyclerView
 * once its first page has loaded, find an asset's row by id and scroll it into view; tests then
 * tap views in that row and check the row and the server's counts. The looper clock is moved on
 * with idleFor where the lists delay work, such as enabling the vote buttons. Server changes that
 * other tests could see are either undone or compared with values read just before. The static
 * helpers are package-visible, so other tests in the package can call them.
 */
package com.garveria.zueiras;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garveria.zueiras.adapter.ImageAdapter;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The asset lists (ItemFragment with ImageAdapter rows), as the home and category screens show them. */
@RunWith(RobolectricTestRunner.class)
public class AssetListTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
        // FileProvider keeps a static cache of path settings per authority; clearing it makes each
        // test build them from its own application instead of reusing one from an earlier test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void homeNewsTabShowsPagesOfTenAndScrollingToTheEndLoadsTheNext() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In MainActivity the news list is pager tab 2.
        RecyclerView list = tab(main, 2);
        // The first page holds exactly ten assets.
        AppTest.waitFor("page 1", () -> assets(list) == 10);

        // Position 10 is the footer row after the first ten assets; scrolling there is what asks
        // for the next page.
        list.scrollToPosition(10);
        settle();
        // Moving the looper clock on by 2.1 seconds lets work delayed by up to that long run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        AppTest.waitFor("page 2", () -> assets(list) > 10);
        Asset first = adapter(list).getItem(0);
        Asset eleventh = adapter(list).getItem(10);
        // News is ordered newest first, so the first asset must be published after the eleventh.
        assertTrue(first.getDatePublishedAt().after(eleventh.getDatePublishedAt()));
    }

    @Test
    public void pullToRefreshReloadsTheList() {
        // The like count is read before the change so the reloaded row can be checked against it
        // plus one.
        int likes = server(8).getLikesCount();
        RecyclerView list = tab(section("Sports"), 1);
        TextView shown = row(list, 8).findViewById(R.id.likes_count);
        assertEquals(String.valueOf(likes), shown.getText().toString());

        // The like goes straight to the server, so only a reload can bring the new count into the
        // row.
        call(ServiceGenerator.createService(AssetService.class).like("5", 8));
        // The pull gesture ends in the layout's listener; call the listener the list registered.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        AppTest.waitFor("reloaded row", () -> String.valueOf(likes + 1).equals(
                ((TextView) row(list, 8).findViewById(R.id.likes_count)).getText().toString()));
        // The like is removed again so asset 8 ends with the count it started with.
        call(ServiceGenerator.createService(AssetService.class).removeLike("5", 8));
    }

    @Test
    public void likeAndDislikeChangeTheShownCountsAndTheServers() {
        // The number of Timer threads before binding is the base the final check compares with.
        long timers = timerThreads();
        Asset before = server(8);
        View row = row(tab(section("Sports"), 1), 8);
        View like = row.findViewById(R.id.like_button);
        View dislike = row.findViewById(R.id.dislike_button);
        TextView likes = row.findViewById(R.id.likes_count);
        TextView dislikes = row.findViewById(R.id.dislikes_count);

        // The vote buttons become enabled only after a delay, so the clock is moved on by two
        // seconds before the wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        AppTest.waitFor("buttons enabled", like::isEnabled);
        like.performClick();
        // The row updates at once: a base of 4 likes must show "5".
        assertEquals(String.valueOf(before.getLikesCount() + 1), likes.getText().toString());
        assertTrue(like.isSelected());
        AppTest.waitFor("server like", () -> server(8).getLikesCount() == before.getLikesCount() + 1);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        AppTest.waitFor("buttons enabled", dislike::isEnabled);
        dislike.performClick();
        // A dislike after a like takes the like back: likes return to the base and dislikes go up
        // by one.
        assertEquals(String.valueOf(before.getLikesCount()), likes.getText().toString());
        assertEquals(String.valueOf(before.getDislikesCount() + 1), dislikes.getText().toString());
        AppTest.waitFor("server dislike", () -> server(8).getLikesCount() == before.getLikesCount()
                && server(8).getDislikesCount() == before.getDislikesCount() + 1);
        // Binding rows and tapping start no thread each (a Timer's thread outlives its task).
        assertTrue("Timer threads: " + timerThreads() + " > " + timers, timerThreads() <= timers);
    }

    @Test
    public void aRowReboundToAnAnonymousAssetDropsTheLastAuthorsPicture() {
        // The home news tab (2) is used because it holds both asset 16 and asset 18.
        RecyclerView list = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        // One view holder is bound to two positions in turn, as happens when a row is recycled.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ImageView avatar = holder.itemView.findViewById(R.id.asset_item_author_img);
        adapter(list).onBindViewHolder(holder, ids(list).indexOf(16)); // maria, with a picture
        AppTest.waitFor("maria's picture", () -> avatar.getDrawable() != null);
        Drawable picture = avatar.getDrawable();
        adapter(list).onBindViewHolder(holder, ids(list).indexOf(18)); // anonymous
        // After the rebind the avatar must not keep the first author's drawable.
        assertNotSame(picture, avatar.getDrawable());
    }

    @Test
    public void favouriteButtonAddsTheAssetToFavourites() {
        Activity act = section("Animals");
        // Asset 7 is in the Animals section, on its tab 1.
        View fav = row(tab(act, 1), 7).findViewById(R.id.fav_button);
        // The button must start unselected for the test to show the tap's effect.
        assertFalse(fav.isSelected());
        fav.performClick();
        assertTrue(fav.isSelected());
        // The tap is kept in the app's favourites store, not only in the view.
        assertTrue(App.getInstance(act).favorites().haveId("7"));
    }

    @Test
    public void shareSendsTheImageAsAContentUriAndCountsTheShare() {
        // Storage permissions are granted so the image can be written before sharing.
        grantStorage();
        // The hit count is read first; sharing must raise it by one.
        int hits = server(6).getHits();
        Activity act = section("Gaming");
        View row = row(tab(act, 1), 6);
        // The share area turns visible only after the image has loaded, so tapping earlier would
        // find nothing to share.
        AppTest.waitFor("image loaded", () -> row.findViewById(R.id.share_area).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.asset_item_btn_share).performClick();

        // The chooser is started after the share work finishes, so the test waits for it without
        // removing it.
        AppTest.waitFor("chooser", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI under the app's provider authority is required; a file URI would fail the
        // scheme check.
        assertEquals("com.garveria.zueiras.provider", uri.getAuthority());
        AppTest.waitFor("server hit", () -> server(6).getHits() == hits + 1);
    }

    @Test
    public void commentsButtonOpensTheAssetsComments() {
        grantStorage();
        Activity act = section("Sports");
        // The comments button opens the detail screen with the asset parcelled, not the comments
        // list.
        row(tab(act, 1), 8).findViewById(R.id.comments_button).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(AssetDetailActivity.class.getName(), next.getComponent().getClassName());
        Asset asset = Parcels.unwrap(next.getParcelableExtra("ASSET_DETAIL"));
        assertEquals(8, asset.getId());
    }

    @Test
    public void authorTapSearchesByUsername() {
        Activity act = section("Sports");
        row(tab(act, 1), 8).findViewById(R.id.asset_item_txt_author_area).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("SEARCH_QUERY"));
        assertTrue(next.getBooleanExtra("SEARCH_BY_USERNAME", false));
    }

    @Test
    public void longPressDownloadSavesTheFile() {
        grantStorage();
        Activity act = section("Animals");
        View row = row(tab(act, 1), 7);
        // performLongClick returns true only when a listener handled the press, here by showing
        // the menu.
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.context_download),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        // The file is expected under the app's external files dir as ZueirasWhatsApp/<asset
        // id>.png.
        File file = new File(act.getExternalFilesDir(null), "ZueirasWhatsApp/7.png");
        AppTest.waitFor("saved toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must name the full path of that file.
        assertEquals(act.getString(R.string.download_saved, file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        // Each list tab that holds the asset downloads it again (serially): wait for the last copy.
        AppTest.waitFor("saved file", () -> file.length() > 0);
    }

    // ---- helpers

    static long timerThreads() {
        // java.util.Timer names its thread "Timer-" plus a number by default, so this counts the
        // live Timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static void grantStorage() {
        // Read and write storage are granted to the test application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Activity section(String name) {
        // The section name is passed as SECTION_NAME, and the activity builds its tabs for that
        // section.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("SECTION_NAME", name);
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    /** The list of the pager tab at position, once its first page has arrived. */
    static RecyclerView tab(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // Selecting the tab and idling lets the pager create and attach that page's fragment.
        pager.setCurrentItem(position);
        AppTest.idle();
        // instantiateItem hands back the fragment the pager adapter holds for that position.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        RecyclerView list = fragment.requireView().findViewById(R.id.fragment_item_list_rcv_list);
        // Waits until at least one asset is listed, so callers never see an empty list.
        AppTest.waitFor("first page", () -> assets(list) > 0);
        return list;
    }

    /** The list shown in the activity's container_main_zwa, once its first page has arrived. */
    static RecyclerView container(FragmentActivity activity) {
        // The list fragment is found by its container id instead of through a pager.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_main_zwa);
        RecyclerView list = fragment.requireView().findViewById(R.id.fragment_item_list_rcv_list);
        AppTest.waitFor("first page", () -> assets(list) > 0);
        return list;
    }

    /** Ids of the listed assets, in order. */
    static List<Integer> ids(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        // Stops before the footer row, which has no asset.
        for (int i = 0; i < assets(list); i++) {
            ids.add(adapter(list).getItem(i).getId());
        }
        return ids;
    }

    static ImageAdapter adapter(RecyclerView list) {
        return (ImageAdapter) list.getAdapter();
    }

    /** Number of assets listed (the adapter adds a footer row). */
    static int assets(RecyclerView list) {
        // The adapter adds one footer row, so 11 items mean 10 assets; max keeps an empty adapter
        // at 0 instead of -1.
        return Math.max(0, list.getAdapter().getItemCount() - 1);
    }

    /** The row view of the asset, scrolled into view. */
    static View row(RecyclerView list, int assetId) {
        for (int i = 0; i < assets(list); i++) {
            if (adapter(list).getItem(i).getId() == assetId) {
                // Scrolling first makes the row exist, since the RecyclerView creates views only
                // for positions near the screen.
                list.scrollToPosition(i);
                settle();
                // After the settle the holder at i is laid out, so itemView can be read.
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Fails the test when the asset id is not among the listed assets.
        throw new AssertionError("asset " + assetId + " is not listed");
    }

    static void settle() {
        // 50 ms on the main looper lets the layout pass that follows a scroll run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static Asset server(int id) {
        // Reads the asset's current state from the server.
        return call(ServiceGenerator.createService(AssetService.class).get("5", id));
    }

    /**
     * Runs the call and returns its body, which is null on an error reply; IOException becomes
     * unchecked so lambdas can use it.
     */
    static <T> T call(retrofit2.Call<T> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
