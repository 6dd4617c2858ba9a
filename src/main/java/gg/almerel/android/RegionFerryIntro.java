/*
 * Builds a brand-new save image for a destination region by booting its game natively with an
 * empty save and a fresh profile, then stepping the intro until it reaches its first save. An
 * owner handle plus a random generation together identify the native session in every call, and
 * the session is destroyed on every exit. Stepping ends on cancellation, a 150-second deadline, an
 * unexpected state or a stopped game. The first save is returned only when its length equals
 * RegionFerryClient.FRESH_BYTES.
 */
package gg.almerel.android;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/** Creates a fresh destination save by running the destination game's intro. */
final class RegionFerryIntro {
    /**
     * Checked before each stepping pass of the intro loop.
     */
    interface Cancelled { boolean cancelled(); }

    private RegionFerryIntro() {}

    static byte[] firstSave(byte[] rom, String romSHA1, String username, Cancelled cancelled) throws IOException {
      long generation;
      // Masking the sign bit keeps the generation non-negative, and the loop rejects zero.
      do generation = new SecureRandom().nextLong() & 0x7fffffffffffffffL;
      while (generation == 0L);
      long owner = KoloProfileNative.create(rom, new byte[0], romSHA1, null, null, -1L, generation);
      // A zero handle means the native session could not be created.
      if (owner == 0L) throw new IOException("The destination game could not be opened.");
      try {
        if (!KoloProfileNative.configureFreshProfile(owner, generation, username)) {
          throw new IOException("The destination game could not be prepared.");
        }
        KoloProfileNative.admit(owner, generation, true);
        if (!KoloProfileNative.resume(owner, generation, System.nanoTime())) {
          throw new IOException("The destination game could not start.");
        }
        // 150,000,000,000 ns is a 150-second limit on the whole intro.
        long deadline = System.nanoTime() + 150_000_000_000L;
        while (!cancelled.cancelled() && System.nanoTime() <= deadline) {
          int state = KoloProfileNative.state(owner, generation);
          if (state == KoloProfileNative.PENDING_SAVE) {
            byte[] image = KoloProfileNative.copySave(owner, generation);
            // A save of the wrong length is zeroed before the error, so it is never handed back.
            if (image == null || image.length != RegionFerryClient.FRESH_BYTES) {
              if (image != null) Arrays.fill(image, (byte) 0);
              throw new IOException("The destination game's first save was not usable.");
            }
            return image;
          }
          int frames;
          // ENTERING steps through the entry sequence, while SAVING and SETTLING step the save;
          // any other state means the intro left its expected path.
          if (state == KoloProfileNative.ENTERING) frames = KoloProfileNative.advanceEntry(owner, generation, System.nanoTime(), 30);
          else if (state == KoloProfileNative.SAVING || state == KoloProfileNative.SETTLING) {
            frames = KoloProfileNative.advanceSave(owner, generation, System.nanoTime(), 30);
          } else {
            throw new IOException("The destination game's intro did not reach its first save.");
          }
          if (frames < 0) throw new IOException("The destination game stopped during its intro.");
          // When no frames ran, the thread yields instead of spinning.
          if (frames == 0) Thread.yield();
        }
        throw new IOException("The destination game took too long to prepare.");
      } finally {
        // Runs after a return as well as after an error, so the native session is always released.
        KoloProfileNative.destroy(owner, generation);
      }
    }
}
