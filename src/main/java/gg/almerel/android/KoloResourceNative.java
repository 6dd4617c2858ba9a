/*
 * Native path-to-bytes decoders backed by the same library as the profile bindings.
 */
package gg.almerel.android;

final class KoloResourceNative {
    static {
        System.loadLibrary("KoloAndroidCore");
    }

    private KoloResourceNative() {
    }

    static native byte[] decodeSoulSilver(String path);
    static native byte[] decodeSoulSilverLegacy(String path);
}
