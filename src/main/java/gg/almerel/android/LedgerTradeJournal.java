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
 * Write-ahead journal of the single pending trade ledger mutation of a save scope, with the abort
 * prepared for it, if any, and the verified answers recorded for either. The entry is one file
 * replaced atomically. Prepared and verified values are rebuilt through the wire codec on every
 * load, so nothing is cached.
 */
final class LedgerTradeJournal {
    /** Room for a deliver descriptor, its lookup and its reply, each base64 encoded. */
    private static final int LIMIT = 2 * 1024 * 1024;
    private static final ConcurrentHashMap<String, Object> PROCESS_LOCKS =
            new ConcurrentHashMap<>();

    private final Path directory;
    private final AccountProtocol.Joined joined;
    private final long revision;
    private final ServiceLedgerTradeWire wire;

    LedgerTradeJournal(
            File noBackup,
            AccountProtocol.Joined joined,
            long revision,
            ServiceLedgerTradeWire wire
    ) throws IOException {
        this.joined = joined;
        this.revision = revision;
        this.wire = wire;
        // Entries are kept apart per save scope, so two scopes never share a pending mutation.
        Path root = noBackup.toPath().resolve("ledger-trade-v1");
        ensure(root);
        directory = root.resolve(joined.saveScopeKey());
        ensure(directory);
    }

    /** The pending mutation, or null when none is journaled. */
    Entry load() throws IOException {
        return locked(() -> {
            Stored stored = readStored();
            return stored == null ? null : stored.entry;
        });
    }

    /**
     * Journals a mutation before it is sent. With no entry it becomes the original. Otherwise it
     * must be the original again, or an abort of the original, which is kept once and then only
     * resent as journaled.
     */
    void prepare(ServiceLedgerTradeWire.Prepared prepared) throws IOException {
        locked(() -> {
            require(prepared.mutation && prepared.scopeKey.equals(joined.saveScopeKey()));
            Stored stored = readStored();
            if (stored == null) {
                write(new Stored(new Entry(prepared, null), null, null));
                return null;
            }
            if (same(stored.entry.original, prepared)) return null;
            if (stored.entry.abort != null) {
                require(same(stored.entry.abort, prepared));
                return null;
            }
            requireAbort(stored.entry.original, prepared);
            write(new Stored(new Entry(stored.entry.original, prepared),
                    stored.originalResult, null));
            return null;
        });
    }

    /** Stores the verified answer for the pending original or its abort. */
    void record(ServiceLedgerTradeWire.Prepared prepared, ServiceLedgerTradeWire.Verified result)
            throws IOException {
        locked(() -> {
            Stored stored = readStored();
            require(stored != null && result != null);
            if (same(stored.entry.original, prepared)) {
                write(new Stored(stored.entry, result, stored.abortResult));
            } else {
                require(stored.entry.abort != null && same(stored.entry.abort, prepared));
                write(new Stored(stored.entry, stored.originalResult, result));
            }
            return null;
        });
    }

    void requirePending(ServiceLedgerTradeWire.Prepared original) throws IOException {
        locked(() -> {
            Stored stored = readStored();
            require(stored != null && same(stored.entry.original, original));
            return null;
        });
    }

    /** Closes the entry of this original; afterwards load() returns null. */
    void finish(ServiceLedgerTradeWire.Prepared original, ServiceLedgerTradeWire.Verified proof)
            throws IOException {
        locked(() -> {
            Stored stored = readStored();
            require(stored != null && proof != null && same(stored.entry.original, original));
            Files.delete(directory.resolve("entry.json"));
            // Makes the removal durable.
            sync(directory);
            return null;
        });
    }

    /**
     * An abort is a mutation whose action is "abort" and which names the original's exact
     * descriptor under "original", as TradeCoordinatorCommands.abort asks for it.
     */
    private static void requireAbort(ServiceLedgerTradeWire.Prepared original,
                                      ServiceLedgerTradeWire.Prepared abort) throws IOException {
        Map<String, Object> descriptor = ServiceSaveProtocol.object(abort.descriptor(), 176 * 1024);
        require("abort".equals(descriptor.get("action")) && descriptor.get("original") != null
                && Arrays.equals(ServiceSaveProtocol.json(descriptor.get("original")),
                        original.descriptor()));
    }

    private static boolean same(ServiceLedgerTradeWire.Prepared a,
                                ServiceLedgerTradeWire.Prepared b) {
        return Arrays.equals(a.descriptor(), b.descriptor());
    }

    private Stored readStored() throws IOException {
        Path path = directory.resolve("entry.json");
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null;
        Map<String, Object> record = AccountJson.object(
                AccountJson.parse(read(path, LIMIT), LIMIT, LIMIT));
        ServiceLedgerTradeWire.keys(record, "schema", "scope", "original", "abort",
                "original_result", "abort_result");
        require(Long.valueOf(1L).equals(record.get("schema"))
                && joined.saveScopeKey().equals(record.get("scope")));
        ServiceLedgerTradeWire.Prepared original = prepared(record.get("original"));
        ServiceLedgerTradeWire.Prepared abort = record.get("abort") == null
                ? null : prepared(record.get("abort"));
        require(original.mutation);
        if (abort != null) requireAbort(original, abort);
        ServiceLedgerTradeWire.Verified originalResult = verified(record.get("original_result"));
        ServiceLedgerTradeWire.Verified abortResult = verified(record.get("abort_result"));
        require(abort != null || abortResult == null);
        return new Stored(new Entry(original, abort), originalResult, abortResult);
    }

