package com.weldaza.fma.views.fragments.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.mindbodyonline.android.views.dialogs.material.ActionDialog;

/**
 * A message with an OK button that reports its dismissal. The message is kept in the arguments;
 * the dismiss listener is not, so callers set it again after recreation.
 */
public class ConfirmationDialog extends ActionDialog {

    private DialogInterface.OnDismissListener onDismissListener;

    public ConfirmationDialog() {
        setPositiveButton(android.R.string.ok);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
