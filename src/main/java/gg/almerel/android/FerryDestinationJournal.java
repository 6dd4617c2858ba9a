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
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Destination-side journal of one ferry transfer: the context reply (or the recovery anchor that
 * carries it), the stage and arrive requests prepared before sending with their accepted replies,
 * the latest status, and whether the arrival was admitted and the journal retired. The layout
 * follows FerryDepartureJournal: a digest-named record and a head pointer replaced last.
 */
final class FerryDestinationJournal {
    private static final int LIMIT = 2 * 1024 * 1024;
    /**
     * FileLock is held per JVM, and a second lock on the same file from this process fails instead
     * of waiting. This map gives each journal directory one in-process monitor, so threads queue
     * here before taking the file lock.
     */
    private static final ConcurrentHashMap<String, Object> PROCESS_LOCKS =
            new ConcurrentHashMap<>();

    final String account;
    final String profile;
    final String transfer;
    private final String scope;
    private final Path directory;

    FerryDestinationJournal(
            File noBackup,
            String endpoint,
            String account,
            String profile,
            String transfer
    ) throws IOException {
        require(AccountProtocol.identifier(account)
                && AccountProtocol.identifier(profile)
                && ServiceSaveProtocol.isHex(transfer, 32)
                && endpoint.startsWith("https://"));
        this.account = account;
        this.profile = profile;
        this.transfer = transfer;
        // Each endpoint, account, profile and transfer combination gets its own directory, named
        // by the digest of these values.
        scope = FerryDepartureProtocol.digest(FerryDepartureProtocol.canonical(
                AccountProtocol.map("endpoint", endpoint, "account", account,
                        "profile", profile, "transfer", transfer)));
        Path root = noBackup.toPath().resolve("ferry-destination-v1");
        ensure(root);
        directory = root.resolve(scope);
        ensure(directory);
    }

    // Serialises work within this process and, via a file lock, across processes.
    private <T> T locked(Work<T> work) throws IOException {
        // Paths are normalised so different spellings of the same directory share a monitor.
        synchronized (PROCESS_LOCKS.computeIfAbsent(
                directory.toAbsolutePath().normalize().toString(),
                ignored -> new Object()
        )) {
            safe(directory);
            Path file = directory.resolve("lock");
            if (Files.isSymbolicLink(file)) throw invalid();
            try (FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return work.run();
            }
        }
    }

    State load() throws IOException { return locked(this::read); }

    /** Seeds the journal from the context reply fetched for this begin request. */
    void initialize(FerryDestinationProtocol.Response context,
                    FerryDepartureProtocol.Request begin) throws IOException {
        locked(() -> {
            State state = read();
            require(!state.retired && begin != null && begin.action.equals("begin")
                    && account.equals(begin.account) && profile.equals(begin.profile)
                    && context.request.action.equals("context") && mine(context.request));
            // The context must describe this very begin: its operation and its intent.
            Map<String, Object> result = context.result();
            require(begin.operation.equals(result.get("begin_operation"))
                    && begin.body().get("intent").equals(result.get("intent")));
            // The same context again is a no-op; a different one contradicts the journal.
            if (state.context != null) {
                require(Arrays.equals(state.context.bytes(), context.bytes()));
                return null;
            }
            state.context = context;
            write(state);
            return null;
        });
    }

    /**
     * Seeds the journal from a recovery anchor: its context, and its status accepted as the
     * latest one. Later stage and arrive requests must pass the anchor's mutation check.
     */
    void initialize(FerryRecoveryAnchor anchor) throws IOException {
        locked(() -> {
            State state = read();
            require(!state.retired && account.equals(anchor.account)
                    && profile.equals(anchor.profile) && transfer.equals(anchor.transfer));
            if (state.context != null) {
                require(state.anchor != null && state.anchor.sameOriginalReplies(anchor));
                return null;
            }
            state.context = anchor.context;
            state.anchor = anchor;
            status(state, anchor.status);
            write(state);
            return null;
        });
    }

    /**
     * Records a reply already bound to the context. A stage or arrive reply settles the pending
     * request it answers; a status becomes the latest status. Once the transfer is terminal, only
     * replies reporting the same result are taken, and an identical replay changes nothing.
     */
    void accept(FerryDestinationProtocol.Response response) throws IOException {
        locked(() -> {
            State state = read();
            require(!state.retired && state.context != null && mine(response.request));
            FerryDestinationProtocol.bind(response, state.context);
            boolean changed;
            switch (response.request.action) {
                case "status":
                    changed = status(state, response);
                    break;
                case "stage":
                    require(state.stageRequest != null && Arrays.equals(
                            state.stageRequest.bytes(), response.request.bytes()));
                    changed = state.stage == null;
                    if (changed) {
                        require(state.terminal() == null);
                        state.stage = response;
                    } else {
                        require(state.stage.result().equals(response.result()));
                    }
                    break;
                case "arrive":
                    require(state.arriveRequest != null && Arrays.equals(
                            state.arriveRequest.bytes(), response.request.bytes()));
                    changed = state.arrive == null;
                    FerryDestinationProtocol.Response terminal = state.terminal();
                    require(terminal == null || terminal.result().equals(response.result()));
                    if (changed) state.arrive = response;
                    break;
                default:
                    throw invalid();
            }
            if (changed) write(state);
            return null;
        });
    }

