package gg.almerel.android;

/** Native trade wire entry point backed by the KoloAndroidCore library. */
final class KoloTradeWireNative {
    static { System.loadLibrary("KoloAndroidCore"); }
    private KoloTradeWireNative() {}
    /**
     * Callable only after the static block has loaded KoloAndroidCore on first use of this class.
     */
    static native byte[] process(byte[] request);
}
