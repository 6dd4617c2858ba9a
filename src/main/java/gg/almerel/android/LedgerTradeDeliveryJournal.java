/*
 * Keeps a crash-durable journal, under the no-backup directory, of at most one pending ledger
 * trade delivery per save scope. seal writes the trade's baseline, debt and a plan packet, then
 * points "selected" and "pending" at them. sealCandidate, recordDelivered, recordCollected and
 * finish then add stages in that order. Each stage first reloads the entry through readEntry,
 * which re-validates every stored file through wire and delivery. Data files are written once
 * through immutable, while the two pointer files are replaced atomically. All operations run under
 * locked, and faults.after is called after each durable step.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;

final class LedgerTradeDeliveryJournal {
    private final Path directory;
    /**
     * Its saveScopeKey names this journal's subdirectory, and every plan's scopeKey must equal it.
     */
    private final AccountProtocol.Joined joined;
    /**
     * Passed to every prepare and validate call, so stored files are always checked against the
     * same revision.
     */
    private final long revision;
    private final ServiceLedgerTradeWire wire;
    private final ServiceLedgerTradeDelivery delivery;
    private final Faults faults;

    LedgerTradeDeliveryJournal(
            File noBackup,
            AccountProtocol.Joined joined,
            long revision,
            ServiceLedgerTradeWire wire,
            ServiceLedgerTradeDelivery delivery
    ) throws IOException {
        // Production constructor: the fault hook does nothing at any stage.
        this(noBackup, joined, revision, wire, delivery, stage -> {
        });
    }

    LedgerTradeDeliveryJournal(
            File noBackup,
            AccountProtocol.Joined joined,
            long revision,
            ServiceLedgerTradeWire wire,
            ServiceLedgerTradeDelivery delivery,
            Faults faults
    ) throws IOException {
        this.joined = joined;
        this.revision = revision;
        this.wire = wire;
        this.delivery = delivery;
        this.faults = faults;
        // The root is created before the scope directory because Files.createDirectory does not
        // create missing parents.
        Path root = noBackup.toPath().resolve("ledger-trade-delivery-v1");
        ensure(root);
        directory = root.resolve(joined.saveScopeKey());
        ensure(directory);
    }

    /**
     * Returns null when no "pending" pointer exists; otherwise returns the fully re-validated
     * entry under the lock.
     */
    Entry load() throws IOException {
        return locked(this::readEntry);
    }

    void seal(ServiceLedgerTradeDelivery.Plan plan) throws IOException {
        locked(() -> {
            // A plan from another save scope is rejected before anything is read or written.
            require(plan.scopeKey.equals(joined.saveScopeKey()));
            Entry old = readEntry();
            // With an entry already pending, only the same trade may be sealed again. An identical
            // digest is a repeat and returns without writing. A different digest is allowed only
            // before a candidate exists and with byte-equal debt, and it adds a second packet
            // under plans and repoints "selected".
            if (old != null) {
                require(old.plan.trade.equals(plan.trade));
                if (old.plan.digest.equals(plan.digest)) {
                    return null;
                }
                require(old.candidate == null
                        && Arrays.equals(old.plan.debt(), plan.debt()));
            }
            Path trade = directory.resolve(plan.trade);
            ensure(trade);
            // A finished trade directory can never be sealed again, even after its pending pointer
            // is cleared.
            require(!Files.exists(trade.resolve("finished"), LinkOption.NOFOLLOW_LINKS));
            // Because these writes go through immutable, a re-seal whose baseline or debt bytes
            // differ from what is on disk fails here.
            immutable(trade.resolve("baseline.sav"), plan.image());
            immutable(trade.resolve("baseline.json"), plan.baseline.bytes());
            immutable(trade.resolve("debt.json"), plan.debt());
            faults.after("baseline-durable");
            Path plans = trade.resolve("plans");
            ensure(plans);
            Path packet = plans.resolve(plan.digest);
            ensure(packet);
            immutable(packet.resolve("descriptor.json"), plan.source.requested.descriptor());
            immutable(packet.resolve("response.json"), plan.source.response());
            immutable(packet.resolve("plan.json"), plan.packet());
            faults.after("plan-durable");
            // "selected" is made durable before "pending", so a crash never leaves a pending
            // pointer to a trade without a selection.
            atomic(trade.resolve("selected"), ascii(plan.digest));
            faults.after("selection-durable");
            // "pending" holds only the trade name; readEntry follows it to find everything else.
            atomic(directory.resolve("pending"), ascii(plan.trade));
            faults.after("delivery-pending-durable");
            return null;
        });
    }

    void sealCandidate(
            ServiceLedgerTradeDelivery.Plan plan,
            ServiceSaveProtocol.CompletedSave candidate
    ) throws IOException {
        locked(() -> {
            // Checks run against the entry reloaded from disk, not against the caller's copy of
            // the plan.
            Entry current = matching(plan);
            ServiceLedgerTradeDelivery.candidate(current.plan, candidate);
            Path packet = directory.resolve(plan.trade).resolve("plans").resolve(plan.digest);
            safe(packet);
            immutable(packet.resolve("candidate.sav"), candidate.image());
            faults.after("candidate-image-durable");
            immutable(packet.resolve("candidate.json"), ServiceSaveProtocol.json(candidate.metadata()));
            faults.after("candidate-metadata-durable");
            // The marker is written last, so readEntry loads candidate.sav and candidate.json only
            // when both are complete. After a crash before the marker, a retry with the same bytes
            // passes immutable and finishes the job.
            immutable(packet.resolve("candidate-sealed"), new byte[]{1});
            faults.after("candidate-sealed");
            return null;
        });
    }

    void recordDelivered(
            ServiceLedgerTradeDelivery.Plan plan,
            ServiceLedgerTradeWire.Verified delivered
    ) throws IOException {
        locked(() -> {
            Entry current = matching(plan);
            // Delivery can be recorded only after a candidate has been sealed.
            require(current.candidate != null);
            ServiceLedgerTradeDelivery.accepted(
                    current.plan,
                    current.candidate,
                    delivered,
                    "deliver"
            );
            storeProof(directory.resolve(plan.trade), "delivered", delivered);
            return null;
        });
    }

    void recordCollected(
            ServiceLedgerTradeDelivery.Plan plan,
            ServiceLedgerTradeWire.Verified collected
    ) throws IOException {
        locked(() -> {
            Entry current = matching(plan);
            require(current.candidate != null && current.delivered != null);
            ServiceSaveProtocol.Receipt receipt = ServiceLedgerTradeDelivery.accepted(
                    current.plan,
                    current.candidate,
                    collected,
                    "collect"
            );
            // The receipt from the collect response must match the receipt from the stored deliver
            // response, so both refer to the same save.
            require(receipt.same(ServiceLedgerTradeDelivery.accepted(
                    current.plan,
                    current.candidate,
                    current.delivered,
                    "deliver"
            )));
            storeProof(directory.resolve(plan.trade), "collected", collected);
            return null;
        });
    }

    void finish(
            ServiceLedgerTradeDelivery.Plan plan,
            ServiceLedgerTradeWire.Verified collected
    ) throws IOException {
        locked(() -> {
            Entry current = matching(plan);
            require(current.candidate != null && current.collected != null);
            ServiceLedgerTradeDelivery.accepted(
                    current.plan,
                    current.candidate,
                    collected,
                    "collect"
            );
            // The collect proof passed in must be byte-identical to the one already journaled, not
            // just equivalent.
            require(Arrays.equals(collected.response(), current.collected.response()));
            // "finished" is written before the pointer is removed. After a crash between the two,
            // pending still resolves, and a retry passes immutable and deletes it.
            immutable(directory.resolve(plan.trade).resolve("finished"), new byte[]{1});
            faults.after("delivery-finished");
            // Files.delete throws if "pending" is missing, but a second finish already fails
            // earlier, because matching gets null from readEntry.
            Files.delete(directory.resolve("pending"));
            // Makes the removal of the directory entry durable.
            sync(directory);
            faults.after("delivery-pointer-cleared");
            return null;
        });
    }

    /**
     * Loads the pending entry and requires it to be the same scope, trade and digest as the
     * caller's plan.
     */
    private Entry matching(ServiceLedgerTradeDelivery.Plan plan) throws IOException {
        Entry current = readEntry();
        require(current != null
                && plan.scopeKey.equals(joined.saveScopeKey())
                && current.plan.trade.equals(plan.trade)
                && current.plan.digest.equals(plan.digest));
        return current;
    }

    private Entry readEntry() throws IOException {
        Path pending = directory.resolve("pending");
        if (!Files.exists(pending, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        // Follows the pointer chain: "pending" holds a 32-character hex trade name, and that
        // trade's "selected" holds the 64-character hex digest of the active plan packet.
        String trade = hexFile(pending, 32);
        Path tradeDirectory = directory.resolve(trade);
        safe(tradeDirectory);
        String selected = hexFile(tradeDirectory.resolve("selected"), 64);
        Path plans = tradeDirectory.resolve("plans");
        safe(plans);
        Path packet = plans.resolve(selected);
        safe(packet);
        // The stored descriptor is re-prepared, and the stored response is validated against it,
        // rather than trusting parsed files.
        ServiceLedgerTradeWire.Prepared request = wire.prepare(joined, revision, read(
                packet.resolve("descriptor.json"),
                180224
        ));
        ServiceLedgerTradeWire.Verified source = wire.validate(joined, revision, request, read(
                packet.resolve("response.json"),
                180224
        ));
        // Each read has a size cap: 180224 bytes for wire files, 16 KiB for plan and debt, 128 KiB
        // for save images and 4 KiB for metadata.
        ServiceLedgerTradeDelivery.Plan plan = delivery.validate(
                joined,
                revision,
                source,
                read(packet.resolve("plan.json"), 16 * 1024),
                read(
                        tradeDirectory.resolve("baseline.sav"),
                        128 * 1024
                )
        );
        // Directory names must agree with the plan's own trade and digest, and the stored baseline
        // and debt must be byte-equal to what the plan derives.
        require(trade.equals(plan.trade)
                && selected.equals(plan.digest)
                && Arrays.equals(
                read(tradeDirectory.resolve("baseline.json"), 4 * 1024),
                plan.baseline.bytes()
        )
                && Arrays.equals(
                read(tradeDirectory.resolve("debt.json"), 16 * 1024),
                plan.debt()
        ));
        ServiceSaveProtocol.CompletedSave candidate = null;
        // Candidate files are ignored unless the sealed marker exists, which covers a crash
        // partway through sealCandidate.
        if (marker(packet.resolve("candidate-sealed"))) {
            candidate = new ServiceSaveProtocol.CompletedSave(
                    read(
                            packet.resolve("candidate.json"),
                            4 * 1024
                    ),
                    read(
                            packet.resolve("candidate.sav"),
                            128 * 1024
                    )
            );
            ServiceLedgerTradeDelivery.candidate(plan, candidate);
        }
        ServiceLedgerTradeWire.Verified delivered = readProof(tradeDirectory, "delivered");
        ServiceLedgerTradeWire.Verified collected = readProof(tradeDirectory, "collected");
        // Enforces the stage order on disk: a delivered proof needs a candidate, and a collected
        // proof needs both, with matching receipts.
        if (delivered != null) {
            require(candidate != null);
            ServiceLedgerTradeDelivery.accepted(plan, candidate, delivered, "deliver");
        }
        if (collected != null) {
            require(candidate != null && delivered != null);
            ServiceSaveProtocol.Receipt collectReceipt = ServiceLedgerTradeDelivery.accepted(
                    plan,
                    candidate,
                    collected,
                    "collect"
            );
            ServiceSaveProtocol.Receipt deliverReceipt = ServiceLedgerTradeDelivery.accepted(
                    plan,
                    candidate,
                    delivered,
                    "deliver"
            );
            require(collectReceipt.same(deliverReceipt));
        }
        // Fields stay null for stages not yet reached.
        return new Entry(plan, candidate, delivered, collected);
    }

    private void storeProof(
            Path tradeDirectory,
            String phase,
            ServiceLedgerTradeWire.Verified proof
    ) throws IOException {
        Path directory = tradeDirectory.resolve(phase);
        ensure(directory);
        Path descriptor = directory.resolve("descriptor.json");
        // A descriptor left by an interrupted earlier attempt is kept. The new response must
        // validate against that prior request with the same kind and operation, and a different
        // stored response.json then fails immutable.
        if (Files.exists(descriptor, LinkOption.NOFOLLOW_LINKS)) {
            ServiceLedgerTradeWire.Prepared prior = wire.prepare(
                    joined,
                    revision,
                    read(descriptor, 180224)
            );
            ServiceLedgerTradeWire.Verified priorResult = wire.validate(
                    joined,
                    revision,
                    prior,
                    proof.response()
            );
            require(priorResult.kind.equals(proof.kind)
                    && Objects.equals(priorResult.operation, proof.operation));
        } else {
            immutable(descriptor, proof.requested.descriptor());
        }
        faults.after(phase + "-descriptor-durable");
        immutable(directory.resolve("response.json"), proof.response());
        faults.after(phase + "-response-durable");
        // The "-sealed" marker comes last, so readProof sees the phase only after its descriptor
        // and response are durable.
        immutable(tradeDirectory.resolve(phase + "-sealed"), new byte[]{1});
        faults.after(phase + "-sealed");
    }

    private ServiceLedgerTradeWire.Verified readProof(Path tradeDirectory, String phase)
            throws IOException {
        // Returns null unless the phase marker exists; partial phase directories without it are
        // ignored.
        if (!marker(tradeDirectory.resolve(phase + "-sealed"))) {
            return null;
        }
        Path directory = tradeDirectory.resolve(phase);
        safe(directory);
        ServiceLedgerTradeWire.Prepared expected = wire.prepare(
                joined,
                revision,
                read(
                        directory.resolve("descriptor.json"),
                        180224
                )
        );
        return wire.validate(
                joined,
                revision,
                expected,
                read(
                        directory.resolve("response.json"),
                        180224
                )
        );
    }

    /**
     * A marker must be a regular file containing exactly the single byte 1. With a limit of 1, any
     * longer file fails read's size check.
     */
    private static boolean marker(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        require(Arrays.equals(read(path, 1), new byte[]{1}));
        return true;
    }

    /**
     * The file may be at most length bytes and must pass isHex for that length before it is used
     * as a path segment.
     */
    private static String hexFile(Path path, int length) throws IOException {
        String value = new String(read(path, length), StandardCharsets.US_ASCII);
        require(ServiceSaveProtocol.isHex(value, length));
        return value;
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static void require(boolean ok) throws IOException {
        ServiceLedgerTradeDelivery.require(ok);
    }

    /**
     * An existing path must be a real directory, not a symlink. A new one is created and its
     * parent is fsynced so the entry survives a crash.
     */
    private static void ensure(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            safe(path);
            return;
        }
        Files.createDirectory(path);
        safe(path);
        sync(path.getParent());
    }

    private static void safe(Path path) throws IOException {
        require(!Files.isSymbolicLink(path) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS));
    }

    private static byte[] read(Path path, int limit) throws IOException {
        // Size is checked before opening and again while reading, so a file that grows in between
        // still cannot exceed the limit.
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
                // Written as a subtraction to avoid int overflow. For example, with limit 1 and a
                // first chunk of 1 byte, 0 <= 0 passes, and a second byte would fail.
                require(output.size() <= limit - count);
                output.write(chunk, 0, count);
            }
        }
    }

    /**
     * Write-once: an existing file must already equal expected. A missing file is written
     * atomically, then read back and compared. Any file over 180224 bytes fails the comparison
     * read.
     */
    private static void immutable(Path path, byte[] expected) throws IOException {
        boolean ok = Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                ? Arrays.equals(read(path, 180224), expected)
                : true;
        if (ok && !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            atomic(path, expected);
            ok = Arrays.equals(read(path, 180224), expected);
        }
        require(ok);
    }

    private static void atomic(Path path, byte[] bytes) throws IOException {
        require(!Files.isSymbolicLink(path));
        // The temp file is created in the target's own directory, so ATOMIC_MOVE stays on one
        // filesystem.
        Path temp = Files.createTempFile(path.getParent(), "write-", ".pending");
        try {
            try (FileOutputStream output = new FileOutputStream(temp.toFile())) {
                output.write(bytes);
                // The data is fsynced before the rename, so the name never points at unflushed
                // content.
                output.getFD().sync();
            }
            Files.move(
                    temp,
                    path,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
            sync(path.getParent());
        } finally {
            // After a successful move the temp path no longer exists; this removes it only when
            // writing or moving failed.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Forces the directory itself, so created, renamed or deleted entries are durable.
     */
    private static void sync(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private interface Work<T> {
        T run() throws IOException;
    }

    /**
     * synchronized serializes threads on this instance, and the FileLock on "journal.lock"
     * serializes other processes using the same scope directory. The lock is released after
     * operation returns or throws.
     */
    private synchronized <T> T locked(Work<T> operation) throws IOException {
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

    /**
     * Snapshot of one pending trade. A non-null collected implies delivered, and delivered implies
     * candidate, as checked in readEntry.
     */
    static final class Entry {
        final ServiceLedgerTradeDelivery.Plan plan;
        final ServiceSaveProtocol.CompletedSave candidate;
        final ServiceLedgerTradeWire.Verified delivered;
        final ServiceLedgerTradeWire.Verified collected;

        Entry(
                ServiceLedgerTradeDelivery.Plan plan,
                ServiceSaveProtocol.CompletedSave candidate,
                ServiceLedgerTradeWire.Verified delivered,
                ServiceLedgerTradeWire.Verified collected
        ) {
            this.plan = plan;
            this.candidate = candidate;
            this.delivered = delivered;
            this.collected = collected;
        }
    }

    /**
     * Called with a stage name after each durable step. Throwing IOException aborts the operation
     * at exactly that point, leaving the files written so far on disk.
     */
    interface Faults {
        void after(String point) throws IOException;
    }
}
