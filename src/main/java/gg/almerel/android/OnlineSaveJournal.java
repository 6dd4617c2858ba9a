package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Write-ahead journal of the one unfinished online save of a save scope. The entry is a single
 * file replaced atomically: the intent as persisted, then, as the save settles, the abort id asked
 * for, the abort reply, or the accepted receipt. Every part is revalidated against the intent on
 * each load.
 */
final class OnlineSaveJournal {
    /** A persisted intent is at most 180,224 bytes, about 240,300 base64 characters. */
    private static final int LIMIT = 512 * 1024;
    /**
     * FileLock is held per JVM, and a second lock on the same file from this process fails instead
     * of waiting. This map gives each journal directory one in-process monitor.
     */
    private static final ConcurrentHashMap<String, Object> PROCESS_LOCKS =
            new ConcurrentHashMap<>();

    private final String scopeKey;
    private final Path directory;

    OnlineSaveJournal(File noBackupRoot, String scopeKey) throws IOException {
        ServiceSaveProtocol.require(ServiceSaveProtocol.isHex(scopeKey, 64));
        this.scopeKey = scopeKey;
        Path root = noBackupRoot.toPath().resolve("online-save-v1");
        ensure(root);
        directory = root.resolve(scopeKey);
        ensure(directory);
    }

    /** The journaled entry, or null when no save is unfinished. */
    Entry load() throws IOException {
        return locked(this::read);
    }

    /** Journals a new intent before any upload. The journal must be empty. */
    void prepare(ServiceSaveProtocol.Intent intent) throws IOException {
        locked(() -> {
            ServiceSaveProtocol.require(intent.scopeKey.equals(scopeKey));
            Entry entry = read();
            // Preparing the same intent again is a no-op, so a retry after a crash is harmless.
            if (entry != null) {
                ServiceSaveProtocol.require(same(entry.intent, intent) && entry.abort == null
                        && entry.aborted == null && entry.accepted == null);
                return null;
            }
            write(new Entry(intent, null, null, null));
            return null;
        });
    }

    /**
     * Journals a fresh abort id before the service is asked to abort, and returns it. While one is
     * journaled, the same id is returned.
     */
    String prepareAbort(ServiceSaveProtocol.Intent intent) throws IOException {
        return locked(() -> {
            Entry entry = matching(intent);
            ServiceSaveProtocol.require(!intent.enrollment() && entry.accepted == null);
            if (entry.abort != null) return entry.abort;
            // A fence recorded without an abort id stays as it is.
            ServiceSaveProtocol.require(entry.aborted == null);
            String abort;
            do { abort = ServiceSaveProtocol.newID(); }
            while (abort.equals(intent.operation) || abort.equals(intent.base.operation));
            write(new Entry(entry.intent, abort, null, null));
            return abort;
        });
    }

    /** Records the validated abort reply: the intent is fenced and will never be accepted. */
    void aborted(ServiceSaveProtocol.Intent intent, byte[] responseBody) throws IOException {
        locked(() -> {
            Entry entry = matching(intent);
            ServiceSaveProtocol.require(entry.accepted == null);
            ServiceSaveProtocol.aborted(responseBody, entry.intent, entry.abort);
            write(new Entry(entry.intent, entry.abort, responseBody.clone(), null));
            return null;
        });
    }

    /**
     * Records the service's acceptance. The entry stays until finishAccepted, so the intent is
     * never uploaded again.
     */
    void accepted(ServiceSaveProtocol.Intent intent, ServiceSaveProtocol.Receipt receipt)
            throws IOException {
        locked(() -> {
            Entry entry = matching(intent);
            ServiceSaveProtocol.require(entry.aborted == null);
            entry.intent.accepted(receipt);
            // Recording the same receipt again is a no-op; a different one is a contradiction.
            if (entry.accepted != null) {
                ServiceSaveProtocol.require(entry.accepted.same(receipt));
                return null;
            }
            write(new Entry(entry.intent, entry.abort, null, receipt));
            return null;
        });
    }

    /** Clears an accepted entry once the session has adopted its receipt. */
    void finishAccepted(ServiceSaveProtocol.Intent intent, ServiceSaveProtocol.Receipt receipt)
            throws IOException {
        locked(() -> {
            Entry entry = matching(intent);
            ServiceSaveProtocol.require(entry.accepted != null && entry.accepted.same(receipt));
            Files.delete(directory.resolve("entry.json"));
            // Makes the removal durable.
            sync(directory);
            return null;
        });
    }

    /** Replaces a fenced intent by a fresh prepared one built on the authoritative head. */
    void retryAborted(ServiceSaveProtocol.Intent old, ServiceSaveProtocol.Intent replacement)
            throws IOException {
        locked(() -> {
            Entry entry = matching(old);
            ServiceSaveProtocol.require(entry.aborted != null
                    && replacement.scopeKey.equals(scopeKey) && !same(old, replacement));
            write(new Entry(replacement, null, null, null));
            return null;
        });
    }

