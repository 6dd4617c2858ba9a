/*
 * Coordinates ledger-backed Pokémon trades for the active profile. It accepts picker, ask, accept,
 * cancel and recover commands from an AndroidTradeSession, runs one flow at a time, and polls the
 * ledger through tick while idle. Each flow is a chain of futures. Blocking work runs through io
 * on the host's I/O callback and resumes on host.serial, so every field update happens inside
 * serial callbacks. State that flows pass along is kept in fields: the held baseline, the current
 * preparation, the request proof and the recovery lease. Two on-disk journals, created once by
 * initialize, record signed operations and delivery plans so that recover, cancel and tick can
 * resume an interrupted trade.
 */
package gg.almerel.android;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Coordinates ledger-backed trades for the active profile. */
final class ProfileTradeCoordinator implements AndroidTradeSession.Ports {
    /**
     * Callbacks the coordinator drives. serial runs a callback on the thread where coordinator
     * fields change, io runs a blocking callback, and later runs a callback after a delay. The
     * remaining methods capture, stage, apply and finish native save state for a trade.
     */
    interface Host {
        AndroidTradeSession.Scope currentScope();
        void serial(Runnable action);
        void io(Runnable action);
        void later(long milliseconds, Runnable action);
        /**
         * Callers pass the token of any baseline already held, or null. advancePreparation passes
         * retainedOnly as true whenever a baseline is already held.
         */
        CompletableFuture<Baseline> baseline(String waitToken, boolean retainedOnly);
        /**
         * May complete with null; advancePreparation treats null as a reason to cancel the
         * preparation instead of failing.
         */
        CompletableFuture<Baseline> retainedBaseline(ServiceSaveProtocol.Receipt target);
        /**
         * Used by exchange when the held baseline does not match the debt's baseline, to rebuild
         * one from the receipt and image the ledger returned.
         */
        CompletableFuture<Baseline> recoverBaseline(
                ServiceSaveProtocol.Receipt receipt,
                byte[] image,
                ServiceLedgerTradeWire.Verified recovery);
        /**
         * The returned bytes are the host's own selection, which delivery.validate checks against
         * the proof and the baseline image before a plan is sealed.
         */
        CompletableFuture<byte[]> stage(Baseline baseline, ServiceLedgerTradeWire.Verified debt);
        CompletableFuture<Void> releaseUnsent(Baseline baseline);
        /**
         * Called on every step through live(); an IOException here becomes a CompletionException
         * and fails the flow in progress.
         */
        Live capture() throws IOException;
        List<Nearby> nearby();
        /**
         * The digest passed in is the plan digest that stageAndApply sealed in the delivery
         * journal before this call.
         */
        CompletableFuture<ServiceSaveProtocol.CompletedSave> apply(Baseline baseline, String deliveryDigest);
        CompletableFuture<Void> completeExchange(
                Baseline baseline,
                ServiceSaveProtocol.CompletedSave accepted,
                ServiceLedgerTradeWire.Verified collected);
        CompletableFuture<Void> completeRecovered(
                ServiceSaveProtocol.Receipt accepted,
                byte[] image,
                ServiceLedgerTradeWire.Verified proof);
        void retireNative();
        /**
         * Read once per coordinator in initialize; an IOException there also falls back to an
         * empty map, so species labels then use the numeric fallback.
         */
        default Map<String, Object> displayNames() throws IOException {
            return java.util.Collections.emptyMap();
        }
        /**
         * Unless a host overrides this, evolutionChoice fails with this IOException whenever the
         * service reports evolution support and the ROM negotiates evolution.
         */
        default CompletableFuture<byte[]> evolutionPreview(
                Baseline baseline, byte[] targetImage, List<Map<String, Object>> moveChoices) {
            CompletableFuture<byte[]> future = new CompletableFuture<>();
            future.completeExceptionally(new IOException("Native evolution preview unavailable."));
            return future;
        }
        /**
         * Receives every unwrapped failure that failure() turns into an update, before it is
         * mapped to a page.
         */
        default void diagnosticFailure(Throwable failure) {
        }
    }

    /**
     * Reports whether the ledger service supports trade evolution; evolutionCapability caches the
     * first successful answer for the coordinator's lifetime.
     */
    interface EvolutionCapability {
        boolean fetch() throws IOException;
    }

    /**
     * Snapshot of the joined account, login, credential revision, scope, accepted head receipt and
     * save session. live() builds a new one for each step, so a later step never reuses stale
     * credentials.
     */
    static final class Live {
        final AccountProtocol.Joined joined;
        final AccountProtocol.Login login;
        final long credentialRevision;
        final AndroidTradeSession.Scope scope;
        final ServiceSaveProtocol.Receipt head;
        final String saveSession;

        Live(AccountProtocol.Joined joined, AccountProtocol.Login login, long credentialRevision,
                AndroidTradeSession.Scope scope, ServiceSaveProtocol.Receipt head, String saveSession)
                throws IOException {
            this.joined = Objects.requireNonNull(joined);
            this.login = Objects.requireNonNull(login);
            this.credentialRevision = credentialRevision;
            this.scope = Objects.requireNonNull(scope);
            this.head = head;
            this.saveSession = saveSession;
            // The scope must agree with the joined profile on account, profile id, ROM and region
            // revision. The campaign is taken from the head when one is present and from the
            // profile otherwise, and any mismatch fails through require.
            require(credentialRevision == scope.credentialRevision
                    && scope.account.equals(joined.authorityAccount)
                    && scope.profile.equals(joined.profile.id)
                    && scope.rom.equals(joined.profile.rom)
                    && scope.regionRevision == joined.profile.regionRevision
                    && scope.campaign.equals(head == null ? joined.profile.campaign : head.campaign));
            if (head != null) {
                head.bind(joined);
            }
            // Null means no save session is live. advancePreparation, handleWork and
            // resolvePending treat that case as a reason to cancel rather than continue, and a
            // non-null value must be 32 hex characters.
            require(saveSession == null || ServiceSaveProtocol.isHex(saveSession, 32));
        }
    }

    /**
     * Validated snapshot of one save: header packet, 131,072-byte image, 600-byte party and the
     * receipt they must match. Accessors return clones, so a caller's changes never reach the held
     * copy.
     */
    static final class Baseline {
        final String token;
        final ServiceSaveProtocol.Receipt receipt;
        final long generation;
        final long frame;
        final int count;
        private final byte[] packet;
        private final byte[] image;
        private final byte[] party;

        Baseline(String token, byte[] packet, byte[] image, ServiceSaveProtocol.Receipt receipt)
                throws IOException {
            require(ServiceSaveProtocol.isHex(token, 32));
            this.token = token;
            this.receipt = Objects.requireNonNull(receipt);
            // The header is parsed with a 16,384-byte limit, and the listed names are passed to
            // keys before any value is read.
            Map<String, Object> header = ServiceSaveProtocol.object(packet, 16_384);
            ServiceLedgerTradeWire.keys(header, "schema", "generation", "cartridge", "frame", "rom",
                    "lineage", "counter", "digest", "count", "party", "account", "player", "campaign");
            // Schema must be exactly 1, and re-serialising the parsed header must reproduce the
            // packet byte for byte, so only the canonical encoding is accepted.
            require(ServiceSaveProtocol.number(header, "schema", 1, 1) == 1
                    && java.util.Arrays.equals(ServiceSaveProtocol.json(header), packet));
            generation = ServiceSaveProtocol.number(header, "generation", 1, Long.MAX_VALUE);
            frame = ServiceSaveProtocol.number(header, "frame", 1, Long.MAX_VALUE);
            // Bounded to 0..6 before the int cast, matching six 100-byte party slots. A count of 0
            // makes localPicker fail with EMPTY_PARTY.
            count = (int) ServiceSaveProtocol.number(header, "count", 0, 6);
            String cartridge = AccountJson.string(header, "cartridge");
            // The UUID round trip accepts only the canonical lowercase hyphenated form; an
            // uppercase cartridge id parses but fails the equals check.
            require(UUID.fromString(cartridge).toString().equals(cartridge));
            // Each identity field in the header must equal the receipt's. The counter is checked
            // inside the unsigned 32-bit range 0..0xffffffff.
            require(receipt.account.equals(header.get("account"))
                    && receipt.player.equals(header.get("player"))
                    && receipt.campaign.equals(header.get("campaign"))
                    && receipt.rom.equals(header.get("rom"))
                    && receipt.lineage.equals(header.get("lineage"))
                    && receipt.digest.equals(header.get("digest"))
                    && receipt.counter == ServiceSaveProtocol.number(header, "counter", 0, 0xffff_ffffL));
            // The image must be exactly 128 KiB and hash to the receipt digest, which ties the
            // image to the header through the receipt.
            require(image.length == 131_072 && SaveBootstrapProtocol.sha(image).equals(receipt.digest));
            // Decoded with bytes(), so the party field must be canonical Base64 of exactly 600
            // bytes. Slot n occupies bytes n*100 to n*100+100.
            party = bytes(header, "party", 600);
            this.packet = packet.clone();
            this.image = image.clone();
        }

        byte[] image() {
            return image.clone();
        }

        byte[] packet() {
            return packet.clone();
        }

        byte[] party() {
            return party.clone();
        }
    }

    /**
     * Preview of a nearby peer. Row lists are copied into unmodifiable lists, so later changes by
     * the host are not seen.
     */
    static final class Nearby {
        final AndroidTradeSession.Peer peer;
        final List<String> party;
        final List<String> partyDetails;

        Nearby(AndroidTradeSession.Peer peer, List<String> party, List<String> partyDetails) {
            this.peer = Objects.requireNonNull(peer);
            this.party = copyRows(party);
            this.partyDetails = copyRows(partyDetails);
        }

        private static List<String> copyRows(List<String> rows) {
            // Null or more than six rows is rejected with IllegalArgumentException, matching the
            // six-slot party limit.
            if (rows == null || rows.size() > 6) {
                throw new IllegalArgumentException("Invalid peer preview");
            }
            return java.util.Collections.unmodifiableList(new ArrayList<>(rows));
        }
    }

    private final Host host;
    private final File noBackup;
    private final ServiceLedgerTradeWire wire;
    private final ServiceLedgerTradeClient client;
    private final ServiceLedgerTradeDelivery delivery;
    private final TradeCoordinatorCommands commands;
    private final EvolutionCapability evolutionCapability;
    /**
     * Shared by every ledger request this coordinator makes; active from construction until retire
     * turns it off.
     */
    private final AccountRequestGate gate = new AccountRequestGate();
    /**
     * Null until initialize first runs. The journal records the signed operation that is in flight
     * so that resolvePending can replay or resolve it.
     */
    private LedgerTradeJournal journal;
    /**
     * Null until initialize first runs. It holds the delivery plan, candidate save and the
     * delivered and collected proofs of the current exchange.
     */
    private LedgerTradeDeliveryJournal deliveryJournal;
    private AndroidTradeSession session;
    /**
     * Scope of the flow in progress. check() throws CONNECTION when a step runs under a different
     * scope.
     */
    private AndroidTradeSession.Scope owner;
    /**
     * Baseline the current flow has reserved. release(), collectRecovered and finishCandidate
     * clear it once the host no longer needs it.
     */
    private Baseline held;
    private AndroidTradeSession.Picker picker;
    /**
     * Last preparation object returned by the ledger. Each ready, inspect or cancel reply replaces
     * it, and release() clears it.
     */
    private Map<String, Object> preparation;
    private ServiceLedgerTradeWire.Verified requestProof;
    /**
     * Session returned by begin_recovery. While it is set, sendPrepared and query send it instead
     * of the live save session.
     */
    private String recoveryLease;
    /**
     * Null until the capability is first fetched successfully; a failed fetch leaves it null so
     * the next call retries.
     */
    private Boolean evolutionAvailable;
    private boolean retired;
    /**
     * Set while a flow or poll runs. execute and socialBaseline re-queue in 40 ms steps, and
     * socialRelease waits in 50 ms steps, until it clears.
     */
    private boolean busy;
    /**
     * Read by ordinaryPlayAllowed. Starting a command clears it, and a release or a finished
     * exchange sets it.
     */
    private boolean ordinaryAllowed;
    private boolean entryRecoveryRequired;
    private boolean socialMode;
    private Map<String, Object> displayNames = java.util.Collections.emptyMap();
    /**
     * Maps each peer Pokémon reference from the last picker to "species:level". remote() rebuilds
     * it, and ask compares it with the decoded quote.
     */
    private final Map<String, String> remoteIdentity = new HashMap<>();
    /**
     * Presentation id the current updates are tagged with. A command sets it, and incoming()
     * replaces it when it opens a card.
     */
    private String presentation;

