package gg.almerel.android;

/** Native trade coordination entry point. */
final class KoloTradeCoordinatorNative {
    /**
     * Only declares the native entry point. process links only once a library holding it has been
     * loaded.
     */
    private KoloTradeCoordinatorNative() {}

    /** Passes a request buffer to native code and returns its response buffer. */
    static native byte[] process(byte[] request);
}
