/*
 * Tracks which keys each touch pointer and each accessibility pulse holds, and merges them into
 * one mask with keys(). clear() empties both maps and advances an epoch that endPulse checks.
 * While disabled, touches and pulses are not recorded.
 */
package gg.almerel.android;

import java.util.HashMap;
import java.util.Map;

/** Android-independent model of the keys held by touches and accessibility pulses. */
final class KoloTouchState {
    private final Map<Integer, Touch> touches = new HashMap<>();
    private final Map<Long, Integer> pulses = new HashMap<>();
    private long epoch;
    private boolean enabled = true;

    int keys() {
        int current = 0;
        for (Touch touch : touches.values()) current |= touch.keys;
        for (int pulse : pulses.values()) current |= pulse;
        return current;
    }

    /**
     * The pad is tested before buttons. A miss stores nothing, so later moves for that pointer are
     * ignored.
     */
    boolean begin(int pointerId, double x, double y, KoloControlLayout layout) {
        if (!enabled) return false;
        if (layout.capturesPad(x, y)) {
            touches.put(pointerId, new Touch(true, layout.padKeys(x, y)));
            return true;
        }
        int pressed = layout.buttonKey(x, y);
        if (pressed != 0) {
            touches.put(pointerId, new Touch(false, pressed));
            return true;
        }
        return false;
    }

    void move(int pointerId, double x, double y, KoloControlLayout layout) {
        Touch touch = touches.get(pointerId);
        if (!enabled || touch == null) return;
        // A pad touch keeps reading pad keys wherever it moves. A button touch is re-tested, so
        // sliding onto another button switches keys and sliding off yields 0 while the touch stays
        // tracked.
        touch.keys = touch.pad ? layout.padKeys(x, y) : layout.buttonKey(x, y);
    }

    void end(int pointerId) { touches.remove(pointerId); }

    /**
     * Returns false when a clear happened since the pulse began, or when the serial is unknown.
     */
    boolean endPulse(long serial, long generation) {
        if (generation != epoch) return false;
        return pulses.remove(serial) != null;
    }

    long epoch() { return epoch; }

    void pulse(long serial, int key) { if (enabled) pulses.put(serial, key); }

    void clear() { epoch++; touches.clear(); pulses.clear(); }

    void enabled(boolean value) {
        enabled = value;
        if (!value) clear();
    }

    /**
     * True only when a bit inside 0x3F3 goes from up to down. Previous 0x001 and current 0x005
     * give 0x004, which lies outside the mask, so there is no feedback.
     */
    static boolean feedback(int previous, int current) {
        return (~previous & current & 0x3F3) != 0;
    }

    private static final class Touch {
        final boolean pad;
        int keys;

        Touch(boolean pad, int keys) {
            this.pad = pad;
            this.keys = keys;
        }
    }
}
