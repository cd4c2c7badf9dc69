/*
 * Robolectric tests that drive MainActivity's tab at index 4 and check it against a server started
 * by AppTest. Each check on the screen is compared with what the same server returns when queried
 * directly through AssetService with the argument "5". setUp must run first: it starts the server,
 * then builds the service. openVotingTab, approve and votesUp are helpers: the first waits until
 * the list is filled, the second taps an item's approve button, and the third polls the server's
 * count of up votes.
 */
package com.garveria.zueiras;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voting tab lists the assets awaiting votes; a vote needs a signed-in user, who can sign in from there. */
@RunWith(RobolectricTestRunner.class)
public class VotingTabTest {

    /**
     * Queries the server directly, apart from the screen, so the tests can compare the list with
     * what the server holds.
     */
    private AssetService service;

    @Before
    public void setUp() throws Exception {
        // Started before the service is created and before any activity is built, so the first
        // load has a server to reach.
        AppTest.startServer();
        service = ServiceGenerator.createService(AssetService.class);
    }

    @Test
    public void approveAsksToSignInThenSendsTheVoteAndHidesTheAsset() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = openVotingTab(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.voting_header).getVisibility());
        main.findViewById(R.id.voting_header_btn).performClick();
        Dialog howItWorks = ShadowDialog.getLatestDialog();
        assertTrue(howItWorks.isShowing());
        // The last assertion of the test relies on this confirmation: a MainActivity built later
        // must find the header GONE.
        howItWorks.findViewById(R.id.default_dialog_positive_button).performClick();

        // Same query as the screen makes, so the adapter's count must equal this list's size.
        List<Asset> awaiting = service.forVoting("5").execute().body().getAssets();
        assertEquals(awaiting.size(), list.getAdapter().getItemCount());
        // Example: if the ids come back as [21, 34, ...], index becomes 1 and asset 34 is used.
        // This assumes a second item exists whenever the first one is 21.
        int index = awaiting.get(0).getId() == 21 ? 1 : 0;   // asset 21 belongs to other tests
        Asset asset = awaiting.get(index);
        assertNotEquals(21, asset.getId());

        approve(list, index);
        // While signed out, approving only starts LoginActivity, which is why the item count below
        // is unchanged.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(awaiting.size(), list.getAdapter().getItemCount());

        // Signed in there, the user is greeted in the drawer once the screen is back in front.
        controller.pause();
        // Built from the started Intent, so the sign-in screen gets the same extras MainActivity
        // sent.
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        SessionTest.signIn(signIn, "tester", "secret123");
        AppTest.waitFor("signed in", signIn::isFinishing);
        controller.resume();
        assertEquals(main.getString(R.string.hello_username, "tester"),
                ((TextView) main.findViewById(R.id.drawer_username)).getText().toString());
        // Once signed in, the item leaves the adapter at once. The server is then polled until its
        // up votes reach the value read earlier plus one, for example 7 becomes 8.
        approve(list, index);
        assertEquals(awaiting.size() - 1, list.getAdapter().getItemCount());
        AppTest.waitFor("vote on the server", () -> votesUp(asset.getId()) == asset.getVotesUp() + 1);

        // Reopened, the screen still gets the asset from the server but no longer lists it, and
        // the header, read once, is gone.
        int listed = service.forVoting("5").execute().body().getAssets().size();
        // Example: if the server still returns 10 assets, the new screen must list 9, because it
        // hides the asset it voted on.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(listed - 1, openVotingTab(again).getAdapter().getItemCount());
        assertEquals(View.GONE, again.findViewById(R.id.voting_header).getVisibility());
    }

    @Test
    public void anErrorAnswerEndsTheSpinnerWithTheEmptyMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is opened inside AppTest.answering(500, null, ...). The test waits there until
        // the spinner is GONE, and only after the block does it check the empty message.
        AppTest.answering(500, null, () -> {
            ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(4).select();
            AppTest.idle();
            View loading = main.findViewById(R.id.voting_loading);
            AppTest.waitFor("the answer", () -> loading.getVisibility() == View.GONE);
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_results_voting).getVisibility());
    }

    /**
     * Index 4 is the voting tab. The wait needs items in the adapter and laid-out children, so
     * this helper can't be used on a tab that stays empty.
     */
    private static RecyclerView openVotingTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(4).select();
        AppTest.idle();
        RecyclerView list = main.findViewById(R.id.voting_list);
        AppTest.waitFor("voting list", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    private static void approve(RecyclerView list, int index) {
        // Scrolling first makes the row get laid out. Without it, findViewHolderForAdapterPosition
        // can give null for an off-screen position and the click would throw.
        list.scrollToPosition(index);
        AppTest.idle();
        list.findViewHolderForAdapterPosition(index).itemView
                .findViewById(R.id.voting_item_approve_button).performClick();
        AppTest.idle();
    }

    private int votesUp(int id) {
        try {
            return service.get("5", id).execute().body().getVotesUp();
        } catch (Exception e) {
            // Any failure, including a missing body, becomes an AssertionError that carries the
            // cause and fails the test.
            throw new AssertionError(e);
        }
    }
}
