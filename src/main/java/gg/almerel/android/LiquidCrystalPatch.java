package gg.almerel.android;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/** Creates Liquid Crystal from FireRed; holds the IPS applier and digest the installers share. */
final class LiquidCrystalPatch {
  private LiquidCrystalPatch() {}

  /**
   * The whole Liquid Crystal install: the FireRed source, the pinned patch and the generated game
   * are each verified, with the messages RegionPatch.apply uses for the other entries.
   */
  static byte[] apply(byte[] source, byte[] patch) throws IOException {
    RegionPatch lc = RegionPatch.LIQUID_CRYSTAL;
    if (source.length != lc.sourceBytes || !hash(source, "SHA-1").equals(lc.source)) {
      throw new IOException(
        "Import " + lc.base + " to create " + lc.title + ". "
          + "Existing files and saves are unchanged."
      );
    }
    if (!hash(patch, "SHA-256").equals(lc.patch)) {
      throw new IOException(
        "The " + lc.title + " patch could not be verified. "
          + "Reinstall the current Kolo app and retry."
      );
    }
    byte[] out;
    try {
      out = applyIPS(source, patch);
    } catch (IOException | RuntimeException failure) {
      throw new IOException(
        "The " + lc.title + " patch could not be verified. "
          + "Reinstall the current Kolo app and retry."
      );
    }
    if (out.length != lc.targetBytes || !hash(out, "SHA-1").equals(lc.target)) {
      throw new IOException(
        "The patched game did not match Kolo’s supported "
          + lc.title + " version. No game was replaced."
      );
    }
    return out;
  }

  /**
   * Layout is "PATCH", then records of a 3-byte big-endian offset and a 2-byte size followed by
   * that many bytes, or, when the size is 0, by a 2-byte run length and the byte to repeat. "EOF"
   * ends the records and may be followed by a 3-byte length the output is truncated to. Records
   * may write past the end of the source, which zero-fills any gap. Offsets and sizes are 24 and
   * 16 bits, so the output stays far below RegionPatch.LIMIT.
   */
  static byte[] applyIPS(byte[] source, byte[] patch) throws IOException {
    if (patch.length < 8 || patch[0] != 'P' || patch[1] != 'A' || patch[2] != 'T'
      || patch[3] != 'C' || patch[4] != 'H') throw invalid();
    byte[] out = source.clone();
    int length = source.length, at = 5;
    while (true) {
      if (patch.length - at < 3) throw invalid();
      int offset = u24(patch, at);
      at += 3;
      if (offset == 0x454f46) break; // "EOF"
      if (patch.length - at < 2) throw invalid();
      int size = u16(patch, at);
      at += 2;
      int run = size;
      if (size == 0) {
        if (patch.length - at < 3) throw invalid();
        run = u16(patch, at);
        if (run == 0) throw invalid();
        at += 2;
      } else if (patch.length - at < size) {
        throw invalid();
      }
      int end = offset + run;
      if (end > out.length) out = Arrays.copyOf(out, Math.max(end, out.length + out.length / 2));
      if (end > length) length = end;
      if (size == 0) {
        Arrays.fill(out, offset, end, patch[at++]);
      } else {
        System.arraycopy(patch, at, out, offset, size);
        at += size;
      }
    }
    if (at != patch.length) {
      // Only a 3-byte truncation length may follow "EOF", and it can only shorten the output.
      if (patch.length - at != 3) throw invalid();
      int truncate = u24(patch, at);
      if (truncate > length) throw invalid();
      length = truncate;
    }
    return length == out.length ? out : Arrays.copyOf(out, length);
  }

  /** Lowercase hex digest, as the installers' constants are written. */
  static String hash(byte[] data, String algorithm) {
    try {
      StringBuilder out = new StringBuilder();
      for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
        out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      }
      return out.toString();
    } catch (NoSuchAlgorithmException exception) {
      throw new AssertionError(exception);
    }
  }

  private static int u24(byte[] bytes, int at) {
    return (bytes[at] & 0xff) << 16 | (bytes[at + 1] & 0xff) << 8 | bytes[at + 2] & 0xff;
  }

  private static int u16(byte[] bytes, int at) {
    return (bytes[at] & 0xff) << 8 | bytes[at + 1] & 0xff;
  }

  private static IOException invalid() {
    return new IOException("The patch is incomplete or invalid.");
  }
}