    ProfileTradeCoordinator(Host host, File noBackup) {
        // Defaults: a new wire, delivery and commands object. The null client is replaced by one
        // built around the same wire.
        this(host, noBackup, new ServiceLedgerTradeWire(), null, new ServiceLedgerTradeDelivery(),
                new TradeCoordinatorCommands());
    }

    ProfileTradeCoordinator(
            Host host, File noBackup, ServiceLedgerTradeWire wire, ServiceLedgerTradeClient client,
            ServiceLedgerTradeDelivery delivery, TradeCoordinatorCommands commands) {
        // Uses the network probe fetchEvolutionCapability unless a caller supplies its own
        // capability source.
        this(host, noBackup, wire, client, delivery, commands,
                ProfileTradeCoordinator::fetchEvolutionCapability);
    }

    ProfileTradeCoordinator(
            Host host, File noBackup, ServiceLedgerTradeWire wire, ServiceLedgerTradeClient client,
            ServiceLedgerTradeDelivery delivery, TradeCoordinatorCommands commands,
            EvolutionCapability evolutionCapability) {
        this.host = Objects.requireNonNull(host);
        this.noBackup = Objects.requireNonNull(noBackup);
        this.wire = wire;
        // A null client is built from the same wire instance, so queries and mutations share one
        // encoder.
        this.client = client == null ? new ServiceLedgerTradeClient(wire) : client;
        this.delivery = delivery;
        this.commands = commands;
        this.evolutionCapability = Objects.requireNonNull(evolutionCapability);
        // The gate starts active; only retire deactivates it.
        gate.setActive(true);
    }

    CompletableFuture<Void> retainDelivery(ServiceSaveProtocol.CompletedSave accepted) {
        // Seals the accepted save as the candidate of the stored delivery plan. It fails when
        // initialize has not yet created the journals or when no plan is stored.
        return io(() -> {
            require(deliveryJournal != null);
            LedgerTradeDeliveryJournal.Entry entry = deliveryJournal.load();
            require(entry != null);
            deliveryJournal.sealCandidate(entry.plan, accepted);
            return null;
        });
    }

    void attachSession(AndroidTradeSession session) {
        // Only one session may ever be attached; tick does nothing until one is.
        if (this.session != null) {
            throw new IllegalStateException("Trade UI already attached");
        }
        this.session = Objects.requireNonNull(session);
    }

    boolean ordinaryPlayAllowed() {
        // Ordinary play needs a live coordinator outside a social session, after a release or a
        // finished exchange has set ordinaryAllowed.
        return !retired && !socialMode && ordinaryAllowed;
    }

    boolean nativeEntryRequiredForRecovery() {
        // True when tick has found journal entries, open work or a preparation, and no release or
        // finished exchange has re-allowed ordinary play since.
        return !retired && !ordinaryAllowed && entryRecoveryRequired;
    }

    @Override public AndroidTradeSession.Scope currentScope() {
        // Returns null after retire, which makes current() and check() fail for every scope from
        // then on.
        return retired ? null : host.currentScope();
    }

    @Override public void retire(AndroidTradeSession.Scope expected, String presentation) {
        // Retirement is permanent. Later commands get CONNECTION, and the gate stops admitting
        // requests.
        retired = true;
        gate.setActive(false);
        // Native state is retired only if the caller's expected scope is still the host's current
        // one.
        if (expected != null && expected.equals(host.currentScope())) {
            host.retireNative();
        }
    }

    @Override public void execute(AndroidTradeSession.Command command,
            AndroidTradeSession.Completion done) {
        // Moves the command onto the serial thread before any state is read.
        host.serial(() -> executeWhenIdle(command, done));
    }

    private void executeWhenIdle(AndroidTradeSession.Command command,
            AndroidTradeSession.Completion done) {
        // A command from an old scope is answered at once with a CONNECTION recovery update and
        // never starts work.
        if (!current(command.scope)) {
            done.complete(AndroidTradeSession.Update.recovery(command.scope, command.presentation,
                    AndroidTradeSession.Failure.CONNECTION));
            return;
        }
        // Another flow owns the shared fields, so this command retries every 40 ms until busy
        // clears; the scope is checked again on each retry.
        if (busy) {
            host.later(40, () -> executeWhenIdle(command, done));
            return;
        }
        // Claims the coordinator before any asynchronous step. ordinaryAllowed is cleared and
        // stays cleared until release or completion sets it again.
        busy = true;
        ordinaryAllowed = false;
        owner = command.scope;
        presentation = command.presentation;
        CompletableFuture<AndroidTradeSession.Update> work;
        try {
            // initialize runs first so the journals exist before any branch loads them. The scope
            // is checked again after it, because initialize may hop threads.
            work = initialize().thenCompose(ignored -> {
                check(command.scope);
                switch (command.operation) {
                    case LOCAL_SAVE: return localPicker(command);
                    case ASK: return ask(command);
                    case ACCEPT: return accept(command);
                    case DECLINE: case CANCEL_REQUEST: case CANCEL_UNSENT: return cancel(command);
                    case RECOVER: return recover(command.scope, command.presentation);
                    default: return failed(new IOException("Unknown trade action."));
                }
            });
        } catch (Exception exception) {
            work = failed(exception);
        }
        work.whenComplete((update, failure) -> {
            if (failure == null) {
                busy = false;
                done.complete(update);
                return;
            }
            // Only an ASK whose user intent is still current cancels its own unfinished
            // preparation. Other failures leave ledger state for recover.
            CompletableFuture<Void> cleanup = command.operation == AndroidTradeSession.Operation.ASK
                    && command.intentCurrent()
                    ? cleanupPreparation() : done(null);
            // busy is cleared only after cleanup ends, so no other flow can start while the
            // preparation is being cancelled. A cleanup failure is ignored, and the original
            // failure is reported.
            cleanup.whenComplete((ignored, cleanupFailure) -> {
                busy = false;
                done.complete(failure(command.scope, command.presentation, failure));
            });
        });
    }

    /** Polls the ledger for work that the visible trade page should show. */
    void tick() {
        // Polling never overlaps a running flow, a social session or a retired coordinator, and it
        // needs an attached session to update.
        if (retired || busy || socialMode || session == null) {
            return;
        }
        AndroidTradeSession.Scope expected = currentScope();
        if (expected == null) {
            return;
        }
        AndroidTradeSession.View view = session.view();
        // These pages are showing a result, a prompt or a selection, so the poll leaves them
        // untouched.
        if (view.page == AndroidTradeSession.Page.COMPLETE
                || view.page == AndroidTradeSession.Page.RECOVERY
                || view.page == AndroidTradeSession.Page.EMPTY_PARTY
                || view.page == AndroidTradeSession.Page.CLOSING
                || view.page == AndroidTradeSession.Page.INTERACTION
                || view.page == AndroidTradeSession.Page.CARD
                || view.page == AndroidTradeSession.Page.PICKER) {
            return;
        }
        // An open page needs a ticket to update. A CLOSED page may poll without one, because it
        // only opens an incoming card.
        AndroidTradeSession.PollTicket ticket = session.pollTicket();
        boolean closed = view.page == AndroidTradeSession.Page.CLOSED;
        if (!closed && ticket == null) {
            return;
        }
        // The poll takes ownership of the current scope and sets busy, so execute waits for it
        // like any other flow.
        this.owner = expected;
        busy = true;
        done(null).thenCompose(ignored -> initialize())
                .thenCompose(ignored -> io(() -> new Disk(journal.load(), deliveryJournal.load())))
                .thenCompose(disk -> {
                    // Any journal entry on disk means an earlier trade was interrupted. The page
                    // switches to recovery, and the peer comes from the pending operation or from
                    // the delivery plan's debt.
                    if (disk.operation != null || disk.delivery != null) {
                        entryRecoveryRequired = true;
                        ordinaryAllowed = false;
                        String peer = disk.operation != null
                                ? intentPeer(disk.operation.original, expected.profile)
                                : text(object(objectRuntime(disk.delivery.plan.debt()), "peer"), "player");
                        return openRecovery(expected, closed, ticket, peer);
                    }
                    // With clean journals, open ledger work such as a request or a debt takes
                    // priority over any preparation.
                    return query(map("kind", "work"))
                            .thenCompose(work -> {
                                Map<String, Object> value = optional(fields(work), "work");
                                if (value != null) {
                                    entryRecoveryRequired = true;
                                    ordinaryAllowed = false;
                                    String peer = workPeer(work, expected.profile);
                                    // On a closed page, work is shown only if incoming() opens a
                                    // card for a different player. Otherwise the poll ends
                                    // quietly.
                                    if (closed && !incoming(expected, peer)) {
                                        return done(null);
                                    }
                                    return handleWork(work, expected, presentation, false)
                                            .thenApply(update -> {
                                                // When the page was closed, the captured ticket may
                                                // be null, so a fresh one is taken after incoming()
                                                // has opened the card.
                                                session.update(closed ? session.pollTicket() : ticket,
                                                        update);
                                                return null;
                                            });
                                }
                                // Inspects this profile's own preparation when one is known, and
                                // otherwise asks the ledger for any preparation involving it.
                                return query(preparation == null ? map("kind", "preparation")
                                        : map("kind", "inspect_preparation", "scope", ownPreparation().scope(),
                                                "preparation", text(preparation, "preparation")))
                                        .thenCompose(reply -> {
                                            Map<String, Object> current =
                                                    optional(fields(reply), "preparation");
                                            // With no preparation, a closed page just re-allows
                                            // ordinary play. An open page releases the held
                                            // baseline and shows the released state.
                                            if (current == null) {
                                                if (closed) {
                                                    ordinaryAllowed = true;
                                                }
                                                if (closed) {
                                                    return done(null);
                                                }
                                                return release().thenApply(ignored -> {
                                                    session.update(ticket,
                                                            AndroidTradeSession.Update.released(
                                                                    expected, presentation));
                                                    return null;
                                                });
                                            }
                                            // A preparation exists, so native entry needs recovery
                                            // even if the card is not shown.
                                            entryRecoveryRequired = true;
                                            String offeredPeer =
                                                    peerOfPreparation(current, expected.profile);
                                            if (closed && !incoming(expected, offeredPeer)) {
                                                return done(null);
                                            }
                                            ordinaryAllowed = false;
                                            preparation = current;
                                            // Moves this side to ready, or cancels it when no save
                                            // session is live, and then branches on the resulting
                                            // state.
                                            return advancePreparation(null).thenCompose(finished -> {
                                                String state = text(finished, "state");
                                                // A cancelled or expired preparation frees the
                                                // baseline and reports release on the page.
                                                if (state.equals("cancelled")
                                                        || state.equals("expired")) {
                                                    return release().thenApply(ignored -> {
                                                        session.update(closed
                                                                ? session.pollTicket() : ticket,
                                                                AndroidTradeSession.Update.
                                                                        released(expected,
                                                                                presentation));
                                                        return null;
                                                    });
                                                }
                                                // A consumed social preparation switches the
                                                // coordinator into social mode and shows nothing. A
                                                // consumed trade preparation has turned into ledger
                                                // work, which is fetched and shown.
                                                if (state.equals("consumed")) {
                                                    if ("social".equals(finished.get("purpose"))) {
                                                        socialMode = true;
                                                        return done(null);
                                                    }
                                                    return query(map("kind", "work"))
                                                            .thenCompose(next -> handleWork(
                                                                    next, expected, presentation,
                                                                    false))
                                                            .thenApply(update -> {
                                                                session.update(closed
                                                                        ? session.pollTicket() : ticket,
                                                                        update);
                                                                return null;
                                                            });
                                                }
                                                // Preparing and ready states need no page change; a
                                                // later tick picks them up again.
                                                return done(null);
                                            });
                                        });
                            });
                })
                .whenComplete((ignored, failure) -> {
                    if (failure == null) {
                        busy = false;
                        return;
                    }
                    // On failure the preparation is cancelled when possible, and busy stays set
                    // until that ends. The failure is shown only if the scope is unchanged and a
                    // presentation exists.
                    traceTick(failure);
                    cleanupPreparation().whenComplete((cleanup, cleanupFailure) -> {
                        busy = false;
                        if (current(expected) && presentation != null) {
                            session.update(closed ? session.pollTicket() : ticket,
                                    failure(expected, presentation, failure));
                        }
                    });
                });
    }

