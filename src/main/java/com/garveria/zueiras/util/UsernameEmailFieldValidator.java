package com.garveria.zueiras.util;

import android.app.Activity;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.garveria.zueiras.R;

/**
 * Valid when the text is an email address, or else a username as UsernameFieldValidator accepts
 * it. Text with an '@' is checked as an email address; empty text is invalid.
 */
public class UsernameEmailFieldValidator extends FieldValidator {

    public UsernameEmailFieldValidator(EditText field, TextView errorLabel, Activity activity) {
        super(field, errorLabel, activity);
    }

    @Override
    boolean isValid(String text) {
        if (text.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(text).matches();
        }
        return UsernameFieldValidator.USERNAME.matcher(text).matches();
    }

    @Override
    int errorMessage() {
        return R.string.error_username_email_invalid;
    }
}