    private Entry matching(ServiceSaveProtocol.Intent intent) throws IOException {
        Entry entry = read();
        ServiceSaveProtocol.require(entry != null && same(entry.intent, intent));
        return entry;
    }

    private static boolean same(ServiceSaveProtocol.Intent a, ServiceSaveProtocol.Intent b)
            throws IOException {
        return Arrays.equals(a.persist(), b.persist());
    }

    private Entry read() throws IOException {
        Path path = directory.resolve("entry.json");
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null;
        Map<String, Object> record = AccountJson.object(
                AccountJson.parse(readFile(path, LIMIT), LIMIT, LIMIT));
        ServiceSaveProtocol.keys(record, "schema", "intent", "abort", "aborted", "accepted");
        ServiceSaveProtocol.number(record, "schema", 1, 1);
        ServiceSaveProtocol.Intent intent = ServiceSaveProtocol.Intent.restore(
                decode(AccountJson.string(record, "intent")));
        ServiceSaveProtocol.require(intent.scopeKey.equals(scopeKey));
        String abort = ServiceSaveProtocol.optionalHex(record, "abort", 32);
        // operationRequest refuses an abort id that repeats the intent's or its base's operation.
        if (abort != null) intent.operationRequest(abort);
        byte[] aborted = record.get("aborted") == null ? null
                : decode(AccountJson.string(record, "aborted"));
        ServiceSaveProtocol.Receipt accepted = record.get("accepted") == null ? null
                : new ServiceSaveProtocol.Receipt(AccountJson.object(record.get("accepted")));
        // A fenced intent is never accepted, and each recorded answer must still fit the intent.
        ServiceSaveProtocol.require(aborted == null || accepted == null);
        if (aborted != null) ServiceSaveProtocol.aborted(aborted, intent, abort);
        if (accepted != null) intent.accepted(accepted);
        return new Entry(intent, abort, aborted, accepted);
    }

    private void write(Entry entry) throws IOException {
        byte[] bytes = AccountJson.encode(AccountProtocol.map(
                "schema", 1L,
                "intent", encode(entry.intent.persist()),
                "abort", entry.abort,
                "aborted", entry.aborted == null ? null : encode(entry.aborted),
                "accepted", entry.accepted == null ? null : entry.accepted.fields()), LIMIT);
        atomic(directory.resolve("entry.json"), bytes);
    }

    private static byte[] decode(String encoded) throws IOException {
        try { return Base64.getDecoder().decode(encoded); }
        catch (IllegalArgumentException exception) { throw AccountProtocol.invalid(); }
    }

    private static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    // Serialises work within this process and, via a file lock, across processes.
    private <T> T locked(Work<T> work) throws IOException {
        synchronized (PROCESS_LOCKS.computeIfAbsent(
                directory.toAbsolutePath().normalize().toString(),
                ignored -> new Object()
        )) {
            safe(directory);
            Path file = directory.resolve("lock");
            ServiceSaveProtocol.require(!Files.isSymbolicLink(file));
            try (FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return work.run();
            }
        }
    }

    private static void safe(Path path) throws IOException {
        ServiceSaveProtocol.require(!Files.isSymbolicLink(path)
                && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS));
    }

    private static void ensure(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            safe(path);
            return;
        }
        Files.createDirectory(path);
        // The parent is synced so the new directory entry survives a crash.
        sync(path.getParent());
    }

    private static byte[] readFile(Path path, int limit) throws IOException {
        ServiceSaveProtocol.require(!Files.isSymbolicLink(path)
                && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && Files.size(path) <= limit);
        try (InputStream input = Files.newInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The file may grow after the size check, so the limit is checked while reading.
                ServiceSaveProtocol.require(output.size() <= limit - read);
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void atomic(Path destination, byte[] value) throws IOException {
        ServiceSaveProtocol.require(!Files.isSymbolicLink(destination));
        Path parent = destination.getParent();
        // The temporary file sits beside the destination so the move is a rename within one
        // directory. The data is synced before the rename, and the directory after it.
        Path temporary = Files.createTempFile(parent, "write-", ".pending");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                output.write(value);
                output.getFD().sync();
            }
            Files.move(temporary, destination,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            sync(parent);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void sync(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private interface Work<T> { T run() throws IOException; }

    static final class Entry {
        final ServiceSaveProtocol.Intent intent;
        final String abort;
        final byte[] aborted;
        final ServiceSaveProtocol.Receipt accepted;

        private Entry(ServiceSaveProtocol.Intent intent, String abort, byte[] aborted,
                      ServiceSaveProtocol.Receipt accepted) {
            this.intent = intent;
            this.abort = abort;
            this.aborted = aborted;
            this.accepted = accepted;
        }
    }
}
