package gg.almerel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LiquidCrystalBoundaryNoticeTest {
    @Test
    public void firesOncePerRiseWhenReadyAndRebasesOnANewRuntime() {
        LiquidCrystalBoundaryNotice notice = new LiquidCrystalBoundaryNotice();
        // The first reading is a baseline, even with a counter carried in.
        assertFalse(notice.observe(1, 1, 3, true, true, 0));
        assertFalse(notice.observe(1, 1, 3, true, true, 100));
        // A rise waits for a save-ready point, then fires exactly once.
        assertFalse(notice.observe(1, 1, 4, true, false, 200));
        assertTrue(notice.observe(1, 1, 4, true, true, 300));
        assertFalse(notice.observe(1, 1, 4, true, true, 400));
        // A quick second rise waits out the interval, then fires once.
        assertFalse(notice.observe(1, 1, 5, true, true, 500));
        assertTrue(notice.observe(1, 1, 5, true, true, 300 + LiquidCrystalBoundaryNotice.INTERVAL_MS));
        // A new generation only sets a new baseline.
        assertFalse(notice.observe(1, 2, 9, true, true, 60_000));
        assertFalse(notice.observe(1, 2, 9, true, true, 70_000));
    }
}
