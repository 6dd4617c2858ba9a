/*
 * Declares the JNI entry points of the KoloAndroidCore library for running a battle, alongside its
 * screen size, packet size and result codes. The library loads when this class initializes, before
 * any native method can run.
 */
package gg.almerel.android;

final class KoloBattleNative {
	static final int WIDTH = 240;
	static final int HEIGHT = 160;
	static final int PACKET_SIZE = 1336;
	/**
	 * Negative codes mark a battle still running or in error; 0 through 3 are final outcomes.
	 */
	static final int RUNNING = -1;
	static final int ERROR = -2;
	static final int WON_BY_0 = 0;
	static final int WON_BY_1 = 1;
	static final int DRAW = 2;
	static final int ABORTED = 3;

	static {
		System.loadLibrary("KoloAndroidCore");
	}

	private KoloBattleNative() {}

	static native int start(int gen, int side, int ability, double delay);
	static native int open(String path, byte[] rom);
	static native int want();
	static native int peer(int version, int[] data, int length);
	static native void acked(int count);
	static native int tick(double elapsed, int buttons, int speed);
	static native int frame();
	static native boolean video(int side, int[] pixels);
	static native int audioRate();
	static native int audio(int side, short[] samples);
	static native long hash();
	static native boolean report(long[] values);
	static native boolean waiting();
	static native int outgoing(int[] data, int[] version);
	static native void close();
	static native int restoreOwn(int version, int[] data, int length);
}
