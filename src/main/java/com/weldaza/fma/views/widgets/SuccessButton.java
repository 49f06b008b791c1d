package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The button for a screen's main action; its look comes from the layout.
 */
public class SuccessButton extends AppCompatButton {

    public SuccessButton(Context context) {
        super(context);
    }

    public SuccessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
