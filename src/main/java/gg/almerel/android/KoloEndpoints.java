/*
 * Resolves service URLs. https() returns the production URL unchanged unless a LocalServerOverride
 * config is active or validation() holds. In that case it replaces a fixed service prefix with the
 * override's prefix.
 */
package gg.almerel.android;

final class KoloEndpoints {
    private KoloEndpoints() {}

    /**
     * Combines BuildConfig.DEBUG with comparisons of constant strings; https() consults it only
     * when no override is active.
     */
    static boolean validation() {
        return BuildConfig.DEBUG
            && ("gg.almerel.android.foundation".equals("gg.almerel.android.foundation.chatvalidation")
                || "gg.almerel.android.foundation".equals("gg.almerel.android.foundation.ferrynativevalidation")
                || "gg.almerel.android.foundation".equals("gg.almerel.android.foundation.nuzlockevalidation"))
            && !"".isEmpty();
    }

    static String https(String production) {
        LocalServerOverride.Config config = LocalServerOverride.active();
        String base = config != null ? config.prefix() : "";
        if (config == null && !validation()) return production;
        return production.startsWith("https://service.example/app/")
            ? base + production.substring("https://service.example/app/".length()) : production;
    }

    /**
     * Swaps the wss scheme to https so the prefix match in https() applies, then swaps it back.
     */
    static String presence() {
        return https("wss://service.example/app/v2/presence".replaceFirst("^wss:", "https:"))
            .replaceFirst("^https:", "wss:");
    }
}
