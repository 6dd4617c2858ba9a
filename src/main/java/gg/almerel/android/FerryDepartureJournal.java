/*
 * Keeps a crash-tolerant journal of ferry departure requests and responses on disk, one directory
 * per endpoint, account and profile, and rebuilds an in-memory State by replaying it. Each
 * non-private method runs under locked(). The mutating methods read the current journal, check the
 * change through apply() or their own rules, then write a new snapshot named by its digest and
 * point the head file at it. Side files in the same directory hold an arrival record, a
 * regional-policy marker and a cancellation-rejoined marker, which read() folds into State after
 * the replay. adopt() retires the current journal into a history directory before restarting from
 * a recovery anchor.
 */
package gg.almerel.android;

import static gg.almerel.android.AccountProtocol.require;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class FerryDepartureJournal {
    /**
     * Upper bound of 2 MiB on a journal snapshot or history copy read back through readFile.
     */
    private static final int LIMIT = 2 * 1024 * 1024;
    /**
     * Holds one monitor per normalized absolute journal directory, so two instances for the same
     * scope in one process take turns. A FileLock is held for the whole JVM, and a second
     * overlapping lock from the same JVM fails rather than waits, so the file lock alone cannot
     * order threads.
     */
    private static final ConcurrentHashMap<String, Object> PROCESS_LOCKS =
            new ConcurrentHashMap<>();

    final String account;
    final String profile;
    /**
     * Digest of the canonical endpoint, account and profile map. It names the directory and is
     * stored in every snapshot, and read() refuses a snapshot whose scope differs.
     */
    private final String scope;
    private final Path directory;

    FerryDepartureJournal(
            File noBackup,
            String endpoint,
            String account,
            String profile
    ) throws IOException {
        // The account and profile must pass the identifier rule and the endpoint must be https,
        // checked before anything touches the disk.
        require(AccountProtocol.identifier(account)
                && AccountProtocol.identifier(profile)
                && endpoint.startsWith("https://"));
        this.account = account;
        this.profile = profile;
        scope = FerryDepartureProtocol.digest(FerryDepartureProtocol.canonical(
                AccountProtocol.map("endpoint", endpoint, "account", account,
                        "profile", profile)));
        // The shared root is created first, because ensure() creates one level at a time and
        // fsyncs only the parent.
        Path root = noBackup.toPath().resolve("ferry-departure-v1");
        ensure(root);
        directory = root.resolve(scope);
        ensure(directory);
    }

    // Serialises work within this process and, via a file lock, across processes.
    private <T> T locked(Work<T> work) throws IOException {
        // The key is normalized so that two spellings of the same directory share one monitor. The
        // monitor is taken before the file lock, so threads queue in memory rather than on the
        // file.
        synchronized (PROCESS_LOCKS.computeIfAbsent(
                directory.toAbsolutePath().normalize().toString(),
                ignored -> new Object()
        )) {
            // The directory is checked again on every call, so a directory swapped for a symlink
            // after construction is refused.
            safe(directory);
            Path file = directory.resolve("lock");
            if (Files.isSymbolicLink(file)) throw invalid();
            // Try-with-resources releases the lock before closing the channel, and both happen
            // before the monitor is left.
            try (FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return work.run();
            }
        }
    }

    State load() throws IOException { return locked(this::read); }

    /**
     * Returns an empty State when no head exists. Otherwise head must hold a 64-character hex
     * digest, and the snapshot named by it must hash back to that digest before it is parsed.
     */
    private State read() throws IOException {
        State state = new State();
        Path pointer = directory.resolve("head");
        if (!Files.exists(pointer, LinkOption.NOFOLLOW_LINKS)) return state;
        String hash = new String(readFile(pointer, 64),
                StandardCharsets.US_ASCII);
        require(ServiceSaveProtocol.isHex(hash, 64));
        byte[] bytes = readFile(directory.resolve(hash + ".json"), LIMIT);
        require(hash.equals(FerryDepartureProtocol.digest(bytes)));
        Map<String, Object> record = AccountJson.object(
                AccountJson.parseFerryJournal(bytes));
        // Three layouts are accepted: an anchor with schema 2, an anchor without a schema, and
        // neither. Each layout has an exact key set.
        if (record.containsKey("anchor")) {
            if (record.containsKey("schema")) {
                ServiceSaveProtocol.keys(record, "scope", "events", "anchor",
                        "schema");
                ServiceSaveProtocol.number(record, "schema", 2, 2);
            } else {
                ServiceSaveProtocol.keys(record, "scope", "events", "anchor");
            }
            if (record.get("anchor") != null) {
                state.anchor = FerryRecoveryAnchor.restore(account, profile,
                        decode(AccountJson.string(record, "anchor")));
            }
        } else {
            ServiceSaveProtocol.keys(record, "scope", "events");
        }
        require(scope.equals(record.get("scope"))
                && record.get("events") instanceof List);
        List<?> events = (List<?>) record.get("events");
        // At most 128 events. mutate() refuses to add once 128 are stored, and prepareBegin()
        // needs fewer than 127 because it adds two.
        require(events.size() <= 128);
        for (Object value : events) {
            Map<String, Object> event = AccountJson.object(value);
            ServiceSaveProtocol.keys(event, "request", "response");
            FerryDepartureProtocol.Request request =
                    FerryDepartureProtocol.Request.restore(decode(
                            AccountJson.string(event, "request")));
            // A null response marks a request that is still pending.
            FerryDepartureProtocol.Response response = event.get("response")
                    == null ? null : new FerryDepartureProtocol.Response(
                    request, decode(AccountJson.string(event, "response")));
            // Before a quote or a fresh pending begin replaces an earlier begin or adopted anchor,
            // the arrival stored for it is loaded. An admitted arrival clears fenced(), and
            // apply() refuses a quote or begin while the state is fenced, so without this step a
            // journal that moved on after admission could not be replayed.
            if ((request.action.equals("quote")
                    || request.action.equals("begin") && response == null)
                    && (state.begin != null || state.anchor != null)) {
                Path arrivalPath = arrivalPath(state);
                if (Files.exists(arrivalPath, LinkOption.NOFOLLOW_LINKS)) {
                    state.arrival = FerryArrivalRecord.read(
                            readFile(arrivalPath, 65536));
                    bindArrival(state.arrival, state);
                }
            }
            // Replay goes through the same apply() checks as a live change, so a snapshot that
            // breaks the state rules fails to load.
            apply(state, request, response);
            state.events.add(event);
        }
        // After replay, the arrival and rejoin markers for the current operation are attached. The
        // rejoin marker must be exactly the single byte 1.
        if (state.begin != null || state.anchor != null) {
            Path arrivalPath = arrivalPath(state);
            if (Files.exists(arrivalPath, LinkOption.NOFOLLOW_LINKS)) {
                state.arrival = FerryArrivalRecord.read(readFile(
                        arrivalPath, 65536));
                bindArrival(state.arrival, state);
            }
            Path rejoinedPath = directory.resolve(
                    "cancel-rejoined-" + state.operation());
            if (Files.exists(rejoinedPath, LinkOption.NOFOLLOW_LINKS)) {
                require(Arrays.equals(readFile(rejoinedPath, 1),
                        new byte[] { 1 }));
                state.cancellationRejoined = true;
            }
        }
        return state;
    }

    /**
     * An arrival for a begin is keyed by the digest of the begin request bytes, so a different
     * begin never sees another begin's arrival.
     */
    private Path arrivalPath(FerryDepartureProtocol.Request begin) {
        return directory.resolve("arrival-" +
                FerryDepartureProtocol.digest(begin.bytes()) + ".json");
    }

    /**
     * Needs state.begin or state.anchor to be set; a begin takes precedence, and an adopted anchor
     * is keyed by its begin operation.
     */
    private Path arrivalPath(State state) {
        return state.begin != null ? arrivalPath(state.begin)
                : directory.resolve("arrival-adopted-" +
                state.anchor.beginOperation + ".json");
    }

    private static void bindArrival(FerryArrivalRecord record, State state)
            throws IOException {
        if (state.begin != null) record.bindBegin(state.begin);
        else record.bindAnchor(state.anchor);
    }

    /**
     * Replaces the journal with a new recovery anchor. It returns without writing if the stored
     * anchor has the same original replies. If nothing is in flight, the journal must be empty.
     */
    void adopt(FerryRecoveryAnchor next) throws IOException {
        locked(() -> {
            State current = read();
            require(account.equals(next.account)
                    && profile.equals(next.profile));
            if (current.anchor != null && current.anchor.sameOriginalReplies(next)) {
                return null;
            }
            // Moving off an existing departure needs it unfenced and needs a new transfer and
            // operation. The baseline is taken from the admitted arrival, or else from the
            // cancelled intent once the rejoin is recorded.
            if (current.begin != null || current.anchor != null) {
                require(!current.fenced()
                        && !java.util.Objects.equals(current.transfer(),
                            next.transfer)
                        && !java.util.Objects.equals(current.operation(),
                            next.beginOperation));
                final long revision;
                final String region;
                final Map<String, Object> head;
                if (current.arrival != null && current.arrival.admitted) {
                    revision = current.arrival.regionRevision;
                    region = current.arrival.region.wire;
                    head = FerrySourcePreparation.head(
                            current.arrival.receipt);
                } else {
                    require(current.cancellationRejoined
                            && cancelled(current));
                    revision = ServiceSaveProtocol.number(current.intent(),
                            "region_revision", 1, Long.MAX_VALUE);
                    region = AccountJson.string(current.intent(),
                            "source_region");
                    head = AccountJson.object(current.intent().get("source"));
                }
                Map<String, Object> nextIntent = next.intent();
                long nextRevision = ServiceSaveProtocol.number(nextIntent,
                        "region_revision", 1, Long.MAX_VALUE);
                // For example, with a stored revision of 4, a next revision of 5 passes with no
                // more checks, 3 is refused, and 4 must keep the region, campaign and lineage and
                // must not lower the head revision.
                require(nextRevision >= revision);
                if (nextRevision == revision) {
                    Map<String, Object> nextHead =
                            AccountJson.object(nextIntent.get("source"));
                    require(region.equals(nextIntent.get("source_region"))
                            && head.get("campaign")
                            .equals(nextHead.get("campaign"))
                            && head.get("lineage")
                            .equals(nextHead.get("lineage"))
                            && ServiceSaveProtocol.number(nextHead, "revision",
                            1, Long.MAX_VALUE) >= ServiceSaveProtocol.number(
                            head, "revision", 1, Long.MAX_VALUE));
                    // At an equal head revision, the whole head must match.
                    if (head.get("revision").equals(nextHead.get("revision"))) {
                        require(head.equals(nextHead));
                    }
                }
                Path history = directory.resolve("history");
                ensure(history);
                // Head exists here, because a begin or anchor can only have come from a stored
                // snapshot.
                byte[] oldHeadBytes = readFile(directory.resolve("head"), 64);
                String oldHash = new String(oldHeadBytes,
                        StandardCharsets.US_ASCII);
                byte[] oldJournal = readFile(
                        directory.resolve(oldHash + ".json"), LIMIT);
                String name = current.operation() + "-" + oldHash;
                Path historical = history.resolve(name + ".json");
                // A copy left by an earlier interrupted adopt is accepted only if it is
                // byte-identical.
                if (Files.exists(historical, LinkOption.NOFOLLOW_LINKS)) {
                    require(Arrays.equals(readFile(historical, LIMIT),
                            oldJournal));
                } else {
                    atomic(historical, oldJournal);
                }
                byte[] arrivalBytes = current.arrival == null ? null
                        : current.arrival.bytes();
                if (arrivalBytes != null) {
                    atomic(history.resolve(name + ".arrival.json"),
                            arrivalBytes);
                }
                // The retired summary records both digests and the rejoin flag, so the archived
                // pair can be checked later.
                atomic(history.resolve(name + ".retired.json"),
                        AccountJson.encode(AccountProtocol.map(
                                "journal_digest", oldHash,
                                "arrival_digest", arrivalBytes == null ? null
                                        : FerryDepartureProtocol.digest(
                                                arrivalBytes),
                                "cancellation_rejoined",
                                current.cancellationRejoined
                        )));
                // A fresh State drops events, quote, arrival and the rejoin flag. The old arrival
                // and marker files stay on disk under the old operation, which the require above
                // keeps distinct from the new one.
                current = new State();
            } else {
                require(current.events.isEmpty() && current.quote == null
                        && current.arrival == null);
            }
            current.anchor = next;
            write(current);
            return null;
        });
    }

    /**
     * && binds tighter than ||: this is true if the latest response says cancelled, or if the
     * anchor's status says cancelled.
     */
    private static boolean cancelled(State state) {
        return state.latest != null && "cancelled".equals(state.latest.state)
                || state.anchor != null
                && "cancelled".equals(state.anchor.status.state);
    }

    /**
     * Records that play rejoined the source after a cancellation. It does nothing if the state is
     * not cancelled or the rejoin is already recorded. The login must be valid now, and the
     * bootstrap result must carry a snapshot and not be in trade recovery.
     */
    void finishCancellationRejoin(AccountProtocol.Joined joined,
                                  AccountProtocol.Login login,
                                  SaveBootstrapProtocol.Result result)
            throws IOException {
        locked(() -> {
            State state = read();
            if (!cancelled(state) || state.cancellationRejoined) return null;
            require(!state.fenced() && joined.valid(login,
                    AccountTransport.now())
                    && account.equals(login.account)
                    && profile.equals(joined.profile.id) && result != null
                    && result.snapshot != null
                    && result.state != SaveBootstrapProtocol.State
                    .TRADE_RECOVERY);
            Map<String, Object> intent = state.intent();
            Map<String, Object> head = AccountJson.object(intent.get("source"));
            // The joined profile's region and revision must equal the intent's. The revision is
            // compared as a Long against the parsed value.
            require(joined.profile.region.wire.equals(
                    intent.get("source_region"))
                    && Long.valueOf(joined.profile.regionRevision).equals(
                    intent.get("region_revision"))
                    && result.snapshot.scope.equals(
                    joined.saveScopeKey()));
            ServiceSaveProtocol.Receipt receipt =
                    ServiceSaveProtocol.Receipt.read(
                            result.snapshot.receipt());
            // The receipt's head must equal the intent's source, and the receipt digest must match
            // the snapshot image, before the marker is written.
            require(head.equals(FerrySourcePreparation.head(receipt))
                    && receipt.player.equals(profile)
                    && receipt.account.equals(joined.authorityAccount)
                    && receipt.digest.equals(SaveBootstrapProtocol.sha(
                            result.snapshot.image())));
            atomic(directory.resolve("cancel-rejoined-" + state.operation()),
                    new byte[] { 1 });
            return null;
        });
    }

    /**
     * Reports the marker set by retainArrival() and finishArrivalAdmission(). No method here
     * deletes it, so once set it stays set.
     */
    boolean requiresRegionalPolicy() throws IOException {
        return locked(() -> {
            Path marker = directory.resolve("regional-policy-required");
            if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return false;
            require(Arrays.equals(readFile(marker, 1), new byte[]{1}));
            return true;
        });
    }

    /**
     * Stores an arrival that is not yet admitted for the current begin or anchor. A second call is
     * accepted only if its context and terminal results match the stored one, and that call leaves
     * the stored arrival as it is.
     */
    void retainArrival(FerryArrivalRecord arrival) throws IOException {
        locked(() -> {
            State state = read();
            require(state.begin != null || state.anchor != null);
            bindArrival(arrival, state);
            require(!arrival.admitted);
            if (state.arrival != null) {
                require(state.arrival.context.result()
                        .equals(arrival.context.result())
                        && state.arrival.terminal.result()
                        .equals(arrival.terminal.result()));
                return null;
            }
            // The marker is written before the arrival, so an interrupted call leaves the marker
            // without the arrival, never the reverse.
            atomic(directory.resolve("regional-policy-required"),
                    new byte[] { 1 });
            atomic(arrivalPath(state), arrival.bytes());
            return null;
        });
    }

    /**
     * Upgrades the stored arrival to admitted after binding it to the bootstrap. Because fenced()
     * is false once the arrival is admitted, quotes, begins and adopt() become possible again.
     */
    void finishArrivalAdmission(FerryArrivalRecord admitted,
                                AccountProtocol.Joined joined,
                                AccountProtocol.Login login,
                                SaveBootstrapProtocol.Result bootstrap)
            throws IOException {
        locked(() -> {
            State state = read();
            require(state.arrival != null
                    && state.arrival.context.result()
                    .equals(admitted.context.result())
                    && state.arrival.terminal.result()
                    .equals(admitted.terminal.result()));
            bindArrival(admitted, state);
            admitted.bindBootstrap(joined, login, bootstrap);
            atomic(directory.resolve("regional-policy-required"),
                    new byte[] { 1 });
            // A new record is written with the admitted flag set, and it replaces the pending
            // arrival at the same path.
            atomic(arrivalPath(state),
                    new FerryArrivalRecord(admitted.context,
                            admitted.terminal, true).bytes());
            return null;
        });
    }

    void prepare(FerryDepartureProtocol.Request request) throws IOException {
        mutate(request, null);
    }

    /**
     * Journals a quote response and the pending begin built from it in one snapshot. The two
     * intents must be equal, and there must be room for two events.
     */
    void prepareBegin(FerryDepartureProtocol.Request begin,
                      FerryDepartureProtocol.Response quote)
            throws IOException {
        locked(() -> {
            State state = read();
            require(!state.fenced() && state.events.size() < 127
                    && begin.action.equals("begin")
                    && quote.request.action.equals("quote")
                    && begin.account.equals(quote.request.account)
                    && begin.profile.equals(quote.request.profile)
                    && begin.body().get("intent").equals(
                        quote.result().get("intent")));
            // A stored anchor can be dropped only when it is no longer fenced, which means
            // cancelled or admitted. The old events go with it, so the next snapshot has no
            // anchor.
            if (state.anchor != null) {
                require(!state.fenced());
                state.anchor = null;
                state.events.clear();
                state.begin = null;
                state.cancel = null;
                state.latest = null;
                state.arrival = null;
            }
            // A begin may not reuse the operation of any request still in the journal.
            for (Object value : state.events) {
                Map<String, Object> event = AccountJson.object(value);
                FerryDepartureProtocol.Request prior =
                        FerryDepartureProtocol.Request.restore(decode(
                                AccountJson.string(event, "request")));
                require(!Objects.equals(prior.operation, begin.operation));
            }
            // The quote goes in first, so apply() can check the begin's intent against
            // state.quote.
            apply(state, quote.request, quote);
            state.events.add(AccountProtocol.map(
                    "request", encode(quote.request.bytes()),
                    "response", encode(quote.bytes())));
            apply(state, begin, null);
            state.events.add(AccountProtocol.map(
                    "request", encode(begin.bytes()), "response", null));
            write(state);
            return null;
        });
    }

    void accept(FerryDepartureProtocol.Response response) throws IOException {
        mutate(response.request, response);
    }

    /**
     * An identical request and response pair already in the journal is a no-op, so a retried call
     * is harmless. A new pending request may not share its operation with another pending one.
     */
    private void mutate(FerryDepartureProtocol.Request request,
                        FerryDepartureProtocol.Response response)
            throws IOException {
        locked(() -> {
            State state = read();
            Map<String, Object> event = AccountProtocol.map(
                    "request", encode(request.bytes()), "response",
                    response == null ? null : encode(response.bytes()));
            if (state.events.contains(event)) return null;
            require(state.events.size() < 128);
            if (response == null) {
                for (Object value : state.events) {
                    Map<String, Object> prior = AccountJson.object(value);
                    if (prior.get("response") != null) continue;
                    FerryDepartureProtocol.Request operation =
                            FerryDepartureProtocol.Request.restore(decode(
                                    AccountJson.string(prior, "request")));
                    require(!Objects.equals(operation.operation,
                            request.operation));
                }
            }
            apply(state, request, response);
            state.events.add(event);
            write(state);
            return null;
        });
    }

    /**
     * The state machine shared by replay and live changes. A pending begin starts a departure and
     * clears the earlier cancel, latest and arrival. Any other pending request is taken as a
     * cancel and needs a fenced state. A response other than a quote must be bound to the current
     * begin or anchor.
     */
    private void apply(State state,
                       FerryDepartureProtocol.Request request,
                       FerryDepartureProtocol.Response response)
            throws IOException {
        require(account.equals(request.account)
                && profile.equals(request.profile));
        if (response == null) {
            if (request.action.equals("begin")) {
                require(!state.fenced() && state.anchor == null);
                if (state.quote != null) {
                    require(request.body().get("intent").equals(
                            state.quote.result().get("intent")));
                }
                state.begin = request;
                state.cancel = null;
                state.latest = null;
                state.arrival = null;
            } else {
                // Only one pending cancel is allowed, and it must target the anchor's operation or
                // the stored begin.
                require(state.fenced() && state.cancel == null);
                if (state.anchor != null) {
                    state.anchor.validateCancel(request);
                } else {
                    require(FerryDepartureProtocol.cancels(request, state.begin));
                }
                state.cancel = request;
            }
            return;
        }
        // A quote is only taken while unfenced, so it cannot change what an in-flight departure
        // was based on.
        if (request.action.equals("quote")) {
            require(!state.fenced());
            state.quote = response;
            return;
        }
        require((state.begin != null || state.anchor != null)
                && state.fenced());
        if (state.anchor != null) {
            FerryDepartureProtocol.boundToAnchor(response, state.anchor);
        } else {
            FerryDepartureProtocol.boundToBegin(response, state.begin);
        }
        if (request.action.equals("begin")) require(state.cancel == null);
        // A cancel response must answer the exact cancel request that is pending, byte for byte.
        if (request.action.equals("cancel")) {
            require(state.cancel != null
                    && Arrays.equals(request.bytes(), state.cancel.bytes()));
        }
        require(request.action.equals("begin")
                || request.action.equals("status")
                || request.action.equals("cancel"));
        // For example, after a pending begin, fenced() is true. A status response whose state is
        // cancelled makes it false again.
        state.latest = response;
    }

    /**
     * Always writes schema 2. The snapshot goes in before head is switched, so head never names a
     * missing file. Earlier snapshots are left in place.
     */
    private void write(State state) throws IOException {
        byte[] bytes = AccountJson.encodeFerryJournal(AccountProtocol.map(
                "schema", 2L, "scope", scope,
                "events", state.events, "anchor", state.anchor == null ? null
                        : encode(state.anchor.bytes())));
        String hash = FerryDepartureProtocol.digest(bytes);
        Path historical = directory.resolve(hash + ".json");
        // Identical content gives the same name, so an existing file must hold exactly these
        // bytes.
        if (Files.exists(historical, LinkOption.NOFOLLOW_LINKS)) {
            require(Arrays.equals(readFile(historical, LIMIT), bytes));
        } else {
            atomic(historical, bytes);
        }
        atomic(directory.resolve("head"),
                hash.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Malformed Base64 becomes the same integrity error as every other failure.
     */
    private static byte[] decode(String encoded) throws IOException {
        try { return Base64.getDecoder().decode(encoded); }
        catch (IllegalArgumentException exception) { throw invalid(); }
    }

    private static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static IOException invalid() {
        return new IOException("Ferry recovery data needs attention. " +
                "Source play remains stopped.");
    }

    private static void safe(Path path) throws IOException {
        if (Files.isSymbolicLink(path)
                || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw invalid();
        }
    }

    /**
     * After a new directory is created, its parent is fsynced so the new entry survives a crash.
     * An existing entry must be a real directory.
     */
    private static void ensure(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            safe(path);
            return;
        }
        Files.createDirectory(path);
        sync(path.getParent());
    }

    /**
     * Refuses symlinks, non-regular files and files over the limit. The limit is also enforced
     * while reading, in case the file grows.
     */
    private static byte[] readFile(Path path, int limit) throws IOException {
        if (Files.isSymbolicLink(path)
                || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > limit) {
            throw invalid();
        }
        try (InputStream input = Files.newInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Comparing with limit - read avoids overflow. For example, with limit 64, 60
                // bytes held and 8 read, 60 > 56 fails.
                if (output.size() > limit - read) throw invalid();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void atomic(Path destination, byte[] value)
            throws IOException {
        if (Files.isSymbolicLink(destination)) throw invalid();
        Path parent = destination.getParent();
        // The temporary file is made in the target directory so the rename can be atomic.
        Path temporary = Files.createTempFile(parent, "write-", ".pending");
        try {
            try (FileOutputStream output =
                         new FileOutputStream(temporary.toFile())) {
                output.write(value);
                // The data is fsynced before the rename and the directory after it, so a crash
                // leaves either the old file or the complete new one.
                output.getFD().sync();
            }
            Files.move(temporary, destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            sync(parent);
        } finally {
            // After a successful move the temporary file is gone, so this removes it only when the
            // write or the move failed.
            Files.deleteIfExists(temporary);
        }
    }

    private static void sync(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path,
                StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    interface Work<T> { T run() throws IOException; }

    /**
     * The result of replaying one journal. events holds the stored event maps that write()
     * serializes again; latest is the newest begin, status or cancel response; cancel is the
     * cancel request recorded since the last begin.
     */
    static final class State {
        final List<Object> events = new ArrayList<>();
        FerryDepartureProtocol.Request begin;
        FerryDepartureProtocol.Request cancel;
        FerryDepartureProtocol.Response quote;
        FerryDepartureProtocol.Response latest;
        FerryRecoveryAnchor anchor;
        FerryArrivalRecord arrival;
        boolean cancellationRejoined;

        /**
         * True while a departure is in flight: a begin or anchor exists, neither the latest
         * response nor the anchor status is cancelled, and no admitted arrival is present.
         */
        boolean fenced() {
            return (begin != null || anchor != null)
                    && (latest == null
                    || !"cancelled".equals(latest.state))
                    && (anchor == null
                    || !"cancelled".equals(anchor.status.state))
                    && (arrival == null || !arrival.admitted);
        }

        String operation() {
            return begin != null ? begin.operation
                    : anchor == null ? null : anchor.beginOperation;
        }

        /**
         * A transfer on the anchor takes precedence over the latest response's.
         */
        String transfer() {
            return anchor != null ? anchor.transfer
                    : latest == null ? null : latest.transfer;
        }

        /**
         * Needs a begin or an anchor; with neither, the anchor dereference fails.
         */
        Map<String, Object> intent() throws IOException {
            return begin != null
                    ? AccountJson.object(begin.body().get("intent"))
                    : anchor.intent();
        }

        /**
         * Returns the request to resend: the cancel recorded since the last begin if there is one,
         * otherwise the begin.
         */
        FerryDepartureProtocol.Request retry() {
            return cancel == null ? begin : cancel;
        }
    }
}
