/*
 * Drives LoginActivity and MainActivity under Robolectric against the local server and checks both
 * the screens and the signed-in user that Zuapp holds app-wide. The signIn, openSignUp and
 * chooseUsername helpers type into the real views and click, and the tests then poll with
 * AppTest.waitFor until a view or the activity changes. Where the server's own state matters, the
 * tests also call it directly through the SessionService that session() builds, to confirm that an
 * account or a Facebook link was stored. Usernames from randomName make it unlikely that sign-ups
 * collide with accounts created earlier.
 */
package com.garveria.zueiras;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.model.AppUser;
import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.SessionService;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, sign up (Facebook and Google stand-ins), Facebook link and logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() throws Exception {
        // Every test here talks to the server, so it is started before each one.
        AppTest.startServer();
    }

    @Test
    public void signInWithEmailSetsUserAndFinishesWith99() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(activity, "tester@example.com", "secret123");

        // The answer arrives asynchronously; once the activity is finishing it has set its result,
        // so the result code below can be read.
        AppTest.waitFor("signed in", activity::isFinishing);
        // Email sign-in is expected to end with result code 99, while the social sign-up path in
        // chooseUsername expects 98.
        assertEquals(99, shadowOf(activity).getResultCode());
        User user = Zuapp.getInstance().getSignedInUser();
        assertEquals("tester", user.getUsername());
        assertNotNull(user.getAuthenticationToken());
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(activity, "tester", "wrong-password");

        View button = activity.findViewById(R.id.sign_in_button);
        // The test treats the sign-in button being enabled again as the sign that the failed
        // answer has been handled.
        AppTest.waitFor("answer", button::isEnabled);
        EditText password = activity.findViewById(R.id.sign_in_password);
        assertEquals(activity.getString(R.string.error_password_invalid), String.valueOf(password.getError()));
        assertFalse(activity.isFinishing());
        assertNull(Zuapp.getInstance().getSignedInUser());
    }

    @Test
    public void anErrorAnswerOrOneWithoutUserLeavesSignInUsable() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = activity.findViewById(R.id.sign_in_button);
        // Each pass pairs a body with a status for AppTest.answering: null goes with 500, and the
        // empty JSON object, which holds no user, goes with 200.
        for (String answer : new String[] {null, "{}"}) {
            AppTest.answering(answer == null ? 500 : 200, answer, () -> {
                signIn(activity, "tester", "secret123");
                AppTest.waitFor("answer", button::isEnabled);
            });
        }
        // After both failed answers, the screen must still be open and no user stored.
        assertFalse(activity.isFinishing());
        assertNull(Zuapp.getInstance().getSignedInUser());
    }

    @Test
    public void failedSignUpsLeaveTheFormUsableAndALeftScreenAlone() throws Exception {
        LoginActivity activity = openSignUp();
        // The Facebook button on the sign-up screen leads, once its login returns, to the username
        // step that is awaited next.
        activity.findViewById(R.id.sign_up_fb_login_button).performClick();
        View usernameArea = activity.findViewById(R.id.sign_up_username_area);
        AppTest.waitFor("username step", () -> usernameArea.getVisibility() == View.VISIBLE);
        View create = activity.findViewById(R.id.sign_up_create_account_button);
        ((EditText) activity.findViewById(R.id.sign_up_username)).setText(randomName());
        // A 500 on account creation must re-enable the create button and show a dialog rather than
        // close the screen.
        AppTest.answering(500, null, () -> {
            create.performClick();
            AppTest.waitFor("answer", create::isEnabled);
        });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Zuapp.getInstance().getSignedInUser());

        // The Facebook sign in fails after the screen was left.
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        // A second LoginActivity moves to its sign-up screen, so its Facebook button can be
        // clicked.
        left.get().findViewById(R.id.sign_in_sign_up_button).performClick();
        AppTest.idle();
        AppTest.offline(() -> {
            left.get().findViewById(R.id.sign_up_fb_login_button).performClick();
            // The activity is destroyed while its Facebook sign-in is still pending offline.
            left.pause().stop().destroy();
            // Idling for 500 ms lets the failure arrive after the destroy; the test has no
            // assertion here, so it passes as long as nothing throws.
            AppTest.idleFor(500);
        });
    }

    @Test
    public void facebookSignUpWithUsernameCreatesAccount() throws Exception {
        LoginActivity activity = openSignUp();
        activity.findViewById(R.id.sign_up_fb_login_button).performClick();
        String name = chooseUsername(activity);
        assertEquals(name, Zuapp.getInstance().getSignedInUser().getUsername());
        // The account exists: the same Facebook login now signs in to it.
        String fbId = AccessToken.getCurrentAccessToken().getUserId();
        User again = new User();
        again.setEmail(AppUser.fbEmail(fbId));
        again.setPassword(AppUser.fbPassword(fbId));
        // A direct sign-in with those credentials returns the new username only if the sign-up
        // really created the account on the server.
        SignInResponse answer = session().signIn("test-device", null, again).execute().body();
        assertEquals(name, answer.getUser().getUsername());
    }

    @Test
    public void googleSignUpWithUsernameCreatesAccount() {
        LoginActivity activity = openSignUp();
        activity.findViewById(R.id.sign_in_google_button).performClick();
        // The Google button starts an activity for result; its intent is captured so the test can
        // answer it as if the account picker had returned.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // nanoTime makes the account id unlikely to match one from an earlier run, so the server
        // treats it as a new account.
        Intent result = new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT_ID, "g" + System.nanoTime())
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, "http://127.0.0.1/photo.png");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        String name = chooseUsername(activity);
        User user = Zuapp.getInstance().getSignedInUser();
        assertEquals(name, user.getUsername());
        // The picture URL has to come from the photo extra of the result above.
        assertEquals("http://127.0.0.1/photo.png", user.getPictureUrl());
    }

    @Test
    public void linkFacebookFromDrawerMakesUserRichAndHidesButton() throws Exception {
        // A unique password lets the fresh sign-in at the end prove that the server kept the link.
        String password = "pw" + System.nanoTime();
        User fresh = signUp(randomName(), password);
        // The user is set before MainActivity is built, so the drawer starts for a signed-in user
        // who has not linked Facebook.
        Zuapp.getInstance().setUser(fresh);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View link = activity.findViewById(R.id.drawer_link_fb_button);
        assertEquals(View.VISIBLE, link.getVisibility());

        link.performClick();
        // Linking is asynchronous; the test waits until the stored user reports isRichUser.
        AppTest.waitFor("linked", () -> Zuapp.getInstance().getSignedInUser().isRichUser());
        // Idling runs the UI update that follows the flag, before the button's visibility is read.
        AppTest.idle();
        assertEquals(View.GONE, link.getVisibility());
        // The server keeps the link: a fresh sign in reports a rich user.
        User login = new User();
        login.setEmail(fresh.getEmail());
        login.setPassword(password);
        assertTrue(session().signIn("test-device", null, login).execute().body().getUser().isRichUser());
    }

    @Test
    public void logoutAfterConfirmationClearsUser() {
        // The signed-in user is built straight from JSON, without the server.
        Zuapp.getInstance().setUser(User.fromJson("{\"id\":1,\"username\":\"tester\",\"email\":\"tester@example.com\","
                + "\"authentication_token\":\"tester-token\",\"rich_user\":true}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.drawer_logout_button).performClick();

        DefaultDialog dialog = (DefaultDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking logout only shows the confirmation dialog; the user must stay until it is
        // confirmed.
        assertNotNull("still signed in until confirmed", Zuapp.getInstance().getSignedInUser());
        dialog.findViewById(R.id.default_dialog_positive_button).performClick();
        AppTest.idle();

        assertNull(Zuapp.getInstance().getSignedInUser());
        assertFalse(dialog.isShowing());
        // After logout the drawer swaps back to the login button and hides the logout area.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_login_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_logout_area).getVisibility());
    }

    @Test
    public void signUpWithTakenUsernameShowsUsernameError() {
        LoginActivity activity = openSignUp();
        activity.findViewById(R.id.sign_up_fb_login_button).performClick();
        View usernameArea = activity.findViewById(R.id.sign_up_username_area);
        AppTest.waitFor("username step", () -> usernameArea.getVisibility() == View.VISIBLE);

        EditText username = activity.findViewById(R.id.sign_up_username);
        // The sign-in tests use the account named tester, so the server is expected to refuse this
        // name.
        username.setText("tester");
        View create = activity.findViewById(R.id.sign_up_create_account_button);
        create.performClick();

        // The username error marks the answer as handled; the create button must then be usable
        // again.
        AppTest.waitFor("answer", () -> username.getError() != null);
        assertEquals(activity.getString(R.string.error_username_taken), username.getError().toString());
        assertTrue(create.isEnabled());
        assertFalse(activity.isFinishing());
        assertNull(Zuapp.getInstance().getSignedInUser());
    }

    @Test
    public void signInFieldValidatorsRefuseBadInputAndSendNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText login = activity.findViewById(R.id.sign_in_email);
        EditText password = activity.findViewById(R.id.sign_in_password);
        View button = activity.findViewById(R.id.sign_in_button);

        // Short password (5 characters): refused on the password field.
        signIn(activity, "tester@example.com", "12345");
        assertEquals(activity.getString(R.string.error_password_short), String.valueOf(password.getError()));
        assertNull(login.getError());
        // A username with a forbidden character, a too short one, and a malformed email.
        for (String bad : new String[] {"te ster", "te", "tester@example"}) {
            signIn(activity, bad, "secret123");
            assertEquals(bad, activity.getString(R.string.error_username_email_invalid), String.valueOf(login.getError()));
            assertNull(password.getError());
        }
        // Nothing was sent: the form never locked and the screen stays.
        assertTrue(button.isEnabled());
        assertFalse(activity.isFinishing());
        assertNull(Zuapp.getInstance().getSignedInUser());

        // A plain username is accepted and sent.
        signIn(activity, "maria", "maria123");
        AppTest.waitFor("signed in", activity::isFinishing);
        assertEquals("maria", Zuapp.getInstance().getSignedInUser().getUsername());
    }

    static void signIn(Activity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.sign_in_email)).setText(login);
        ((EditText) activity.findViewById(R.id.sign_in_password)).setText(password);
        // Idling runs the work the click posted to the main looper, so validation errors are set
        // before the caller checks them.
        activity.findViewById(R.id.sign_in_button).performClick();
        AppTest.idle();
    }

    private static LoginActivity openSignUp() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.sign_in_sign_up_button).performClick();
        AppTest.idle();
        return activity;
    }

    private static SessionService session() {
        // A new service is built for each call, used for direct requests that skip the UI.
        return ServiceGenerator.createService(SessionService.class);
    }

    /** After a social login: waits for the username step, picks a new username and signs up. */
    private static String chooseUsername(LoginActivity activity) {
        View usernameArea = activity.findViewById(R.id.sign_up_username_area);
        // The username step only appears after the social login has returned, hence the wait.
        AppTest.waitFor("username step", () -> usernameArea.getVisibility() == View.VISIBLE);

        String name = randomName();
        ((EditText) activity.findViewById(R.id.sign_up_username)).setText(name);
        activity.findViewById(R.id.sign_up_create_account_button).performClick();

        // The screen finishes only after the account is created and the user is stored; 98 is the
        // result code this path is expected to set.
        AppTest.waitFor("signed up", activity::isFinishing);
        assertEquals(98, shadowOf(activity).getResultCode());
        return name;
    }

    /** A new account on the server, signed up directly; the answer holds its token. */
    static User signUp(String username, String password) throws Exception {
        User user = new User();
        user.setUsername(username);
        user.setEmail(username + "@example.com");
        user.setPassword(password);
        // The call runs synchronously through execute(), so the account exists on the server when
        // this returns.
        return session().signUp("test-device", null, user).execute().body().getUser();
    }

    /** A random username of letters and digits, at most 15 characters (the sign-up field's limit). */
    static String randomName() {
        // nextInt(900000000) gives 0 to 899999999, so the number is always nine digits, 100000000
        // to 999999999; with "user" that is 13 characters, for example user123456789.
        return "user" + (100000000L + new Random().nextInt(900000000));
    }
}
