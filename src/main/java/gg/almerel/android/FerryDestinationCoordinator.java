/*
 * Drives one destination-side transfer for a single account and profile through the server and the
 * native save engine. Each step first runs check(), which pins calls to the constructing thread
 * and validates the login, the journal identity and the guard. run() loads the journal and obtains
 * its context from a recovery anchor or the server. It then refreshes status, replays any
 * journaled pending request, and finally produces a save image natively: a stage command on a
 * first transfer, then an arrive command. The journal is reloaded after every accept, and the
 * running flag blocks re-entry while a run is in progress.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

/** Owns one account-scoped destination attempt. */
final class FerryDestinationCoordinator {
    /**
     * Every response must echo the exact request bytes it answers, which send() enforces.
     */
    interface Transport {
        FerryDestinationProtocol.Response send(FerryDestinationProtocol.Request request, AccountProtocol.Login login)
                throws IOException;
    }

    /**
     * External cancellation hook, consulted at the end of every internal check().
     */
    interface Guard {
        void check() throws IOException;
    }

    /**
     * Supplies the generation epoch placed in each native configuration; configuration() rejects
     * any value of zero or less.
     */
    interface Generations {
        long next() throws IOException;
    }

    /**
     * The returned destination is closed by try-with-resources in nativeSave(), and receives a
     * guard so native work can abort through check().
     */
    interface NativeFactory {
        FerryNativeDestination open(Guard guard, byte[] sourceROM, Map<String, Object> context, byte[] baseRam)
                throws IOException;
    }

    /**
     * ARCHIVED comes from a retired journal, and PENDING only from status() with no terminal
     * response yet. terminal() yields ARRIVED for state "arrived" and CANCELLED for any other
     * state.
     */
    enum Phase {
        PENDING,
        ARRIVED_REQUIRES_AUTHORITATIVE_ADMISSION,
        CANCELLED_REQUIRES_SOURCE_REJOIN,
        ARCHIVED
    }

    /**
     * terminal is null for PENDING and otherwise holds the status-confirmed final response.
     */
    static final class Result {
        final Phase phase;
        final FerryDestinationProtocol.Response terminal;

        Result(Phase phase, FerryDestinationProtocol.Response terminal) {
            this.phase = phase;
            this.terminal = terminal;
        }
    }

    private final Guard guard;
    private final Transport transport;
    private final FerryDestinationJournal journal;
    private final FerryDepartureProtocol.Request begin;
    private final AccountProtocol.Login login;
    private final FerryDepartureClient.ROMs roms;
    private final Generations generations;
    private final String profileLabel;
    private final NativeFactory nativeFactory;
    private final boolean nuzlocke;
    private final String transfer;
    /**
     * Captured at construction; check() rejects calls from any other thread.
     */
    private final Thread worker;
    /**
     * Set only by the recovery constructors after delegation, so check() validates against it
     * exactly when begin is null.
     */
    private FerryRecoveryAnchor anchor;
    /**
     * Not volatile; it is only read on the worker thread because check() runs before it.
     */
    private boolean running;

    FerryDestinationCoordinator(Guard guard, Transport transport, FerryDestinationJournal journal,
            FerryDepartureProtocol.Request begin, AccountProtocol.Login login, FerryDepartureClient.ROMs roms,
            Generations generations, String profileLabel) {
        this(guard, transport, journal, begin, login, roms, generations, profileLabel, false);
    }

    FerryDestinationCoordinator(Guard guard, Transport transport, FerryDestinationJournal journal,
            FerryDepartureProtocol.Request begin, AccountProtocol.Login login, FerryDepartureClient.ROMs roms,
            Generations generations, String profileLabel, boolean nuzlocke) {
        // Default factory: a native destination on the native port whose guard delegates to this
        // coordinator's guard.
        this(guard, transport, journal, begin, login, roms, generations, profileLabel,
                (activeGuard, source, configuration, ram) -> new FerryNativeDestination(
                        FerryNativeDestination.nativePort(), activeGuard::check, source, configuration, ram),
                nuzlocke);
    }

