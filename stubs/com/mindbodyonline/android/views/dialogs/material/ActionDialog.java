// Stand-in for the maker's dialogs library (not served by any registry): an AlertDialog in a
// DialogFragment with an optional title, a message and up to two buttons.
package com.mindbodyonline.android.views.dialogs.material;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Everything but the listeners is kept in the arguments, so a dialog the fragment manager
 * re-creates keeps its texts. Callers set the listeners again after recreation.
 */
public class ActionDialog extends DialogFragment {

    private static final String KEY_TITLE = "ActionDialog.TITLE";
    private static final String KEY_MESSAGE = "ActionDialog.MESSAGE";
    private static final String KEY_MESSAGE_TEXT = "ActionDialog.MESSAGE_TEXT";
    private static final String KEY_POSITIVE = "ActionDialog.POSITIVE";
    private static final String KEY_NEGATIVE = "ActionDialog.NEGATIVE";
    private static final String KEY_DISMISSIBLE = "ActionDialog.DISMISSIBLE";
    private static final String KEY_TAG = "ActionDialog.TAG";

    public interface ButtonListener<T extends ActionDialog> {
        void onClick(T dialog, View view);
    }

    @SuppressWarnings("rawtypes")
    private ButtonListener positiveListener;
    @SuppressWarnings("rawtypes")
    private ButtonListener negativeListener;

    public ActionDialog() {
        setArguments(new Bundle());
    }

    public void setTitle(@StringRes int title) {
        requireArguments().putInt(KEY_TITLE, title);
    }

    public void setMessage(@StringRes int message) {
        requireArguments().putInt(KEY_MESSAGE, message);
    }

    public void setMessageText(String message) {
        requireArguments().putString(KEY_MESSAGE_TEXT, message);
    }

    public void setPositiveButton(@StringRes int text) {
        requireArguments().putInt(KEY_POSITIVE, text);
    }

    public void setNegativeButton(@StringRes int text) {
        requireArguments().putInt(KEY_NEGATIVE, text);
    }

    public void setDismissible(boolean dismissible) {
        requireArguments().putBoolean(KEY_DISMISSIBLE, dismissible);
    }

    public void setDialogTag(String tag) {
        requireArguments().putString(KEY_TAG, tag);
    }

    /**
     * Generic so raw listeners, lambdas and listeners typed for a subclass are all accepted.
     */
    public <T extends ActionDialog> void setPositiveListener(ButtonListener<T> listener) {
        positiveListener = listener;
    }

    public <T extends ActionDialog> void setNegativeListener(ButtonListener<T> listener) {
        negativeListener = listener;
    }

    public void showDialog(FragmentManager fragmentManager) {
        if (!isAdded()) {
            show(fragmentManager, requireArguments().getString(KEY_TAG));
        }
    }

    /**
     * Subclasses return a view to put under the message, or null for none.
     */
    @Nullable
    protected View createContentView(Context context) {
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        if (args.getString(KEY_MESSAGE_TEXT) != null) {
            builder.setMessage(args.getString(KEY_MESSAGE_TEXT));
        } else if (args.getInt(KEY_MESSAGE) != 0) {
            builder.setMessage(args.getInt(KEY_MESSAGE));
        }
        View content = createContentView(builder.getContext());
        if (content != null) {
            builder.setView(content);
        }
        if (args.getInt(KEY_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(KEY_POSITIVE),
                    (dialog, which) -> onButtonClick(positiveListener, dialog, which));
        }
        if (args.getInt(KEY_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(KEY_NEGATIVE),
                    (dialog, which) -> onButtonClick(negativeListener, dialog, which));
        }
        setCancelable(args.getBoolean(KEY_DISMISSIBLE, true));
        return builder.create();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void onButtonClick(ButtonListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(this, ((AlertDialog) dialog).getButton(which));
        } else {
            dismiss();
        }
    }
}
