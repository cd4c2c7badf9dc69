/*
 * Shows an email and password form, checks both fields, and posts them to the session service's
 * sign-in call together with the device UUID and the stored inviter. The inputs are disabled while
 * the request is in flight. A reply with a user that has an authentication token stores that user,
 * logs a login event, sets result 99 on the host activity and finishes it. Any other reply puts an
 * error on the password field and re-enables the form, and a network failure only re-enables it.
 * The sign-up button hands control to the host, which must be a LoginActivity.
 */
package com.garveria.zueiras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garveria.zueiras.model.AppUser;
import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.SessionService;
import com.garveria.zueiras.util.PasswordFieldValidator;
import com.garveria.zueiras.util.UsernameEmailFieldValidator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInFragment extends BaseFragment {

    /**
     * These view references are filled in onCreateView and then used by the click handlers and the
     * response callback, so they must not be touched before the view exists.
     */
    EditText mEmailEditText;
    EditText mPasswordEditText;
    Button mSignInButton;
    Button mSignUpButton;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        mEmailEditText = view.findViewById(R.id.sign_in_email);
        mPasswordEditText = view.findViewById(R.id.sign_in_password);
        mSignInButton = view.findViewById(R.id.sign_in_button);
        mSignUpButton = view.findViewById(R.id.sign_in_sign_up_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        setupToolbar(view, getString(R.string.sign_in));

        getActivity().setTitle(getString(R.string.sign_in));

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        return view;
    }

    /**
     * The cast throws ClassCastException if this fragment is hosted by any activity other than
     * LoginActivity.
     */
    private void signUp() {
        ((LoginActivity)getActivity()).goToSignUp();
    }

    private void signIn() {
        PasswordFieldValidator passVal = new PasswordFieldValidator(mPasswordEditText, null, getActivity());
        UsernameEmailFieldValidator emailVal = new UsernameEmailFieldValidator(mEmailEditText, null, getActivity());
        // both validators run so that every field shows its error
        boolean passValid = passVal.validate();
        boolean emailValid = emailVal.validate();
        // Nothing is sent unless both checks passed.
        if (passValid && emailValid) {
            User user = new User();
            user.setEmail(mEmailEditText.getText().toString());
            user.setPassword(mPasswordEditText.getText().toString());

            performSignIn(user);
        }
    }

    /**
     * The sign-up button stays enabled, so the user can still switch to sign-up while a request is
     * pending.
     */
    private void setElementsEnabled(boolean enabled) {
        mEmailEditText.setEnabled(enabled);
        mPasswordEditText.setEnabled(enabled);
        mSignInButton.setEnabled(enabled);
    }

    private void performSignIn(User user) {
        // Returns without a request once the fragment is detached, because the UUID lookup below
        // needs a Context.
        if (getContext() == null) {
            return;
        }

        // Disabling the form before enqueueing blocks a second submission. Only the error and
        // failure paths re-enable it, since success finishes the activity.
        setElementsEnabled(false);

        String guid = AppUser.findOrCreateUUID(getContext());
        String invitedBy = Zuapp.getInstance().getInvitedBy();

        SessionService service = ServiceGenerator.createService(SessionService.class);
        Call<SignInResponse> call = service.signIn(guid, invitedBy, user);
        call.enqueue(new SignInRequestListener());
    }

    public final class SignInRequestListener implements Callback<SignInResponse> {

        @Override
        public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
            SignInResponse signInResponse = response.body();
            // The callback can arrive after the fragment was detached, when getActivity() would be
            // null and getString would throw, so the reply is dropped.
            if (!isAdded()) {
                return;
            }

            // An error answer (no body) or one without a user is a failed sign in.
            if (signInResponse != null && signInResponse.getUser() != null
                    && signInResponse.getUser().getAuthenticationToken() != null) {
                // save user value
                Zuapp.getInstance().trackEvent("sign in", "success", null);
                Zuapp.getInstance().setUser(signInResponse.getUser());

                trackLogin(signInResponse.getUser());

                getActivity().setResult(99);
                getActivity().finish();
            } else {
                Zuapp.getInstance().trackEvent("sign in", "error", null);
                // The same password error is shown for every failed reply, whatever the server
                // reported.
                handleErrors();
                setElementsEnabled(true);
            }
        }

        @Override
        public void onFailure(Call<SignInResponse> call, Throwable t) {
            // A network failure shows no message; the form is simply unlocked for another try.
            if (!isAdded()) {
                return;
            }
            setElementsEnabled(true);
        }
    }

    private void handleErrors() {
        mPasswordEditText.setError(getString(R.string.error_password_invalid));
    }

    private void trackLogin(User user) {
        Bundle bundle = new Bundle();
        // The id is turned into text by string concatenation.
        bundle.putString("item_id", user.getId() + "");
        bundle.putString("item_name", user.getUsername());
        bundle.putString("content_type", "user");
        Zuapp.getInstance().logEvent("login", bundle);
    }
}
