package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for android.support.v7.app.c, an obfuscated appcompat class (an alert dialog) that the
 * support libraries in use do not serve, with its builder c.a_2. It hands on to the framework's
 * AlertDialog; the positive and negative buttons are labelled with the framework's OK and Cancel.
 */
public class c extends AlertDialog {

    private c(Context context) {
        super(context);
    }

    /**
     * Builds a c: each call sets one part of the dialog, and c() returns it.
     */
    public static class a_2 {
        private final c dialog;

        public a_2(Context context) {
            dialog = new c(context);
        }

        /**
         * Sets the title.
         */
        public a_2 a(int titleResId) {
            dialog.setTitle(titleResId);
            return this;
        }

        /**
         * Sets the message.
         */
        public a_2 b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /**
         * Sets the content view.
         */
        public a_2 a(View view) {
            dialog.setView(view);
            return this;
        }

        /**
         * Adds the positive button, labelled OK.
         */
        public a_2 a(DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /**
         * Adds the negative button, labelled Cancel.
         */
        public a_2 b(DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /**
         * Sets what runs when the dialog is cancelled.
         */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * The dialog built so far.
         */
        public c c() {
            return dialog;
        }
    }
}
