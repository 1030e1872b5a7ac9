/*
 * Reads values from a context's theme: it resolves an attribute to the resource id it points at,
 * wraps a context in a further theme, and reads colour attributes. All colour getters go through
 * one private helper that takes a fallback colour. getTextColor and the two-argument getAttrColor
 * pass 0 as that fallback, so a missing attribute and a transparent colour look the same to their
 * callers.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme names; 0 when the theme does not set it.
     */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references to the final resource. A false
        // result means the theme lacks the attribute, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    static int getSecondaryColor(Context context, int defaultColor) {
        return getAttrColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    /**
     * Each call builds a one-attribute TypedArray, so the colour sits at index 0.
     */
    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // getColor returns defaultColor when the attribute is unset. The finally block
            // recycles the array even when getColor throws.
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