    private static void traceTick(Throwable failure) {
        // Logs only in debug builds with validation endpoints, so release builds never emit poll
        // diagnostics.
        if (!BuildConfig.DEBUG || !KoloEndpoints.validation()) return;
        StringBuilder text = new StringBuilder("poll");
        // Appends each cause in the chain until the text reaches 600 characters. The last entry
        // appended can take it past that length.
        for (Throwable value = failure; value != null && text.length() < 600;
                value = value.getCause()) {
            text.append(" | ").append(value.getClass().getSimpleName())
                    .append(": ").append(value.getMessage());
        }
        try {
            Log.w("KoloTrade", text.toString());
        } catch (RuntimeException ignored) {
            // Logging is best effort.
        }
    }

    private CompletableFuture<Void> openRecovery(
            AndroidTradeSession.Scope scope, boolean closed, AndroidTradeSession.PollTicket ticket,
            String offeredPeer) {
        // Looks up current ledger work to name the peer, and falls back to the peer recorded on
        // disk when the ledger has no work.
        return query(map("kind", "work")).thenAccept(reply -> {
            String peer = workPeer(reply, scope.profile);
            if (peer == null) {
                peer = offeredPeer;
            }
            // A closed page only shows recovery when an incoming card opens for another player.
            if (closed && !incoming(scope, peer)) {
                return;
            }
            session.update(closed ? session.pollTicket() : ticket,
                    AndroidTradeSession.Update.recovery(scope, presentation,
                            AndroidTradeSession.Failure.RECOVERY));
        });
    }

    /** Shows an incoming card for another player; false when the session declines it. */
    private boolean incoming(AndroidTradeSession.Scope expected, String peerIdentifier) {
        // No peer, or the profile itself, never produces a card.
        if (peerIdentifier == null || peerIdentifier.equals(expected.profile)) {
            return false;
        }
        // A fresh UUID becomes the presentation only if the session accepts the card, so a refused
        // card leaves the current presentation in place.
        String prepared = UUID.randomUUID().toString();
        if (!session.incomingPreparation(expected, peer(peerIdentifier), prepared)) {
            return false;
        }
        presentation = prepared;
        return true;
    }

    private CompletableFuture<Void> initialize() {
        // Capturing Live and checking the owner before the journals are built means a profile
        // switch fails here with CONNECTION.
        Live started = live();
        check(owner);
        // The journals and display names are set up once per coordinator; later calls are no-ops
        // once the journal exists.
        if (journal != null) {
            return done(null);
        }
        try {
            displayNames = host.displayNames();
        } catch (IOException ignored) {
            displayNames = java.util.Collections.emptyMap();
        }
        // Both journals are built on the I/O callback from the same Live snapshot, so they share
        // account and credential revision.
        return io(() -> {
            journal = new LedgerTradeJournal(noBackup, started.joined,
                    started.credentialRevision, wire);
            deliveryJournal = new LedgerTradeDeliveryJournal(
                    noBackup, started.joined, started.credentialRevision, wire, delivery);
            return null;
        });
    }

    /** Captures a baseline for a social session once no trade recovery is pending. */
    CompletableFuture<Baseline> socialBaseline() {
        // The future completes once the coordinator is idle and a baseline is captured, or fails
        // when the scope is gone or recovery is pending.
        CompletableFuture<Baseline> result = new CompletableFuture<>();
        socialBaselineWhenIdle(result);
        return result;
    }

    private void socialBaselineWhenIdle(CompletableFuture<Baseline> result) {
        // Retirement or a missing scope ends the wait with a connection-changed IOException.
        if (retired || currentScope() == null) {
            result.completeExceptionally(new IOException("Exchange connection changed."));
            return;
        }
        if (busy) {
            host.later(40, () -> socialBaselineWhenIdle(result));
            return;
        }
        owner = currentScope();
        // Social mode is set before the chain starts, which keeps tick from polling while the
        // social baseline is captured.
        socialMode = true;
        ordinaryAllowed = false;
        busy = true;
        done(null).thenCompose(ignored -> initialize())
                .thenCompose(ignored -> io(() -> new Disk(journal.load(), deliveryJournal.load())))
                .thenCompose(disk -> {
                    // Social sessions cannot start while either journal holds an interrupted
                    // trade; the caller is told to finish recovery first.
                    if (disk.operation != null || disk.delivery != null) {
                        return failed(
                                new IOException("Finish the previous trade recovery first."));
                    }
                    // Passes the token of any baseline already held, or null, and asks for a
                    // non-retained capture.
                    return host.baseline(held == null ? null : held.token, false);
                })
                .whenComplete((baseline, failure) -> {
                    busy = false;
                    if (failure == null) {
                        // The captured baseline becomes held, which socialPrepare requires.
                        held = baseline;
                        result.complete(baseline);
                    } else {
                        result.completeExceptionally(failure);
                    }
                });
    }

    /** Prepares a social session with the given peer and returns its preparation id. */
    CompletableFuture<String> socialPrepare(String peer) {
        // Needs a held baseline from socialBaseline and an idle coordinator; otherwise it fails
        // without touching state.
        if (retired || busy || held == null) {
            return failed(new IOException("The exchange save is not ready."));
        }
        socialMode = true;
        busy = true;
        owner = currentScope();
        // Sends prepare with the held receipt, a fresh nonce and purpose "social". The reply's
        // preparation is stored and then polled until ready.
        return done(null).thenCompose(ignored -> query(map("kind", "prepare", "baseline", held.receipt.fields(),
                "peer", peer, "preparation", TradeCoordinatorCommands.nonce(),
                "purpose", "social")))
                .thenCompose(reply -> {
                    preparation = object(fields(reply), "preparation");
                    return waitSocialPreparation();
                })
                .thenApply(value -> text(value, "preparation"))
                .whenComplete((value, failure) -> busy = false);
    }

    /**
     * Polls until the ledger reports ready, checking the owner first. Any state other than
     * preparing or ready fails.
     */
    private CompletableFuture<Map<String, Object>> waitSocialPreparation() {
        check(owner);
        return advancePreparation(null).thenCompose(value -> {
            String state = text(value, "state");
            if (state.equals("ready")) {
                return done(value);
            }
            if (!state.equals("preparing")) {
                return failed(new IOException(
                        "The other player could not finish saving. Try again."));
            }
            // Waits 500 ms between inspections and replaces the stored preparation with each reply
            // before looping.
            return delay(500).thenCompose(ignored -> query(map("kind", "inspect_preparation",
                    "scope", held.receipt.scope(), "preparation", text(value, "preparation"))))
                    .thenCompose(reply -> {
                        preparation = object(fields(reply), "preparation");
                        return waitSocialPreparation();
                    });
        });
    }

    /** Cancels any unconsumed preparation and releases the held baseline. */
    CompletableFuture<Void> socialRelease() {
        // Waits in 50 ms steps for any running flow, so release never races a flow that still uses
        // held or preparation.
        if (busy) {
            return delay(50).thenCompose(ignored -> socialRelease());
        }
        CompletableFuture<Void> cancellation = done(null);
        // A consumed preparation cannot be cancelled, so only preparing or ready ones are sent a
        // cancel.
        if (preparation != null && !"consumed".equals(preparation.get("state"))) {
            cancellation = cancelPreparationValue(preparation, ownPreparation())
                    .thenApply(value -> null);
        }
        // Social mode and the recovery flag are cleared only after release succeeds; a failed
        // release leaves both set.
        return cancellation.thenCompose(ignored -> release())
                .thenRun(() -> {
                    socialMode = false;
                    entryRecoveryRequired = false;
                });
    }

    private CompletableFuture<AndroidTradeSession.Update> localPicker(
            AndroidTradeSession.Command command) {
        // An operation pending in the journal takes priority, so the picker is replaced by a
        // recovery flow.
        return io(() -> journal.load()).thenCompose(pending -> {
            if (pending != null) {
                return recover(command.scope, command.presentation);
            }
            // Open ledger work is shown instead of a picker, because a new trade cannot start
            // while a request or debt exists.
            return query(map("kind", "work")).thenCompose(work -> {
                Map<String, Object> current = optional(fields(work), "work");
                if (current != null) {
                    return handleWork(work, command.scope, command.presentation, false);
                }
                // Captures a fresh baseline, holds it and binds it to the live head before reading
                // its party.
                return host.baseline(null, false).thenCompose(baseline -> {
                    check(command.scope);
                    held = baseline;
                    bind(baseline);
                    // An empty party is a TradeFailure, which failure() reports as EMPTY_PARTY.
                    if (baseline.count == 0) {
                        throw new TradeFailure(AndroidTradeSession.Failure.EMPTY_PARTY);
                    }
                    Live live = live();
                    return io(() -> commands.party(
                            live, baseline.party(), baseline.count, displayNames)).thenApply(rows -> {
                        check(command.scope);
                        String snapshot = TradeCoordinatorCommands.nonce();
                        List<AndroidTradeSession.Pokemon> own = new ArrayList<>();
                        for (Map<String, Object> row : rows) {
                            // Row references are unique per picker. For snapshot "s" and slot 2
                            // the reference is "s-own-2", and remote rows use "s-peer-2".
                            own.add(pokemon(row, snapshot + "-own-" + integer(row, "slot")));
                        }
                        // Looks up the peer among nearby players; a vanished peer fails with
                        // CONNECTION.
                        List<AndroidTradeSession.Pokemon> remote = remote(command.peer, snapshot);
                        // Stored so that ask can require the selection to come from this exact
                        // picker instance.
                        picker = new AndroidTradeSession.Picker(snapshot, command.peer, own, remote);
                        return AndroidTradeSession.Update.picker(command.scope, command.presentation, picker);
                    });
                });
            });
        });
    }

