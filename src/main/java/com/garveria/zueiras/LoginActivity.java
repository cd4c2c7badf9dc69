package com.garveria.zueiras;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Sign in (first) and sign up, one fragment at a time. The fragments set the result (99 signed
 * in, 98 signed up) and finish the activity themselves.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);

        if (savedInstanceState == null) {
            goToLogin();
        }
    }

    public void goToSignUp() {
        showFragment(new SignUpFragment());
    }

    public void goToLogin() {
        showFragment(new SignInFragment());
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_main_zwa, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
