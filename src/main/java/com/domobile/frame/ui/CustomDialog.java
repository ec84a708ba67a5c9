/*
 * Builds a title-less Dialog in code whose content is a vertical LinearLayout holding a message
 * TextView above a single Button. The setters forward text and listeners to those two views and to
 * the wrapped Dialog. Callers configure it and then call show. setPositiveButtonListener and
 * setCancelable return this so that calls can be chained.
 */
package com.domobile.frame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A message and one positive button in a plain Dialog, built in code. It wraps the Dialog rather
 * than extending it, so that setCancelable can return this dialog for chaining.
 */
public class CustomDialog {
    private final Dialog mDialog;
    private final TextView mMessage;
    private final Button mPositiveButton;

    public CustomDialog(Context context) {
        mDialog = new Dialog(context);
        // Android throws if a window feature is requested after content is added, so this must
        // come before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mMessage = new TextView(context);
        mPositiveButton = new Button(context);
        // The message is child 0 and the button is child 1, and tests find them by these indexes,
        // so reordering the addView calls breaks those lookups.
        layout.addView(mMessage);
        layout.addView(mPositiveButton);
        mDialog.setContentView(layout);
    }

    public void setMessage(int resId) {
        mMessage.setText(resId);
    }

    /**
     * A View holds only one click listener, so this call and setPositiveButtonListener replace
     * each other. The listener set here never dismisses the dialog.
     */
    public void setPositiveButton(int textResId, View.OnClickListener listener) {
        mPositiveButton.setText(textResId);
        mPositiveButton.setOnClickListener(listener);
    }

    /**
     * A click runs the listener, then closes the dialog only when dismiss is true.
     */
    public CustomDialog setPositiveButtonListener(final View.OnClickListener listener, final boolean dismiss) {
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing. A null listener is only
                // dereferenced here, on click.
                listener.onClick(v);
                if (dismiss) {
                    mDialog.dismiss();
                }
            }
        });
        return this;
    }

    /**
     * Called however the dialog closes: back, a touch outside when cancelable, or a button.
     */
    public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
        // Adapts the argument-less PopupWindow listener to the Dialog's listener and drops the
        // DialogInterface. A later call replaces the earlier listener.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    public CustomDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
