/*
 * Keeps an on-disk store of imported game files under a private directory. Region images are
 * accepted only when their SHA-1 matches an entry of ROMS. Any other accepted source image becomes
 * a generation directory. That directory's receipt records the source's SHA-256 and length, plus
 * the SHA-256 and length of the pack the Extractor decodes from it. Imports stream into a random
 * staging directory and are hashed and synced, then published by atomic moves, with a pointer file
 * named current selecting the active generation. The instance operations synchronize on one
 * class-wide lock. Reads reverify hashes on each call, and the decoded pack is cached in memory
 * only while its source hash still matches.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Owns the imported GBA region set and the persistent SoulSilver import.
 * Region imports derive each target once from a verified source file;
 * follower caches under soulsilver/* are disposable.
 */
final class RequiredGameFileStore {

    /**
     * Byte caps: 128 MiB for an imported source stream; the pack, region image and patch limits
     * below are 32 MiB each (32 * 1024 * 1024 = 33,554,432 bytes).
     */
    static final long MAX_SOURCE = 128L * 1024L * 1024L;
    static final long MAX_PACK = 32L * 1024L * 1024L;
    static final long MAX_GBA = 32L * 1024L * 1024L;
    static final long MAX_PATCH = 32L * 1024L * 1024L;
    /**
     * Lowercase hex SHA-1 digests of the accepted region images. Array order is also the index
     * importLocked uses to pick its display name, so entries and that name list must stay aligned.
     */
    static final String[] ROMS = {
        "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc", // FireRed 1.0
        "7acf9d4c14b570a375402cb4dd2619f910a8a45b", // Liquid Crystal
        "f3ae088181bf583e55daf962a92bb46f4f1d07b7", // Emerald
        "207ed266cf2ebd209da0c0076eeda9c828d880f1", // Inclement Emerald
        "891496dd316484c2bc99d63abe64b35a13ba34ce", // Crystal Advance Redux
        "964f951a0fdaf209e4ea1344883ef0d557bb3a80" // Radical Red 4.1
    };
    /**
     * Static, so every store instance in the process serializes on the same monitor. Java monitors
     * are reentrant, which lets verifyCurrent call importStream while already holding it.
     */
    private static final Object STORE_LOCK = new Object();

    /** Decodes the follower pack from a SoulSilver source file. */
    interface Extractor {
        /**
         * Returns the pack bytes for a source file; decode() below turns a null, empty or
         * over-MAX_PACK result into invalid().
         */
        byte[] decode(File sourceFile) throws IOException;

        /**
         * Reached only for receipts carrying the older tag in verifyCurrent. The default throws
         * invalid(), so an implementation that does not override it makes such a generation fail
         * verification.
         */
        default byte[] decodeLegacy(File sourceFile) throws IOException {
            throw invalid();
        }
    }

    /**
     * Result of a snapshot: whether the current source generation verified, and which ROMS hashes
     * were found. The set is copied before wrapping, so later changes to the caller's set do not
     * show through.
     */
    static final class State {
        final boolean soulSilver;
        final Set<String> roms;

        State(boolean soulSilver, Set<String> roms) {
            this.soulSilver = soulSilver;
            this.roms = Collections.unmodifiableSet(new HashSet<>(roms));
        }
    }

    /**
     * Base of the store; regions/, soulsilver/, recovered-regions/, the .import-* staging
     * directories and the current pointer all live here.
     */
    private final File root;
    /**
     * Fallback location read by lookups: subdirectories named by a 64-character lowercase SHA-256,
     * each holding rom.gba. Nothing in this class writes here.
     */
    private final File legacy;
    private final Extractor extractor;
    /**
     * verifiedSource, verifiedPack and runtimePack form one in-memory cache: the last verified
     * source SHA-256, its pack SHA-256 and the pack bytes. All three are set together, in
     * importLocked and verifyCurrent.
     */
    private String verifiedSource;
    private String verifiedPack;
    private byte[] runtimePack;

    /**
     * Creates root and its parents, then syncs the parent so the new entry is durable; no lock is
     * taken here.
     */
    RequiredGameFileStore(File privateFilesDir, Extractor extractor)
        throws IOException {
        this.root = new File(privateFilesDir, "required-game-files");
        this.legacy = new File(privateFilesDir, "android-development/roms");
        this.extractor = extractor;
        directory(root);
        syncDirectory(privateFilesDir);
    }

