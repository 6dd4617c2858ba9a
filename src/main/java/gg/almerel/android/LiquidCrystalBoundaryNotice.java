package gg.almerel.android;

/**
 * One instruction toast per rise of a native notice counter. Each notice the host shows has its
 * own instance. Worker thread only.
 */
final class LiquidCrystalBoundaryNotice {
    /** Rises that arrive sooner after the last toast wait, so repeated bumps show one toast. */
    static final long INTERVAL_MS = 10_000L;

    private boolean bound;
    private long owner, generation, counter, shownAt;
    private boolean pending, shown;

    /**
     * Returns true when the caller should show the instruction now. The first reading for a native
     * owner and generation only sets the baseline, so a counter carried in from an earlier runtime
     * shows nothing. A rise waits until the boundary is active and the game is at a save-ready
     * point, and until the interval since the last toast has passed.
     */
    boolean observe(long owner, long generation, long counter, boolean boundaryActive,
                    boolean saveReady, long nowElapsedMs) {
        if (!bound || owner != this.owner || generation != this.generation) {
            bound = true;
            this.owner = owner;
            this.generation = generation;
            this.counter = counter;
            pending = false;
            return false;
        }
        if (counter > this.counter) pending = true;
        this.counter = counter;
        if (!pending || !boundaryActive || !saveReady
                || shown && nowElapsedMs - shownAt < INTERVAL_MS) return false;
        pending = false;
        shown = true;
        shownAt = nowElapsedMs;
        return true;
    }
}
