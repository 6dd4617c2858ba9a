package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class ProfileGameHost {
    private final Context context;
    private final Handler worker;
    private final ProfileSurfaceOutput output;
    private final SaveBootstrapProtocol.Result bootstrap;
    final FerryArrivalRecord ferryArrival;
    private final AccountRequestGate encounterGate = new AccountRequestGate();
    private final KoloHTTPS encounterHTTPS = new KoloHTTPS();
    private final ExecutorService encounters = Executors.newSingleThreadExecutor(r -> new Thread(r,
            "kolo-encounter-delivery"));
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    /**
     * FerryHold holds one ferry source preparation and its deadline. ferry is volatile, so other
     * threads can read the current hold.
     */
    private final class FerryHold {
        final FerrySourcePreparation.Scope scope;
        final CompletableFuture<FerrySourcePreparation.Prepared> result;
        final FerrySourceTransport transport = new FerrySourceTransport();
        /**
         * The deadline uses elapsedRealtime, so changes to the wall clock do not stretch or
         * shorten the 120 000 ms (2 min) window.
         */
        final long deadline = SystemClock.elapsedRealtime() + 120_000;
        FerrySourcePreparation.Prepared prepared;
        FerrySourcePreparation.Accepted accepted;
        AccountProtocol.Region destination;
        FerryDepartureCoordinator departure;
        volatile FerryDepartureClient departureClient;
        boolean retain;
        CompletableFuture<FerrySourcePreparation.Accepted> saving;

        FerryHold(FerrySourcePreparation.Scope scope,
                  CompletableFuture<FerrySourcePreparation.Prepared> result) {
            this.scope = scope;
            this.result = result;
        }
    }
    private volatile OrdinarySaveSession saves;
    private OrdinarySaveSession.Recovery recovery;
    private boolean needsBinding = true;
    private volatile boolean readerServiceCurrent;
    private int jobs;
    private AndroidReadAloudController reader;
    private boolean readerFailed;
    private ProfileNuzlockeOwner nuzlocke;
    private boolean nuzlockeBusy;
    private boolean nuzlockeFailed;
    private boolean nuzlockeEnded;
    private boolean nuzlockeQuarantine;
    private boolean nuzlockeColdQuarantine;
    private boolean nuzlockeRecovering;
    private boolean nuzlockePausing;
    private EncounterGiftProtocol.Request encounterRequest;
    private boolean encounterArmed;
    private boolean encounterGateActive;
    private long encounterExpires;
    private long encounterAt;
    private long readerEpoch = -1;
    private long worldConnectionRevision = -1;
    private boolean chatOpen;
    private boolean clockRunning;
    private volatile boolean closed;
    private volatile long epoch;
    private volatile FerryHold ferry;
    private boolean ferryArrivalCommitPending;
    private boolean ferryArrivalRulesInstalled;
    private FerrySourcePreparation.Accepted ferrySettlement;
    private FerrySourcePreparation.Scope ferrySettlementScope;
    private volatile boolean foreground;
    private volatile ServiceSaveProtocol.Receipt head;
    private boolean homeRequested;
    private long lastWorldAt;
    private volatile Listener listener;
    private boolean menuOpen;
    private long owner;
    private volatile boolean parked;
    private volatile PresenceSession presence;
    private RegionalPolicyHost regionalPolicyHost;
    private volatile boolean renewalHold;
    private boolean worldActive;
    private boolean worldFailed;
    private PresenceSession worldPresence;
    private boolean worldRemote;
    private byte[] worldRoster;
    private long worldScope;
    private volatile boolean followerEnabled;
    private volatile boolean readAloudEnabled;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;

    /**
     * Work lets queued jobs throw checked exceptions.
     */
    private interface Work<T> { T run() throws Exception; }

    interface Listener {
        void status(String text);
        void presentation(boolean surface, boolean input, boolean undo);
        void trade(AndroidTradeSession.View view);
        default void battleChallenge(String text) {}
        default void chat(PresenceSession.ChatView view) {}
        default void socialExchange(AndroidSocialExchangeOverlay.State state) {}
        default void ferry(AndroidFerryPresentation state) {}
        default void followerTalk(AndroidFollowerTalk state) {}
        default void instruction(String text) {}
        void home(boolean battery);
    }

    private void checkFerry() {
        // Settlement fields are dropped once native state reports 1 for the current owner and
        // generation.
        if (owner != 0 && KoloProfileNative.state(owner, generation) == 1) {
            ferrySettlement = null;
            ferrySettlementScope = null;
        }
        FerryHold hold = ferry;
        if (hold == null) return;
        try {
            // The hold is cancelled when its future is cancelled, after the 120 s deadline, or
            // when the owner scope no longer matches.
            ServiceSaveProtocol.require(!hold.result.isCancelled() &&
                    SystemClock.elapsedRealtime() < hold.deadline &&
                    hold.scope.sameOwner(ferryScope(false)));
            // The isDone check means the saving future is completed at most once.
            if (hold.saving != null && !hold.saving.isDone() &&
                    FerrySourceReadiness.ready(hold.scope, ferryScope(false), hold.accepted,
                    KoloProfileNative.state(owner, generation) == 1,
                    saves.admitted(), regionalGameplayReady(), jobs)) {
                ServiceSaveProtocol.require(head.same(hold.accepted.receipt));
                long current = number(nativeStatus(), "frame");
                // The frame must not go backwards. The accepted value keeps both the original
                // frame and the current one.
                ServiceSaveProtocol.require(current >= hold.accepted.frame);
                hold.saving.complete(new FerrySourcePreparation.Accepted(
                        hold.accepted.receipt, hold.accepted.generation,
                        hold.accepted.frame, current));
            }
        } catch (IOException | RuntimeException failure) {
            // Any failure cancels the whole ferry instead of leaving a half-valid hold.
            cancelFerry(failure);
        }
    }

    boolean ferryArrivalAllowsInput() {
        return ferryArrival == null || ferryArrivalRulesInstalled;
    }

    void completeFerryArrivalAdmission() throws IOException {
        // The pending flag stops a second commit while one is in flight. A nonzero job count
        // defers admission until other work has finished.
        if (ferryArrival == null || ferryArrivalRulesInstalled ||
                ferryArrivalCommitPending || jobs > 0) return;
        ServiceSaveProtocol.require(owner != 0 && head != null && head.same(ferryArrival.receipt) &&
                KoloProfileNative.state(owner, generation) == 1 &&
                KoloProfileNative.validateRegionalPolicy(owner, generation));
        final long expectedOwner = owner;
        final long expectedGeneration = generation;
        final long expectedEpoch = epoch;
        final AccountProtocol.Joined profile = joined;
        final AccountProtocol.Login login = this.login;
        ferryArrival.bindBootstrap(profile, login, bootstrap);
        ferryArrivalCommitPending = true;
        io(() -> {
            try {
                // These checks run on the io thread against values captured on the worker. Profile
                // and login are compared by identity, so a relogin or an epoch bump ends the
                // admission before any journal is touched.
                if (closed || parked || !foreground || epoch != expectedEpoch ||
                        joined != profile || this.login != login) {
                    throw new IOException("Arrival admission owner retired.");
                }
                FerryDepartureJournal outgoing =
                        new FerryDepartureJournal(context.getNoBackupFilesDir(),
                                KoloEndpoints.https("https://service.example/kolo/v2/ferry"),
                                login.account, profile.profile.id);
                outgoing.finishArrivalAdmission(
                        ferryArrival, profile, login, bootstrap);
                FerryDestinationJournal accepted =
                        new FerryDestinationJournal(context.getNoBackupFilesDir(),
                                KoloEndpoints.https("https://service.example/kolo/v2/ferry"),
                                login.account, profile.profile.id,
                                ferryArrival.context.request.transfer);
                accepted.archiveAfterAdmission(ferryArrival.terminal);
                return true;
            } finally {
                // The pending flag is cleared in a posted task, so it is only ever written on the
                // worker handler. Because this runs in finally, a failed admission also clears it,
                // and completeFerryArrivalAdmission can be retried later.
                worker.post(() -> ferryArrivalCommitPending = false);
            }
        }, ignored -> {
            ferryArrivalCommitPending = false;
            // After the io work, every captured value is checked again on the worker. If any has
            // changed, require throws and ferryArrivalRulesInstalled stays false, so
            // ferryArrivalAllowsInput keeps input blocked.
            ServiceSaveProtocol.require(owner == expectedOwner && generation == expectedGeneration &&
                    epoch == expectedEpoch &&
                    joined == profile && this.login == login &&
                    head.same(ferryArrival.receipt) &&
                    KoloProfileNative.validateRegionalPolicy(owner, generation));
            ferryArrivalRulesInstalled = true;
            status("");
        });
    }

    CompletableFuture<Map<String, Object>> ferryValidationState() {
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        worker.post(() -> {
            try {
                ServiceSaveProtocol.require(ferryFeatureEnabled() && !closed && !parked && owner != 0);
                Map<String, Object> state = new LinkedHashMap<>(nativeStatus());
                // World metadata is parsed with a 64 KiB cap.
                state.put("world", ServiceSaveProtocol.object(KoloProfileNative.worldMetadata(
                        owner, generation), 64 * 1024));
                state.put("trade_ordinary_allowed", tradeOrdinaryAllowed());
                state.put("regional_gameplay_ready", regionalGameplayReady());
                state.put("regional_refresh_owned", regionalPolicyHost != null &&
                        regionalPolicyHost.refreshOwned());
                if (head != null) {
                    state.put("accepted_purpose", head.purpose);
                    state.put("accepted_counter", head.counter);
                    state.put("accepted_trade", head.trade);
                }
                result.complete(state);
            } catch (Exception exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    void ferryValidationReturnHome() {
        if (!ferryFeatureEnabled()) return;
        Listener active = listener;
        if (active != null) requestHome(active);
    }

    boolean usesNativePokemonFollower() {
        return "964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(joined.profile.rom) ||
                "891496dd316484c2bc99d63abe64b35a13ba34ce".equals(joined.profile.rom);
    }

    boolean followerEnabled() {
        return usesNativePokemonFollower() || followerEnabled;
    }

    /**
     * The first rom value always gets a local follower and the second never does. Every other rom
     * follows the user's setting.
     */
    private boolean localFollowerEnabled() {
        return "964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(joined.profile.rom) ||
                !usesNativePokemonFollower() && followerEnabled;
    }

    void follower(Listener active, boolean enabled) {
        // For the two fixed rom values the follower setting is not user controlled, so the toggle
        // is ignored.
        if (listener != active || usesNativePokemonFollower()) return;
        followerEnabled = enabled;
        context.getSharedPreferences("kolo-followers", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
        worker.post(() -> {
            // The scope is bumped before syncing, so the follower change is sent as a new world
            // scope.
            worldScope += 1;
            syncWorld();
            lastWorldAt = 0;
        });
    }

    private void syncWorld() {
        if (owner == 0) return;
        try {
            int state = KoloProfileNative.state(owner, generation);
            boolean gameplay = regionalGameplayReady() && !tradeVisible() &&
                    !tradeNative.owned() &&
                    !worldFailed && !closed && !parked && foreground &&
                    !renewalHold && !menuOpen && clockRunning &&
                    joined.valid(login, AccountTransport.now()) &&
                    ordinaryAdmitted() &&
                    (state == 1 ||
                            KoloProfileNative.savePlays(owner, generation));
            boolean live = gameplay && presence != null && presence.permit() != null;
            long connection = presence == null ? -1 : presence.connectionRevision();
            // Any change in activity, remote presence, presence object or connection revision
            // starts a new scope. It also drops the cached roster, so the next configureWorld
            // receives the full roster.
            if (gameplay != worldActive || live != worldRemote ||
                    presence != worldPresence || connection != worldConnectionRevision) {
                worldScope += 1;
                worldRoster = null;
            }
            // This is computed before worldActive is overwritten. The redraw then happens only on
            // the transition from active to inactive, which erases the overlay.
            boolean clear = worldActive && !gameplay;
            worldActive = gameplay;
            worldRemote = live;
            worldPresence = presence;
            worldConnectionRevision = connection;
            String self = gameplay ? joined.profile.username : null;
            byte[] render = PresenceProtocol.renderRoster(live ? presence.peers() :
                    Collections.emptyList(), self, live ? presence.money() : null);
            // A null roster tells native that nothing has changed since the last accepted packet.
            byte[] changed = Arrays.equals(worldRoster, render) ? null : render;
            if (!KoloProfileNative.configureWorld(owner, generation, gameplay,
                    worldScope, localFollowerEnabled(), changed)) {
                throw new IOException("Overlay packet rejected.");
            }
            // The roster is cached only after native accepts it. A rejected packet is therefore
            // resent on the next sync.
            worldRoster = render;
            if (clear) output.redraw(owner, generation);
        } catch (IOException | RuntimeException | LinkageError failure) {
            // worldFailed keeps gameplay false on later syncs. The pre-increment below gives the
            // disabling call a scope no earlier packet used.
            worldFailed = true;
            worldActive = false;
            KoloProfileNative.configureWorld(owner, generation, false,
                    ++worldScope, localFollowerEnabled(), null);
            output.redraw(owner, generation);
            status("Player artwork is unavailable right now. Your game and saved progress are unchanged.");
        }
    }

    boolean readAloudEnabled() {
        return readAloudEnabled;
    }

    void readAloud(Listener active, boolean enabled) {
        if (listener != active) return;
        readAloudEnabled = enabled;
        context.getSharedPreferences("kolo-reader", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
        worker.post(() -> {
            readerFailed = false;
            syncReader();
        });
    }

    private void silenceReader() {
        readerServiceCurrent = false;
        if (reader != null) reader.active(false);
        if (owner != 0) {
            KoloProfileNative.configureReader(owner, generation, false,
                    readAloudEnabled, false);
        }
    }

    private void closeReader() {
        silenceReader();
        if (reader != null) {
            reader.close();
            reader = null;
        }
        readerEpoch = -1;
    }

    private void clearEncounter() {
        if (owner != 0) KoloProfileNative.cancelEncounterGift(owner, generation);
        encounterRequest = null;
        encounterArmed = false;
        encounterExpires = 0;
    }

    private void syncEncounter() {
        try {
            // Because && binds tighter than ||, non-nuzlocke profiles always pass. Nuzlocke
            // profiles pass only when the runtime is ready and no nuzlocke transition flag is set.
            boolean modeAllowed = !joined.profile.nuzlocke || NuzlockeProtocol.RUNTIME_READY &&
                    nuzlocke != null && nuzlocke.allowsEncounterGift() &&
                    !nuzlockeBusy && !nuzlockeFailed && !nuzlockeEnded &&
                    !nuzlockeQuarantine && !nuzlockeColdQuarantine &&
                    !nuzlockeRecovering && !nuzlockePausing;
            boolean gameplay = modeAllowed && owner != 0 && !closed &&
                    !parked && foreground && !renewalHold && !homeRequested &&
                    joined.valid(login, AccountTransport.now()) &&
                    saves != null && saves.admitted() && !needsBinding &&
                    recovery == null && ferry == null &&
                    !tradeVisible() && !tradeNative.owned();
            // Leaving gameplay releases the gate and cancels any gift already armed in native.
            if (!gameplay) {
                if (encounterGateActive) {
                    encounterGate.setActive(false);
                    encounterGateActive = false;
                }
                clearEncounter();
                return;
            }
            if (!encounterGateActive) {
                encounterGate.setActive(true);
                encounterGateActive = true;
            }
            long now = AccountTransport.now();
            if (encounterExpires > 0 && encounterExpires <= now) {
                clearEncounter();
                encounterAt = SystemClock.elapsedRealtime() + 5_000;
            }
            // Once native no longer reports the armed gift as pending, it was used or dropped. The
            // state is cleared so the next poll starts fresh.
            if (encounterArmed && !KoloProfileNative.encounterPending(owner, generation)) {
                clearEncounter();
                encounterAt = SystemClock.elapsedRealtime() + 5_000;
            }
            boolean safeMap = !menuOpen && !chatOpen && clockRunning && jobs == 0 &&
                    regionalGameplayReady() &&
                    KoloProfileNative.encounterReady(owner, generation);
            // A request that is held but not yet armed is armed only on a safe map. It returns
            // without polling either way, so there is never a new poll while a gift is waiting.
            if (encounterRequest != null && encounterExpires > 0 && !encounterArmed) {
                if (safeMap) {
                    // The lease passed to native is capped at 300. A lease due in 1000 arms for
                    // 300, and one due in 42 arms for 42. Expired leases were cleared above, so
                    // the value is positive and fits in an int.
                    encounterArmed = KoloProfileNative.armEncounterGift(owner, generation,
                            encounterRequest.gift.id, encounterRequest.generation,
                            encounterRequest.gift.entropy,
                            (int) Math.min(300, encounterExpires - now));
                    if (!encounterArmed) clearEncounter();
                }
                return;
            }
            // The gate allows one request at a time. An armed gift is revalidated even off a safe
            // map, but a fresh poll needs one.
            if (encounterGate.busy() || SystemClock.elapsedRealtime() < encounterAt ||
                    !encounterArmed && !safeMap) return;
            // These values are captured so the reply handler can tell whether the host has moved
            // to another owner, epoch or account.
            long heldOwner = owner;
            long heldGeneration = generation;
            long heldEpoch = epoch;
            AccountProtocol.Joined profile = joined;
            AccountProtocol.Login account = login;
            EncounterGiftProtocol.Request request = encounterRequest;
            boolean revalidate = encounterArmed;
            byte[] body = request == null ? EncounterGiftProtocol.poll(profile.profile.id) :
                    request.bytes(revalidate);
            AccountRequestGate.Ticket ticket = encounterGate.begin(
                    account.fingerprint() + ":" + profile.profile.id, account.expires, now);
            // The next attempt is pushed back 5 s before the request starts. Together with the
            // busy gate, this limits polls to one every 5 s.
            encounterAt = SystemClock.elapsedRealtime() + 5_000;
            encounters.execute(() -> {
                EncounterGiftProtocol.Gift selected = null;
                long expires = 0;
                boolean completed = false;
                try {
                    KoloHTTPS.Reply reply = encounterHTTPS.post(
                            "https://service.example/kolo/v3/admin", body,
                            account.bearer(), ticket, 8 * 1024);
                    try {
                        if (reply.status == 200) {
                            if (request == null) {
                                selected = EncounterGiftProtocol.decodePoll(
                                        reply.body, profile.profile.id);
                            } else {
                                expires = request.decodeLease(reply.body,
                                        AccountTransport.now());
                            }
                            completed = true;
                        }
                    } finally {
                        // The reply bytes are overwritten after decoding, whether or not the
                        // status was 200.
                        Arrays.fill(reply.body, (byte) 0);
                    }
                } catch (IOException | RuntimeException ignored) {
                }
                EncounterGiftProtocol.Gift result = selected;
                long leaseExpires = expires;
                boolean ok = completed;
                // The ticket is finished even for a stale reply, so the gate is never left busy. A
                // stale reply changes nothing else.
                worker.post(() -> {
                    boolean current = encounterGate.owns(ticket, AccountTransport.now()) &&
                            foreground && !closed && !parked && owner == heldOwner &&
                            generation == heldGeneration && epoch == heldEpoch &&
                            joined == profile && this.login == account;
                    encounterGate.finish(ticket);
                    if (!current) return;
                    try {
                        if (!ok) {
                            clearEncounter();
                            // A failed request backs off for 15 s. An expired or consumed gift
                            // waits only 5 s.
                            encounterAt = SystemClock.elapsedRealtime() + 15_000;
                            return;
                        }
                        if (request == null) {
                            if (result != null && result.expires > AccountTransport.now()) {
                                encounterRequest = new EncounterGiftProtocol.Request(
                                        result, profile.profile.rom,
                                        KoloProfileNative.encounterGeneration(owner, generation));
                                encounterAt = 0;
                            }
                        } else if (encounterRequest == request) {
                            encounterExpires = leaseExpires;
                        }
                        // Syncing again lets a newly polled or renewed gift arm at once instead of
                        // waiting for the next tick.
                        syncEncounter();
                    } catch (IOException | RuntimeException failure) {
                        clearEncounter();
                    }
                });
            });
        } catch (IOException | RuntimeException | LinkageError failure) {
            clearEncounter();
            encounterAt = SystemClock.elapsedRealtime() + 15_000;
        }
    }

    private void syncReader() {
        try {
            // The reader belongs to the epoch in which it was created. A new epoch closes it
            // before anything else is checked.
            if (reader != null && readerEpoch != epoch) closeReader();
            int state = owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
            boolean ordinaryGate = regionalGameplayReady() &&
                    ferry == null &&
                    !tradeVisible() && !tradeNative.owned() && !closed &&
                    !parked && foreground && !renewalHold && !menuOpen &&
                    !homeRequested && clockRunning &&
                    joined.valid(login, AccountTransport.now()) &&
                    saves != null &&
                    !needsBinding && recovery == null && jobs == 0 &&
                    (saves.admitted() || saves.freshIntroAllowed());
            boolean readMemories = ordinaryGate && !readerFailed && state == 1;
            readerServiceCurrent = readMemories && readAloudEnabled && state == 1;
            if (reader == null && readerServiceCurrent) {
                long selectedEpoch = epoch;
                AccountProtocol.Joined profile = joined;
                AccountProtocol.Login account = login;
                // Speech callbacks run on the worker handler. Once post fails, the handler is no
                // longer taking work, and callers get RejectedExecutionException.
                Executor speechOrder = command -> {
                    if (!worker.post(command)) {
                        throw new RejectedExecutionException("Reader owner retired.");
                    }
                };
                AndroidSpeechTransport transport = new AndroidSpeechTransport(
                        profile, account,
                        () -> readerServiceCurrent && foreground &&
                                readAloudEnabled && !closed && !renewalHold &&
                                epoch == selectedEpoch && joined == profile &&
                                login == account, speechOrder);
                reader = new AndroidReadAloudController(
                        profile.saveScopeKey(), profile.profile.rom, generation, transport,
                        new AndroidSpeechOutput(context, speechOrder), output,
                        () -> SystemClock.elapsedRealtime(), failure ->
                                status("AI reading is unavailable right now. Your game can continue."));
                readerEpoch = selectedEpoch;
            }
            if (reader != null) {
                reader.enabled(readAloudEnabled);
                reader.active(readerServiceCurrent);
                reader.tick();
            }
            if (owner != 0) {
                KoloProfileNative.configureReader(owner, generation, readMemories,
                        readAloudEnabled, reader != null && reader.isSpeaking());
                if (readerServiceCurrent && reader != null) {
                    byte[] packet = KoloProfileNative.readerPacket(owner, generation);
                    if (packet != null) {
                        ReaderSpeechProtocol.Candidate candidate =
                                new ReaderSpeechProtocol.Candidate(packet);
                        // A candidate is acknowledged to native only when the reader accepts it.
                        if (reader.offer(joined.saveScopeKey(), candidate)) {
                            KoloProfileNative.acknowledgeReader(owner, generation,
                                    candidate.event, candidate.sequence);
                        }
                        // Offering may start speech, so native is told the new speaking state
                        // right away.
                        KoloProfileNative.configureReader(owner, generation, readMemories,
                                readAloudEnabled, reader.isSpeaking());
                    }
                }
            }
        } catch (IOException | RuntimeException | LinkageError failure) {
            // readerFailed stays set until readAloud clears it when the user toggles the setting.
            readerFailed = true;
            readerServiceCurrent = false;
            if (reader != null) reader.active(false);
            status("AI reading could not start. Your game can continue.");
        }
    }
}
