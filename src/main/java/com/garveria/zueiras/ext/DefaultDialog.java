package com.garveria.zueiras.ext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garveria.zueiras.R;

/**
 * The app's alert dialog: a picture of its kind, a title, a message and up to two buttons. A part
 * that is never set stays hidden. A button runs its listener, if any, then dismisses the dialog.
 */
public class DefaultDialog extends Dialog {

    private final ImageView mKindImage;
    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public DefaultDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.default_dialog);

        mKindImage = findViewById(R.id.default_dialog_image);
        mTitle = findViewById(R.id.default_dialog_title);
        mMessage = findViewById(R.id.default_dialog_message);
        mPositiveButton = findViewById(R.id.default_dialog_positive_button);
        mNegativeButton = findViewById(R.id.default_dialog_negative_button);
    }

    public void setAlertTitle(int titleId) {
        mTitle.setText(titleId);
        mTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the title in the dialog's own title view, like setAlertTitle.
     */
    @Override
    public void setTitle(int titleId) {
        setAlertTitle(titleId);
    }

    public void setAlertMessage(int messageId) {
        mMessage.setText(messageId);
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * @param listener called with this dialog and DialogInterface.BUTTON_POSITIVE; may be null
     */
    public void setAlertPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(mPositiveButton, textId, listener, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * @param listener called with this dialog and DialogInterface.BUTTON_NEGATIVE; may be null
     */
    public void setAlertNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(mNegativeButton, textId, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Shows the picture of the kind: "happy", "sad", "upload" or "study". Any other kind shows none.
     */
    public void setKind(String kind) {
        int picture;
        if ("happy".equals(kind)) {
            picture = R.drawable.dialog_happy;
        } else if ("sad".equals(kind)) {
            picture = R.drawable.dialog_sad;
        } else if ("upload".equals(kind)) {
            picture = R.drawable.dialog_upload;
        } else if ("study".equals(kind)) {
            picture = R.drawable.dialog_study;
        } else {
            mKindImage.setVisibility(View.GONE);
            return;
        }
        mKindImage.setImageResource(picture);
        mKindImage.setVisibility(View.VISIBLE);
    }

    private void setButton(Button button, int textId, final DialogInterface.OnClickListener listener,
                           final int which) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(DefaultDialog.this, which);
                }
                dismiss();
            }
        });
    }
}
