/*
 * Loads the native library when the class initialises and declares native calls. Each call works
 * on a handle from create, paired with a generation value.
 */
package gg.almerel.android;

/** Raw JNI declarations backed by the KoloAndroidCore library. */
final class KoloFerryNative {
    static final int RUNNING = 0;
    static final int PENDING = 1;
    static final int SEALED = 2;
    static final int FAILED = 3;
    static {
        // If the library cannot load, initialising the class throws UnsatisfiedLinkError.
        System.loadLibrary("KoloAndroidCore");
    }
    private KoloFerryNative() {}

    static native long create(byte[] ferryPackage, byte[] ciphertext,
                              byte[] deviceMaterial);

    static native void destroy(long handle, long generation);

    static native int advance(long handle, long generation,
                              int milliseconds);

    static native byte[] image(long handle, long generation);

    static native boolean sealAfterJournal(long handle, long generation,
                                           byte[] byteJournal);

    static native byte[] metadata(long handle, long generation);
}
