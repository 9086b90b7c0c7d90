/*
 * Reads values from a context's theme. Colour lookups fall back to black, and the dimming factor
 * falls back to 0.5, when the theme lacks the attribute.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeAttrs
{
    static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        // Recycling returns the array to the framework's pool, so it must come after the last
        // read.
        a.recycle();
        return color;
    }

    /**
     * The resource an attribute points at, or 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; a false return means
        // the theme has no value for attr.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        // Layers themeResId over the context's theme, so views inflated through the wrapper take
        // their styles from that theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getForegroundColor(Context context)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha, as for a control that is off.
     */
    static int getDimmedColor(Context context, int color)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Example: opaque black with disabledAlpha 0.5 gives alpha round(255 * 0.5) = 128, so
        // 0x80000000; the colour channels are unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