    private CompletableFuture<AndroidTradeSession.Update> ask(
            AndroidTradeSession.Command command) {
        // The selection must come from the picker this coordinator last built, with a baseline
        // still held.
        requireRuntime(held != null && picker != null && command.selection != null
                && command.selection.picker == picker);
        intent(command);
        // The 100-byte record of the chosen slot, taken before any await. Slot 3, for example, is
        // bytes 300 to 400 of the party.
        byte[] expected = java.util.Arrays.copyOfRange(held.party(),
                command.selection.own.slot * 100, (command.selection.own.slot + 1) * 100);
        // The chain runs prepare, waits for ready, quote, check, optional review, evolution choice
        // and reserve. The user intent is rechecked after each hop.
        return query(map("kind", "prepare", "baseline", held.receipt.fields(), "peer",
                command.peer.id, "preparation", TradeCoordinatorCommands.nonce()))
                .thenCompose(reply -> {
                    preparation = object(fields(reply), "preparation");
                    return waitPreparation(command);
                })
                .thenCompose(ready -> {
                    intent(command);
                    return query(map("kind", "quote", "baseline", held.receipt.fields(),
                            "peer", command.peer.id, "slot", command.selection.own.slot,
                            "peer_slot", command.selection.remote.slot,
                            "preparation", text(ready, "preparation")));
                })
                .thenCompose(quoted -> {
                    intent(command);
                    Map<String, Object> quote = fields(quoted);
                    // The quote must give exactly the record captured before the waits, and the
                    // held party must still contain it, so a changed save fails with CHANGED.
                    requireRuntime(java.util.Arrays.equals(expected, bytesRuntime(quote, "given", 100))
                            && java.util.Arrays.equals(expected, java.util.Arrays.copyOfRange(
                                    held.party(),
                                    command.selection.own.slot * 100,
                                    (command.selection.own.slot + 1) * 100)));
                    byte[] selected = bytesRuntime(quote, "incoming", 100);
                    // The single incoming record is placed in slot 0 of a zeroed 600-byte party
                    // buffer and decoded with a count of 1.
                    byte[] remote = new byte[600];
                    System.arraycopy(selected, 0, remote, 0, 100);
                    Live live = live();
                    return io(() -> commands.party(live, remote, 1)).thenCompose(values -> {
                        Map<String, Object> details = values.get(0);
                        boolean translated = quote.get("translation") instanceof Map;
                        // The decoded level must equal the level shown in the picker, unless the
                        // translation notes include a level change line.
                        requireRuntime(translationNotes(quote).stream()
                                        .anyMatch(note -> note.startsWith("\u2022 level "))
                                || integer(details, "level")
                                        == command.selection.remote.level);
                        String expectedRemote = remoteIdentity(command.selection.remote);
                        // Without a translation, the decoded species and level must match the
                        // identity recorded when the picker was built.
                        requireRuntime(translated || expectedRemote.equals(
                                integer(details, "species") + ":" + integer(details, "level")));
                        intent(command);
                        // A translated incoming record needs the user's confirmation before
                        // reserving; otherwise the chain continues at once.
                        CompletableFuture<Void> review = translated
                                ? translationReview(command, details, quote)
                                : done(null);
                        return review.thenCompose(ignored -> {
                            intent(command);
                            return evolutionSelection(command, selected);
                        }).thenCompose(evolution -> mutation(
                                "reserve", quoted, evolution, command));
                    });
                })
                .thenCompose(reserved -> {
                    // The reserve proof becomes requestProof. finishOperation then requires a
                    // journal entry and marks it finished with this proof.
                    requestProof = reserved;
                    return finishOperation(reserved).thenApply(ignored ->
                            AndroidTradeSession.Update.request(
                                    command.scope, command.presentation, request(reserved)));
                });
    }

    private CompletableFuture<Void> translationReview(
            AndroidTradeSession.Command command, Map<String, Object> details,
            Map<String, Object> quote) {
        AndroidTradeSession.TranslationReview review;
        // A rename is shown only when the translated name differs from the picker's name. Any
        // failure building the review is reported as CHANGED.
        try {
            String target = text(details, "name");
            String display = target.equals(command.selection.remote.name) ? null : target;
            review = new AndroidTradeSession.TranslationReview(
                    command.selection.own, command.selection.remote, display,
                    translationNotes(quote));
        } catch (RuntimeException ignored) {
            return failed(new TradeFailure(AndroidTradeSession.Failure.CHANGED));
        }
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Both callbacks hop to the serial thread before completing. A session that refuses the
        // review, or a user who cancels it, yields CHANGED.
        if (!session.requestTranslationReview(command.scope, command.presentation, review,
                new AndroidTradeSession.ReviewCompletion() {
                    @Override
                    public void send() {
                        host.serial(() -> result.complete(null));
                    }

                    @Override
                    public void cancel() {
                        host.serial(() -> result.completeExceptionally(
                                new TradeFailure(AndroidTradeSession.Failure.CHANGED)));
                    }
                })) {
            return failed(new TradeFailure(AndroidTradeSession.Failure.CHANGED));
        }
        return result;
    }

    private CompletableFuture<Map<String, Object>> waitPreparation(
            AndroidTradeSession.Command command) {
        intent(command);
        return advancePreparation(command).thenCompose(value -> {
            intent(command);
            String state = text(value, "state");
            if (state.equals("ready")) {
                return done(value);
            }
            // Any state other than preparing or ready, such as cancelled, ends the ask with
            // CHANGED.
            if (!state.equals("preparing")) {
                return failed(new TradeFailure(AndroidTradeSession.Failure.CHANGED));
            }
            return delay(500)
                    .thenCompose(ignored -> {
                        intent(command);
                        return query(map("kind", "inspect_preparation", "scope",
                                held.receipt.scope(), "preparation", text(value, "preparation")));
                    })
                    .thenCompose(reply -> {
                        preparation = object(fields(reply), "preparation");
                        return waitPreparation(command);
                    });
        });
    }

    /** Marks this side of the preparation ready, or cancels it when no save session is live. */
    private CompletableFuture<Map<String, Object>> advancePreparation(
            AndroidTradeSession.Command command) {
        // Terminal states are returned unchanged without any request.
        Map<String, Object> current = preparation;
        String state = text(current, "state");
        if (!state.equals("preparing") && !state.equals("ready")) {
            return done(current);
        }
        Live live = live();
        // This profile is the "from" side when it created the preparation and the "to" side
        // otherwise. The side decides which receipts are read.
        String side = text(object(current, "from"), "player").equals(live.scope.profile) ? "from" : "to";
        ServiceSaveProtocol.Receipt initial = receipt(current, side);
        // A side_ready receipt means this side already declared a ready save.
        ServiceSaveProtocol.Receipt selected = optionalReceipt(current, side + "_ready");
        // Without a live save session or accepted head, the preparation cannot proceed and is
        // cancelled.
        if (live.saveSession == null || live.head == null) {
            return cancelPreparationValue(current, initial);
        }
        // The target save is the declared ready receipt, or the live head when it is the immediate
        // successor of the initial receipt, or none.
        ServiceSaveProtocol.Receipt target = selected != null ? selected
                : successor(live.head, initial) ? live.head : null;
        // With no target, the head must still be the initial receipt. A new baseline is captured
        // and declared ready.
        if (target == null) {
            requireRuntime(same(live.head, initial));
            if (command != null) {
                intent(command);
            }
            String previous = held == null ? null : held.token;
            return host.baseline(previous, held != null).thenCompose(baseline -> {
                check(owner);
                held = baseline;
                bind(baseline);
                if (command != null) {
                    intent(command);
                }
                return query(map("kind", "ready", "preparation", current,
                        "receipt", baseline.receipt.fields()));
            })
            .thenApply(reply -> preparation = object(fields(reply), "preparation"));
        }
        // A held baseline with the target receipt is reused; otherwise the host is asked for a
        // retained one.
        CompletableFuture<Baseline> retained = held != null && same(held.receipt, target)
                ? done(held) : host.retainedBaseline(target);
        return retained.thenCompose(baseline -> {
                    check(owner);
                    // The host could not retain the target save, so this side cancels instead of
                    // declaring a save it cannot deliver.
                    if (baseline == null) {
                        return cancelPreparationValue(current, initial);
                    }
                    held = baseline;
                    bind(baseline);
                    if (command != null) {
                        intent(command);
                    }
                    // Already ready on this side, so no second ready is sent.
                    if (selected != null) {
                        return done(current);
                    }
                    return query(map("kind", "ready", "preparation", current,
                            "receipt", baseline.receipt.fields()))
                            .thenApply(reply -> preparation = object(fields(reply), "preparation"));
                });
    }

    private CompletableFuture<Map<String, Object>> cancelPreparationValue(
            Map<String, Object> current, ServiceSaveProtocol.Receipt initial) {
        // Cancels using the given side's scope, and the reply also replaces the stored
        // preparation.
        return query(map("kind", "cancel_preparation", "scope", initial.scope(),
                "preparation", text(current, "preparation")))
                .thenApply(reply -> preparation = object(fields(reply), "preparation"));
    }

    private static boolean successor(
            ServiceSaveProtocol.Receipt head, ServiceSaveProtocol.Receipt initial) {
        // The head must be the very next online checkpoint after the initial receipt. That means
        // the same identity and no trade, revision and base revision one step on, base digest
        // equal to the initial digest, and a different operation. The counter advances by one
        // modulo 2^32, so 0xffffffff is followed by 0, and the revision bound keeps the +1 from
        // overflowing.
        return head != null && head.account.equals(initial.account)
                && head.player.equals(initial.player)
                && head.rom.equals(initial.rom)
                && head.campaign.equals(initial.campaign)
                && head.lineage.equals(initial.lineage)
                && head.purpose.equals("online-checkpoint")
                && head.trade == null
                && initial.revision < Long.MAX_VALUE
                && head.revision == initial.revision + 1
                && head.baseRevision == initial.revision
                && initial.digest.equals(head.baseDigest)
                && head.counter == ((initial.counter + 1L) & 0xffff_ffffL)
                && !head.operation.equals(initial.operation);
    }

    private CompletableFuture<AndroidTradeSession.Update> accept(
            AndroidTradeSession.Command command) {
        return query(map("kind", "work")).thenCompose(work -> {
            Map<String, Object> value = optional(fields(work), "work");
            // Only an incoming request whose id matches the command can be accepted, and only with
            // a live save session.
            requireRuntime(value != null && text(value, "kind").equals("request")
                    && text(value, "direction").equals("incoming"));
            Map<String, Object> request = object(value, "request");
            requireRuntime(command.request != null && command.request.id.equals(text(request, "request")));
            requestProof = work;
            requireRuntime(live().saveSession != null);
            // Evolution handling starts only when the request carries the named evolution policy
            // and the service reports support.
            boolean negotiated = "gen3-trade-evolution-v1".equals(request.get("evolution_policy"));
            if (!negotiated) {
                return mutation("accept", work, java.util.Collections.emptyMap(), command);
            }
            return evolutionCapability().thenCompose(supported -> {
                intent(command);
                if (!supported) {
                    return mutation("accept", work, java.util.Collections.emptyMap(), command);
                }
                // The receiving side's baseline must be the request's "to" receipt, which is
                // reused from held or retained by the host.
                CompletableFuture<Baseline> ready = held != null
                        ? done(held)
                        : host.retainedBaseline(receipt(request, "to"));
                return ready.thenCompose(baseline -> {
                    check(command.scope);
                    held = baseline;
                    requireRuntime(baseline != null && same(baseline.receipt, receipt(request, "to")));
                    bind(baseline);
                    // The evolution preview uses the record the other player gives.
                    return evolutionSelection(command, bytesRuntime(request, "from_given", 100));
                }).thenCompose(evolution -> mutation("accept", work, evolution, command));
            });
        })
        .thenCompose(accepted -> finishOperation(accepted)
                .thenCompose(ignored -> exchange(accepted, command.scope, command.presentation)));
    }


