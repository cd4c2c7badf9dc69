/*
 * Runs SplashActivity against the local server and checks what it leaves behind: the server's
 * config stored in Zuapp, keywords loaded into KeywordsDB, and a MainActivity start that carries
 * the asset id onward. The first test follows that id into AssetDetailActivity. The second runs
 * offline and checks that the splash still opens the app, and only once.
 */
package com.garveria.zueiras;

import android.content.Intent;
import android.database.Cursor;

import com.garveria.zueiras.db.KeywordsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen stores the server's config, fills the keywords, then opens the app. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
    }

    @Test
    public void splashStoresConfigLoadsKeywordsAndHandsOnTheAssetId() {
        // The keywords table starts empty and the resume count at 0, so both later values must
        // come from the splash's work.
        KeywordsDB db = new KeywordsDB(Zuapp.getInstance());
        assertTrue(db.isEmpty("en"));
        assertEquals(0, Zuapp.getInstance().getConfig().getResumeCount());

        Intent start = new Intent(Zuapp.getInstance(), SplashActivity.class).putExtra("ASSET_ID_EXTRA", "7");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        // getNextStartedActivity removes the intent it returns, so the one found inside the wait
        // is kept in this array, which the lambda can write to.
        Intent[] next = new Intent[1];
        AppTest.waitFor("MainActivity", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Keywords load separately from the start of MainActivity, so they get their own wait.
        AppTest.waitFor("keywords", () -> !db.isEmpty("en"));

        // Values of the server's config (seed.json), not Config's defaults.
        assertEquals(3, Zuapp.getInstance().getConfig().getResumeCount());
        assertEquals(60, Zuapp.getInstance().getConfig().getAdMinTime());
        assertEquals("The authors with the most uploads", Zuapp.getInstance().getTopAuthorsMessage());
        // The prefix "coff" must match at least one stored keyword; the cursor is closed by
        // try-with-resources.
        try (Cursor coffee = db.getKeywords("coff", "en")) {
            assertTrue(coffee.getCount() > 0);
        }
        assertTrue(splash.isFinishing());

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("7", next[0].getStringExtra("ASSET_ID_EXTRA"));
        // MainActivity is built from the splash's own intent, so the asset id has to pass through
        // both screens to reach AssetDetailActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AssetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("7", detail.getStringExtra("ASSET_ID_EXTRA"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutTheServerTheSplashOpensTheAppOnce() throws Exception {
        // With no server, the splash has to move on anyway.
        AppTest.offline(() -> {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AppTest.waitFor("MainActivity", () -> shadowOf(splash).getNextStartedActivity() != null);
            // After the first start, 500 ms more of idling must produce no second start.
            AppTest.idleFor(500);
            assertNull(shadowOf(splash).getNextStartedActivity());
        });
    }
}
