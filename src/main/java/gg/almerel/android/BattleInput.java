package gg.almerel.android;

import java.util.Arrays;

// Key state for battle input. A press stays latched for LATCH_FRAMES simulated
// frames after it is sampled, so a short tap is not lost between samples.
final class BattleInput implements BattleKeys {
  static final int LATCH_FRAMES = 2;

  /**
   * Only bits in MASK are latched or reported.
   */
  static final int MASK = 0xf3;

  private int held;
  private int sampled;
  private final int[] latched = new int[8];

  @Override public synchronized void down(int key) {
    int edge = key & MASK;
    held |= edge;
    sampled &= ~edge;  // a new press counts down only after it has been sampled
    for (int bit = 0; bit < 8; bit++) {
      if ((edge & (1 << bit)) != 0) latched[bit] = LATCH_FRAMES;
    }
  }

  /**
   * Clears only the held bit. A latched press keeps being reported until simulated counts it down.
   */
  @Override public synchronized void up(int key) { held &= ~key; }

  @Override public synchronized void clear() {
    held = 0;
    sampled = 0;
    java.util.Arrays.fill(latched, 0);
  }

  // Returns the held keys plus every still-latched press.
  synchronized int sample() {
    int pressed = held;
    // Reset on every sample, so simulated only counts down latches that this latest sample
    // reported.
    sampled = 0;
    for (int bit = 0; bit < 8; bit++) {
      if (latched[bit] <= 0) continue;
      pressed |= 1 << bit;
      sampled |= 1 << bit;
    }
    return pressed & MASK;
  }

  // Counts down the latches of the presses seen by the last sample.
  synchronized void simulated(int frames) {
    if (frames <= 0) return;
    for (int bit = 0; bit < 8; bit++) {
      if ((sampled & (1 << bit)) != 0) {
        // With LATCH_FRAMES 2, either simulated(1) twice or simulated(3) once clears the latch.
        latched[bit] = java.lang.Math.max(0, latched[bit] - frames);
      }
    }
  }
}
