package com.weldaza.fma.views.fragments.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.mindbodyonline.android.views.dialogs.material.ActionDialog;

/**
 * An ActionDialog with a text field under the message. The hint and input type are kept in the
 * arguments like the rest of the dialog.
 */
public class InputDialog extends ActionDialog {

    private static final String KEY_HINT = "InputDialog.HINT";
    private static final String KEY_INPUT_TYPE = "InputDialog.INPUT_TYPE";

    private EditText input;

    public void setHint(@StringRes int hint) {
        requireArguments().putInt(KEY_HINT, hint);
    }

    public void setInputType(int inputType) {
        requireArguments().putInt(KEY_INPUT_TYPE, inputType);
    }

    /**
     * Null while the dialog has no field yet.
     */
    public String getInputText() {
        return input != null ? input.getText().toString() : null;
    }

    public void setInputText(String text) {
        if (input != null) {
            input.setText(text);
        }
    }

    @Override
    protected View createContentView(Context context) {
        input = new EditText(context);
        // With an id the typed text survives recreation with the dialog's saved state.
        input.setId(android.R.id.edit);
        if (requireArguments().getInt(KEY_HINT) != 0) {
            input.setHint(requireArguments().getInt(KEY_HINT));
        }
        input.setInputType(requireArguments().getInt(KEY_INPUT_TYPE, InputType.TYPE_CLASS_TEXT));
        return input;
    }
}
