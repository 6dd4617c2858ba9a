package gg.almerel.android;

/** Native trade delivery entry point backed by the KoloAndroidCore library. */
final class KoloTradeDeliveryNative {
    static { System.loadLibrary("KoloAndroidCore"); }
    private KoloTradeDeliveryNative() {}
    /**
     * Callable only after the static block has loaded KoloAndroidCore on first use of this class.
     */
    static native byte[] process(byte[] request);
}