    private CompletableFuture<Boolean> evolutionCapability() {
        // A cached answer is reused; only successful fetches are cached, because a failure never
        // reaches the assignment.
        if (evolutionAvailable != null) {
            return done(evolutionAvailable);
        }
        return io(evolutionCapability::fetch).thenApply(value -> {
            check(owner);
            evolutionAvailable = value;
            return value;
        });
    }

    private static boolean fetchEvolutionCapability() throws IOException {
        // Uses its own gate, so the probe does not share state with the coordinator's gate; the
        // gate is deactivated in finally.
        AccountRequestGate probe = new AccountRequestGate();
        probe.setActive(true);
        AccountRequestGate.Ticket ticket = probe.begin("trade-capabilities",
                Long.MAX_VALUE, AccountTransport.now());
        try {
            AccountProtocol.TradeCapabilities capabilities =
                    (AccountProtocol.TradeCapabilities) new AccountTransport().request(
                            AccountProtocol.Action.simple(
                                    AccountProtocol.Kind.TRADE_CAPABILITIES), null, ticket);
            return capabilities.evolution;
        } catch (AccountTransport.Failure failure) {
            // These error codes mean the service does not know the action, which counts as no
            // support; any other failure is rethrown.
            if (Arrays.asList("unknown_action", "invalid_action",
                    "invalid_request", "unsupported_action").contains(failure.code)) {
                return false;
            }
            throw failure;
        } finally {
            probe.finish(ticket);
            probe.setActive(false);
        }
    }

    private CompletableFuture<Map<String, Object>> evolutionSelection(
            AndroidTradeSession.Command command, byte[] incomingHeld) {
        // ROMs outside Kanto and Johto never negotiate evolution and send an empty extra map.
        if (!negotiatesEvolution(command.scope.rom)) {
            intent(command);
            return done(java.util.Collections.emptyMap());
        }
        return evolutionCapability().thenCompose(supported -> {
            intent(command);
            if (!supported) {
                return done(java.util.Collections.emptyMap());
            }
            // Choices accumulate in a fresh list, and the result goes out with the policy name as
            // extra mutation fields.
            return evolutionChoice(command, incomingHeld, new ArrayList<>())
                    .thenApply(choices -> map(
                            "evolution_policy", "gen3-trade-evolution-v1",
                            "move_choices", choices));
        });
    }

    static boolean negotiatesEvolution(String rom) {
        return AccountProtocol.Region.KANTO.rom.equals(rom)
                || AccountProtocol.Region.JOHTO.rom.equals(rom);
    }

    private CompletableFuture<List<Map<String, Object>>> evolutionChoice(
            AndroidTradeSession.Command command, byte[] incomingHeld,
            List<Map<String, Object>> moveChoices) {
        intent(command);
        // At most 16 move choices are gathered; a preview needing a seventeenth fails.
        requireRuntime(held != null && moveChoices.size() <= 16);
        Baseline baseline = held;
        return host.evolutionPreview(baseline, incomingHeld,
                java.util.Collections.unmodifiableList(new ArrayList<>(moveChoices)))
                .thenCompose(rawPreview -> {
                    intent(command);
                    // The held baseline must be the same instance after the preview; a baseline
                    // swapped meanwhile fails with CHANGED.
                    requireRuntime(held == baseline);
                    TradeEvolutionPreview preview;
                    try {
                        preview = new TradeEvolutionPreview(rawPreview);
                    } catch (IOException failure) {
                        return failed(failure);
                    }
                    // A preview without a pending move means no further choice is needed, so the
                    // collected list is final.
                    if (preview.move == null) {
                        return done(moveChoices);
                    }
                    if (moveChoices.size() == 16) {
                        return failed(new IOException("Too many evolution move choices."));
                    }
                    CompletableFuture<Integer> selected = new CompletableFuture<>();
                    try {
                        // The user picks a slot for the offered move; cancelling, or a session
                        // that refuses the prompt, yields CHANGED.
                        if (!session.requestEvolutionMove(command.scope, command.presentation,
                                preview.presentation(displayNames),
                                new AndroidTradeSession.MoveChoiceCompletion() {
                                    @Override public void choose(Integer slot) {
                                        selected.complete(slot);
                                    }

                                    @Override public void cancel() {
                                        selected.completeExceptionally(new TradeFailure(
                                                AndroidTradeSession.Failure.CHANGED));
                                    }
                                })) {
                            return failed(new TradeFailure(AndroidTradeSession.Failure.CHANGED));
                        }
                    } catch (IOException failure) {
                        return failed(failure);
                    }
                    return selected.thenCompose(slot -> {
                        intent(command);
                        List<Map<String, Object>> expanded = new ArrayList<>(moveChoices);
                        // Each choice records the move and slot, and the preview is asked again
                        // with the longer list.
                        expanded.add(map("move", preview.move,
                                "slot", slot));
                        return evolutionChoice(command, incomingHeld, expanded);
                    });
                });
    }

    private CompletableFuture<Void> cleanupPreparation() {
        // Nothing is cancelled without a preparation, with a changed owner scope, or before
        // initialize created the journal.
        if (preparation == null || !current(owner) || journal == null) {
            return done(null);
        }
        return io(() -> journal.load()).thenCompose(pending -> {
            // A signed operation pending on disk means the preparation may already be used, so it
            // is left for recovery.
            if (pending != null) {
                return done(null);
            }
            return query(map("kind", "cancel_preparation", "scope", ownPreparation().scope(),
                    "preparation", text(preparation, "preparation")))
                    .thenCompose(reply -> {
                        String state = text(object(fields(reply), "preparation"), "state");
                        // The baseline is released only when the cancel really ended the
                        // preparation; a consumed one is kept.
                        return state.equals("cancelled") || state.equals("expired")
                                ? release() : done(null);
                    });
        });
    }

    private CompletableFuture<AndroidTradeSession.Update> cancel(
            AndroidTradeSession.Command command) {
        // An operation left pending is resolved first. Cancellation prefers an abort, and a
        // collected proof completes the trade instead.
        return resolvePending(true).thenCompose(proof -> {
            if (proof != null && "collect".equals(proof.kind)) {
                return finishCollectedRecovery(proof, command.scope, command.presentation);
            }
            return query(map("kind", "work")).thenCompose(work -> {
                Map<String, Object> value = optional(fields(work), "work");
                // A debt cannot be cancelled, so cancel continues the exchange to completion.
                if (value != null && text(value, "kind").equals("debt")) {
                    return exchange(work, command.scope, command.presentation);
                }
                if (value != null) {
                    Map<String, Object> request = object(value, "request");
                    // The work must be the one the user meant: matched by request id when the
                    // command carries one, else by peer id.
                    requireRuntime(command.request != null
                            ? command.request.id.equals(text(request, "request"))
                            : workPeer(work, command.scope.profile).equals(command.peer.id));
                    // The ledger cancel comes first, then the baseline release, and the journal
                    // entry is finished last.
                    return mutation("cancel", work, java.util.Collections.emptyMap(), null)
                            .thenCompose(cancelled -> release()
                                    .thenCompose(ignored -> finishOperation(cancelled)))
                            .thenApply(ignored ->
                                    AndroidTradeSession.Update.released(
                                            command.scope, command.presentation));
                }
                return query(preparation == null ? map("kind", "preparation")
                        : map("kind", "inspect_preparation", "scope", ownPreparation().scope(),
                                "preparation", text(preparation, "preparation")))
                        .thenCompose(reply -> {
                            Map<String, Object> current = optional(fields(reply), "preparation");
                            if (current == null) {
                                return done(null);
                            }
                            requireRuntime(peerOfPreparation(current, command.scope.profile)
                                    .equals(command.peer.id));
                            preparation = current;
                            return query(map("kind", "cancel_preparation", "scope",
                                    ownPreparation().scope(), "preparation",
                                    text(current, "preparation")))
                                    .thenCompose(cancelReply -> {
                                        String state = text(object(fields(cancelReply), "preparation"), "state");
                                        // A consumed preparation cannot be released here; failing
                                        // with RECOVERY sends the user to recovery.
                                        if (state.equals("consumed")) {
                                            // A consumed preparation goes to recovery instead of
                                            // being released.
                                            return failed(new TradeFailure(
                                                    AndroidTradeSession.Failure.RECOVERY));
                                        }
                                        return done(null);
                                    });
                        })
                        .thenCompose(ignored -> release())
                        .thenApply(ignored -> AndroidTradeSession.Update.released(
                                command.scope, command.presentation));
            });
        });
    }

    /** Resumes a pending operation, open work or local delivery, or settles the preparation. */
    private CompletableFuture<AndroidTradeSession.Update> recover(
            AndroidTradeSession.Scope scope, String recoveryPresentation) {
        // Resolves any pending operation as a retry rather than a cancellation.
        return resolvePending(false).thenCompose(proof -> {
            if (proof != null && "collect".equals(proof.kind)) {
                return finishCollectedRecovery(proof, scope, recoveryPresentation);
            }
            return query(map("kind", "work")).thenCompose(work -> {
                Map<String, Object> value = optional(fields(work), "work");
                if (value != null) {
                    return handleWork(work, scope, recoveryPresentation, true);
                }
                // Without ledger work, a local delivery plan is resumed. It is refreshed from its
                // collected proof, or the ledger is queried for recovery of that trade.
                return io(() -> deliveryJournal.load()).thenCompose(local -> {
                    if (local != null) {
                        return (local.collected != null
                                ? refreshTerminal(local.collected)
                                : query(map("kind", "recover", "scope", local.plan.baseline.scope(),
                                        "trade", local.plan.trade)))
                            .thenCompose(recovery -> local.collected != null
                                    ? finishCollectedRecovery(recovery, scope, recoveryPresentation)
                                    : exchange(recovery, scope, recoveryPresentation));
                    }
                    return query(preparation == null ? map("kind", "preparation")
                            : map("kind", "inspect_preparation", "scope", ownPreparation().scope(),
                                    "preparation", text(preparation, "preparation")))
                            .thenCompose(reply -> {
                                Map<String, Object> current = optional(fields(reply), "preparation");
                                if (current == null) {
                                    return release().thenApply(ignored ->
                                            AndroidTradeSession.Update.released(scope, recoveryPresentation));
                                }
                                preparation = current;
                                // A consumed preparation already produced work, which is fetched
                                // and handled.
                                if (text(current, "state").equals("consumed")) {
                                    return query(map("kind", "work"))
                                            .thenCompose(next -> handleWork(next, scope, recoveryPresentation, true));
                                }
                                // An unconsumed preparation is cancelled. If the cancel reports it
                                // consumed, the work that resulted is handled instead.
                                return cancelPreparationValue(current, ownPreparation())
                                        .thenCompose(ended -> {
                                            if (!text(ended, "state").equals("consumed")) {
                                                return release().thenApply(ignored ->
                                                        AndroidTradeSession.Update.released(scope, recoveryPresentation));
                                            }
                                            return query(map("kind", "work"))
                                                    .thenCompose(next -> handleWork(next, scope, recoveryPresentation, true));
                                        });
                            });
                });
            });
        });
    }