    FerryDestinationCoordinator(Guard guard, Transport transport, FerryDestinationJournal journal,
            FerryDepartureProtocol.Request begin, AccountProtocol.Login login, FerryDepartureClient.ROMs roms,
            Generations generations, String profileLabel, NativeFactory nativeFactory) {
        this(guard, transport, journal, begin, login, roms, generations, profileLabel, nativeFactory, false);
    }

    FerryDestinationCoordinator(Guard guard, Transport transport, FerryDestinationJournal journal,
            FerryDepartureProtocol.Request begin, AccountProtocol.Login login, FerryDepartureClient.ROMs roms,
            Generations generations, String profileLabel, NativeFactory nativeFactory, boolean nuzlocke) {
        this.guard = guard;
        this.transport = transport;
        this.journal = journal;
        this.begin = begin;
        this.login = login;
        this.roms = roms;
        this.generations = generations;
        this.profileLabel = profileLabel;
        this.nativeFactory = nativeFactory;
        this.nuzlocke = nuzlocke;
        transfer = journal.transfer;
        worker = Thread.currentThread();
    }

    /** Resumes a transfer identified by a recovery anchor. */
    FerryDestinationCoordinator(Guard guard, Transport transport, FerryDestinationJournal journal,
            FerryRecoveryAnchor anchor, AccountProtocol.Login login, FerryDepartureClient.ROMs roms,
            Generations generations, String profileLabel) {
        // The cast selects the Request overload; with begin null, check() uses the anchor branch,
        // and that only succeeds once anchor is assigned below.
        this(guard, transport, journal, (FerryDepartureProtocol.Request) null, login, roms, generations, profileLabel);
        this.anchor = anchor;
    }

    FerryDestinationCoordinator(Guard guard, Transport transport, FerryDestinationJournal journal,
            FerryRecoveryAnchor anchor, AccountProtocol.Login login, FerryDepartureClient.ROMs roms,
            Generations generations, String profileLabel, boolean nuzlocke) {
        this(guard, transport, journal, (FerryDepartureProtocol.Request) null, login, roms, generations, profileLabel,
                nuzlocke);
        this.anchor = anchor;
    }

    /**
     * Fails through AccountProtocol.require unless the caller is the worker thread, not
     * interrupted, and holding a valid login for the journal's account. The begin request or
     * recovery anchor must also name the journal's account and profile, with either the "begin"
     * action or the journal's transfer.
     */
    private void check() throws IOException {
        AccountProtocol.require(Thread.currentThread() == worker && !Thread.currentThread().isInterrupted()
                && login.valid(AccountTransport.now())
                && login.account.equals(journal.account)
                && (begin != null
                        ? begin.account.equals(journal.account)
                                && begin.profile.equals(journal.profile)
                                && begin.action.equals("begin")
                        : anchor != null
                                && anchor.account.equals(journal.account)
                                && anchor.profile.equals(journal.profile)
                                && anchor.transfer.equals(journal.transfer)));
        guard.check();
    }

    /**
     * Advances the transfer as far as possible, where status() stops after refreshing status.
     */
    Result resume() throws IOException {
        return run(true);
    }

    Result status() throws IOException {
        return run(false);
    }

