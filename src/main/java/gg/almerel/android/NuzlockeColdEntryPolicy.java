/*
 * While an entry is pending, boundary returns QUARANTINE when the field is safe and NEUTRAL
 * otherwise, and keys returns zero.
 */
package gg.almerel.android;

final class NuzlockeColdEntryPolicy {
    enum Boundary { NORMAL, NEUTRAL, QUARANTINE }

    private NuzlockeColdEntryPolicy() {}

    static Boundary boundary(boolean pending, boolean safeField) {
        if (!pending) return Boundary.NORMAL;
        return safeField ? Boundary.QUARANTINE : Boundary.NEUTRAL;
    }

    static int keys(boolean pending, int keys) {
        return pending ? 0 : keys;
    }
}