    private CompletableFuture<AndroidTradeSession.Update> handleWork(
            ServiceLedgerTradeWire.Verified proof, AndroidTradeSession.Scope scope,
            String recoveryPresentation, boolean recovery) {
        Map<String, Object> work = optional(fields(proof), "work");
        // No work left means the trade ended, so the baseline is released.
        if (work == null) {
            return release().thenApply(ignored ->
                    AndroidTradeSession.Update.released(scope, recoveryPresentation));
        }
        if (text(work, "kind").equals("request")) {
            requestProof = proof;
            // A request cannot proceed without a live save session, so it is cancelled and
            // released instead of shown.
            if (live().saveSession == null) {
                return mutation("cancel", proof, java.util.Collections.emptyMap(), null)
                        .thenCompose(cancelled -> release()
                                .thenCompose(ignored -> finishOperation(cancelled)))
                        .thenApply(ignored -> AndroidTradeSession.Update.released(
                                scope, recoveryPresentation));
            }
            return done(AndroidTradeSession.Update.request(scope, recoveryPresentation, request(proof)));
        }
        return exchange(proof, scope, recoveryPresentation);
    }

    private CompletableFuture<Void> release() {
        Baseline before = held;
        // The host releases the baseline first, even when none is held. Trade fields are cleared
        // only after that succeeds, so a failed release keeps them for retry.
        return host.releaseUnsent(before).thenRun(() -> {
            held = null;
            picker = null;
            preparation = null;
            requestProof = null;
            recoveryLease = null;
            ordinaryAllowed = true;
        });
    }

    private CompletableFuture<AndroidTradeSession.Update> exchange(
            ServiceLedgerTradeWire.Verified proof, AndroidTradeSession.Scope scope,
            String exchangePresentation) {
        // The debt may sit at the top of the proof or under work; either way its baseline receipt
        // and trade id drive the exchange.
        Map<String, Object> debt = debt(proof);
        ServiceSaveProtocol.Receipt baseline = receipt(debt, "baseline");
        String trade = text(debt, "trade");
        return io(() -> deliveryJournal.load()).thenCompose(local -> {
            if (local != null) {
                // A stored delivery plan must belong to the same trade. A collected proof finishes
                // the trade, and a sealed candidate resumes delivery.
                requireRuntime(local.plan.trade.equals(trade));
                if (local.collected != null) {
                    return refreshTerminal(local.collected)
                            .thenCompose(recovery -> finishCollectedRecovery(recovery, scope, exchangePresentation));
                }
                if (local.candidate != null) {
                    return finishCandidate(local.plan, local.candidate, proof, scope, exchangePresentation, true);
                }
            }
            // With the debt's baseline still held, a recovery lease is opened at the committed
            // stage and staging starts directly.
            if (held != null && same(held.receipt, baseline)) {
                return query(map("kind", "begin_recovery", "debt", debt, "stage", "committed",
                        "receipt", baseline.fields()))
                        .thenCompose(lease -> {
                            recoveryLease = text(fields(lease), "session");
                            return stageAndApply(proof, scope, exchangePresentation);
                        });
            }
            // Otherwise the ledger's recovery record supplies the receipt, the 131,072-byte image
            // and the stage, and a lease is opened for that stage.
            return query(map("kind", "recover", "scope", baseline.scope(), "trade", trade))
                    .thenCompose(recovery -> {
                        ServiceSaveProtocol.Receipt recovered = receipt(fields(recovery), "receipt");
                        byte[] image = bytesRuntime(fields(recovery), "image", 131_072);
                        return query(map("kind", "begin_recovery",
                                "debt", object(fields(recovery), "debt"),
                                "stage", text(fields(recovery), "stage"),
                                "receipt", recovered.fields()))
                                .thenCompose(lease -> {
                                    recoveryLease = text(fields(lease), "session");
                                    // The ledger already delivered this side, so only collection
                                    // remains.
                                    if (text(fields(recovery), "stage").equals("delivered")) {
                                        return collectRecovered(recovery, recovered, image, scope, exchangePresentation);
                                    }
                                    return host.recoverBaseline(recovered, image, recovery)
                                            .thenCompose(restored -> {
                                                // The restored baseline is held and bound to the
                                                // live head before staging.
                                                check(scope);
                                                held = restored;
                                                bind(restored);
                                                return stageAndApply(recovery, scope, exchangePresentation);
                                            });
                                });
                    });
        });
    }

    private CompletableFuture<AndroidTradeSession.Update> stageAndApply(
            ServiceLedgerTradeWire.Verified proof, AndroidTradeSession.Scope scope,
            String exchangePresentation) {
        // The baseline and Live are captured before any await, so validation uses the state the
        // stage request was built from.
        Baseline expected = held;
        Live started = live();
        return host.stage(expected, proof).thenCompose(locallySelected -> {
            check(scope);
            return io(() -> {
                // The plan is validated and sealed in the delivery journal before apply runs.
                ServiceLedgerTradeDelivery.Plan plan = delivery.validate(
                        started.joined, started.credentialRevision, proof,
                        locallySelected, expected.image());
                deliveryJournal.seal(plan);
                return plan;
            });
        }).thenCompose(plan -> {
            check(scope);
            // The candidate is sealed right after apply. Exchange and recover read it back to
            // finish delivery without applying again.
            return host.apply(expected, plan.digest).thenCompose(candidate -> io(() -> {
                deliveryJournal.sealCandidate(plan, candidate);
                return candidate;
            })).thenCompose(candidate -> finishCandidate(
                    plan, candidate, proof, scope, exchangePresentation, false));
        });
    }

    private CompletableFuture<AndroidTradeSession.Update> finishCandidate(
            ServiceLedgerTradeDelivery.Plan plan, ServiceSaveProtocol.CompletedSave candidate,
            ServiceLedgerTradeWire.Verified freshProof, AndroidTradeSession.Scope scope,
            String exchangePresentation, boolean refresh) {
        // When resuming, a fresh recovery record and lease replace the earlier proof; otherwise
        // the proof in hand is used.
        return (refresh
                ? query(map("kind", "recover", "scope", plan.baseline.scope(), "trade", plan.trade))
                        .thenCompose(recovery -> query(map("kind", "begin_recovery",
                                        "debt", object(fields(recovery), "debt"),
                                        "stage", text(fields(recovery), "stage"),
                                        "receipt", object(fields(recovery), "receipt")))
                                .thenApply(lease -> {
                                recoveryLease = text(fields(lease), "session");
                                return recovery;
                                }))
                : done(freshProof))
                .thenCompose(ready -> io(() -> deliveryJournal.load()).thenCompose(local ->
                        local.delivered != null ? refreshTerminal(local.delivered)
                                : mutation("deliver", ready,
                                        map("image", Base64.getEncoder().encodeToString(candidate.image())),
                                        null)))
                .thenCompose(delivered -> io(() -> {
                            // Delivered and collected proofs are recorded before the next step, so
                            // a restart resumes after the last recorded step.
                            deliveryJournal.recordDelivered(plan, delivered);
                            return null;
                        })
                        .thenCompose(ignored -> finishOperationIfPending(delivered))
                        .thenCompose(ignored -> mutation("collect", plan.source,
                                map("receipt", receipt(fields(delivered), "receipt").fields()), null)))
                .thenCompose(collected -> io(() -> {
                            deliveryJournal.recordCollected(plan, collected);
                            return null;
                        })
                        .thenCompose(ignored -> {
                            check(scope);
                            // The host completes the exchange against the held baseline when the
                            // flow is fresh and the generations match; otherwise it completes from
                            // the collected receipt and the candidate image.
                            return !refresh && held != null && held.generation == candidate.generation
                                    ? host.completeExchange(held, candidate, collected)
                                    : host.completeRecovered(receipt(fields(collected), "receipt"),
                                            candidate.image(), collected);
                        })
                        .thenCompose(ignored -> io(() -> {
                            deliveryJournal.finish(plan, collected);
                            return null;
                        }))
                        .thenCompose(ignored -> finishOperationIfPending(collected))
                        .thenApply(ignored -> {
                            // Clearing the baseline and lease and allowing ordinary play happen
                            // only after the journal is finished.
                            held = null;
                            recoveryLease = null;
                            ordinaryAllowed = true;
                            return completion(scope, exchangePresentation, objectRuntime(plan.debt()));
                        }));
    }

    private CompletableFuture<AndroidTradeSession.Update> collectRecovered(
            ServiceLedgerTradeWire.Verified recovery, ServiceSaveProtocol.Receipt receipt,
            byte[] image, AndroidTradeSession.Scope scope, String exchangePresentation) {
        // The ledger already holds the delivered save, so collection uses the recovered receipt
        // and image directly.
        return mutation("collect", recovery, map("receipt", receipt.fields()), null)
                .thenCompose(collected -> host.completeRecovered(receipt, image, collected)
                        .thenCompose(ignored -> finishOperation(collected)))
                .thenApply(ignored -> {
                    held = null;
                    recoveryLease = null;
                    ordinaryAllowed = true;
                    return completion(scope, exchangePresentation, debt(recovery));
                });
    }

    private CompletableFuture<AndroidTradeSession.Update> finishCollectedRecovery(
            ServiceLedgerTradeWire.Verified collected, AndroidTradeSession.Scope scope,
            String exchangePresentation) {
        ServiceSaveProtocol.Receipt receipt = receipt(fields(collected), "receipt");
        return io(() -> deliveryJournal.load()).thenCompose(local -> {
            // A candidate image from the journal must hash to the collected receipt's digest;
            // without one the host gets a null image.
            byte[] image = local != null && local.candidate != null
                    ? local.candidate.image() : null;
            if (image != null) {
                requireRuntime(SaveBootstrapProtocol.sha(image).equals(receipt.digest));
            }
            return host.completeRecovered(receipt, image, collected)
                    .thenCompose(ignored -> io(() -> {
                        // With a local plan, the collected proof is recorded and the plan is
                        // finished, so a later recover finds no delivery.
                        if (local != null) {
                            deliveryJournal.recordCollected(local.plan, collected);
                            deliveryJournal.finish(local.plan, collected);
                        }
                        return null;
                    }))
                    .thenCompose(ignored -> finishOperationIfPending(collected));
        }).thenApply(ignored -> {
            held = null;
            recoveryLease = null;
            ordinaryAllowed = true;
            // The debt shown on completion is read from the intent context in the collected
            // proof's request descriptor.
            return completion(scope, exchangePresentation, object(
                    object(object(objectRuntime(collected.requested.descriptor()), "intent"),
                    "context"), "debt"));
        });
    }

    private AndroidTradeSession.Update completion(
            AndroidTradeSession.Scope scope, String exchangePresentation,
            Map<String, Object> debt) {
        // A debt carrying the evolution policy produces an evolution result naming both species;
        // any other debt is a plain release.
        if (debt != null && debt.get("evolution") instanceof Map) {
            Map<String, Object> evolution = object(debt, "evolution");
            if ("gen3-trade-evolution-v1".equals(evolution.get("policy"))) {
                return AndroidTradeSession.Update.completedEvolution(
                        scope, exchangePresentation,
                        speciesLabel((int) integer(evolution, "from_species")),
                        speciesLabel((int) integer(evolution, "to_species")));
            }
        }
        return AndroidTradeSession.Update.released(scope, exchangePresentation);
    }

    private String speciesLabel(int species) {
        // Labels come from the "species" list in the display names, indexed by species number. A
        // missing or empty entry falls back to a number, so species 25 becomes "Pokémon #25".
        Object names = displayNames.get("species");
        if (names instanceof List && species >= 0 && species < ((List<?>) names).size()) {
            Object value = ((List<?>) names).get(species);
            if (value instanceof String && !((String) value).isEmpty()) {
                return (String) value;
            }
        }
        return "Pokémon #" + species;
    }

