/*
 * Taps MainActivity's drawer rows and checks what each one leaves on screen or starts: favourites,
 * own uploads with their status, upload, settings, language, and the rate, like and share intents.
 * Any state a test needs is set before start(): favourites through App, and the signed-in user or
 * remote config through Zuapp. tap() checks that the row is visible, clicks it and advances the
 * main looper past the drawer's delay, so the selection is applied before the assertions. Lookups
 * of the list, its ids and its rows come from AssetListTest.
 */
package com.garveria.zueiras;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.ConfigService;
import com.garveria.zueiras.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static com.garveria.zueiras.AssetListTest.call;
import static com.garveria.zueiras.AssetListTest.container;
import static com.garveria.zueiras.AssetListTest.ids;
import static com.garveria.zueiras.AssetListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's rows, as the user taps them in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void favouritesRowListsTheFavourites() {
        // Favourites are stored as string ids, while ids() returns Integers.
        App.getInstance(RuntimeEnvironment.getApplication()).addFavorite("6");
        App.getInstance(RuntimeEnvironment.getApplication()).addFavorite("8");
        MainActivity main = start();
        tap(main, R.id.drawer_fav_button);

        // Both sides are compared as sets because the order of the list is not checked.
        assertEquals(Set.of(6, 8), new HashSet<>(ids(container(main))));
        assertEquals(main.getString(R.string.menu_favorites), main.getSupportActionBar().getTitle());
    }

    @Test
    public void myImagesRowListsOwnUploadsWithTheirStatus() {
        // The user is parsed from JSON with id 1 and username tester. "My images" then lists that
        // user's uploads, including ones that are not published.
        Zuapp.getInstance().setUser(User.fromJson("{\"id\":1,\"username\":\"tester\",\"email\":\"tester@example.com\","
                + "\"authentication_token\":\"tester-token\"}"));
        MainActivity main = start();
        tap(main, R.id.drawer_my_images_button);

        RecyclerView list = container(main);
        // The actual id list is the failure message, so a miss shows what was listed.
        assertTrue(ids(list).toString(), ids(list).containsAll(List.of(3, 9, 15, 21, 22)));
        // Each status label is checked against its string resource: 21 is voting, 22 disapproved
        // and 3 approved.
        assertEquals(main.getString(R.string.voting), status(list, 21));
        assertEquals(main.getString(R.string.disapproved), status(list, 22));
        assertEquals(main.getString(R.string.approved), status(list, 3));
    }

    @Test
    public void uploadRowShowsUploadAndSettingsRowOpensSettings() {
        MainActivity main = start();
        tap(main, R.id.drawer_upload_button);
        // The upload row replaces the fragment in the main container; the settings row starts an
        // activity instead.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_main_zwa) instanceof UploadFragment);

        tap(main, R.id.drawer_settings_button);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageRowSwitchesToPortugueseAndRestarts() {
        MainActivity main = start();
        tap(main, R.id.drawer_language_button);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog's first entry must be Portuguese, which is the entry clicked below.
        assertEquals(main.getString(R.string.language_name_pt), languages.getAdapter().getItem(0).toString());
        // A null view at position 0 is enough to fire the list's item click handler.
        languages.performItemClick(null, 0, 0);

        // Choosing Portuguese also changes the app id to "4". The activity then restarts through
        // SplashActivity and finishes itself.
        assertEquals("pt", Zuapp.getInstance().getSelectedLanguage());
        assertEquals("4", Zuapp.getInstance().getAppId());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateLikeAndShareTheAppRowsStartTheirIntents() {
        // The config is fetched synchronously with AssetListTest.call and set before start(), so
        // the drawer's buttons see it.
        Zuapp.getInstance().setConfig(call(ServiceGenerator.createService(ConfigService.class).getConfig()));
        MainActivity main = start();

        main.findViewById(R.id.drawer_rate_button).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate row opens the app's store page with ACTION_VIEW.
        assertEquals(Uri.parse("market://details?id=com.garveria.zueiras"), rate.getData());

        main.findViewById(R.id.drawer_like_button).performClick();
        assertEquals(Uri.parse("https://facebook.example/zueiras.en"), shadowOf(main).getNextStartedActivity().getData());

        main.findViewById(R.id.drawer_share_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.garveria.zueiras"));
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer row; the drawer hands it to MainActivity 300 ms later. */
    static void tap(MainActivity main, int row) {
        View view = main.findViewById(row);
        // Checking visibility first makes a hidden row fail clearly instead of being clicked
        // unseen.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // A paused Robolectric looper runs delayed tasks only once its clock passes them; 400 ms
        // covers the drawer's delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static String status(RecyclerView list, int assetId) {
        // Finds the row of the given asset and returns its status label text.
        return ((TextView) row(list, assetId).findViewById(R.id.asset_item_user_image_status_txt)).getText().toString();
    }
}
