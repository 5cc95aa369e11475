/*
 * Builds a platform alert whose button callbacks receive the button view instead of the dialog and
 * an index. Builder collects a title, a message, up to two buttons and a cancel listener; create
 * applies them to a new dialog, and show also displays it. A button is added only when its text is
 * set. Its listener may be null, in which case pressing the button only closes the dialog.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The SDK's alert. Button listeners get the pressed button's view; the dialog closes after a
 * button is pressed.
 */
public class NXPAlertDialog extends AlertDialog {

    protected NXPAlertDialog(Context context) {
        super(context);
    }

    private void addButton(int which, String text, View.OnClickListener listener) {
        // The platform passes the button's index. getButton turns that index into the view handed
        // to the listener.
        setButton(which, text, (dialogInterface, button) -> {
            if (listener != null) {
                listener.onClick(getButton(button));
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private String message;
        private String positiveText;
        private View.OnClickListener positiveListener;
        private String negativeText;
        private View.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public NXPAlertDialog create() {
            NXPAlertDialog dialog = new NXPAlertDialog(activity);
            if (title != null) {
                dialog.setTitle(title);
            }
            // The message is set even when null, whereas the title is set only when present.
            dialog.setMessage(message);
            if (positiveText != null) {
                dialog.addButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.addButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            // Cancel covers back and touching outside the dialog. A button press dismisses the
            // dialog without calling this listener.
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }

        public NXPAlertDialog show() {
            NXPAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