    private CompletableFuture<ServiceLedgerTradeWire.Verified> resolvePending(boolean forCancellation) {
        // With nothing pending the result is null, and callers go on to query ledger work.
        return io(() -> journal.load()).thenCompose(pending -> {
            if (pending == null) {
                return done(null);
            }
            Live live = live();
            return io(() -> client.resolve(live.joined, live.login, live.credentialRevision, gate,
                    authority(live), journal, pending.original))
                    .handle((reply, failure) -> {
                        if (failure == null) {
                            return done(reply);
                        }
                        failure = cause(failure);
                        // Only a Missing answer, meaning the ledger has no result, leads to a
                        // retry; other failures end the flow.
                        if (!(failure instanceof ServiceLedgerTradeClient.Missing)) {
                            return ProfileTradeCoordinator.<ServiceLedgerTradeWire.Verified>failed(failure);
                        }
                        // A stored abort is resent before anything else.
                        if (pending.abort != null) {
                            return sendPrepared(pending.abort, null);
                        }
                        // Cancellation, or the lack of a save session, turns an unresolved
                        // request-side operation into an abort. Deliver and collect are never
                        // aborted.
                        if ((forCancellation || live.saveSession == null)
                                && !pending.original.action.equals("deliver")
                                && !pending.original.action.equals("collect")) {
                            return io(() -> commands.abort(live, pending.original))
                                    .thenCompose(abort -> sendMutation(abort, null));
                        }
                        // Deliver and collect are resent under a fresh recovery lease; other
                        // operations are resent as they were.
                        return (pending.original.action.equals("deliver") || pending.original.action.equals("collect")
                                ? establishRecoveryLease(pending.original)
                                : done(null)).thenCompose(ignored -> sendPrepared(pending.original, null));
                    })
                    .thenCompose(value -> value)
                    .thenCompose(value -> {
                        // A collect result is returned without finishing the journal; the callers
                        // go on to finishCollectedRecovery.
                        if ("collect".equals(value.kind)) {
                            return done(value);
                        }
                        // A resolved deliver is recorded in the delivery journal before the
                        // operation entry is finished.
                        if ("deliver".equals(value.kind)) {
                            return io(() -> {
                                LedgerTradeDeliveryJournal.Entry entry = deliveryJournal.load();
                                require(entry != null);
                                deliveryJournal.recordDelivered(entry.plan, value);
                                return null;
                            })
                            .thenCompose(ignored -> finishOperation(value))
                            .thenApply(ignored -> value);
                        }
                        return finishOperation(value).thenApply(ignored -> value);
                    });
        });
    }

    private CompletableFuture<Void> establishRecoveryLease(
            ServiceLedgerTradeWire.Prepared prepared) {
        // The debt in the intent context names the baseline scope and trade, which the recovery
        // lookup needs.
        Map<String, Object> offered = object(object(object(objectRuntime(prepared.descriptor()),
                "intent"), "context"), "debt");
        return query(map("kind", "recover", "scope", receipt(offered, "baseline").scope(),
                "trade", text(offered, "trade")))
                .thenCompose(recovery -> query(map("kind", "begin_recovery",
                        "debt", object(fields(recovery), "debt"),
                        "stage", text(fields(recovery), "stage"),
                        "receipt", object(fields(recovery), "receipt"))))
                .thenAccept(lease -> recoveryLease = text(fields(lease), "session"));
    }

    /** Looks up the terminal result of an already signed mutation. */
    private CompletableFuture<ServiceLedgerTradeWire.Verified> refreshTerminal(
            ServiceLedgerTradeWire.Verified original) {
        // Re-prepares the original descriptor and, when its kind is "operation", changes it to
        // "mutation" so the lookup asks for that mutation's result.
        Live live = live();
        return io(() -> {
            Map<String, Object> descriptor = ServiceSaveProtocol.object(
                    wire.prepare(live.joined, live.credentialRevision,
                            original.requested.descriptor()).descriptor(), 180_224);
            if ("operation".equals(descriptor.get("kind"))) {
                descriptor.put("kind", "mutation");
            }
            // The lookup is sent as a query with no save session.
            ServiceLedgerTradeWire.Prepared terminal = wire.prepare(
                    live.joined, live.credentialRevision, ServiceSaveProtocol.json(descriptor));
            return client.query(live.joined, live.login, live.credentialRevision, gate,
                    authority(live), wire.lookup(live.joined, live.credentialRevision, terminal), null);
        });
    }

    private CompletableFuture<ServiceLedgerTradeWire.Verified> mutation(
            String action, ServiceLedgerTradeWire.Verified prior, Map<String, Object> extra,
            AndroidTradeSession.Command command) {
        // The intent is checked before and after the descriptor is built, because building it
        // awaits the I/O thread.
        if (command != null) {
            intent(command);
        }
        Live live = live();
        return io(() -> commands.mutation(live, action, prior, extra)).thenCompose(descriptor -> {
            if (command != null) {
                intent(command);
            }
            return sendMutation(descriptor, command);
        });
    }

    private CompletableFuture<ServiceLedgerTradeWire.Verified> sendMutation(
            Map<String, Object> descriptor, AndroidTradeSession.Command command) {
        Live live = live();
        // The descriptor is encoded and prepared on the I/O thread before sending.
        return io(() -> wire.prepare(live.joined, live.credentialRevision, ServiceSaveProtocol.json(descriptor)))
                .thenCompose(prepared -> sendPrepared(prepared, command));
    }

    private CompletableFuture<ServiceLedgerTradeWire.Verified> sendPrepared(
            ServiceLedgerTradeWire.Prepared prepared, AndroidTradeSession.Command command) {
        if (command != null) {
            intent(command);
        }
        Live live = live();
        // A session is attached only when the prepared request requires one, and an open recovery
        // lease takes precedence over the live save session.
        String saveSession = prepared.requiresSession
                ? recoveryLease != null ? recoveryLease : live.saveSession
                : null;
        return io(() -> {
            // The last intent check runs on the I/O thread just before mutate. The IOException it
            // throws is reported as a RECOVERY failure.
            if (command != null && !command.intentCurrent()) {
                throw new IOException("Trade selection cancelled.");
            }
            return client.mutate(live.joined, live.login, live.credentialRevision, gate,
                    authority(live), journal, prepared, saveSession);
        });
    }

    /**
     * Queries pick a session the same way as mutations: the recovery lease when set, otherwise the
     * live save session, and only when the request requires one.
     */
    private CompletableFuture<ServiceLedgerTradeWire.Verified> query(Map<String, Object> descriptor) {
        Live live = live();
        return io(() -> {
            ServiceLedgerTradeWire.Prepared prepared = wire.prepare(
                    live.joined, live.credentialRevision, ServiceSaveProtocol.json(descriptor));
            return client.query(live.joined, live.login, live.credentialRevision, gate,
                    authority(live), prepared, prepared.requiresSession
                            ? recoveryLease != null ? recoveryLease : live.saveSession : null);
        });
    }

    private CompletableFuture<Void> finishOperation(ServiceLedgerTradeWire.Verified proof) {
        // Fails when the journal has no entry; callers use it after mutations that leave one.
        return io(() -> {
            LedgerTradeJournal.Entry entry = journal.load();
            require(entry != null);
            journal.finish(entry.original, proof);
            return null;
        });
    }

    private CompletableFuture<Void> finishOperationIfPending(ServiceLedgerTradeWire.Verified proof) {
        // Tolerates an empty journal, but an entry that is present must belong to the same
        // operation as the proof.
        return io(() -> {
            LedgerTradeJournal.Entry entry = journal.load();
            if (entry != null) {
                require(entry.original.operation.equals(proof.operation));
                journal.finish(entry.original, proof);
            }
            return null;
        });
    }

