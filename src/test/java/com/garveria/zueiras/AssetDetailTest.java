/*
 * Drives AssetDetailActivity under Robolectric against the server that is started before each
 * test. Each test reads an asset through the app's Retrofit services and opens the screen with it,
 * or opens it by id through MainActivity. It then taps views and dialog buttons and checks both
 * the views and the server's state, read back through the same services. The static helpers keep
 * no fields; they act on the Zuapp user and on the latest dialog Robolectric recorded, so
 * clickButton only works once a dialog has been opened. Server state that tests change is either
 * compared with a value read just before or made unique with a random UUID.
 */
package com.garveria.zueiras;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.Comment;
import com.garveria.zueiras.model.Keyword;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.network.services.CommentService;
import com.garveria.zueiras.network.services.KeywordService;
import com.garveria.zueiras.util.App;
import com.garveria.zueiras.util.CommentsDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Asset detail and the rules it rests on: comment length, the 403 / 406 answers, short
 * keywords, a like kept on the device. Assets used here: 10, 11, 12, 13, 14.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDetailTest {

    @Before
    public void setUp() throws Exception {
        // Counts that tests change (likes, hits, comments) are read from this server first rather
        // than written into the checks, so an earlier test's changes don't break later ones.
        AppTest.startServer();
    }

    @Test
    public void showsInfoAndTogglesFavouriteAndListen() throws Exception {
        // The asset is fetched first so the expected numbers match the copy the screen receives in
        // its parcel.
        Asset asset = fetch(14);
        AssetDetailActivity activity = open(asset).get();

        // Counts are shown as bare numbers: a like count of 3 becomes "3" through the + ""
        // concatenation.
        assertEquals(asset.getLikesCount() + "", text(activity, R.id.asset_detail_likes_count));
        assertEquals(asset.getDislikesCount() + "", text(activity, R.id.asset_detail_dislikes_count));
        // Hits carry a " shares" suffix, so 7 hits must read "7 shares".
        assertEquals(asset.getHits() + " shares", text(activity, R.id.asset_detail_share_hits));
        assertEquals("Approved with 96% of the votes", text(activity, R.id.asset_detail_approval_method));
        assertEquals("bob", text(activity, R.id.asset_detail_txt_author));
        // The avatar letter is the author's first letter upper-cased, so "bob" gives "B".
        assertEquals("B", text(activity, R.id.asset_detail_txt_author_first_letter));

        View fav = activity.findViewById(R.id.asset_detail_fav_button);
        // The favourites store may already hold 14 from an earlier run, so the test compares with
        // the state before the tap instead of assuming it is off.
        boolean wasFav = App.getInstance(activity).favorites().haveId("14");
        fav.performClick();
        assertEquals(!wasFav, fav.isSelected());
        assertEquals(!wasFav, App.getInstance(activity).favorites().haveId("14"));
        // The second tap must restore the starting state, leaving the store as it was found.
        fav.performClick();
        assertEquals(wasFav, App.getInstance(activity).favorites().haveId("14"));

        View listen = activity.findViewById(R.id.asset_detail_listen_button);
        // A separate CommentsDataSource reads the listening state, so the check goes through what
        // the button stored and not only through the view's selection.
        CommentsDataSource listening = new CommentsDataSource(activity);
        assertFalse(listen.isSelected());
        listen.performClick();
        assertTrue(listen.isSelected());
        assertTrue(listening.isListening(asset));
        listen.performClick();
        assertFalse(listening.isListening(asset));

        // keywords (tags are left out); a tap searches for it
        List<Button> keywords = keywordButtons(activity);
        // Index 0 is "#fail" and index 1 is "referee"; the tap on index 1 is what starts the
        // search checked below.
        assertEquals("#fail", keywords.get(0).getText().toString());
        assertEquals("referee", keywords.get(1).getText().toString());
        keywords.get(1).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after it.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("referee", search.getStringExtra(SearchManager.QUERY));

        // The author area starts a search by user name rather than by keyword: the query is the
        // name and the SEARCH_BY_USERNAME flag is true.
        activity.findViewById(R.id.asset_detail_txt_author_area).performClick();
        Intent byAuthor = shadowOf(activity).getNextStartedActivity();
        assertEquals("bob", byAuthor.getStringExtra("SEARCH_QUERY"));
        assertTrue(byAuthor.getBooleanExtra("SEARCH_BY_USERNAME", false));

        // related: the other assets of its last tag
        View related = activity.findViewById(R.id.asset_detail_related_assets);
        // Related assets load after the screen opens and the section turns visible only then, so
        // the test waits on its visibility before counting.
        AppTest.waitFor("related assets", () -> related.getVisibility() == View.VISIBLE);
        RecyclerView list = activity.findViewById(R.id.asset_detail_related_assets_list);
        // Four related assets must be listed.
        assertEquals(4, list.getAdapter().getItemCount());
        // The title must read "More Sports".
        assertEquals("More Sports", text(activity, R.id.asset_detail_related_assets_title));
    }

    @Test
    public void openedByIdFetchesTheAsset() throws Exception {
        // Only the hit count is taken from this fetch; the screen itself receives just the id and
        // must load the rest.
        Asset asset = fetch(12);
        // as from a notification: MainActivity passes the id on
        Intent start = new Intent(Zuapp.getInstance(), MainActivity.class).putExtra("ASSET_ID_EXTRA", "12");
        // setup() runs MainActivity's start, which forwards the id by starting the detail screen;
        // that started intent is then used to build the detail activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AssetDetailActivity.class.getName(), intent.getComponent().getClassName());
        AssetDetailActivity activity = Robolectric.buildActivity(AssetDetailActivity.class, intent).setup().get();

        // Opened by id, the screen has no asset until its own fetch returns, so the share text
        // stays empty until then and the test waits for it to fill.
        AppTest.waitFor("the fetched asset", () -> text(activity, R.id.asset_detail_share_hits).length() > 0);
        // The activity must not be finishing, so the fetch by id succeeded.
        assertFalse(activity.isFinishing());
        assertEquals(asset.getHits() + " shares", text(activity, R.id.asset_detail_share_hits));
        // Asset 12 shows "Anonymous" as its author.
        assertEquals("Anonymous", text(activity, R.id.asset_detail_txt_author));
        // Asset 12 shows "Approved by the moderators" as its approval text.
        assertEquals("Approved by the moderators", text(activity, R.id.asset_detail_approval_method));
        // The second keyword button of asset 12 reads "lag".
        assertEquals("lag", keywordButtons(activity).get(1).getText().toString());
    }

    @Test
    public void commentsListedAndSignedOutActions() throws Exception {
        // The server's comments are read first so the number of rows and the first body can be
        // compared with them.
        List<Comment> comments = comments(10);
        // With no user the screen shows the signed-out controls checked below.
        Zuapp.getInstance().setUser(null);
        AssetDetailActivity activity = open(fetch(10)).get();
        ViewGroup layout = waitForComments(activity);

        // One child view is expected per comment, in the server's order.
        assertEquals(comments.size(), layout.getChildCount());
        View first = layout.getChildAt(0);
        assertEquals(comments.get(0).getBody(), ((TextView) first.findViewById(R.id.comment_body)).getText().toString());
        assertEquals("alice", ((TextView) first.findViewById(R.id.comment_author)).getText().toString());

        // signed out: a sign-in button instead of "write"
        assertEquals(View.GONE, activity.findViewById(R.id.asset_detail_comments_write).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.asset_detail_comments_sign_area).getVisibility());
        activity.findViewById(R.id.asset_detail_comments_sign_btn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The see-comments button hands the asset id over as an int extra, so a string extra would
        // fail the -1 default check.
        activity.findViewById(R.id.asset_detail_see_comments).performClick();
        Intent see = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), see.getComponent().getClassName());
        assertEquals(10, see.getIntExtra("ASSET_ID", -1));

        // report abuse: confirm, then the button is gone, also after reopening
        View report = first.findViewById(R.id.comment_report_abuse_btn);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        // Idling lets the confirmation dialog show before its positive button is looked up.
        AppTest.idle();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, report.getVisibility());
        // A new activity for the same asset must still hide the report button, so the report is
        // kept beyond the view that was tapped.
        activity.finish();
        ViewGroup again = waitForComments(open(fetch(10)).get());
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.comment_report_abuse_btn).getVisibility());
    }

    @Test
    public void writesACommentWhenSignedIn() throws Exception {
        // A fresh user with a valid token hides the sign-in area and lets the server accept the
        // comment.
        signUp();
        // The count before writing fixes the index the new comment must take.
        int before = comments(11).size();
        AssetDetailActivity activity = open(fetch(11)).get();
        ViewGroup layout = waitForComments(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.asset_detail_comments_sign_area).getVisibility());

        // The UUID makes the body unique, so it can't be confused with comments left by earlier
        // runs.
        String body = "nice one " + UUID.randomUUID();
        writeComment(activity, body);
        // A valid body closes the dialog at once, before the reply arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppTest.waitFor("the new comment", () -> layout.getVisibility() == View.VISIBLE
                && layout.getChildCount() == before + 1);
        // The new comment is appended after the existing ones, so it sits at index before.
        View last = layout.getChildAt(before);
        assertEquals(body, ((TextView) last.findViewById(R.id.comment_body)).getText().toString());
        List<Comment> after = comments(11);
        // The server must hold exactly one more comment, with the same body in last place.
        assertEquals(before + 1, after.size());
        assertEquals(body, after.get(before).getBody());
    }

    @Test
    public void addsAKeywordThatReachesTheServer() throws Exception {
        AssetDetailActivity activity = open(fetch(13)).get();
        List<Button> buttons = keywordButtons(activity);
        // The last button in the keyword row is the add button.
        Button add = buttons.get(buttons.size() - 1);
        assertEquals(View.VISIBLE, add.getVisibility());

        // "kw" plus the first eight characters of a UUID, such as "kw1a2b3c4d", gives a keyword
        // that is new on the server on each run.
        String keyword = "kw" + UUID.randomUUID().toString().substring(0, 8);
        add.performClick();
        // Idling lets the keyword dialog show before its input is filled.
        AppTest.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.keyword_input)).setText(keyword);
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // The new keyword appears on the screen only after the server has answered.
        AppTest.waitFor("the added keyword", () -> keywordTexts(activity).contains(keyword));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.asset_detail_keywords).getVisibility());
        // The server's keyword list for asset 13 must now contain it.
        assertTrue(assetKeywords(13).contains(keyword));
    }

    // ---- rules ----

    @Test
    public void commentRulesLengthForbiddenAndTooSoon() throws Exception {
        // A first comment posted straight through the service makes the next one from the screen
        // fall inside the one-minute wait, which triggers the 406.
        User user = signUp();
        HashMap<String, Object> first = new HashMap<>();
        first.put("body", "first comment");
        // 201 confirms the first comment was created.
        assertEquals(201, ServiceGenerator.createService(CommentService.class)
                .createComment("5", 11, user.getAuthenticationToken(), first).execute().code());
        // This count is taken after the direct post, so the final check shows that none of the
        // three attempts from the screen added a comment.
        int before = comments(11).size();
        AssetDetailActivity activity = open(fetch(11)).get();
        waitForComments(activity);

        // three characters: an error on the field, the dialog stays, nothing sent
        writeComment(activity, "abc");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Write at least 4 characters",
                ((EditText) dialog.findViewById(R.id.comment_input)).getError().toString());
        // The rejecting dialog stays open, so it is dismissed here before writeComment opens a new
        // one.
        dialog.dismiss();

        // the same user again within a minute: 406
        writeComment(activity, "second comment");
        // The toast arrives only after the server's 406 reply, hence the wait.
        AppTest.waitFor("406 message", () -> "Wait a little before commenting again".equals(ShadowToast.getTextOfLatestToast()));

        // an invalid token: 403
        Zuapp.getInstance().setUser(User.fromJson("{\"id\":1,\"username\":\"tester\",\"authentication_token\":\"not-a-token\"}"));
        writeComment(activity, "third comment");
        AppTest.waitFor("403 message", () -> "You are not allowed to do that".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(before, comments(11).size());
    }

    @Test
    public void shortKeywordIsNotSent() throws Exception {
        // The server's list is read first so it can be compared unchanged at the end.
        AssetDetailActivity activity = open(fetch(13)).get();
        List<String> before = assetKeywords(13);
        List<Button> buttons = keywordButtons(activity);
        buttons.get(buttons.size() - 1).performClick();
        AppTest.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keyword_input)).setText("x");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Idling 20 times lets any request the click may have started run, so an unchanged server
        // list means nothing was sent, not that nothing had arrived yet.
        for (int i = 0; i < 20; i++) {
            AppTest.idle();
        }
        // The dialog closes even though the keyword is dropped.
        assertFalse(dialog.isShowing());
        assertEquals(before, assetKeywords(13));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.asset_detail_keywords).getVisibility());
        // No "x" button may appear in the keyword row.
        assertFalse(keywordTexts(activity).contains("x"));
    }

    @Test
    public void likeSurvivesReopening() throws Exception {
        Asset asset = fetch(13);
        // The count before the tap is the base for both the on-screen and the server check.
        int likes = asset.getLikesCount();
        ActivityController<AssetDetailActivity> controller = open(asset);
        AssetDetailActivity activity = controller.get();
        View like = activity.findViewById(R.id.asset_detail_like_button);
        // the vote buttons wait two seconds after showing
        AppTest.waitFor("like button enabled", like::isEnabled);
        assertFalse(like.isSelected());
        like.performClick();
        assertTrue(like.isSelected());
        // The shown count goes up at once, before the server answers: a base of 5 must read "6".
        assertEquals((likes + 1) + "", text(activity, R.id.asset_detail_likes_count));
        // The activity is destroyed before checking, so the vote has to reach the server on its
        // own.
        controller.pause().stop().destroy();

        // fetchQuietly is used because the condition lambda can't throw checked exceptions; the
        // wait ends once the server count passes the base.
        AppTest.waitFor("the like on the server", () -> fetchQuietly(13).getLikesCount() > likes);
        AssetDetailActivity reopened = open(fetch(13)).get();
        // A new activity opened from a fresh server copy must show the like selected and the
        // dislike not.
        assertTrue(reopened.findViewById(R.id.asset_detail_like_button).isSelected());
        assertFalse(reopened.findViewById(R.id.asset_detail_dislike_button).isSelected());
    }

    // ---- helpers ----

    /** Opens the detail screen as the asset lists do: with the asset parcelled. */
    private static ActivityController<AssetDetailActivity> open(Asset asset) {
        // The detail screen reads the asset from the "ASSET_DETAIL" extra, wrapped with Parceler.
        Intent intent = new Intent(Zuapp.getInstance(), AssetDetailActivity.class);
        intent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
        ActivityController<AssetDetailActivity> controller =
                Robolectric.buildActivity(AssetDetailActivity.class, intent).setup();
        // Idling lets work the screen posted while starting run before the caller looks at its
        // views.
        AppTest.idle();
        return controller;
    }

    private static Asset fetch(int id) throws Exception {
        // Returns the response body, which is null when the server answers with an error.
        return ServiceGenerator.createService(AssetService.class).get("5", id).execute().body();
    }

    /**
     * Wraps any failure in an IllegalStateException so the fetch can be used inside waitFor
     * conditions.
     */
    private static Asset fetchQuietly(int id) {
        try {
            return fetch(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Comment> comments(int id) throws Exception {
        // Reads only the comment list out of the response body.
        return ServiceGenerator.createService(CommentService.class).getComments("5", id).execute().body().getComments();
    }

    private static List<String> assetKeywords(int id) throws Exception {
        List<String> out = new ArrayList<>();
        for (Keyword k : ServiceGenerator.createService(KeywordService.class).getAssetKeywords("5", id).execute().body().getKeywords()) {
            out.add(k.getName());
        }
        return out;
    }

    /** Signs up a new user through the app's session service and signs it in on the device. */
    private static User signUp() throws Exception {
        // The user is created on the server and must come back with a token, or the later comment
        // tests can't post.
        User signedIn = SessionTest.signUp(SessionTest.randomName(), "secret123");
        assertNotNull(signedIn.getAuthenticationToken());
        // Setting it on Zuapp is what makes the screen treat the device as signed in.
        Zuapp.getInstance().setUser(signedIn);
        return signedIn;
    }

    /**
     * Returns the comments layout once either it or the empty placeholder is visible, so the wait
     * also ends for assets without comments.
     */
    private static ViewGroup waitForComments(AssetDetailActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.asset_detail_comments);
        AppTest.waitFor("comments", () -> layout.getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.asset_detail_comments_empty).getVisibility() == View.VISIBLE);
        return layout;
    }

    /**
     * Opens the write dialog, types the body and presses the positive button; it does not wait for
     * the result, so callers check the dialog, the toast or the list.
     */
    private static void writeComment(AssetDetailActivity activity, String body) {
        activity.findViewById(R.id.asset_detail_comments_write).performClick();
        AppTest.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_input)).setText(body);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Presses a button of the latest dialog and idles so its click handler's posted work runs; the
     * latest dialog must be an androidx AlertDialog for the cast to hold.
     */
    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppTest.idle();
    }

    /**
     * Each child of the keyword row wraps one keyword_btn, the add button included, so the list
     * keeps the row's order and ends with the add button.
     */
    private static List<Button> keywordButtons(AssetDetailActivity activity) {
        ViewGroup flow = activity.findViewById(R.id.asset_detail_keywords);
        List<Button> out = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            out.add(flow.getChildAt(i).findViewById(R.id.keyword_btn));
        }
        return out;
    }

    private static List<String> keywordTexts(AssetDetailActivity activity) {
        List<String> out = new ArrayList<>();
        for (Button b : keywordButtons(activity)) {
            out.add(b.getText().toString());
        }
        return out;
    }

    /**
     * The view under id must be a TextView.
     */
    private static String text(AssetDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
