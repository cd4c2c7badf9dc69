package com.garveria.zueiras.util;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Base of the form field validators: checks the field's text and, when it is invalid, sets the
 * error on the field and, if one is given, on the error label.
 */
abstract class FieldValidator {

    private final EditText mField;
    private final TextView mErrorLabel;
    private final Activity mActivity;

    /**
     * @param errorLabel a label that also shows the error, or null
     */
    FieldValidator(EditText field, TextView errorLabel, Activity activity) {
        mField = field;
        mErrorLabel = errorLabel;
        mActivity = activity;
    }

    /**
     * True when the text is valid; otherwise shows the error and returns false.
     */
    public boolean validate() {
        String text = mField.getText().toString();
        if (isValid(text)) {
            mField.setError(null);
            if (mErrorLabel != null) {
                mErrorLabel.setVisibility(View.GONE);
            }
            return true;
        }

        String message = mActivity.getString(errorMessage());
        mField.setError(message);
        if (mErrorLabel != null) {
            mErrorLabel.setText(message);
            mErrorLabel.setVisibility(View.VISIBLE);
        }
        return false;
    }

    abstract boolean isValid(String text);

    /**
     * The string resource shown when the text is invalid.
     */
    abstract int errorMessage();
}
