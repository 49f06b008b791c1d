package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button that reports its dismissal. The message is kept in the arguments;
 * the dismiss listener is not, so callers set it again after recreation.
 */
public class ConfirmationDialog extends DialogFragment {

    private static final String KEY_MESSAGE = "ConfirmationDialog.MESSAGE";

    private DialogInterface.OnDismissListener onDismissListener;

    public ConfirmationDialog() {
        setArguments(new Bundle());
    }

    public void setMessage(@StringRes int message) {
        requireArguments().putInt(KEY_MESSAGE, message);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setPositiveButton(android.R.string.ok, null);
        if (requireArguments().getInt(KEY_MESSAGE) != 0) {
            builder.setMessage(requireArguments().getInt(KEY_MESSAGE));
        }
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
