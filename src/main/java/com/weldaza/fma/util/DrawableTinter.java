package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

/**
 * Instance form of {@link DrawableUtils#getTintedDrawable}, for callers that hold a tinter.
 */
public class DrawableTinter {

    public Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        return DrawableUtils.getTintedDrawable(context, drawableRes, colorRes);
    }
}