    /**
     * Durably records a stage or arrive request as pending before it is sent, and returns exactly
     * its bytes. The pending request itself may be prepared again; a second stage, a request
     * while another is pending, or any request after a terminal state is refused.
     */
    byte[] prepare(FerryDestinationProtocol.Request request) throws IOException {
        return locked(() -> {
            State state = read();
            require(!state.retired && state.context != null && state.terminal() == null
                    && mine(request)
                    && (request.action.equals("stage") || request.action.equals("arrive")));
            if (state.anchor != null) state.anchor.validateMutation(request);
            FerryDestinationProtocol.Request pending = state.pending();
            if (pending != null) {
                require(Arrays.equals(pending.bytes(), request.bytes()));
                return request.bytes();
            }
            if (request.action.equals("stage")) {
                require(state.stageRequest == null && state.arriveRequest == null);
                state.stageRequest = request;
            } else {
                require(state.arriveRequest == null);
                state.arriveRequest = request;
            }
            write(state);
            return request.bytes();
        });
    }

    /**
     * Retires the journal once the departure journal holds the admitted arrival. The arrival must
     * be the journal's own arrived result; repeating the call is harmless.
     */
    void archiveAfterAdmission(FerryDestinationProtocol.Response terminal) throws IOException {
        locked(() -> {
            State state = read();
            FerryDestinationProtocol.Response mine = state.terminal();
            require(mine != null && "arrived".equals(mine.state)
                    && "arrived".equals(terminal.state) && mine(terminal.request)
                    && mine.result().equals(terminal.result()));
            if (state.retired) return null;
            state.retired = true;
            write(state);
            return null;
        });
    }

    /**
     * The committed initialization, {operation, digest}, from the accepted stage reply or from a
     * status that embeds it; null when there is none.
     */
    static Map<String, Object> initialization(State state) throws IOException {
        Map<String, Object> committed = null;
        if (state.stage != null) {
            committed = state.stage.result();
        } else if (state.status != null && state.status.result().get("initialization") != null) {
            committed = AccountJson.object(state.status.result().get("initialization"));
        }
        return committed == null ? null : AccountProtocol.map(
                "operation", committed.get("operation"), "digest", committed.get("digest"));
    }

    /**
     * Takes a status as the latest one. Once terminal, the result must stay the same: a status
     * confirming an arrive reply becomes the final record, and later ones change nothing.
     */
    private static boolean status(State state, FerryDestinationProtocol.Response response)
            throws IOException {
        require(response.request.action.equals("status"));
        FerryDestinationProtocol.Response terminal = state.terminal();
        if (terminal != null) {
            require(terminal.result().equals(response.result()));
            if (terminal == state.status) return false;
        } else if (state.status != null
                && Arrays.equals(state.status.bytes(), response.bytes())) {
            return false;
        }
        state.status = response;
        return true;
    }

    private boolean mine(FerryDestinationProtocol.Request request) {
        return account.equals(request.account) && profile.equals(request.profile)
                && transfer.equals(request.transfer);
    }

    private State read() throws IOException {
        State state = new State();
        Path pointer = directory.resolve("head");
        if (!Files.exists(pointer, LinkOption.NOFOLLOW_LINKS)) return state;
        String hash = new String(readFile(pointer, 64), StandardCharsets.US_ASCII);
        // Head must hold exactly 64 hex characters, and the record it names must hash back to
        // that value.
        require(ServiceSaveProtocol.isHex(hash, 64));
        byte[] bytes = readFile(directory.resolve(hash + ".json"), LIMIT);
        require(hash.equals(FerryDepartureProtocol.digest(bytes)));
        Map<String, Object> record = AccountJson.object(AccountJson.parseFerryJournal(bytes));
        ServiceSaveProtocol.keys(record, "schema", "scope", "context", "anchor", "stage",
                "arrive", "status", "retired");
        ServiceSaveProtocol.number(record, "schema", 1, 1);
        require(scope.equals(record.get("scope")) && record.get("retired") instanceof Boolean);
        // Every part is rebuilt through the protocol classes and checked against this journal,
        // so a record that breaks the rules below cannot be read back.
        state.context = response(record.get("context"));
        require(state.context != null && state.context.request.action.equals("context")
                && mine(state.context.request));
        if (record.get("anchor") != null) {
            state.anchor = FerryRecoveryAnchor.restore(account, profile,
                    decode(AccountJson.string(record, "anchor")));
            require(transfer.equals(state.anchor.transfer)
                    && Arrays.equals(state.anchor.context.bytes(), state.context.bytes()));
        }
        state.stageRequest = request(record.get("stage"), "stage");
        state.stage = response(record.get("stage"));
        state.arriveRequest = request(record.get("arrive"), "arrive");
        state.arrive = response(record.get("arrive"));
        state.status = response(record.get("status"));
        require(state.status == null || state.status.request.action.equals("status"));
        require(state.arrive == null || "arrived".equals(state.arrive.state));
        for (FerryDestinationProtocol.Response reply
                : new FerryDestinationProtocol.Response[] {state.stage, state.arrive, state.status}) {
            if (reply != null) FerryDestinationProtocol.bind(reply, state.context);
        }
        state.retired = (Boolean) record.get("retired");
        require(!state.retired || state.terminal() != null
                && "arrived".equals(state.terminal().state));
        return state;
    }