    /** Validates all imported resources without changing authoritative files. */
    State snapshot() throws IOException {
        synchronized (STORE_LOCK) {
            return snapshotLocked();
        }
    }

    /**
     * Counts a region if its regions/ file hashes to that SHA-1, or if a legacy copy matches both
     * that SHA-1 and its directory name. verifyCurrent then supplies the first State field; it
     * returns false only when no pointer exists, and any other failure propagates as an
     * IOException.
     */
    private State snapshotLocked() throws IOException {
        Set<String> found = new HashSet<>();
        for (String sha1 : ROMS) {
            File rom = new File(root, "regions/" + sha1 + ".gba");
            if (validRegionFile(rom, sha1)) found.add(sha1);
        }
        /*
         * An earlier installation may have stored a ROM under the legacy
         * directory, named by its SHA-256. Reuse it in place.
         */
        if (Files.isDirectory(legacy.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] candidates = legacy.listFiles();
            // listFiles yields null on an I/O error; treating that as empty skips the legacy scan
            // instead of failing the snapshot.
            if (candidates == null) candidates = new File[0];
            for (File candidate : candidates) {
                String sha256 = candidate.getName();
                // Only names shaped like a lowercase SHA-256 that are real directories, not
                // symlinks, are considered.
                if (!sha256.matches("[a-f0-9]{64}")
                    || !Files.isDirectory(candidate.toPath(),
                        LinkOption.NOFOLLOW_LINKS)) continue;
                File imported = new File(candidate, "rom.gba");
                try {
                    requireFile(imported, MAX_GBA);
                    // Both digests must agree: the SHA-1 must be in ROMS and the SHA-256 must
                    // equal the directory name. A renamed or altered copy is therefore ignored.
                    String sha1 = hash(imported, "SHA-1");
                    if (Arrays.asList(ROMS).contains(sha1)
                        && hash(imported, "SHA-256").equals(sha256)) {
                        found.add(sha1);
                    }
                } catch (IOException ignored) {
                    // A corrupt legacy file is simply not counted.
                }
            }
        }
        return new State(verifyCurrent(), found);
    }

