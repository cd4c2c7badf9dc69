/*
 * Drives social sign-up. A Facebook or Google login yields an account id, email and password are
 * derived from it, and tryToSignIn first attempts an ordinary sign-in with them. If that returns a
 * user with a token, afterLogin stores the user and finishes the host with result 98. Otherwise
 * the social buttons are hidden and a username field appears, and createAccount sends the username
 * plus the stored credentials to the sign-up call. mEmail, mPassword and mPictureUrl are the state
 * shared between the login callbacks and createAccount. The Google client is auto-managed by the
 * host activity and released in onDestroy.
 */
package com.garveria.zueiras;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garveria.zueiras.model.AppUser;
import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.SessionService;
import com.garveria.zueiras.util.UsernameFieldValidator;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpFragment extends BaseFragment
                            implements GoogleApiClient.OnConnectionFailedListener {

    EditText mUsernameEditText;
    TextView mSignUpMessage;
    Button mCreateAccountButton;
    Button mSignInButton;
    LinearLayout mUsernameArea;
    LoginButton mLoginButton;
    CallbackManager callbackManager;
    /**
     * Credentials derived from the social account id. They stay null until a Facebook or Google
     * login succeeds, and createAccount sends nothing while either is null.
     */
    String mEmail;
    String mPassword;
    /**
     * Set only by Google login, and only when the account has a photo. It is then added to both
     * the sign-in and the sign-up request.
     */
    String mPictureUrl;
    Button mGoogleLoginButton;
    GoogleApiClient mGoogleApiClient;
    /**
     * This request code marks the Google sign-in result in onActivityResult; every other code is
     * forwarded to the Facebook callback manager.
     */
    final int GOOGLE_SIGN_IN_RC = 1023;

    public SignUpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        mUsernameEditText = view.findViewById(R.id.sign_up_username);
        mCreateAccountButton = view.findViewById(R.id.sign_up_create_account_button);
        mSignInButton = view.findViewById(R.id.sign_up_login_button);
        mUsernameArea = view.findViewById(R.id.sign_up_username_area);
        mSignUpMessage = view.findViewById(R.id.existing_upload_author_message);
        mGoogleLoginButton = view.findViewById(R.id.sign_in_google_button);

        setupToolbar(view, getString(R.string.sign_up));

        getActivity().setTitle(getString(R.string.sign_up));

        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // Installs the username input filters once, before any typing can happen.
        addTextWatchers();

        // Google Login setup
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties connect and disconnect to the host activity's lifecycle and routes
        // unresolvable errors to onConnectionFailed below.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // FB Login setup
        mLoginButton = view.findViewById(R.id.sign_up_fb_login_button);

        // Binding the button to this fragment makes the Facebook login result come back through
        // this fragment's onActivityResult, where callbackManager receives it.
        mLoginButton.setFragment(this);
        callbackManager = CallbackManager.Factory.create();

        mLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String fbUserId = loginResult.getAccessToken().getUserId();

                mEmail = AppUser.fbEmail(fbUserId);
                // Both values are derived from the Facebook user id alone and are used first to
                // try an ordinary sign-in.
                mPassword = AppUser.fbPassword(fbUserId);

                tryToSignIn();
            }

            @Override
            public void onCancel() {
                // Cancel and error both end in the same dialog, and neither stores any
                // credentials.
                showFbErrorDialog();
            }

            @Override
            public void onError(FacebookException exception) {
                showFbErrorDialog();
            }
        });

        mGoogleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN_RC);
            }
        });

        return view;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        if (mGoogleLoginButton != null) {
            // Hiding the button stops the user from starting a Google sign-in that cannot work.
            mGoogleLoginButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tries to sign in a user automatically (used for Facebook and Google login integration)
     */
    private void tryToSignIn() {
        // Skipped when detached, since the UUID lookup and the progress dialog both need a
        // Context.
        if (getContext() == null) {
            return;
        }
        User user = new User();
        user.setEmail(mEmail);
        user.setPassword(mPassword);
        if (mPictureUrl != null) {
            user.setPictureUrl(mPictureUrl);
        }

        // An indeterminate dialog that covers the screen until the reply or the failure callback
        // dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(),
                getString(R.string.creating_account), getString(R.string.waiting_creating_account), true);

        String guid = AppUser.findOrCreateUUID(getContext());
        String invitedBy = Zuapp.getInstance().getInvitedBy();

        SessionService service = ServiceGenerator.createService(SessionService.class);
        Call<SignInResponse> call = service.signIn(guid, invitedBy, user);
        call.enqueue(new Callback<SignInResponse>() {

            @Override
            public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {

                SignInResponse signInResponse = response.body();
                dialog.dismiss();

                // A reply with no body, no user or no token is taken to mean the social account
                // has no user here yet. The username step is shown instead of an error.
                if (signInResponse != null
                        && signInResponse.getUser() != null
                        && signInResponse.getUser().getAuthenticationToken() != null) {
                    afterLogin(signInResponse.getUser());
                } else {
                    showUsernameArea();
                }
            }

            @Override
            public void onFailure(Call<SignInResponse> call, Throwable t) {
                // A network failure logs out of Facebook even when the attempt came from Google.
                // The toast is skipped if the fragment is detached.
                disconnectFromFacebook();
                dialog.dismiss();
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.error_creating_account, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Breaks the current Facebook connection by revoking its permissions and logging out.
     */
    public void disconnectFromFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // The DELETE on /me/permissions/ revokes the app's grants. logOut runs in the completion
        // callback, so the local session is cleared only once the request has completed, whatever
        // its outcome.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the activity's auto-managed client before disconnecting, so a later instance of
        // this fragment on the same activity can call enableAutoManage again.
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the Google result, an account means success and its id yields the credentials.
        // Without an account an error dialog is shown, and the stored credentials stay as they
        // were.
        if (requestCode == GOOGLE_SIGN_IN_RC) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.getSignInAccount() != null) {
                mEmail = AppUser.googleEmail(result.getSignInAccount().getId());
                mPassword = AppUser.googlePassword(result.getSignInAccount().getId());

                if (result.getSignInAccount().getPhotoUrl() != null) {
                    // The photo is optional; when it is absent, mPictureUrl keeps any earlier
                    // value.
                    mPictureUrl = result.getSignInAccount().getPhotoUrl().toString();
                }

                tryToSignIn();
            } else {
                showCreateAccountErrorDialog();
            }
        } else {
            // Any other request code is treated as belonging to the Facebook login button.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void signIn() {
        ((LoginActivity)getActivity()).goToLogin();
    }

    private void createAccount() {
        UsernameFieldValidator usernameVal = new UsernameFieldValidator(mUsernameEditText, null, getActivity());

        // The username must pass validation, and a social login must already have filled mEmail
        // and mPassword; otherwise nothing is sent.
        if (usernameVal.validate() && mEmail != null && mPassword != null) {
            User user = new User();
            user.setUsername(mUsernameEditText.getText().toString());
            user.setEmail(mEmail);
            user.setPassword(mPassword);
            if (mPictureUrl != null) {
                user.setPictureUrl(mPictureUrl);
            }

            performSignUp(user);
        }
    }

    private void addTextWatchers() {

        // The filter accepts or rejects each inserted chunk as a whole: returning null keeps it,
        // and returning an empty string drops it. Typing 'a' passes, but pasting 'ab_c' inserts
        // nothing, because '_' is neither a letter nor a digit.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // LengthFilter caps the field at 15 characters. The filters run in array order, so text is
        // cut to length before the character check.
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(15),
                filter};

        mUsernameEditText.setFilters(filters);
    }

    /**
     * Locks the username field and the create button while a sign-up request is pending.
     */
    private void setElementsEnabled(boolean enabled) {
        mUsernameEditText.setEnabled(enabled);
        mCreateAccountButton.setEnabled(enabled);
    }

    /**
     * Switches the screen to the username step: the username area appears, and the sign-in button,
     * both login buttons and the message are hidden. The Google button gets a null check, as in
     * onConnectionFailed.
     */
    private void showUsernameArea() {
        mUsernameArea.setVisibility(LinearLayout.VISIBLE);
        mSignInButton.setVisibility(Button.GONE);
        mLoginButton.setVisibility(Button.GONE);
        if (mGoogleLoginButton != null) {
            mGoogleLoginButton.setVisibility(Button.GONE);
        }
        mSignUpMessage.setVisibility(TextView.GONE);
    }

    /**
     * Signs up the user to Zueir@s, performing a service call
     */
    private void performSignUp(User user) {
        if (getContext() == null) {
            return;
        }

        // Disabled before the request to block repeat taps. Every failed path re-enables it, while
        // success finishes the activity.
        setElementsEnabled(false);

        String uuid = AppUser.findOrCreateUUID(getContext());
        String invitedBy = Zuapp.getInstance().getInvitedBy();

        SessionService service = ServiceGenerator.createService(SessionService.class);
        Call<SignInResponse> call = service.signUp(uuid, invitedBy, user);
        call.enqueue(new SignUpRequestListener());
    }

    public final class SignUpRequestListener implements Callback<SignInResponse> {
        @Override
        public void onResponse(Call<SignInResponse> call,
                               Response<SignInResponse> response) {
            SignInResponse signUpResponse = response.body();
            if (!isAdded()) {
                return;
            }

            // An error answer (no body) is a failed sign up, as in onFailure.
            if (signUpResponse == null) {
                setElementsEnabled(true);
                showCreateAccountErrorDialog();
            } else if (signUpResponse.getErrors().size() == 0) {
                afterLogin(signUpResponse.getUser());
            } else {
                Zuapp.getInstance().trackEvent("sign up", "error", null);
                handleErrors(signUpResponse.getErrors());
                setElementsEnabled(true);
            }
        }

        @Override
        public void onFailure(Call<SignInResponse> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            setElementsEnabled(true);
            showCreateAccountErrorDialog();
        }
    }

    /**
     * Handles error messages received from sign-up service call
     */
    private void handleErrors(List<String> errors) {
        // Only 'username_taken' gets an inline error on the username field, even if other errors
        // came with it. A list without it, such as a single unknown code, shows the generic
        // dialog.
        if (errors.indexOf("username_taken") != -1) {
            mUsernameEditText.setError(getString(R.string.error_username_taken));
        } else {
            showCreateAccountErrorDialog();
        }
    }

    /**
     * Finishes the wizard after sign-in or sign-up succeeds
     */
    private void afterLogin(User user) {
        // This guard protects the asynchronous callers, since tryToSignIn's callback does not
        // check attachment itself.
        if (!isAdded()) {
            return;
        }

        // This runs on both the automatic sign-in path and the sign-up path, so both are tracked
        // as a sign-up success and end with result 98.
        Zuapp.getInstance().trackEvent("sign up", "success", null);

        Zuapp.getInstance().setUser(user);
        trackSignUp(user);

        getActivity().setResult(98);
        getActivity().finish();
    }

    private void trackSignUp(User user) {
        Bundle bundle = new Bundle();
        // The id is turned into text by string concatenation.
        bundle.putString("item_id", user.getId() + "");
        bundle.putString("item_name", user.getUsername());
        bundle.putString("content_type", "user");
        Zuapp.getInstance().logEvent("sign_up", bundle);
    }
}
