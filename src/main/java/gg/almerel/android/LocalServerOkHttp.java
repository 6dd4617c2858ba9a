/*
 * Hands an OkHttp builder the pinned socket factory when a local override is active, otherwise
 * returns it unchanged.
 */
package gg.almerel.android;

import okhttp3.OkHttpClient;

final class LocalServerOkHttp {
    private LocalServerOkHttp() {}
    static OkHttpClient.Builder pin(OkHttpClient.Builder builder) {
        LocalServerOverride.Config c = LocalServerOverride.active();
        return c == null ? builder : builder.sslSocketFactory(c.sockets, c.trust);
    }
}
