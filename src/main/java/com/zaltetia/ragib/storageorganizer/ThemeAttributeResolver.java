/*
 * Looks up attributes of a context's theme, reusing one TypedValue for every call.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeAttributeResolver {
    private TypedValue typedValue;
    private Resources.Theme theme;
    ThemeAttributeResolver(Context context) {
        typedValue = new TypedValue();
        theme = context.getTheme();
    }
    /**
     * With resolveRefs true, references are followed, so for a color attribute data holds the
     * final color int.
     */
    int resolveAttribute(int attr) {
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
}
