// Stand-in for the maker's dialogs library (not served by any registry): builds and shows a
// message dialog with a positive and an optional cancel button.
package com.mindbodyonline.android.views.dialogs.options;

import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mindbodyonline.android.views.dialogs.material.ActionDialog;

public class MessageDialogBuilder {

    public interface OnClickListener {
        void onClick(DialogFragment dialog, int id);
    }

    private String message;
    @StringRes
    private int positiveButtonText = android.R.string.ok;
    private boolean showCancelButton;
    private String dialogTag;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonText(@StringRes int text) {
        positiveButtonText = text;
    }

    public void showCancelButton(boolean show) {
        showCancelButton = show;
    }

    public void setDialogTag(String tag) {
        dialogTag = tag;
    }

    public void setPositiveClickListener(OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeClickListener(OnClickListener listener) {
        negativeListener = listener;
    }

    public void show(FragmentManager fragmentManager, String tag) {
        ActionDialog dialog = new ActionDialog();
        dialog.setMessageText(message);
        dialog.setPositiveButton(positiveButtonText);
        if (showCancelButton) {
            dialog.setNegativeButton(android.R.string.cancel);
        }
        dialog.setDialogTag(tag != null ? tag : dialogTag);
        if (positiveListener != null) {
            dialog.setPositiveListener((d, view) -> positiveListener.onClick(d, DialogInterface.BUTTON_POSITIVE));
        }
        if (negativeListener != null) {
            dialog.setNegativeListener((d, view) -> negativeListener.onClick(d, DialogInterface.BUTTON_NEGATIVE));
        }
        dialog.showDialog(fragmentManager);
    }
}
