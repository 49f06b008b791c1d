/*
 * Creates the checkout's dialogs and styles labels and field errors. Each create method looks the
 * tag up in the fragment manager first and sets message and buttons only on a newly made dialog;
 * listeners passed in are set on found and new dialogs alike.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.mindbodyonline.android.views.dialogs.material.ActionDialog;
import com.weldaza.carousel.R;
import com.weldaza.fma.views.fragments.dialogs.ConfirmationDialog;

/**
 * Builds the app's dialogs and field errors. Each dialog factory reuses a dialog the fragment
 * manager already holds under the tag, so a restored dialog is not shown twice.
 */
public final class DialogFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private DialogFactory() {
    }

    public static void clearError(TextInputLayout layout, EditText editText) {
        // A null error clears the message from the layout.
        layout.setError(null);
    }

    public static void showError(Context context, TextInputLayout layout, EditText editText, String message, Drawable icon) {
        // With no icon given, the layout keeps whatever error icon it already had.
        if (icon != null) {
            layout.setErrorIconDrawable(icon);
        }
        layout.setError(message);
    }

    public static ActionDialog createInfoDialog(FragmentManager fragmentManager, String tag) {
        // A fragment of another type under this tag makes the cast throw ClassCastException.
        ActionDialog dialog = (ActionDialog) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ActionDialog();
            dialog.setMessage(R.string.add_card_info_message);
            dialog.setPositiveButton(android.R.string.ok);
            dialog.setDialogTag(tag);
        }
        return dialog;
    }

    public static ConfirmationDialog createCardAddedDialog(FragmentManager fragmentManager, String tag,
                                                           DialogInterface.OnDismissListener onDismiss) {
        ConfirmationDialog dialog = (ConfirmationDialog) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ConfirmationDialog();
            dialog.setMessage(R.string.card_added_message);
        }
        // Outside the null check so a dialog found under the tag also takes this call's listener.
        dialog.setOnDismissListener(onDismiss);
        return dialog;
    }

    /**
     * Returns "primary secondary", with the secondary part in the given size and colour.
     */
    public static CharSequence formatLabel(Context context, String primary, String secondary, int size,
                                           boolean sizeIsDip, @ColorRes int color) {
        // For primary "Visa" and secondary "1111" the label is "Visa 1111" and the styled range
        // runs from 5 to 9.
        SpannableStringBuilder label = new SpannableStringBuilder(primary).append(' ');
        int start = label.length();
        label.append(secondary);
        // sizeIsDip true reads size as dp, false as pixels; EXCLUSIVE_EXCLUSIVE leaves text later
        // inserted at either edge unstyled.
        label.setSpan(new AbsoluteSizeSpan(size, sizeIsDip), start, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // color is a resource id resolved to a colour value through the context.
        label.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), start, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /**
     * Silences warnings from using ActionDialog.ButtonListener without type arguments.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ActionDialog createConfirmDialog(FragmentManager fragmentManager, String tag, @StringRes int message,
                                                   ActionDialog.ButtonListener positive) {
        ActionDialog dialog = (ActionDialog) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ActionDialog();
            dialog.setMessage(message);
            dialog.setPositiveButton(android.R.string.ok);
            dialog.setNegativeButton(android.R.string.cancel);
            dialog.setDialogTag(tag);
        }
        // Applied to a found dialog too, so it reports to this call's listener.
        dialog.setPositiveListener(positive);
        return dialog;
    }

    public static ActionDialog createAddCardDialog(FragmentManager fragmentManager, boolean isContract, String tag) {
        ActionDialog dialog = (ActionDialog) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ActionDialog();
            // isContract only picks the message; buttons are the same either way.
            dialog.setMessage(isContract ? R.string.add_card_contract_message : R.string.add_card_message);
            dialog.setPositiveButton(R.string.add_card_button);
            dialog.setNegativeButton(android.R.string.cancel);
            dialog.setDialogTag(tag);
        }
        return dialog;
    }
}
