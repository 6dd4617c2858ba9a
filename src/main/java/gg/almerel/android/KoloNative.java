/*
 * JNI bindings into the KoloAndroidCore native library, loaded when the class is first
 * initialized. createSession returns a long handle that the other calls take as their first
 * argument, and destroySession ends that session.
 */
package gg.almerel.android;

final class KoloNative {
    static {
        System.loadLibrary("KoloAndroidCore");
    }

    /**
     * The private constructor means the class is only used through its static methods.
     */
    private KoloNative() { }

    static native String engineSummary();
    static native long createSession(byte[] rom, byte[] save, int version);
    static native boolean pauseSession(long handle);
    static native boolean resumeSession(long handle, long now);
    static native void destroySession(long handle);
    static native int step(long handle, long now, int controls);
    static native int framesForInterval(long nanos);
    static native long nextFrameDelay(long handle, long now);
    static native boolean copyPixels(long handle, int[] target);
    static native int audioRate(long handle);
    static native int readAudio(long handle, short[] target);
    static native byte[] copySave(long handle);
    static native int saveState(long handle);
    static native void acknowledgeSave(long handle);
}
