/*
 * Length-only password check, used through FieldValidator.validate, which shows
 * R.string.error_password_short when it fails.
 */
package com.garveria.zueiras.util;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.garveria.zueiras.R;

/**
 * A password is valid with at least 6 characters.
 */
public class PasswordFieldValidator extends FieldValidator {

    static final int MIN_LENGTH = 6;

    public PasswordFieldValidator(EditText field, TextView errorLabel, Activity activity) {
        super(field, errorLabel, activity);
    }

    @Override
    boolean isValid(String text) {
        // Counts UTF-16 chars, so "12345" (5) fails and "123456" (6) passes; no other rule
        // applies.
        return text.length() >= MIN_LENGTH;
    }

    @Override
    int errorMessage() {
        return R.string.error_password_short;
    }
}