    private Result run(boolean advance) throws IOException {
        check();
        // Rejects nested calls, for example from a guard or transport calling back into status().
        AccountProtocol.require(!running);
        running = true;
        try {
            FerryDestinationJournal.State local = journal.load();
            // A retired journal answers immediately with its stored terminal response and no
            // network traffic.
            if (local.retired) {
                return new Result(Phase.ARCHIVED, local.terminal());
            }
            // On recovery the anchor seeds the journal's context, so the server context request
            // below is skipped.
            if (local.context == null && anchor != null) {
                journal.initialize(anchor);
                local = journal.load();
            }
            // On a fresh begin the context comes from the server and is journaled together with
            // the begin request.
            if (local.context == null) {
                FerryDestinationProtocol.Response context = send(request("context", Collections.emptyMap()));
                check();
                journal.initialize(context, begin);
                local = journal.load();
            }
            FerryDestinationProtocol.Response context = local.context;
            FerryDestinationProtocol.Response status = send(request("status", Collections.emptyMap()));
            // Status must be bound to the journaled context before the journal accepts it.
            FerryDestinationProtocol.bind(status, context);
            check();
            journal.accept(status);
            local = journal.load();
            if (local.terminal() != null) {
                return terminal(local.terminal());
            }
            if (!advance) {
                return new Result(Phase.PENDING, null);
            }
            // A request journaled before an interrupted send is resent with its original bytes and
            // may already finish the transfer.
            if (local.pending() != null) {
                FerryDestinationProtocol.Response accepted = send(local.pending());
                FerryDestinationProtocol.bind(accepted, context);
                check();
                journal.accept(accepted);
                local = journal.load();
                if (local.terminal() != null) {
                    return terminal(local.terminal());
                }
            }
            Map<String, Object> intent = AccountJson.object(context.result().get("intent"));
            AccountProtocol.Region destination = FerryDepartureProtocol.intent(intent, journal.profile);
            // An intent without a target means a first transfer, which needs an initialization
            // stage before the first candidate.
            boolean first = intent.get("target") == null;
            byte[] rom = roms.read(destination);
            try {
                check();
                FerryDepartureProtocol.destination(rom, destination);
                Map<String, Object> initialization = null;
                FerryDestinationProtocol.Response archive;
                if (first) {
                    // An initialization committed by an earlier run is reused instead of staging
                    // again.
                    Map<String, Object> committed = FerryDestinationJournal.initialization(local);
                    if (committed == null) {
                        // Fresh staging is allowed only while the server reports
                        // awaiting_initialization and no stage request is journaled.
                        AccountProtocol.require("awaiting_initialization".equals(status.result().get("phase"))
                                && local.stageRequest == null);
                        Map<String, Object> intendedSource = AccountJson.object(intent.get("source"));
                        FerryDestinationProtocol.Response source = send(request("download", AccountProtocol.map(
                                "kind", "source", "digest", intendedSource.get("digest"))));
                        Map<String, Object> initializationConfiguration = configuration("fresh", destination);
                        initializationConfiguration.putAll(AccountProtocol.map(
                                "source_rom", intendedSource.get("rom"),
                                "source_digest", intendedSource.get("digest"),
                                "identity_digest", context.result().get("native_identity_digest"),
                                "username", profileLabel));
                        // initialize=true sends a stage command whose base_digest is null; the
                        // accepted stage is then read back from the journal.
                        nativeSave(rom, initializationConfiguration, source.image(), true, null, context);
                        local = journal.load();
                        committed = FerryDestinationJournal.initialization(local);
                        AccountProtocol.require(committed != null);
                    }
                    initialization = AccountProtocol.map(
                            "operation", committed.get("operation"), "digest", committed.get("digest"));
                    // The committed initialization operation and digest ask the server for the
                    // first candidate archive.
                    archive = send(request("first_candidate", AccountProtocol.map(
                            "initialization_operation", committed.get("operation"),
                            "initialization_digest", committed.get("digest"))));
                } else {
                    AccountProtocol.require(local.stageRequest == null);
                    // Later transfers download the candidate archive named by the context's
                    // candidate digest.
                    archive = send(request("download", AccountProtocol.map(
                            "kind", "candidate", "digest", context.result().get("candidate_digest"))));
                }
                check();
                Map<String, Object> successorConfiguration = configuration("successor", destination);
                successorConfiguration.put("digest", archive.result().get("digest"));
                nativeSave(rom, successorConfiguration, archive.image(), false, initialization, context);
                local = journal.load();
                // Accepting the arrive response must leave the journal terminal.
                AccountProtocol.require(local.terminal() != null);
                return terminal(local.terminal());
            } finally {
                if (rom != null) {
                    // The destination ROM is zeroed on every exit path.
                    Arrays.fill(rom, (byte) 0);
                }
            }
        } finally {
            running = false;
        }
    }

