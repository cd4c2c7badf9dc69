package com.garveria.zueiras.util;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.garveria.zueiras.R;

import java.util.regex.Pattern;

/**
 * A username is valid with 3 to 20 characters, each a letter (a-z, A-Z), a digit, '_' or '.'.
 */
public class UsernameFieldValidator extends FieldValidator {

    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.]{3,20}");

    public UsernameFieldValidator(EditText field, TextView errorLabel, Activity activity) {
        super(field, errorLabel, activity);
    }

    @Override
    boolean isValid(String text) {
        return USERNAME.matcher(text).matches();
    }

    @Override
    int errorMessage() {
        return R.string.error_username_invalid;
    }
}
