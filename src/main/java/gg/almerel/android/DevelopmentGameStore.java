/*
 * Keeps imported game images on local storage, one directory per image named by the lowercase hex
 * SHA-256 of its bytes, and accepts only images whose SHA-1 matches one of six fixed digests.
 * importGame reads a chosen document through bounded, identifies it with profile and publishes
 * rom.gba with publishNew, while games rebuilds the list by rehashing each stored rom.gba against
 * its directory name. persist writes a fixed-size save record twice: once into a save-history
 * folder keyed by its own SHA-256, then as cartridge.bin through AtomicFile, which it reads back
 * to confirm. Game carries the hash, display name, profile number and directory, and reads the
 * image and current record back from disk.
 */
package gg.almerel.android;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class DevelopmentGameStore {
  /**
   * Upper bound for every image read: 32 × 1024 × 1024 = 33,554,432 bytes. bounded accepts input
   * of exactly this length and rejects one byte more.
   */
  static final int MAX_ROM = 32 * 1024 * 1024;
  private final File root;

  DevelopmentGameStore(final File files) throws IOException {
    root = new File(files, "android-development/roms");
    // mkdirs also creates missing parents. An existing directory is reused, and a path that exists
    // but is not a directory makes the constructor fail.
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot open game storage.");
  }

  /**
   * Produces lowercase hex with two characters per byte, so a SHA-256 result is always 64
   * characters, the shape games requires of a directory name. Example: byte -1 becomes 255 after
   * the mask and prints as ff.
   */
  static String digest(final byte[] value, final String algorithm) {
    try {
      final StringBuilder out = new StringBuilder();
      for (final byte b : MessageDigest.getInstance(algorithm).digest(value))
        out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return out.toString();
    } catch (final NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Identifies an image only by the SHA-1 of all its bytes. Any other digest throws, so both
   * import and listing stop on an unrecognised image.
   */
  private static int profile(final byte[] rom) throws IOException {
    return switch (digest(rom, "SHA-1")) {
      case "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc" -> 1;
      case "7acf9d4c14b570a375402cb4dd2619f910a8a45b" -> 2;
      case "f3ae088181bf583e55daf962a92bb46f4f1d07b7" -> 3;
      case "207ed266cf2ebd209da0c0076eeda9c828d880f1" -> 4;
      case "891496dd316484c2bc99d63abe64b35a13ba34ce" -> 5;
      case "964f951a0fdaf209e4ea1344883ef0d557bb3a80" -> 6;
      default -> throw new IOException(
          "This preview supports the verified FireRed 1.0, Liquid Crystal and Emerald game files.");
    };
  }

  /**
   * Profiles 1 to 5 have their own names, and every other value, including 6, falls through to the
   * last name.
   */
  private static String name(final int profile) {
    return profile == 1
        ? "FireRed 1.0"
        : profile == 2
            ? "Liquid Crystal"
            : profile == 3
                ? "Emerald"
                : profile == 4
                    ? "Inclement Emerald"
                    : profile == 5 ? "Crystal Advance Redux" : "Radical Red 4.1";
  }

  Game importGame(final ContentResolver resolver, final Uri uri) throws IOException {
    final byte[] bytes;
    // openInputStream may return null, which is turned into an IOException. The stream is closed
    // here and also by bounded.
    try (InputStream stream = resolver.openInputStream(uri)) {
      if (stream == null) throw new IOException("The selected file could not be read.");
      bytes = bounded(stream, MAX_ROM);
    }
    // Identification runs before any folder is created, so a rejected file leaves nothing behind.
    final int profile = profile(bytes);
    final String hash = digest(bytes, "SHA-256");
    // Because the directory is named by the content hash, importing the same bytes twice lands in
    // the same directory.
    final File directory = new File(root, hash);
    if (!directory.isDirectory() && !directory.mkdir())
      throw new IOException("Cannot create game directory.");
    final File destination = new File(directory, "rom.gba");
    // A repeat import rereads the stored copy and compares it byte for byte instead of overwriting
    // it. Different content stops the import and leaves the stored file untouched.
    if (destination.exists()) {
      if (!Arrays.equals(bytes, bounded(new FileInputStream(destination), MAX_ROM)))
        throw new IOException("Existing game file differs; it was preserved.");
    } else publishNew(destination, bytes);
    return new Game(hash, name(profile), profile, directory);
  }

  List<Game> games() throws IOException {
    final List<Game> result = new ArrayList<>();
    // listFiles returns null when root cannot be listed, which yields an empty list rather than an
    // error.
    final File[] dirs = root.listFiles();
    if (dirs == null) return result;
    for (final File dir : dirs) {
      // Skips any entry whose name is not 64 lowercase hex characters, the form digest gives for
      // SHA-256.
      if (!dir.getName().matches("[a-f0-9]{64}")) continue;
      final File rom = new File(dir, "rom.gba");
      if (!rom.isFile()) continue;
      final byte[] data = bounded(new FileInputStream(rom), MAX_ROM);
      // Every listing rereads and rehashes each image. One mismatch aborts the whole listing
      // rather than skipping that game.
      if (!digest(data, "SHA-256").equals(dir.getName()))
        throw new IOException("An imported game changed; it was preserved for review.");
      final int profile = profile(data);
      result.add(new Game(dir.getName(), name(profile), profile, dir));
    }
    // List.sort is stable, so games with the same display name keep the order listFiles returned.
    result.sort(Comparator.comparing(g -> g.name));
    return result;
  }

  void persist(final Game game, final byte[] record) throws IOException {
    // A record must be exactly 131,098 bytes. A null, empty or short record is refused before
    // anything is written.
    if (record == null || record.length != 131098)
      throw new IOException("No completed cartridge save is available.");
    final File history = new File(game.directory, "save-history");
    if (!history.isDirectory() && !history.mkdir())
      throw new IOException("Cannot open save history.");
    // History files are named by the record's SHA-256. Saving identical bytes again reuses the
    // existing file after a byte-for-byte comparison instead of writing a duplicate.
    final File version = new File(history, digest(record, "SHA-256") + ".bin");
    if (!version.exists()) publishNew(version, record);
    else if (!Arrays.equals(record, bounded(new FileInputStream(version), 131098)))
      throw new IOException("Save history changed; existing data was preserved.");
    // The current save goes through AtomicFile, so a failed write does not replace the previous
    // cartridge.bin.
    final AtomicFile current = new AtomicFile(new File(game.directory, "cartridge.bin"));
    FileOutputStream stream = null;
    try {
      stream = current.startWrite();
      stream.write(record);
      // Forces the bytes to storage before finishWrite makes the new file current.
      stream.getFD().sync();
      current.finishWrite(stream);
    } catch (final Throwable failure) {
      if (stream != null) current.failWrite(stream);
      throw failure;
    }
    // Reads the file back through AtomicFile and compares it with the record, so a mismatch is
    // reported even though the write itself returned normally.
    try (InputStream verify = current.openRead()) {
      if (!Arrays.equals(record, bounded(verify, 131098)))
        throw new IOException("Save verification failed; keep this game open.");
    }
  }

  private static void publishNew(final File destination, final byte[] bytes) throws IOException {
    // The temporary file is created in the destination's own folder, so the move stays within one
    // directory.
    final File temporary =
        File.createTempFile("kolo-import-", ".tmp", destination.getParentFile());
    try {
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(bytes);
        output.getFD().sync();
      }
      // Files.move without REPLACE_EXISTING fails when the destination already exists, so
      // publishNew never replaces a file.
      Files.move(temporary.toPath(), destination.toPath());
    } finally {
      // Removes the temporary file when writing or moving failed. After a successful move the file
      // is gone and this does nothing.
      Files.deleteIfExists(temporary.toPath());
    }
  }

  /**
   * Reads the whole stream into memory and always closes it, including a stream the caller opened.
   * Empty input returns an empty array.
   */
  static byte[] bounded(final InputStream input, final int maximum) throws IOException {
    try (InputStream stream = input;
        final ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[16 * 1024];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        // The check is written as size > maximum - count to avoid an int overflow in size + count.
        // Example with maximum 33,554,432: after 33,554,000 bytes, a read of 16,384 gives
        // 33,554,000 > 33,538,048, so it throws.
        if (output.size() > maximum - count)
          throw new IOException("The selected file is too large.");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Immutable handle to one stored game. Its methods read from directory on every call instead of
   * caching.
   */
  static final class Game {
    final String hash;
    final String name;
    final int profile;
    final File directory;

    Game(final String hash, final String name, final int profile, final File directory) {
      this.hash = hash;
      this.name = name;
      this.profile = profile;
      this.directory = directory;
    }

    byte[] rom() throws IOException {
      return bounded(new FileInputStream(new File(directory, "rom.gba")), MAX_ROM);
    }

    byte[] record() throws IOException {
      final AtomicFile file = new AtomicFile(new File(directory, "cartridge.bin"));
      // With neither cartridge.bin nor the .bak backup name that AtomicFile uses present, there is
      // no save yet, and an empty array is returned instead of an error.
      if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists())
        return new byte[0];
      try (InputStream input = file.openRead()) {
        return bounded(input, 131098);
      }
    }
  }
}