    private AndroidTradeSession.Request request(ServiceLedgerTradeWire.Verified proof) {
        Map<String, Object> root = fields(proof);
        // The request sits under work in work replies and at the top level in mutation replies.
        Map<String, Object> envelope = optional(root, "work");
        Map<String, Object> value = envelope == null
                ? object(root, "request") : object(envelope, "request");
        String from = text(object(value, "from"), "player");
        String to = text(object(value, "to"), "player");
        // The direction is outgoing when the owner's profile is the sender; the peer is the other
        // player.
        boolean outgoing = owner.profile.equals(from);
        String peer = outgoing ? to : from;
        byte[] fromGiven = bytesRuntime(value, "from_given", 100);
        byte[] toGiven = bytesRuntime(value, "to_given", 100);
        Live live = live();
        List<Map<String, Object>> names;
        try {
            // Both given records go into one 600-byte party buffer decoded with a count of 2: the
            // "from" record in slot 0 and the "to" record in slot 1.
            byte[] combined = new byte[600];
            System.arraycopy(fromGiven, 0, combined, 0, 100);
            System.arraycopy(toGiven, 0, combined, 100, 100);
            names = commands.party(live, combined, 2, displayNames);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
        String id = text(value, "request");
        AndroidTradeSession.Pokemon ownPokemon = pokemon(names.get(0), id + "-from");
        AndroidTradeSession.Pokemon peerPokemon = pokemon(names.get(1), id + "-to");
        long expires = integer(value, "expires");
        // Expiry is given in seconds and converted to milliseconds. The bound keeps the multiply
        // from overflowing, and 120 becomes 120000.
        requireRuntime(expires <= Long.MAX_VALUE / 1000);
        return new AndroidTradeSession.Request(id, peer(peer),
                outgoing ? AndroidTradeSession.Direction.OUTGOING
                        : AndroidTradeSession.Direction.INCOMING,
                ownPokemon, peerPokemon, expires * 1000, translationNotes(value));
    }

    private static List<String> translationNotes(Map<String, Object> value) {
        // Without a translation map there are no notes at all, which ask treats as untranslated.
        Object translationValue = value.get("translation");
        if (!(translationValue instanceof Map)) {
            return java.util.Collections.emptyList();
        }
        Map<?, ?> translation = (Map<?, ?>) translationValue;
        Object changes = translation.get("notes");
        List<String> result = new ArrayList<>();
        Object source = translation.get("from_region");
        Object target = translation.get("to_region");
        // The heading names both regions when they differ. Each string note becomes a bullet, and
        // a placeholder bullet is added when no notes are present.
        result.add(source != null && !source.equals(target)
                ? "Translated from " + source + " to " + target + ":"
                : "Changes on arrival:");
        if (changes instanceof List<?>) {
            for (Object change : (List<?>) changes) {
                if (change instanceof String) {
                    result.add("• " + change);
                }
            }
        }
        if (result.size() == 1) {
            result.add("• No changes were needed.");
        }
        return result;
    }

    private List<AndroidTradeSession.Pokemon> remote(
            AndroidTradeSession.Peer peer, String snapshot) {
        // Cleared before the lookup, so a failed lookup leaves no stale identities for ask.
        remoteIdentity.clear();
        List<AndroidTradeSession.Pokemon> result = new ArrayList<>();
        Nearby selected = null;
        for (Nearby candidate : host.nearby()) {
            if (candidate.peer.id.equals(peer.id)) {
                selected = candidate;
                break;
            }
        }
        if (selected == null) {
            throw new TradeFailure(AndroidTradeSession.Failure.CONNECTION);
        }
        // Each peer row gets a per-snapshot reference and a hash of peer, slot and identity. A
        // preview IOException becomes CONNECTION.
        try {
            List<Map<String, Object>> values = commands.preview(
                    live(), selected.party, selected.partyDetails, displayNames);
            for (Map<String, Object> value : values) {
                int slot = (int) integer(value, "slot");
                int species = (int) integer(value, "species");
                int level = (int) integer(value, "level");
                String identity = species + ":" + level;
                String reference = snapshot + "-peer-" + slot;
                remoteIdentity.put(reference, identity);
                result.add(new AndroidTradeSession.Pokemon(reference, slot,
                        AccountProtocol.hash(peer.id + ":" + slot + ":" + identity),
                        text(value, "name"), level, true,
                        value.get("detail") instanceof String
                                ? (String) value.get("detail") : null));
            }
        } catch (IOException failure) {
            throw new TradeFailure(AndroidTradeSession.Failure.CONNECTION);
        }
        return result;
    }

    private String remoteIdentity(AndroidTradeSession.Pokemon pokemon) {
        // A reference absent from the last picker fails with CHANGED.
        String result = remoteIdentity.get(pokemon.reference);
        requireRuntime(result != null);
        return result;
    }

    private AndroidTradeSession.Peer peer(String player) {
        for (Nearby item : host.nearby()) {
            if (item.peer.id.equals(player)) {
                return item.peer;
            }
        }
        // A player no longer nearby is still shown, under a generic name.
        return new AndroidTradeSession.Peer(player, "Player");
    }

    private static AndroidTradeSession.Pokemon pokemon(Map<String, Object> row, String reference) {
        // Only a Boolean true makes a row selectable, and a detail that is not a string is
        // dropped.
        return new AndroidTradeSession.Pokemon(reference, (int) integer(row, "slot"),
                text(row, "digest"), text(row, "name"), (int) integer(row, "level"),
                Boolean.TRUE.equals(row.get("selectable")),
                row.get("detail") instanceof String ? (String) row.get("detail") : null);
    }

    private static String intentPeer(ServiceLedgerTradeWire.Prepared prepared, String profile) {
        // The peer is taken from the intent context's quote, debt or request, in that order. A
        // request's peer is whichever side is not this profile, and a context with none of these
        // gives null.
        Map<String, Object> descriptor = objectRuntime(prepared.descriptor());
        Map<String, Object> context = object(object(descriptor, "intent"), "context");
        if (context.containsKey("quote")) {
            return text(object(object(context, "quote"), "peer"), "player");
        }
        if (context.containsKey("debt")) {
            return text(object(object(context, "debt"), "peer"), "player");
        }
        if (context.containsKey("request")) {
            Map<String, Object> request = object(context, "request");
            String from = text(object(request, "from"), "player");
            return from.equals(profile) ? text(object(request, "to"), "player") : from;
        }
        return null;
    }

    private String workPeer(ServiceLedgerTradeWire.Verified work, String profile) {
        Map<String, Object> value = optional(fields(work), "work");
        if (value == null) {
            // Without work, the peer of the last request proof, if any, is used.
            return requestProof == null ? null : request(requestProof).peer.id;
        }
        if (text(value, "kind").equals("request")) {
            Map<String, Object> request = object(value, "request");
            String from = text(object(request, "from"), "player");
            return from.equals(profile) ? text(object(request, "to"), "player") : from;
        }
        return text(object(object(value, "debt"), "peer"), "player");
    }

    private ServiceSaveProtocol.Receipt ownPreparation() {
        requireRuntime(preparation != null);
        // This profile's own receipt in the stored preparation, chosen the same way
        // advancePreparation chooses its side.
        return receipt(preparation, text(object(preparation, "from"), "player")
                .equals(owner.profile) ? "from" : "to");
    }

    private static String peerOfPreparation(Map<String, Object> value, String profile) {
        String from = text(object(value, "from"), "player");
        return from.equals(profile) ? text(object(value, "to"), "player") : from;
    }

    private static Map<String, Object> debt(ServiceLedgerTradeWire.Verified proof) {
        Map<String, Object> root = fields(proof);
        // A top-level debt is used when present; otherwise the debt inside work is required.
        return root.get("debt") != null ? object(root, "debt")
                : object(object(root, "work"), "debt");
    }

    private void bind(Baseline baseline) {
        Live live = live();
        // A baseline is usable only if it belongs to the live generation and its receipt equals
        // the accepted head; otherwise CHANGED.
        requireRuntime(baseline.generation == live.scope.generation
                && same(baseline.receipt, live.head));
    }

    private Live live() {
        try {
            // A new capture every time, so each step sees the latest credentials. A scope change
            // fails with CONNECTION.
            Live result = host.capture();
            check(result.scope);
            return result;
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private ServiceLedgerTradeClient.Current authority(Live started) {
        // Gives the client a live view of whether the captured scope is still current, and exposes
        // the head only while it is.
        return new ServiceLedgerTradeClient.Current() {
            @Override public boolean current() {
                return ProfileTradeCoordinator.this.current(started.scope);
            }

            @Override public ServiceSaveProtocol.Receipt acceptedHead() {
                return current() ? started.head : null;
            }
        };
    }
    private Live liveSnapshot(AndroidTradeSession.Scope scope) {
        // Captures Live and then also checks the given scope against the owner.
        Live result = live();
        check(scope);
        return result;
    }

    private boolean current(AndroidTradeSession.Scope scope) {
        // A scope is current only if the coordinator is not retired and the host still reports the
        // same scope.
        return !retired && scope != null && scope.equals(host.currentScope());
    }

    private void check(AndroidTradeSession.Scope scope) {
        // Fails when the scope is stale, or when an owner is set and differs from it; a null owner
        // skips the owner part.
        if (!current(scope) || owner != null && !owner.equals(scope)) {
            throw new TradeFailure(AndroidTradeSession.Failure.CONNECTION);
        }
    }

    private void intent(AndroidTradeSession.Command command) {
        check(command.scope);
        // A current scope is not enough; the user's selection behind the command must also still
        // stand, or CHANGED is thrown.
        if (!command.intentCurrent()) {
            throw new TradeFailure(AndroidTradeSession.Failure.CHANGED);
        }
    }

    private AndroidTradeSession.Update failure(
            AndroidTradeSession.Scope scope, String exchangePresentation, Throwable failure) {
        // Wrappers are removed first, so the mapping sees the real cause.
        failure = cause(failure);
        host.diagnosticFailure(failure);
        // TradeFailure keeps its own kind, and any other failure is RECOVERY. Native refusals map
        // emptyParty to EMPTY_PARTY and notReady or unsupported to NOT_READY.
        AndroidTradeSession.Failure kind = failure instanceof TradeFailure
                ? ((TradeFailure) failure).failure : AndroidTradeSession.Failure.RECOVERY;
        if (failure instanceof NativeRefusal) {
            String reason = ((NativeRefusal) failure).reason;
            if ("emptyParty".equals(reason)) {
                kind = AndroidTradeSession.Failure.EMPTY_PARTY;
            } else if ("notReady".equals(reason) || "unsupported".equals(reason)) {
                kind = AndroidTradeSession.Failure.NOT_READY;
            }
        }
        // A ledger refusal overrides every other mapping and carries the service's reason.
        if (failure instanceof ServiceLedgerTradeClient.Refused) {
            return AndroidTradeSession.Update.refused(
                    scope, exchangePresentation,
                    ((ServiceLedgerTradeClient.Refused) failure).reason);
        }
        return AndroidTradeSession.Update.recovery(scope, exchangePresentation, kind);
    }

    /**
     * Unchecked, so it can be thrown from inside future callbacks and still reach failure() with
     * its kind.
     */
    private static final class TradeFailure extends RuntimeException {
        final AndroidTradeSession.Failure failure;

        TradeFailure(AndroidTradeSession.Failure failure) {
            this.failure = failure;
        }
    }

    /** Refusal reported by the native trade side. */
    static class NativeRefusal extends IOException {
        /**
         * Reason code that failure() maps onto a page kind.
         */
        final String reason;

        NativeRefusal(String reason) {
            super("Native trade is not ready.");
            this.reason = reason;
        }
    }

    /**
     * Both journal entries loaded in one I/O step, so tick and the social checks see them
     * together.
     */
    private static final class Disk {
        final LedgerTradeJournal.Entry operation;
        final LedgerTradeDeliveryJournal.Entry delivery;

        Disk(LedgerTradeJournal.Entry operation, LedgerTradeDeliveryJournal.Entry delivery) {
            this.operation = operation;
            this.delivery = delivery;
        }
    }

    private interface IO<T> {
        T run() throws Exception;
    }

    private <T> CompletableFuture<T> io(IO<T> work) {
        // The work runs on the host's I/O callback and catches every Throwable. The result is
        // completed on the serial thread, so continuations run there.
        CompletableFuture<T> result = new CompletableFuture<>();
        host.io(() -> {
            T value = null;
            Throwable failure = null;
            try {
                value = work.run();
            } catch (Throwable error) {
                failure = error;
            }
            T completedValue = value;
            Throwable completedFailure = failure;
            host.serial(() -> {
                if (completedFailure == null) {
                    result.complete(completedValue);
                } else {
                    result.completeExceptionally(completedFailure);
                }
            });
        });
        return result;
    }

    private CompletableFuture<Void> delay(long milliseconds) {
        // Completes after the delay on whatever thread host.later uses.
        CompletableFuture<Void> result = new CompletableFuture<>();
        host.later(milliseconds, () -> result.complete(null));
        return result;
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    private static <T> CompletableFuture<T> failed(Throwable failure) {
        CompletableFuture<T> result = new CompletableFuture<>();
        result.completeExceptionally(failure);
        return result;
    }

    private static Throwable cause(Throwable failure) {
        // Unwraps nested CompletionException and ExecutionException layers until a wrapper without
        // a cause or a non-wrapper remains.
        while ((failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }

    private static Map<String, Object> map(Object... values) {
        return AccountProtocol.map(values);
    }

    private static Map<String, Object> fields(ServiceLedgerTradeWire.Verified proof) {
        try {
            return proof.fields();
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static Map<String, Object> objectRuntime(byte[] bytes) {
        try {
            // Parses descriptor bytes with a 180,224-byte limit, and wraps parse errors so they
            // can pass through future lambdas.
            return ServiceSaveProtocol.object(bytes, 180_224);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static Map<String, Object> object(Map<String, Object> values, String key) {
        try {
            return AccountJson.object(values.get(key));
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static Map<String, Object> optional(Map<String, Object> values, String key) {
        // A missing key and an explicit null both give null.
        return values.get(key) == null ? null : object(values, key);
    }

    private static String text(Map<String, Object> values, String key) {
        try {
            return AccountJson.string(values, key);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static long integer(Map<String, Object> values, String key) {
        try {
            return AccountJson.integer(values, key, false);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static ServiceSaveProtocol.Receipt receipt(Map<String, Object> values, String key) {
        try {
            return new ServiceSaveProtocol.Receipt(object(values, key));
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static ServiceSaveProtocol.Receipt optionalReceipt(Map<String, Object> values, String key) {
        return values.get(key) == null ? null : receipt(values, key);
    }

    private static byte[] bytesRuntime(Map<String, Object> values, String key, int length) {
        try {
            return bytes(values, key, length);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static boolean same(
            ServiceSaveProtocol.Receipt left, ServiceSaveProtocol.Receipt right) {
        try {
            // A null left receipt is never the same; the check is delegated to Receipt.same.
            return left != null && left.same(right);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static void requireRuntime(boolean valid) {
        // Every failed runtime check is reported to the user as CHANGED.
        if (!valid) {
            throw new TradeFailure(AndroidTradeSession.Failure.CHANGED);
        }
    }

    private static byte[] bytes(Map<String, Object> values, String field, int length)
            throws IOException {
        try {
            String value = AccountJson.string(values, field);
            byte[] result = Base64.getDecoder().decode(value);
            // The decoded length must be exact, and re-encoding must reproduce the text, so only
            // canonical Base64 passes. Decoder errors become an IOException.
            require(result.length == length && Base64.getEncoder().encodeToString(result).equals(value));
            return result;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Trade data needs recovery.");
        }
    }

    private static void require(boolean valid) throws IOException {
        ServiceLedgerTradeWire.require(valid);
    }
}