    /** Copies one validated region only while current matching imports remain valid. */
    byte[] regionROM(String sha1) throws IOException {
        synchronized (STORE_LOCK) {
            if (!Arrays.asList(ROMS).contains(sha1)) throw unsupported();
            // The source generation and this region must both verify before any bytes are read, so
            // no region is returned while the current generation is broken.
            State state = snapshotLocked();
            if (!state.soulSilver || !state.roms.contains(sha1)) throw invalid();
            File region = locateRegion(sha1);
            // Presized from the file length; the loop below still caps the total at MAX_GBA in
            // case the file grew after the check.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                (int) region.length());
            try (InputStream in = new FileInputStream(region)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Written as read > MAX_GBA - out.size() so the comparison cannot overflow.
                    if (read > MAX_GBA - out.size()) throw invalid();
                    out.write(buffer, 0, read);
                }
            }
            byte[] bytes = out.toByteArray();
            // The bytes are hashed again after reading, so a file replaced between locateRegion's
            // hash and this read is rejected rather than returned.
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte value : digest) {
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
                }
                if (!hex.toString().equals(sha1)) throw invalid();
            } catch (NoSuchAlgorithmException failure) {
                // Every Java platform must support SHA-1 and SHA-256, so this branch is treated as
                // unreachable.
                throw new AssertionError(failure);
            }
            return bytes;
        }
    }

    /** Returns the validated region file only for a supported target. */
    File regionFile(String sha1) throws IOException {
        // Unlike regionROM, this skips the source-generation check and only verifies the region's
        // own hashes.
        synchronized (STORE_LOCK) {
            if (!Arrays.asList(ROMS).contains(sha1)) throw unsupported();
            return locateRegion(sha1);
        }
    }

    /**
     * Returns the regions/ file when its SHA-1 matches. Otherwise it returns the first legacy
     * rom.gba whose SHA-1 matches and whose SHA-256 equals its directory name, and throws
     * invalid() when none does.
     */
    private File locateRegion(String sha1) throws IOException {
        File imported = new File(root, "regions/" + sha1 + ".gba");
        if (!validRegionFile(imported, sha1)) {
            imported = null;
            File[] candidates = legacy.listFiles();
            if (candidates != null) {
                for (File candidate : candidates) {
                    String sha256 = candidate.getName();
                    if (!sha256.matches("[a-f0-9]{64}")
                        || !Files.isDirectory(candidate.toPath(),
                            LinkOption.NOFOLLOW_LINKS)) continue;
                    File legacyRom = new File(candidate, "rom.gba");
                    if (validRegionFile(legacyRom, sha1)
                        && hash(legacyRom, "SHA-256").equals(sha256)) {
                        imported = legacyRom;
                        break;
                    }
                }
            }
        }
        if (imported == null) throw invalid();
        // A final type and size guard before the path is handed out.
        requireFile(imported, MAX_GBA);
        return imported;
    }

    /**
     * Creates Liquid Crystal from the verified FireRed file. The FireRed file
     * remains unchanged; the patch is only staged while it is applied.
     */
    String prepareLiquidCrystal(InputStream patchTransaction)
        throws IOException {
        String detail = prepareRegion(RegionPatch.LIQUID_CRYSTAL, patchTransaction);
        // When the target already existed, the "is ready" text from prepareRegion passes through;
        // otherwise a fixed message replaces prepareRegion's generic one.
        return detail.endsWith("is ready") ? detail
            : "Liquid Crystal created from FireRed. Existing saves were preserved.";
    }

    /**
     * Any verification failure reads as false, because snapshotLocked's IOException is swallowed.
     * A corrupt current generation therefore makes this report false for every hash.
     */
    boolean hasBase(String sha1) {
        synchronized (STORE_LOCK) {
            try {
                return snapshotLocked().roms.contains(sha1);
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    /**
     * Applies a patch to the validated base file and publishes the complete
     * target only after the result matches its expected hash.
     */
    String prepareRegion(RegionPatch patch, InputStream patchTransaction)
        throws IOException {
        // The stream is closed on every path, including the early "is ready" return, where it is
        // never read.
        try (InputStream transaction = patchTransaction) {
            synchronized (STORE_LOCK) {
                File regions = new File(root, "regions");
                directory(regions);
                File target = new File(regions, patch.target + ".gba");
                // Idempotent: a target that already verifies is left untouched and the patch
                // stream is not consumed.
                if (validRegionFile(target, patch.target)) {
                    return patch.title + " is ready";
                }
                File base = new File(regions, patch.source + ".gba");
                // The base lookup mirrors locateRegion: regions/ first, then a legacy copy checked
                // against both SHA-1 and its directory-name SHA-256.
                if (!validRegionFile(base, patch.source)) {
                    base = null;
                    File[] candidates = legacy.listFiles();
                    if (candidates != null) {
                        for (File candidate : candidates) {
                            String sha256 = candidate.getName();
                            if (!sha256.matches("[a-f0-9]{64}")
                                || !Files.isDirectory(candidate.toPath(),
                                    LinkOption.NOFOLLOW_LINKS)) continue;
                            File legacyRom = new File(candidate, "rom.gba");
                            if (validRegionFile(legacyRom, patch.source)
                                && hash(legacyRom, "SHA-256").equals(sha256)) {
                                base = legacyRom;
                                break;
                            }
                        }
                    }
                }
                if (base == null) {
                    throw new IOException("Import " + patch.base
                        + " to create " + patch.title + ".");
                }
                // Staging lives inside root, so the later move into regions/ stays on one file
                // system, as ATOMIC_MOVE requires.
                File work = new File(root, ".import-" + UUID.randomUUID());
                directory(work);
                try {
                    File diff = new File(work, "patch.bin");
                    // The patch is staged on disk, capped at MAX_PATCH, before the base is read;
                    // an empty stream fails through unsupported().
                    copy(transaction, diff, MAX_PATCH);
                    requireFile(base, MAX_GBA);
                    byte[] source = Files.readAllBytes(base.toPath());
                    // Both inputs are passed whole in memory. publishRegion below rechecks the
                    // result against patch.target, so a wrong output is never published.
                    byte[] patched = patch.apply(source,
                        Files.readAllBytes(diff.toPath()));
                    File candidate = new File(work, "game.gba");
                    writeNew(candidate, patched);
                    syncDirectory(work);
                    // publishRegion moves candidate away, so after success the finally block only
                    // has patch.bin left to delete.
                    publishRegion(candidate, target,
                        new File(root, "recovered-regions"), patch.target);
                    return patch.title + " created from " + patch.base
                        + ". Existing saves were preserved.";
                } finally {
                    removeStaging(work);
                }
            }
        }
    }

    /**
     * Reverifies the current generation on every call and returns a clone, so callers cannot alter
     * the cached pack. A missing pointer also ends in invalid().
     */
    byte[] followerPack() throws IOException {
        synchronized (STORE_LOCK) {
            if (!verifyCurrent()) throw invalid();
            return runtimePack.clone();
        }
    }

    /**
     * Folds every failure into false: a missing, non-regular, empty, oversized or unreadable file
     * is simply not valid.
     */
    private static boolean validRegionFile(File file, String sha1) {
        try {
            requireFile(file, MAX_GBA);
            return hash(file, "SHA-1").equals(sha1);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Takes ownership of the stream and closes it; a corrupt or truncated
     * stream fails with an IOException.
     */
    String importStream(InputStream transaction) throws IOException {
        try (InputStream source = transaction) {
            synchronized (STORE_LOCK) {
                return importLocked(source);
            }
        }
    }

    /**
     * Copies the stream into a fresh staging directory, then branches on its SHA-1. A ROMS match
     * is published as a region; anything else must pass the header check and decode, and then
     * becomes a new generation.
     */
    private String importLocked(InputStream transaction) throws IOException {
        if (transaction == null) {
            throw new IOException("The selected file could not be opened.");
        }
        File work = new File(root, ".import-" + UUID.randomUUID());
        directory(work);
        try {
            File promoted = new File(work, "source.nds");
            // Capped at MAX_SOURCE; the region branch tightens this to MAX_GBA once the hash
            // identifies a region.
            copy(transaction, promoted, MAX_SOURCE);
            String sourceSHA1 = hash(promoted, "SHA-1");
            int romIndex = Arrays.asList(ROMS).indexOf(sourceSHA1);
            if (romIndex >= 0) {
                requireFile(promoted, MAX_GBA);
                File regions = new File(root, "regions");
                directory(regions);
                // Syncs root so a newly created regions/ entry is durable before a file is moved
                // into it.
                syncDirectory(root);
                File destination = new File(regions, sourceSHA1 + ".gba");
                publishRegion(promoted, destination,
                    new File(root, "recovered-regions"), sourceSHA1);
                // Example: a stream whose SHA-1 equals ROMS[2] gives index 2, and the message is
                // the third name followed by " imported".
                return new String[] {
                    "FireRed 1.0", "Liquid Crystal", "Emerald",
                    "Inclement Emerald", "Crystal Advance Redux",
                    "Radical Red 4.1"
                }[romIndex] + " imported";
            }
            requireSoulSilverHeader(promoted);

            byte[] pack = decode(promoted);
            String sourceSHA256 = hash(promoted, "SHA-256");
            String packSHA256 = hashBytes(pack);
            // Seven newline-terminated lines: a format tag, source SHA-256, source length, pack
            // SHA-256, pack length, and two fixed counts that verifyCurrent compares literally.
            String receipt = "KOLO-REQUIRED-2\n" + sourceSHA256 + "\n"
                + promoted.length() + "\n" + packSHA256 + "\n" + pack.length
                + "\n493\n1132\n";
            writeNew(new File(work, "receipt.txt"), receipt.getBytes(
                StandardCharsets.US_ASCII));
            syncDirectory(work);

            File generations = new File(root, "soulsilver");
            directory(generations);
            String id = UUID.randomUUID().toString();
            File stable = new File(generations, id);
            // The whole staging directory becomes the generation under a fresh random id, so no
            // existing generation is overwritten. Afterward work no longer exists, and
            // removeStaging in finally returns at once.
            Files.move(work.toPath(), stable.toPath(),
                StandardCopyOption.ATOMIC_MOVE);
            syncDirectory(generations);
            // The pointer is written under a unique temporary name and atomically renamed over
            // current. Readers see either the old id or the new one, never a partial file.
            File pointer = new File(root, ".current-" + id);
            writeNew(pointer, (id + "\n").getBytes(StandardCharsets.US_ASCII));
            try {
                Files.move(pointer.toPath(), new File(root, "current").toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
                syncDirectory(root);
            } finally {
                // After a successful rename this finds nothing; it removes the temporary file only
                // when the rename failed.
                Files.deleteIfExists(pointer.toPath());
            }
            // Memory state changes only after the pointer is durable, so a failed import leaves
            // the previous cache and generation in effect.
            verifiedSource = sourceSHA256;
            verifiedPack = packSHA256;
            runtimePack = pack;
            // Deletes any followers.kolofollowers file in each generation, so no previously
            // derived cache outlives the new import.
            removeDerivedCaches();
        } finally {
            removeStaging(work);
        }
        return "SoulSilver imported · 493 follower species ready";
    }

    /**
     * Returns false only when no pointer exists; every other mismatch throws invalid(). Checks run
     * in this order: the pointer id is a lowercase UUID, the generation is a directory, the source
     * header, the receipt shape, tag and counts, the source length and SHA-256, then the pack.
     */
    private boolean verifyCurrent() throws IOException {
        File pointer = new File(root, "current");
        if (!pointer.exists()) return false;
        // The pointer is capped at 128 bytes; trim drops the trailing newline that importLocked
        // writes.
        String id = readSmall(pointer, 128).trim();
        if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-"
            + "[a-f0-9]{4}-[a-f0-9]{12}")) throw invalid();
        File stable = new File(root, "soulsilver/" + id);
        requireDirectory(stable);
        File gba = new File(stable, "source.nds");
        requireSoulSilverHeader(gba);
        String[] receipt = readSmall(
            new File(stable, "receipt.txt"), 1024).split("\n", -1);
        // A limit of -1 keeps the trailing empty field. Exactly eight parts with an empty last one
        // therefore means seven lines, each ending in a newline, with nothing after.
        if (receipt.length != 8 || !receipt[1].matches("[a-f0-9]{64}")
            || !receipt[3].matches("[a-f0-9]{64}")
            || !receipt[7].isEmpty()) throw invalid();
        // The older tag is accepted only with its own pair of counts; any other combination of tag
        // and counts is rejected.
        boolean legacy = receipt[0].equals("KOLO-REQUIRED-1")
            && receipt[5].equals("386") && receipt[6].equals("846");
        if (!legacy && (!receipt[0].equals("KOLO-REQUIRED-2")
            || !receipt[5].equals("493") || !receipt[6].equals("1132"))) {
            throw invalid();
        }
        // Length is compared before hashing, so a truncated or extended source fails without
        // reading it all.
        if (!receipt[2].equals(Long.toString(gba.length()))) throw invalid();
        String sourceSHA256 = hash(gba, "SHA-256");
        if (!sourceSHA256.equals(receipt[1])) throw invalid();

        if (legacy) {
            // Verify the old receipt, then re-import the same source as a current generation.
            byte[] previous = extractor.decodeLegacy(gba);
            if (previous == null || previous.length == 0
                || previous.length > MAX_PACK
                || !hashBytes(previous).equals(receipt[3])
                || !receipt[4].equals(Integer.toString(previous.length))) {
                throw invalid();
            }
            // Writes a new generation from the same source and repoints current, then verifies
            // again from the updated pointer. importStream closes the FileInputStream, and the
            // reentrant lock allows the nested call.
            importStream(new FileInputStream(gba));
            return verifyCurrent();
        }
        // Decoding is skipped while the cached source hash matches. It runs when nothing is
        // cached, such as on a new instance, or when another generation is now current.
        if (!sourceSHA256.equals(verifiedSource) || runtimePack == null) {
            byte[] pack = decode(gba);
            String packSHA256 = hashBytes(pack);
            if (!packSHA256.equals(receipt[3])
                || !receipt[4].equals(Integer.toString(pack.length))) {
                throw invalid();
            }
            runtimePack = pack;
            verifiedSource = sourceSHA256;
            verifiedPack = packSHA256;
        }
        // Even on a cache hit, the cached pack's hash and length must match this receipt.
        if (!verifiedPack.equals(receipt[3])
            || !receipt[4].equals(Integer.toString(runtimePack.length))) {
            throw invalid();
        }
        // Caches are cleared on every successful verification, not only after imports.
        removeDerivedCaches();
        return true;
    }

    /**
     * Single gate for extractor output: null, empty, or larger than MAX_PACK all become invalid().
     */
    private byte[] decode(File gba) throws IOException {
        byte[] pack = extractor.decode(gba);
        if (pack == null || pack.length == 0 || pack.length > MAX_PACK) {
            throw invalid();
        }
        return pack;
    }

    /**
     * Lowercase hex SHA-256 of an in-memory array, the same form hash() gives for files, so the
     * two results compare directly.
     */
    private static String hashBytes(byte[] value) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new AssertionError(failure);
        }
    }

    /**
     * Fails if soulsilver/ is missing or cannot be listed, or if a UUID-named entry is not a
     * directory; entries with other names are skipped. Only regular files are deleted;
     * NOFOLLOW_LINKS makes a symlink fail the check, so it stays.
     */
    private void removeDerivedCaches() throws IOException {
        File generations = new File(root, "soulsilver");
        requireDirectory(generations);
        File[] entries = generations.listFiles();
        if (entries == null) throw invalid();
        for (File generation : entries) {
            if (!generation.getName().matches("[a-f0-9]{8}-[a-f0-9]{4}-"
                + "[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) continue;
            requireDirectory(generation);
            File cache = new File(generation, "followers.kolofollowers");
            if (Files.isRegularFile(cache.toPath(),
                LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(cache.toPath());
            }
        }
    }

    /**
     * Requires at least 512 bytes and reads the first 32. Bytes 12 to 17 must be the ASCII
     * characters IPGE01 and byte 30 must be zero, otherwise unsupported() is thrown.
     */
    private static void requireSoulSilverHeader(File candidate)
        throws IOException {
        requireFile(candidate, MAX_SOURCE);
        if (candidate.length() < 512) throw unsupported();
        byte[] header = new byte[32];
        try (DataInputStream inspect = new DataInputStream(
            new FileInputStream(candidate))) {
            inspect.readFully(header);
        }
        if (header[12] != 'I' || header[13] != 'P' || header[14] != 'G'
            || header[15] != 'E' || header[16] != '0' || header[17] != '1'
            || header[30] != 0) {
            throw unsupported();
        }
    }

    /**
     * Used for input of the wrong kind: a bad header, a too-short or empty file, or a hash outside
     * ROMS. invalid() covers stored files that fail verification.
     */
    private static IOException unsupported() {
        return new IOException("Choose SoulSilver USA revision 0 (.nds), "
            + "FireRed 1.0, Liquid Crystal, or Emerald (.gba). "
            + "A follower pack alone cannot replace SoulSilver.");
    }

    /**
     * Returned rather than thrown, so callers write throw invalid(); one message covers every
     * verification failure.
     */
    private static IOException invalid() {
        return new IOException("An imported game resource changed or is "
            + "incomplete. Existing files were preserved; import the original "
            + "file again.");
    }

    /**
     * Verifies the source against expectedSHA1, then moves it over destination atomically. A
     * non-regular destination throws. A different regular file is first copied into recoveryRoot
     * under a random name, synced and rehashed, so the displaced file survives. An identical
     * destination returns early and leaves source in place.
     */
    static void publishRegion(File source, File destination, File recoveryRoot,
        String expectedSHA1) throws IOException {
        requireFile(source, MAX_GBA);
        if (!hash(source, "SHA-1").equals(expectedSHA1)) throw invalid();
        String incomingSHA256 = hash(source, "SHA-256");
        if (Files.exists(destination.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(destination.toPath(),
                LinkOption.NOFOLLOW_LINKS)) throw invalid();
            String currentSHA256 = hash(destination, "SHA-256");
            if (currentSHA256.equals(incomingSHA256)) return;
            directory(recoveryRoot);
            // Makes recoveryRoot's own entry durable in its parent before files are placed in it.
            syncDirectory(recoveryRoot.getParentFile());
            File recovery = new File(recoveryRoot, UUID.randomUUID()
                + ".gba");
            // NOFOLLOW_LINKS copies a link as a link rather than its target; the regular-file
            // check below rejects anything that is not a plain file.
            Files.copy(destination.toPath(), recovery.toPath(),
                LinkOption.NOFOLLOW_LINKS);
            if (!Files.isRegularFile(recovery.toPath(),
                LinkOption.NOFOLLOW_LINKS)) throw invalid();
            syncFile(recovery);
            syncDirectory(recoveryRoot);
            // After the sync, confirms the backup matches and that destination was not replaced in
            // the meantime.
            if (!hash(recovery, "SHA-256").equals(currentSHA256)
                || !Files.isRegularFile(destination.toPath(),
                    LinkOption.NOFOLLOW_LINKS)
                || !hash(destination, "SHA-256").equals(currentSHA256)) {
                throw invalid();
            }
        }
        // With REPLACE_EXISTING, the atomic move renames over the old file in one step; syncing
        // the parent then makes the rename durable.
        Files.move(source.toPath(), destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
        syncDirectory(destination.getParentFile());
    }

    /**
     * Rejects symlinks, directories, empty files and files above maximum, all as invalid().
     */
    private static void requireFile(File file, long maximum) throws IOException {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
            || file.length() <= 0 || file.length() > maximum) {
            throw invalid();
        }
    }

    private static void requireDirectory(File directory) throws IOException {
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw invalid();
        }
    }

    /**
     * createDirectories accepts a directory that already exists; the follow-up check rejects a
     * symbolic link standing in its place.
     */
    private static void directory(File directory) throws IOException {
        Files.createDirectories(directory.toPath());
        requireDirectory(directory);
    }

    /**
     * Decodes as US-ASCII; bytes above 0x7F become replacement characters, which then fail the
     * callers' pattern checks.
     */
    private static String readSmall(File file, int maximum) throws IOException {
        requireFile(file, maximum);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Streams the file in 64 KiB blocks and returns two lowercase hex digits per digest byte: 40
     * characters for SHA-1 and 64 for SHA-256, the forms ROMS and the receipts use.
     */
    static String hash(File file, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) {
                // The & 0xFF maps the signed byte to 0–255, so a byte of -1 prints as ff instead
                // of a negative number.
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new AssertionError(failure);
        }
    }

    private static void copy(InputStream in, File out, long maximum) throws IOException {
        // Closes the input stream as well, including on validation failures.
        try (InputStream consume = in;
            FileOutputStream writer = new FileOutputStream(out)) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            for (int read; (read = consume.read(buffer)) != -1; ) {
                // Checked before writing, in a form that cannot overflow, so an oversized stream
                // stops with at most maximum bytes on disk.
                if (read > maximum - total) {
                    throw new IOException("The selected game file is too large.");
                }
                writer.write(buffer, 0, read);
                total += read;
            }
            // An empty stream is reported as the wrong kind of file.
            if (total == 0) throw unsupported();
            // Forces the data to storage before the file is hashed and moved.
            writer.getFD().sync();
        }
    }

    /**
     * CREATE_NEW fails if the file exists, so an existing staging or pointer file is never
     * overwritten.
     */
    private static void writeNew(File file, byte[] value) throws IOException {
        Files.write(file.toPath(), value, StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE);
        syncFile(file);
    }

    /**
     * Reopens an already-written file and forces its contents to storage through its descriptor.
     */
    private static void syncFile(File file) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.getFD().sync();
        }
    }

    /**
     * Opens the directory for reading and forces it, making created, renamed or deleted entries in
     * it durable.
     */
    private static void syncDirectory(File directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory.toPath(),
            StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    /**
     * Deletes only the directory's direct members, which are plain files in every staging use
     * here, then the directory itself. A directory already moved away, as after a generation
     * import, makes this a no-op.
     */
    private static void removeStaging(File directory) throws IOException {
        if (!directory.exists()) return;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File member : files) Files.deleteIfExists(member.toPath());
        }
        Files.deleteIfExists(directory.toPath());
    }
}
