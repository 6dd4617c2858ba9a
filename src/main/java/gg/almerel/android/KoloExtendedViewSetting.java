/*
 * Stores the extended-view toggle in a private preferences file. Reads default to enabled,
 * including when storage throws.
 */
package gg.almerel.android;

import android.content.Context;

final class KoloExtendedViewSetting {
    private static final String FILE = "kolo-display";
    private static final String KEY = "extended-view";

    private KoloExtendedViewSetting() { }

    static boolean enabled(Context context) {
        try {
            return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY, true);
        } catch (RuntimeException storageUnavailable) {
            return true; // Defaults to enabled when preferences are unavailable.
        }
    }

    /**
     * apply() writes asynchronously, but later reads through the same preferences see the new
     * value at once.
     */
    static void set(Context context, boolean value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).apply();
    }
}