    private FerryDestinationProtocol.Request request(Object value, String action)
            throws IOException {
        if (value == null) return null;
        Map<String, Object> pair = AccountJson.object(value);
        ServiceSaveProtocol.keys(pair, "request", "response");
        FerryDestinationProtocol.Request request = FerryDestinationProtocol.Request.restore(
                decode(AccountJson.string(pair, "request")));
        require(request.action.equals(action) && mine(request));
        return request;
    }

    private FerryDestinationProtocol.Response response(Object value) throws IOException {
        if (value == null) return null;
        Map<String, Object> pair = AccountJson.object(value);
        ServiceSaveProtocol.keys(pair, "request", "response");
        if (pair.get("response") == null) return null;
        FerryDestinationProtocol.Request request = FerryDestinationProtocol.Request.restore(
                decode(AccountJson.string(pair, "request")));
        require(mine(request));
        return new FerryDestinationProtocol.Response(request,
                decode(AccountJson.string(pair, "response")));
    }

    private void write(State state) throws IOException {
        byte[] bytes = AccountJson.encodeFerryJournal(AccountProtocol.map(
                "schema", 1L, "scope", scope,
                "context", pair(state.context.request, state.context),
                "anchor", state.anchor == null ? null : encode(state.anchor.bytes()),
                "stage", state.stageRequest == null ? null
                        : pair(state.stageRequest, state.stage),
                "arrive", state.arriveRequest == null ? null
                        : pair(state.arriveRequest, state.arrive),
                "status", state.status == null ? null
                        : pair(state.status.request, state.status),
                "retired", state.retired));
        String hash = FerryDepartureProtocol.digest(bytes);
        Path historical = directory.resolve(hash + ".json");
        // Records are named by their digest, so an existing file must hold exactly these bytes.
        if (Files.exists(historical, LinkOption.NOFOLLOW_LINKS)) {
            require(Arrays.equals(readFile(historical, LIMIT), bytes));
        } else {
            atomic(historical, bytes);
        }
        // The head pointer is replaced last. A crash before this line leaves head naming the
        // previous, still complete record.
        atomic(directory.resolve("head"), hash.getBytes(StandardCharsets.US_ASCII));
    }

    private static Map<String, Object> pair(FerryDestinationProtocol.Request request,
                                            FerryDestinationProtocol.Response response) {
        return AccountProtocol.map("request", encode(request.bytes()),
                "response", response == null ? null : encode(response.bytes()));
    }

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
        if (Files.isSymbolicLink(path)
                || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > limit) {
            throw invalid();
        }
        try (InputStream input = Files.newInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The file may grow after the size check, so the limit is checked while reading.
                if (output.size() > limit - read) throw invalid();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void atomic(Path destination, byte[] value) throws IOException {
        if (Files.isSymbolicLink(destination)) throw invalid();
        Path parent = destination.getParent();
        // The temporary file is created beside the destination so the atomic move stays within one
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

    interface Work<T> { T run() throws IOException; }

    static final class State {
        boolean retired;
        FerryDestinationProtocol.Response context;
        FerryDestinationProtocol.Request stageRequest;
        private FerryRecoveryAnchor anchor;
        private FerryDestinationProtocol.Response stage;
        private FerryDestinationProtocol.Request arriveRequest;
        private FerryDestinationProtocol.Response arrive;
        private FerryDestinationProtocol.Response status;

        /**
         * The accepted reply that ended the transfer: a status reporting arrived or cancelled, or
         * else the arrive reply, which is always an arrival.
         */
        FerryDestinationProtocol.Response terminal() {
            if (status != null && ("arrived".equals(status.state)
                    || "cancelled".equals(status.state))) {
                return status;
            }
            return arrive;
        }

        /** The stage or arrive request prepared but not yet answered, resent first. */
        FerryDestinationProtocol.Request pending() {
            if (terminal() != null) return null;
            if (stageRequest != null && stage == null) return stageRequest;
            if (arriveRequest != null && arrive == null) return arriveRequest;
            return null;
        }
    }
}
