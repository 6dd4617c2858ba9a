/*
 * JNI bindings into the same native library for a handle-based request: create returns the handle,
 * and the later calls pass it back together with the request ID and progress value, ending with
 * destroy.
 */
package gg.almerel.android;

final class KoloNuzlockeNative {
    static {
        System.loadLibrary("KoloAndroidCore");
    }

    private KoloNuzlockeNative() { }

    static native long create(String requestID, String baseURL, long maximumResponseBytes);
    static native boolean begin(long handle, String state, long progress, byte[] save);
    static native byte[] poll(long handle, String requestID, long progress);
    static native boolean respond(long handle, String requestID, long progress, String name,
                                  String stateMAC, byte[] save, String saveMAC);
    static native boolean cancel(long handle, String requestID, long progress, String reason);
    static native void destroy(long handle, String requestID, long progress);
}