    private ServiceLedgerTradeWire.Prepared prepared(Object encoded) throws IOException {
        return wire.prepare(joined, revision, decode(encoded));
    }

    private ServiceLedgerTradeWire.Verified verified(Object value) throws IOException {
        if (value == null) return null;
        Map<String, Object> result = AccountJson.object(value);
        ServiceLedgerTradeWire.keys(result, "descriptor", "response");
        return wire.validate(joined, revision, prepared(result.get("descriptor")),
                decode(result.get("response")));
    }

    private void write(Stored stored) throws IOException {
        byte[] bytes = AccountJson.encode(AccountProtocol.map(
                "schema", 1L,
                "scope", joined.saveScopeKey(),
                "original", encode(stored.entry.original.descriptor()),
                "abort", stored.entry.abort == null ? null : encode(stored.entry.abort.descriptor()),
                "original_result", result(stored.originalResult),
                "abort_result", result(stored.abortResult)), LIMIT);
        atomic(directory.resolve("entry.json"), bytes);
    }

    private static Map<String, Object> result(ServiceLedgerTradeWire.Verified value) {
        return value == null ? null : AccountProtocol.map(
                "descriptor", encode(value.requested.descriptor()),
                "response", encode(value.response()));
    }

    private static byte[] decode(Object encoded) throws IOException {
        require(encoded instanceof String);
        try { return Base64.getDecoder().decode((String) encoded); }
        catch (IllegalArgumentException exception) { throw new IOException("Trade data needs recovery."); }
    }

    private static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static void require(boolean ok) throws IOException {
        ServiceLedgerTradeWire.require(ok);
    }

    private static void ensure(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            safe(path);
            return;
        }
        Files.createDirectory(path);
        safe(path);
        // Syncs the parent so the new directory entry survives a crash.
        sync(path.getParent());
    }

    private static void safe(Path path) throws IOException {
        require(!Files.isSymbolicLink(path) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS));
    }

    private static byte[] read(Path path, int limit) throws IOException {
        // Only a regular, non-linked file within the limit may be read.
        require(!Files.isSymbolicLink(path)
                && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && Files.size(path) <= limit);
        try (
                InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS);
                ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] chunk = new byte[4096];
            while (true) {
                int count = input.read(chunk);
                if (count < 0) {
                    return output.toByteArray();
                }
                // The file may grow after the size check, so the limit is enforced again here.
                require(output.size() <= limit - count);
                output.write(chunk, 0, count);
            }
        }
    }

    private static void atomic(Path path, byte[] bytes) throws IOException {
        require(!Files.isSymbolicLink(path));
        // The temp file sits in the same directory, so the move can be an atomic rename.
        Path temp = Files.createTempFile(path.getParent(), "write-", ".pending");
        try {
            try (FileOutputStream output = new FileOutputStream(temp.toFile())) {
                output.write(bytes);
                output.getFD().sync();
            }
            Files.move(
                    temp,
                    path,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
            // Syncs the directory so the rename itself is durable.
            sync(path.getParent());
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static void sync(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private interface Work<T> {
        T run() throws IOException;
    }

    /**
     * Serialises work within this process and, via a file lock, across processes. The live
     * coordinator and the stopped-session entry may hold separate instances for one directory, and
     * a second FileLock from the same JVM fails instead of waiting, so threads first queue on one
     * monitor per directory.
     */
    private <T> T locked(Work<T> operation) throws IOException {
        synchronized (PROCESS_LOCKS.computeIfAbsent(
                directory.toAbsolutePath().normalize().toString(), ignored -> new Object())) {
            safe(directory);
            Path lockPath = directory.resolve("journal.lock");
            require(!Files.isSymbolicLink(lockPath));
            try (FileChannel channel = FileChannel.open(
                    lockPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS
            )) {
                try (FileLock ignored = channel.lock()) {
                    return operation.run();
                }
            }
        }
    }

    /** The entry plus the answers recorded for it, which only this class reads back. */
    private static final class Stored {
        final Entry entry;
        final ServiceLedgerTradeWire.Verified originalResult;
        final ServiceLedgerTradeWire.Verified abortResult;

        Stored(Entry entry, ServiceLedgerTradeWire.Verified originalResult,
               ServiceLedgerTradeWire.Verified abortResult) {
            this.entry = entry;
            this.originalResult = originalResult;
            this.abortResult = abortResult;
        }
    }

    static final class Entry {
        final ServiceLedgerTradeWire.Prepared original;
        final ServiceLedgerTradeWire.Prepared abort;

        Entry(ServiceLedgerTradeWire.Prepared original, ServiceLedgerTradeWire.Prepared abort) {
            this.original = original;
            this.abort = abort;
        }
    }
}
