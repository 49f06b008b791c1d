package com.weldaza.fma.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a card number field grouped by four digits with single spaces, e.g. "4111 1111 1111 1111".
 * Anything but digits is dropped, so removing the spaces gives the plain number.
 */
public final class CreditCardFormatter {

    private CreditCardFormatter() {
    }

    public static void attach(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Replacing the text calls afterTextChanged again; this stops that inner call.
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = s.toString().replaceAll("\\D", "");
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && i % 4 == 0) {
                        formatted.append(' ');
                    }
                    formatted.append(digits.charAt(i));
                }
                if (!formatted.toString().equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
    }
}