    private Map<String, Object> configuration(String mode, AccountProtocol.Region destination)
            throws IOException {
        check();
        // Each call draws a new epoch, so a first transfer uses two, one for "fresh" and one for
        // "successor".
        long epoch = generations.next();
        AccountProtocol.require(epoch > 0);
        Map<String, Object> value = AccountProtocol.map(
                "mode", mode,
                "account", journal.account,
                "profile", journal.profile,
                "transfer", transfer,
                "rom", destination.rom,
                "generation", epoch);
        if (nuzlocke) {
            value.put("nuzlocke", true);
            value.put("rules_version", 1L);
        }
        return value;
    }

    /**
     * Runs the native destination, turns its completed image into a stage or arrive command,
     * journals that command through the seal callback, and only then sends it.
     */
    private void nativeSave(
            byte[] sourceROM, Map<String, Object> context, byte[] sourceArchive,
            boolean initialize, Map<String, Object> initialization,
            FerryDestinationProtocol.Response binding) throws IOException {
        check();
        FerryDestinationProtocol.Request command;
        try (FerryNativeDestination destination = nativeFactory.open(this::check, sourceROM, context, sourceArchive)) {
            ServiceSaveProtocol.CompletedSave completed = destination.run();
            check();
            Map<String, Object> body = AccountProtocol.map(
                    "image", Base64.getEncoder().encodeToString(completed.image()));
            // A stage body gets base_digest null; an arrive body gets the initialization map,
            // which is null on non-first transfers.
            body.put(initialize ? "base_digest" : "initialization", initialize ? null : initialization);
            command = request(initialize ? "stage" : "arrive", body);
            // The callback calls journal.prepare before sealing, so an interruption after this
            // point leaves a pending request that run() replays.
            destination.sealAfterJournal(command.bytes(), bytes -> {
                check();
                return journal.prepare(FerryDestinationProtocol.Request.restore(bytes));
            });
        } finally {
            // The downloaded archive is zeroed even if the native run fails.
            Arrays.fill(sourceArchive, (byte) 0);
        }
        check();
        FerryDestinationProtocol.Response response = send(command);
        FerryDestinationProtocol.bind(response, binding);
        check();
        journal.accept(response);
    }

    private FerryDestinationProtocol.Request request(String action, Map<String, Object> parameters)
            throws IOException {
        // Every request is scoped to the journal's account and profile and this coordinator's
        // transfer.
        return FerryDestinationProtocol.Request.make(
                journal.account, journal.profile, action, transfer, parameters);
    }

    private FerryDestinationProtocol.Response send(FerryDestinationProtocol.Request request) throws IOException {
        check();
        FerryDestinationProtocol.Response response = transport.send(request, login);
        check();
        // Guards against a transport returning a response for a different request.
        AccountProtocol.require(Arrays.equals(request.bytes(), response.request.bytes()));
        return response;
    }

    private Result terminal(FerryDestinationProtocol.Response response) throws IOException {
        check();
        // A terminal reached through a non-status response is confirmed by a fresh status whose
        // result must match exactly; that status is journaled and returned instead.
        if (!response.request.action.equals("status")) {
            FerryDestinationProtocol.Response status = send(request("status", Collections.emptyMap()));
            FerryDestinationProtocol.bind(status, journal.load().context);
            AccountProtocol.require(response.result().equals(status.result()));
            journal.accept(status);
            response = status;
        }
        Phase phase = "arrived".equals(response.state)
                ? Phase.ARRIVED_REQUIRES_AUTHORITATIVE_ADMISSION
                : Phase.CANCELLED_REQUIRES_SOURCE_REJOIN;
        return new Result(phase, response);
    }
}
