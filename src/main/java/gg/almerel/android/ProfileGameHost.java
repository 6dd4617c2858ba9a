/*
 * Runs one game profile on a native core addressed by an owner handle plus a generation, and keeps
 * server saves, presence, trades, ferry travel, reading aloud, encounters and rule sets in step
 * with that core. Public entry points check that the caller is the bound listener and post their
 * work to the worker handler. There, pump() re-derives every gate, decides binding, save delivery
 * and whether the clock runs, then pushes state to native and to the listener. Blocking work runs
 * on the file executor and replies through the worker. A reply is dropped when the epoch, owner or
 * credentials it captured have changed. Rebuilding the native owner picks a fresh generation and
 * destroys the old owner only after the new one validates.
 */
package gg.almerel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one game profile's native session, saves and presentation.
 *
 * Holds one native profile handle per generation; zero means none. Save files are written on a
 * single file thread, results return through the worker handler, and listener calls run on the
 * main looper.
 */
final class ProfileGameHost {
    /**
     * Ferry preparation deadline. A FerryHold expires 120_000 ms after it is created; checkFerry
     * tests this on every pump, and a delayed cancellation posted when preparation starts enforces
     * it even if no pump runs.
     */
    private static final long FERRY_FENCE_MS = 120_000L;

    /**
     * Only home, status, presentation and trade must be implemented; the overlay callbacks default
     * to no-ops. Each publisher re-reads the bound listener when its posted runnable runs, so work
     * queued before detach() reaches no one.
     */
    interface Listener {
        void home(boolean preserve);

        void status(String text);

        default void instruction(String text) {
        }

        default void battleChallenge(String peer) {
        }

        /**
         * Receives the three flags computed in publishPresentation; bind() replays the last
         * published values to a newly bound listener.
         */
        void presentation(boolean connected, boolean playable, boolean visible);

        default void chat(PresenceSession.ChatView view) {
        }

        default void ferry(AndroidFerryPresentation view) {
        }

        default void followerTalk(AndroidFollowerTalk view) {
        }

        default void socialExchange(AndroidSocialExchangeOverlay.State state) {
        }

        /**
         * Receives null when the trade presentation is retired, since retireTradePresentation
         * publishes a null view.
         */
        void trade(AndroidTradeSession.View view);
    }

    /**
     * Application context taken in the constructor; used for preferences, file directories and the
     * application's account continuation after a ferry begin.
     */
    private final Context context;
    /**
     * Stored follower preference from the kolo-followers preferences, default true; ignored for
     * the two ROM digests listed in usesNativePokemonFollower.
     */
    private volatile boolean followerEnabled;
    private volatile boolean readAloudEnabled;
    /**
     * Every native call passes owner and generation together. The value is always positive, and
     * each rebuild of the native owner replaces it with a different random value, so calls aimed
     * at the old owner no longer match.
     */
    volatile long generation;
    /**
     * Replaced only by replaceCredentials; async replies compare it by reference to detect that a
     * renewal happened while they ran.
     */
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    private final SaveBootstrapProtocol.Result bootstrap;
    /**
     * Non-null when this launch is the arrival side of a ferry journey; input stays held until
     * ferryArrivalRulesInstalled becomes true.
     */
    final FerryArrivalRecord ferryArrival;
    /**
     * Account, profile, ROM and region revision captured at construction; candidate credentials,
     * server resets and ferry scopes are checked against it.
     */
    private final ProfileCredentialScope credentialScope;
    private volatile Listener listener;
    /**
     * Reset to zero whenever an overlay opens or closes, discarding held input.
     * Cleared whenever trade input or a page change could leave a key latched.
     * Shared across threads, so updates go through the atomic.
     */
    final AtomicInteger keys = new AtomicInteger();
    /**
     * Gate for terminal-save downloads, switched on only while a replacement snapshot is fetched
     * and switched off by hold, home, renewal, retry and backgrounding.
     */
    private final AccountRequestGate terminalGate = new AccountRequestGate();
    /**
     * Worker thread that owns all mutable host state and steps the native core, hence display
     * priority.
     */
    private final HandlerThread thread = new HandlerThread("kolo-profile-native",
            android.os.Process.THREAD_PRIORITY_DISPLAY);
    private final Handler worker;
    /**
     * Main-looper handler; every Listener callback goes through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so file and network jobs run one at a time in submission order, and replies
     * reach the worker in that order too.
     */
    private final ExecutorService files = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "kolo-profile-save"));
    /**
     * A separate single thread, so encounter posts never wait behind save, ferry or trade work
     * queued on files.
     */
    private final ExecutorService encounters = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "kolo-encounter-delivery"));
    private final AccountRequestGate encounterGate = new AccountRequestGate();
    private final KoloHTTPS encounterHTTPS = new KoloHTTPS();
    private final TradeHost tradeHost = new TradeHost();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private final ProfileSurfaceOutput output;
    /**
     * Starts at 1 and increments on each credential replacement; it is part of the trade scope,
     * ferry ticket matching and native ferry configuration, so all of them go stale after renewal.
     */
    private long tradeCredentialRevision = 1L;
    /**
     * Presence connection revision last folded into the trade scope; -1 until the first scope is
     * built.
     */
    private long tradePresenceRevision = -1L;
    /**
     * Epoch the reader was built for; -1 means no reader, and a mismatch with epoch makes
     * syncReader close and rebuild it.
     */
    private long readerEpoch = -1L;
    /**
     * Presence connection revision the world overlay was last configured for; -1 before any and
     * after a rebuild.
     */
    private long worldConnectionRevision = -1L;
    /**
     * Incremented whenever the world overlay's inputs change, so native can tell roster data from
     * earlier scopes; syncInteraction rejects interaction packets whose scope differs.
     */
    private long worldScope;
    private final KoloShellTone tone = KoloShellTone.next(KoloShellTone.fallback(), new SecureRandom());
    /**
     * Owner, epoch and login captured when the clerk ticket opened; ferryTicketCurrent compares
     * them, so a rebuilt owner or a new epoch invalidates an open ferry view.
     */
    private long ferryUIOwner;
    private long ferryUIEpoch;
    /**
     * Incremented for each published ferry page; ferryAction requires the listener to echo the
     * latest value, so taps on an older page are ignored.
     */
    private long ferryUIRevision;
    private AccountProtocol.Login ferryUILogin;
    private AndroidFerryTicket ferryTicketUI;
    /**
     * Page currently shown to the listener; non-null means the ferry overlay is open.
     */
    private volatile AndroidFerryPresentation ferryView;
    private volatile AndroidFollowerTalk followerTalkView;
    /**
     * chatUIScope increments when the presence source or its connection changes, so views from
     * different connections carry different scopes. chatRevision and chatConnection remember the
     * last published view, -1 when none.
     */
    private long chatUIScope;
    private long chatRevision = -1L;
    private long chatConnection = -1L;
    /**
     * Elapsed time of the last position publish in runTick, limiting it to one every 100 ms;
     * follower() zeroes it to force the next publish.
     */
    private long lastWorldAt;
    /**
     * Outstanding jobs submitted by io, nuzlockeIO, retainMailbox, arrival admission and manifest
     * fetches; many steps wait for zero before starting another, and it is decremented only when
     * the reply runs on the worker.
     */
    private int jobs;
    /**
     * Subset of jobs submitted as save disclosures. ordinaryAdmitted compares jobs with saveJobs,
     * so play may continue while only save jobs are in flight.
     */
    private int saveJobs;
    /**
     * Consecutive refused saves, feeding refusalDelayMillis; reset on an acknowledged save, a
     * settled fenced save and credential replacement.
     */
    private int saveRefusals;
    /**
     * Increments each time the presence object or its connection revision changes, giving each
     * trade scope a connection number.
     */
    private long tradeConnection;
    private ProfileTradeCoordinator tradeCoordinator;
    /**
     * Outstanding trade file work, delivery retentions and trade restores; credential replacement
     * and cold-entry reloads wait for zero.
     */
    private int tradeJobs;
    /**
     * Re-entrancy guard: invalidating the session can lead back into retirement, which then
     * returns at once.
     */
    private boolean tradeRetirement;
    private AndroidTradeSession tradeSession;
    private volatile AndroidTradeSession.View tradeView;
    private PresenceSession tradePresence;
    private AndroidTradeSession.Scope tradeOwnerScope;
    private volatile AndroidTradeSession.Scope currentTradeScope;
    /**
     * Elapsed time of the last coordinator tick; syncTrade ticks at most once per 1000 ms, and a
     * new scope resets it to 0 so the first tick is immediate.
     */
    private long tradePollAt;
    /**
     * Written on the caller's thread by foreground() and read by file jobs as a liveness check,
     * hence volatile.
     */
    private volatile boolean foreground;
    /**
     * True while native is resumed and ticks step it; every path that pauses native also clears
     * it.
     */
    private boolean clockRunning;
    /**
     * Set once the worker has read the ROM and bootstrap image; pumpOwned does nothing before
     * then.
     */
    private boolean prepared;
    /**
     * ROM and bootstrap image held until load() passes them to native and zeroes them.
     */
    private byte[] initialROM;
    private byte[] initialImage;
    /**
     * Latest server-accepted save receipt; null for a brand-new profile until its first accepted
     * save.
     */
    private volatile ServiceSaveProtocol.Receipt head;
    /**
     * Receipt of the image the current native owner was created from, kept until the server
     * confirms it through reconcileCold, a begin or an acknowledgement.
     */
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    /**
     * Mailbox already acknowledged to native while the server acknowledgement job is still
     * pending; a retry then only verifies it instead of acknowledging native twice.
     */
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    /**
     * Pending outcome of OrdinarySaveSession.recover(); while non-null, ordinary play and most
     * flows are blocked until it is settled or cleared.
     */
    private OrdinarySaveSession.Recovery recovery;
    /**
     * Starts true so the first pump binds; set again by foregrounding, retry, renewal, hold and
     * each owner rebuild.
     */
    private boolean needsBinding = true;
    /**
     * Future shared by concurrent renewal requests; pumpOwned completes it once renewal
     * preparation has drained.
     */
    private CompletableFuture<Void> renewalBarrier;
    /**
     * homeRequested marks a pending save-then-leave. homeAfterSave means a save was already
     * playing, so a new one is requested only after it ends. homeSaveCompleted is set when the
     * leaving save's acknowledgement finishes.
     */
    private boolean homeRequested;
    private boolean homeAfterSave;
    private boolean homeSaveCompleted;
    private RegionalPolicyHost regionalPolicyHost;
    private final AccountRequestGate regionalGate = new AccountRequestGate();
    private final RegionalManifestClient regionalClient = new RegionalManifestClient();
    /**
     * True when the ferry journal records an arrival or still requires regional policy; it makes
     * regionalRequired() true for this profile.
     */
    boolean hasRegionalTravelHistory;
    /**
     * True while a manifest fetch is in flight; regionalGameplayReady reports false meanwhile.
     */
    private boolean regionalRequest;
    /**
     * Earliest elapsed time for the next manifest fetch, 3_000 ms after a failure; 0 after success
     * or retry().
     */
    private long regionalRetryAt;
    /**
     * Earliest elapsed time for the next binding or save step in pumpOwned, set by hold's backoff,
     * a refusal delay or a failed delivery retention.
     */
    private long retryAt;
    private int failures;
    private boolean menuOpen;
    /**
     * Mirrors the last value pumpOwned passed to KoloProfileNative.admit, so admit is called only
     * on changes.
     */
    private boolean freeInput;
    private volatile OrdinarySaveSession saves;
    /**
     * Set together with closed by home(true); external readers use both through isParked and
     * hasOwner.
     */
    private volatile boolean parked;
    private volatile boolean closed;
    /**
     * Set by load() or an owner rebuild, and zeroed only when home(true) destroys the owner.
     */
    private long owner;
    /**
     * Incremented on foreground changes, retry, renewal, reset and each owner rebuild; io() drops
     * any reply whose captured epoch differs.
     */
    private volatile long epoch;
    private volatile PresenceSession presence;
    private OkHttpPresenceSocket presenceSocket;
    /**
     * Set before a credential renewal or server reset; pumpOwned then only checks the renewal
     * barrier, and the interactive gates treat the host as unavailable.
     */
    private volatile boolean renewalHold;
    /**
     * Set once the worker has paused and persisted native state for renewal; the barrier completes
     * only after this.
     */
    private volatile boolean renewalPrepared;
    private AndroidSocialExchangeController socialExchange;
    private volatile AndroidSocialExchangeOverlay.State socialExchangeView;
    /**
     * Set through the social-exchange host's fence(); counts as a visible trade and blocks
     * ordinary trade play.
     */
    private boolean socialExchangeFence;
    /**
     * Roster bytes last accepted by native; syncWorld sends null when the new roster is identical.
     */
    private byte[] worldRoster;
    private PresenceSession worldPresence;
    private AndroidReadAloudController reader;
    /**
     * Set by any reader failure and cleared only by readAloud(), so a failing reader is not
     * rebuilt on every pump.
     */
    private boolean readerFailed;
    /**
     * Last presentation flags, written on the worker and read by bind() on the caller's thread.
     */
    private volatile boolean lastConnected;
    private volatile boolean lastVisible;
    private volatile boolean lastPlayable;
    /**
     * Read by the speech transport's liveness check from other threads; silenceReader clears it
     * first so in-flight speech sees it at once.
     */
    private volatile boolean readerServiceCurrent;
    /**
     * Set when departure begins; from then pumpOwned keeps native paused with input cleared, and
     * renewal, leaving and new ferry work are refused.
     */
    private volatile boolean ferryDepartureFence;
    private boolean ferryArrivalRulesInstalled;
    /**
     * Accepted ferry save and its scope, recorded by acknowledge while a ferry save is pending;
     * checkFerry clears both whenever native is READY.
     */
    private FerrySourcePreparation.Accepted ferrySettlement;
    private FerrySourcePreparation.Scope ferrySettlementScope;
    /**
     * Prevents a second arrival-admission commit from starting while one is on files.
     */
    private boolean ferryArrivalCommitPending;
    /**
     * One ferry preparation attempt. Callbacks capture their hold and compare it with ferry, so a
     * replaced or cancelled attempt is ignored. retain keeps the hold after source preparation so
     * a departure quote can continue from it.
     */
    private final class FerryHold {
        final FerrySourcePreparation.Scope scope;
        final CompletableFuture<FerrySourcePreparation.Prepared> result;
        final FerrySourceTransport transport = new FerrySourceTransport();
        CompletableFuture<FerrySourcePreparation.Accepted> saving;
        FerrySourcePreparation.Prepared prepared;
        FerrySourcePreparation.Accepted accepted;
        FerryDepartureCoordinator departure;
        volatile FerryDepartureClient departureClient;
        AccountProtocol.Region destination;
        boolean retain;
        /**
         * Fixed at creation, so the 120_000 ms limit covers the whole attempt, including its save
         * and registration.
         */
        final long deadline = SystemClock.elapsedRealtime() + FERRY_FENCE_MS;
        FerryHold(FerrySourcePreparation.Scope scope,
                CompletableFuture<FerrySourcePreparation.Prepared> result) {
            this.scope = scope;
            this.result = result;
        }
    }
    /**
     * At most one preparation at a time; null when none. Set to null before cancellation completes
     * its futures.
     */
    private volatile FerryHold ferry;
    /**
     * -2 differs from every phase publishPresentation compares, including -1 for no owner, so the
     * first debug pass always logs.
     */
    private int diagnosticPhase = -2;
    private long diagnosticFrame;
    private long diagnosticAt;
    private ProfileNuzlockeOwner nuzlocke;
    /**
     * Elapsed time before which no encounter request is posted.
     */
    private long encounterAt;
    /**
     * Lease end in AccountTransport.now() seconds; 0 when no lease is held.
     */
    private long encounterExpires;
    /**
     * True while native holds the gift armed; a disarm observed through encounterPending clears
     * it.
     */
    private boolean encounterArmed;
    private EncounterGiftProtocol.Request encounterRequest;
    /**
     * Whether encounterGate was last switched on, so setActive is called only on transitions.
     */
    private boolean encounterGateActive;
    private boolean worldActive;
    private boolean worldRemote;
    private boolean worldFailed;
    /**
     * Replayed by bind(); publishPresentation compares it with fixed texts to clear connection
     * messages once play is possible.
     */
    private volatile String lastStatus = "Opening this Game Profile…";
    /**
     * Set the first time native reports READY; drives the visible flag and is reset on each owner
     * rebuild.
     */
    private boolean hasDisplayedAdventure;
    /**
     * Set when the rules open with dead entries that need quarantine. Until the quarantine runs,
     * it blocks encounters, ferry, trades and interaction, and filters pad input through
     * NuzlockeColdEntryPolicy.
     */
    private boolean nuzlockeColdQuarantine;
    private boolean nuzlockeFailed;
    private boolean nuzlockeBusy;
    private boolean nuzlockePausing;
    /**
     * Set once the current owner is armed for its cold entry, or when it started without a
     * receipt; lcColdEntryPending is false afterwards.
     */
    private boolean lcColdEntryArmed;
    /**
     * True while a cold-entry reload is on files, so a second one is not started; hold and renewal
     * reset it.
     */
    private boolean lcColdEntryReloading;
    private final LiquidCrystalBoundaryNotice lcBoundaryNotice = new LiquidCrystalBoundaryNotice();
    private final LiquidCrystalBoundaryNotice lcSilverWingNotice = new LiquidCrystalBoundaryNotice();
    /**
     * Frame read when the leaving save was requested; pumpOwned gives up with home(false) once 180
     * more frames pass without a completed save.
     */
    private long homeFrame;
    private boolean nuzlockeEnded;
    private boolean nuzlockeQuarantine;
    private boolean nuzlockeRecovering;
    /**
     * Elapsed time after which publishPresentation clears a brief status; 0 means the status
     * stays.
     */
    private long statusExpiresAt;
    /**
     * Last retention failure; a prepared renewal barrier fails with it instead of completing.
     */
    private Exception retentionFailure;
    /**
     * Identity generation:frame:digest of the delivery mailbox already handed to the coordinator,
     * so the same mailbox is retained once.
     */
    private String retainedDelivery;
    /**
     * Digest already reported to the rules owner, so a repeated acknowledge of the same save skips
     * that step.
     */
    private String nuzlockeReconciledDigest;
    /**
     * battleHolding stops the clock between a successful battle save and finishBattle;
     * battlePreparing is the caller's future while that save is pending.
     */
    private boolean battleHolding;
    private CompletableFuture<Boolean> battlePreparing;
    /**
     * Baseline from the last native trade baseline or recovery; evolution previews and delivery
     * completion require it.
     */
    private ProfileTradeCoordinator.Baseline heldNativeBaseline;

    /**
     * Presence session the last chat publish came from; a different session forces a new chat
     * scope.
     */
    private PresenceSession chatPresence;
    private boolean chatOpen;
    /**
     * Scoped view last sent to the listener, replayed by bind and by presentation changes.
     */
    private volatile PresenceSession.ChatView chatView;
    private boolean chatWasVisible;
    /**
     * One shared instance, so removeCallbacks(tick) cancels whichever tick is queued before a new
     * one is posted.
     */
    private final Runnable tick = this::runTick;

    /**
     * Blocking job body run on files; its exception is carried back to the worker instead of
     * escaping the executor.
     */
    private interface Work<T> { T run() throws Exception; }

    /**
     * Worker-side continuation; an exception it throws sends the host into hold or rule-set
     * failure.
     */
    interface Reply<T> {
        void apply(T value) throws Exception;
    }

    /**
     * Downloaded snapshot, ROM and optional follower art for rebuilding the native owner. io()
     * closes it after the reply runs, zeroing the ROM and art whether or not they were adopted.
     */
    private static final class TerminalPrepared implements AutoCloseable {
        final TerminalSaveRecovery.Snapshot snapshot;
        final byte[] rom;
        final byte[] art;

        TerminalPrepared(TerminalSaveRecovery.Snapshot snapshot, byte[] rom, byte[] art) {
            this.snapshot = snapshot;
            this.rom = rom;
            this.art = art;
        }

        @Override
        public void close() {
            snapshot.close();
            Arrays.fill(rom, (byte) 0);
            if (art != null) Arrays.fill(art, (byte) 0);
        }
    }

    /**
     * Result of a binding job; if the reply is dropped as stale, io() suspends this session so it
     * does not stay active.
     */
    private static final class Binding {
        final OrdinarySaveSession session;
        final OrdinarySaveSession.Recovery recovery;

        Binding(OrdinarySaveSession session, OrdinarySaveSession.Recovery recovery) {
            this.session = session;
            this.recovery = recovery;
        }
    }

    /**
     * Validates the launch on the caller's thread and defers all file reading to the worker; the
     * first pump runs only after that job sets prepared.
     */
    ProfileGameHost(Context context, ProfileLaunchGrant.Payload payload) throws IOException {
        this.context = context.getApplicationContext();
        SharedPreferences followSettings = this.context.getSharedPreferences("kolo-followers", Context.MODE_PRIVATE);
        followerEnabled = followSettings.getBoolean("enabled", true);
        SharedPreferences readerSettings = this.context.getSharedPreferences("kolo-reader", Context.MODE_PRIVATE);
        readAloudEnabled = readerSettings.getBoolean("enabled", false);
        joined = payload.joined;
        login = payload.login;
        bootstrap = payload.bootstrap;
        ferryArrival = payload.ferryArrival;
        credentialScope = new ProfileCredentialScope(joined);
        // The constructor fails when credentials are already invalid, or when a rule-set profile
        // cannot run because the runtime is not ready, the profile does not support the rules, or
        // the run has ended.
        ServiceSaveProtocol.require(joined.valid(login, AccountTransport.now()));
        ServiceSaveProtocol.require(!joined.profile.nuzlocke
                || NuzlockeProtocol.RUNTIME_READY && joined.profile.supportsNuzlockeRules()
                && !joined.profile.runEnded);
        // A non-zero, non-negative random generation.
        long random;
        // Masking with Long.MAX_VALUE clears the sign bit, so the only value that needs another
        // draw is zero.
        do {
            random = new SecureRandom().nextLong() & Long.MAX_VALUE;
        } while (random == 0L);
        generation = random;
        // The thread must be started before getLooper() can return its looper for the worker
        // handler.
        thread.start();
        worker = new Handler(thread.getLooper());
        output = new ProfileSurfaceOutput(context, worker, this::status);
        // Open the game files on the worker thread.
        worker.post(() -> {
            try {
                FerryDepartureJournal.State ferryState =
                        new FerryDepartureJournal(context.getNoBackupFilesDir(),
                                KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                                login.account, joined.profile.id).load();
                // A journal recording an arrival, or one that still requires regional policy,
                // marks this profile as having travel history.
                hasRegionalTravelHistory = ferryState.arrival != null || new FerryDepartureJournal(
                        context.getNoBackupFilesDir(),
                        KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                        login.account, joined.profile.id).requiresRegionalPolicy();
                if (ferryState.fenced()) {
                    // A fenced departure may only open as its recorded arrival.
                    if (ferryArrival == null || ferryState.arrival == null) {
                        throw new IOException("Ferry recovery is required before opening the source ROM.");
                    }
                    ferryArrival.bindBootstrap(joined, login, bootstrap);
                }
                if (ferryArrival != null) ferryArrival.bindBootstrap(joined, login, bootstrap);
                // The ROM bytes stay in Java memory only until load() hands them to native and
                // zeroes them.
                initialROM = new GameFileRequirements(context.getFilesDir())
                        .regionROM(joined.profile.region);
                // Without a bootstrap snapshot the image is empty and head null, which load()
                // treats as a new character.
                initialImage = bootstrap.snapshot == null ? new byte[0] : bootstrap.snapshot.image();
                head = bootstrap.snapshot == null ? null : ServiceSaveProtocol.Receipt.read(bootstrap.snapshot.receipt());
                prepared = true;
                // First pump after preparation; from here the tick loop keeps the host running.
                pump();
            } catch (IOException | RuntimeException | LinkageError failure) {
                // Any failure to open returns to the account home.
                status("This profile's game files or saved game could not be opened. Existing progress was kept.");
                home(true);
            }
        });
    }

    /**
     * Keys are cleared on the caller's thread at once so held input does not reach the next frame.
     * The listener is checked again on the worker because it may have detached meanwhile.
     */
    void chatOpen(Listener caller, boolean open) {
        if (listener != caller) return;
        keys.set(0);
        worker.post(() -> {
            if (listener != caller) return;
            chatOpen = open;
            pump();
        });
    }

    /**
     * Sends only while foreground, open and connected; a message posted after backgrounding is
     * dropped without notice.
     */
    void sendChat(Listener caller, ChatProtocol.Channel channel, String message, String nonce) {
        if (listener != caller) return;
        worker.post(() -> {
            if (listener == caller && foreground && !closed && !parked && presence != null) {
                presence.sendChat(channel, message, nonce);
                publishChat();
            }
        });
    }
    /**
     * Publishes only when the presence source, the view revision or connection, or the visibility
     * changed since the last publish. A new source or connection, for example a reconnect from
     * connection 3 to 4, increments chatUIScope, so views from the two connections carry different
     * scopes.
     */
    private void publishChat() {
        PresenceSession source = presence;
        PresenceSession.ChatView view = source == null ? null : source.chat();
        // Chat shows only over an active remote world with no other overlay open.
        boolean visible = foreground && !closed && !parked && !renewalHold && !menuOpen
                && !tradeVisible() && worldActive && worldRemote;
        if (source == chatPresence
                && (view == null || view.revision == chatRevision && view.connection == chatConnection)
                && visible == chatWasVisible) return;
        if (source != chatPresence
                || (view == null ? -1L : view.connection) != chatConnection) chatUIScope += 1;
        chatPresence = source;
        chatRevision = view == null ? -1L : view.revision;
        chatConnection = view == null ? -1L : view.connection;
        chatWasVisible = visible;
        chatView = view == null ? null : view.scoped(chatUIScope);
        // The surface output gets the messages plus whether chat may be drawn: visible, a view
        // present and the view available.
        output.chat(joined.profile.id, view == null ? Collections.emptyList() : view.messages,
                visible && view != null && view.available);
        PresenceSession.ChatView published = chatView;
        ui.post(() -> {
            Listener current = listener;
            if (current != null) current.chat(published);
        });
    }
    /**
     * Eligibility check with fixed arguments, including whether this is a debug build.
     */
    private boolean ferryFeatureEnabled() {
        return FerryFeatureEligibility.enabled("gg.almerel.android.foundation",
                BuildConfig.DEBUG, false, "",
                KoloEndpoints.https("https://game.example/kolo/v2/ferry"));
    }
    private boolean regionFerryClerkEnabled() {
        AccountProtocol.Joined current = joined;
        return current != null && RegionFerryFlow.available(current.profile.region);
    }
    /**
     * The clerk is enabled by either the global ferry feature or a region flow for the current
     * profile's region.
     */
    private boolean ferryClerkEnabled() {
        return ferryFeatureEnabled() || regionFerryClerkEnabled();
    }
    private boolean ferryVisible() { return ferryView != null; }
    /**
     * True only while the ticket was opened for this exact owner, epoch and login object, the host
     * is interactive, and the ticket still matches credentials, head, generation and trade
     * revision. With nativeTicket, native must also still accept the token. A rebuilt owner or a
     * foreground cycle therefore invalidates an open ferry view.
     */
    private boolean ferryTicketCurrent(boolean nativeTicket) throws IOException {
        return ferryTicketUI != null && ferryUIOwner == owner && ferryUIEpoch == epoch
                && ferryUILogin == login
                && !closed && !parked && foreground && !renewalHold
                && ferryTicketUI.matches(joined, login, head, generation, tradeCredentialRevision)
                && (!nativeTicket || KoloProfileNative.validateFerryTicket(
                        owner, generation, ferryTicketUI.token));
    }
    /**
     * Each publish increments ferryUIRevision, so the listener's next action must echo the newest
     * revision. The posted callback is skipped if a newer view replaced this one before it ran.
     */
    private void publishFerry(AndroidFerryPresentation.Page page, String detail,
            AccountProtocol.Region destination, boolean canExit) {
        if (ferryTicketUI == null) return;
        AndroidFerryPresentation value = new AndroidFerryPresentation(
                ferryTicketUI.token, ++ferryUIRevision, page, detail, ferryTicketUI.source,
                destination, ferryTicketUI.destinations, canExit);
        ferryView = value;
        keys.set(0);
        ui.post(() -> {
            Listener selected = listener;
            if (selected != null && ferryView == value) selected.ferry(value);
        });
    }
    /**
     * The native ticket is released while owner is still non-zero, before the Java reference is
     * dropped.
     */
    private void clearFerryView() {
        if (owner != 0L && ferryTicketUI != null) {
            KoloProfileNative.releaseFerryTicket(owner, generation, ferryTicketUI.token);
        }
        ferryTicketUI = null;
        ferryView = null;
        keys.set(0);
        ui.post(() -> {
            Listener selected = listener;
            if (selected != null && ferryView == null) selected.ferry(null);
        });
    }
    private void syncFerryInteraction() {
        // Tells native whether the ferry clerk may currently be engaged.
        if (!ferryClerkEnabled() || owner == 0L) return;
        // dialog holds only when every ordinary-play gate passes: no cold quarantine, regional
        // rules ready, interactive, no overlay or menu, no jobs, an admitted save session with a
        // presence permit, a head and a READY core.
        boolean dialog = false;
        try {
            dialog = !nuzlockeColdQuarantine
                    && regionalGameplayReady()
                    && !closed && !parked && foreground && !renewalHold && !menuOpen
                    && !chatOpen && !homeRequested && !tradeVisible()
                    && !tradeNative.owned() && jobs == 0 && saves != null
                    && saves.admitted() && presence != null
                    && presence.permit() != null && head != null
                    && KoloProfileNative.state(owner, generation) == KoloProfileNative.READY;
            // An open ferry view survives only while its ticket is current; otherwise it is closed
            // and any preparation is cancelled before native is told dialog is false.
            if (ferryVisible()) {
                if (ferryTicketCurrent(false)) return;
                clearFerryView();
                cancelFerry(new IOException("Ferry account owner changed."));
            }
        } catch (IOException invalidated) {
            // Leave the generic disabled request below to clear any possible
            // native modal state for a cancelled/non-current owner.
            dialog = false;
        }
        // Sent on every call that gets past the early return, whether dialog is true or false.
        KoloProfileNative.configureFerryInteraction(owner, generation, dialog,
                login.account, joined.profile.id, tradeCredentialRevision,
                joined.profile.regionRevision);
    }
    // Returns true when native consumed A to open a follower conversation.
    private boolean interceptFollowerTalkA(int input) throws IOException {
        // Returns false while another overlay, ferry work, the menu, chat, leaving or a trade owns
        // input, so the A press reaches the game.
        if (followerTalkView != null || ferryVisible() || ferry != null || menuOpen || chatOpen
                || homeRequested || tradeVisible() || tradeNative.owned()) {
            return false;
        }
        // null means native did not take the A press, and the frame proceeds normally.
        byte[] encoded = KoloProfileNative.consumeFollowerTalkA(owner, generation, input);
        if (encoded == null) return false;
        AndroidFollowerTalk value;
        try {
            value = new AndroidFollowerTalk(encoded);
        } catch (IOException invalid) {
            KoloProfileNative.releaseFollowerTalk(owner, generation);
            throw invalid;
        }
        followerTalkView = value;
        keys.set(0);
        // Opening the talk pauses the clock and silences reading, so the game stands still behind
        // the overlay until followerTalkClose.
        clockRunning = false;
        output.pause();
        silenceReader();
        ui.post(() -> {
            Listener selected = listener;
            if (selected != null && followerTalkView == value) selected.followerTalk(value);
        });
        pump();
        return true;
    }
    private void clearFollowerTalk() {
        if (followerTalkView == null) return;
        if (owner != 0L) {
            KoloProfileNative.releaseFollowerTalk(owner, generation);
        }
        followerTalkView = null;
        keys.set(0);
        ui.post(() -> {
            Listener selected = listener;
            if (selected != null && followerTalkView == null) selected.followerTalk(null);
        });
    }
    /**
     * Only the caller is checked, and only before posting; the worker simply clears the talk and
     * pumps.
     */
    void followerTalkClose(Listener caller) {
        if (listener != caller) return;
        worker.post(() -> {
            clearFollowerTalk();
            pump();
        });
    }
    // Returns true when native consumed A for an opening clerk conversation.
    private boolean interceptFerryA(int keys) throws IOException {
        // The keys parameter shadows the field, so the field is reached through this.keys below.
        if (nuzlockeColdQuarantine || !ferryClerkEnabled() || ferryVisible()
                || ferry != null || menuOpen || chatOpen
                || homeRequested || tradeVisible() || tradeNative.owned()) {
            return false;
        }
        byte[] encoded = KoloProfileNative.consumeFerryA(owner, generation, keys);
        if (encoded == null) return false;
        AndroidFerryTicket ticket = new AndroidFerryTicket(encoded);
        // The ticket must match credentials, head, generation and trade revision, and native must
        // validate its token; otherwise require throws and runTick puts the host into hold.
        ServiceSaveProtocol.require(ticket.matches(joined, login, head,
                generation, tradeCredentialRevision)
                && KoloProfileNative.validateFerryTicket(owner, generation,
                        ticket.token));
        // Captured for ferryTicketCurrent, which rejects the view once any of them changes.
        ferryTicketUI = ticket;
        ferryUIOwner = owner;
        ferryUIEpoch = epoch;
        ferryUILogin = login;
        this.keys.set(0);
        clockRunning = false;
        output.pause();
        silenceReader();
        publishFerry(AndroidFerryPresentation.Page.INTERACTION, "", null, true);
        pump();
        return true;
    }
    /**
     * Builds the confirmation text from the quote's intent and plan maps. A missing intent target
     * marks a first visit. The bag sentence is chosen only when the intent policy ends with
     * -bag-v1 and the plan's bag policy equals the fixed name. An IOException while reading the
     * maps falls back to a generic line.
     */
    private String ferryConfirmation(FerryDepartureProtocol.Response quote,
            AccountProtocol.Region target) {
        try {
            Map<String, Object> quoteRoot = quote.result();
            Map<String, Object> intent = AccountJson.object(quoteRoot.get("intent"));
            Map<String, Object> plan = AccountJson.object(quoteRoot.get("plan"));
            boolean fresh = intent.get("target") == null;
            boolean bag = AccountJson.string(intent, "policy").endsWith("-bag-v1")
                    && plan.get("bag") instanceof Map
                    && "gen3-region-locked-bag-v1".equals(AccountJson.object(plan.get("bag")).get("policy"));
            String bagText = bag ? "Ordinary items, Poké Balls and compatible TMs travel with you. Incompatible TMs and anything that will not fit stay in the departing region for your return." : "Your bag stays in its current region.";
            return "Your game is saved. Travel to " + target.title + "?\n\n"
                    + (fresh ? "This is your first visit. Your party will be deposited in your shared PC, available when you reach a PC in the new region. You will start that region’s story from the beginning." : "You will resume this region’s saved story progress.")
                    + "\n\n" + bagText + " Key items, HMs and field-use unlocks stay tied to each region."
                    + "\n\nYou must reach this region’s ferry before leaving.";
        } catch (IOException stale) {
            return "Your game is saved. Confirm the destination before travelling.";
        }
    }

    /**
     * Stale actions are ignored: the token and revision must match the current view, the view must
     * allow the action, and on the interaction and destination pages the native ticket must still
     * validate. An exception closes the view unless a departure fence or preparation is active,
     * where the view stays to show recovery.
     */
    void ferryAction(Listener caller, long token, long revision,
                    AndroidFerryPresentation.Action action,
                     AccountProtocol.Region destination) {
        if (listener != caller) return;
        keys.set(0);
        worker.post(() -> {
            AndroidFerryPresentation view = ferryView;
            boolean current;
            try {
                current = ferryClerkEnabled() && view != null &&
                        view.ticket == token && view.revision == revision &&
                        view.allows(action, destination) &&
                        ferryTicketCurrent(view.page == AndroidFerryPresentation.Page.INTERACTION ||
                                view.page == AndroidFerryPresentation.Page.DESTINATIONS);
                ServiceSaveProtocol.require(current);
                switch (action) {
            // Region tickets and test tickets differ only in the hint text on the destination
            // page.
            case TRANSPORT -> publishFerry(
                    AndroidFerryPresentation.Page.DESTINATIONS,
                    ferryTicketUI.region()
                            ? "Choose a region. The next screen shows what travels and what stays before you board."
                            : "Choose a region. Travel is free during testing.", null, true);
            // On failure the page switches to RECOVERY. On success nothing is published, because
            // beginFerryDeparture ends with home(true).
            case CONFIRM -> {
                publishFerry(AndroidFerryPresentation.Page.COMMITTING,
                        "Starting your journey…", view.destination, false);
                beginFerryDeparture(caller).whenComplete((response, error) -> worker.post(() -> {
                    if (error != null && ferryTicketUI != null)
                        publishFerry(AndroidFerryPresentation.Page.RECOVERY,
                                "Checking the saved ferry request from character selection…",
                                destination, false);
                }));
            }
            case SELECT -> {
                // A region ticket hands the choice to RegionFerryFlow and asks to leave, instead
                // of preparing travel inside this game.
                if (ferryTicketUI.region()) {
                    clearFerryView();
                    RegionFerryFlow.request(owningAccount(), profileID(), destination);
                    pump();
                    requestHome(caller);
                    break;
                }
                publishFerry(AndroidFerryPresentation.Page.PREPARING,
                        "Saving and preparing your journey…", destination, false);
                // The native ticket is released before preparation starts; ferryTicketUI stays,
                // and its token identifies the reply below.
                KoloProfileNative.releaseFerryTicket(owner, generation, token);
                prepareFerryDeparture(caller, destination).whenComplete((response, error) -> {
                    worker.post(() -> {
                        // The reply is dropped if the view was cleared, or replaced by another
                        // ticket, while preparation ran.
                        if (ferryTicketUI == null || ferryTicketUI.token != token) return;
                        AndroidFerryPresentation.Page page;
                        String message;
                        if (error == null) {
                            page = AndroidFerryPresentation.Page.CONFIRM;
                            message = ferryConfirmation(response, destination);
                        } else {
                            page = AndroidFerryPresentation.Page.RECOVERY;
                            message = "Travel could not be prepared. Your current game and saved progress are retained.";
                        }
                        publishFerry(page, message, destination, true);
                        pump();
                    });
                });
            }
            case EXIT -> {
                // Without a departure coordinator there is nothing to abandon, so the view just
                // closes; otherwise abandon runs on files, and only success closes the view.
                if (ferry == null || ferry.departure == null) {
                    clearFerryView(); pump(); break;
                }
                publishFerry(AndroidFerryPresentation.Page.PREPARING,
                        "Closing ferry preparation…", destination, false);
                abandonFerryDeparture(caller).whenComplete((ignored, error) -> worker.post(() -> {
                    if (error == null) {
                        clearFerryView(); pump();
                    } else {
                        publishFerry(AndroidFerryPresentation.Page.RECOVERY,
                                "Travel recovery must finish before leaving.", destination, false);
                    }
                }));
            }
            case RETRY -> {
                // A restart is offered only when nothing is held; during a fence or preparation
                // the action does nothing.
                if (ferry == null && !ferryDepartureFence) {
                    clearFerryView();
                    briefStatus("Press A beside Ferry Transport to try again.");
                    pump();
                }
            }
                }
            } catch (IOException | RuntimeException e) {
                if (!ferryDepartureFence && ferry == null) {
                    clearFerryView(); pump();
                }
            }
        });
    }

    /**
     * With admitted false, regional readiness and save admission are not required, and a save may
     * be in flight. This lets the settlement check run outside an admitted session and while the
     * ferry's own save synchronizes.
     */
    private FerrySourcePreparation.Scope ferryScope(boolean admitted) throws IOException {
        ServiceSaveProtocol.require(
                (!admitted || regionalGameplayReady()) && !closed && !parked && foreground &&
                        !renewalHold && !needsBinding && recovery == null &&
                        owner != 0L && head != null && saves != null && presence != null &&
                        presence.permit() != null && (!admitted || saves.admitted()) &&
                        (!admitted || !savePlay()) && !tradeVisible() && !tradeNative.owned() &&
                        tradeOrdinaryAllowed() && !homeRequested);
        // The native status generation, and the credential scope's fixed account, profile, ROM and
        // region revision, must still match, so a scope built after a rebuild or credential change
        // fails.
        Map<String, Object> nativeState = nativeStatus();
        ServiceSaveProtocol.require(
                number(nativeState, "generation") == generation &&
                        credentialScope.parentAccount.equals(login.account) &&
                        credentialScope.profile.equals(joined.profile.id) &&
                        credentialScope.rom.equals(joined.profile.rom) &&
                        credentialScope.regionRevision == joined.profile.regionRevision);
        // The frame and head captured here let sameOwner and FerrySourceReadiness compare this
        // scope with later ones.
        return new FerrySourcePreparation.Scope(joined, login, owner, generation, epoch,
                tradeCredentialRevision, presence.connectionRevision(),
                number(nativeState, "frame"), head);
    }

    /**
     * Public form: prepares and registers the source without keeping the hold for a departure.
     */
    CompletableFuture<FerrySourcePreparation.Prepared> prepareFerrySource(Listener caller) {
        return prepareFerrySource(caller, false);
    }

    /**
     * Creates the single FerryHold and runs FerrySourcePreparation through a port whose callbacks
     * re-check that this hold is still current. On completion it clears ferry unless retain is
     * set, completes result, stops the transport and posts a brief status; a delayed cancellation
     * enforces the deadline.
     */
    private CompletableFuture<FerrySourcePreparation.Prepared> prepareFerrySource(
            Listener caller, boolean integrateTravel) {
        CompletableFuture<FerrySourcePreparation.Prepared> result = new CompletableFuture<>();
        worker.post(() -> {
            try {
                ServiceSaveProtocol.require(listener == caller && !ferryDepartureFence &&
                        ferry == null && jobs == 0 && tradeJobs == 0 && !menuOpen && !chatOpen &&
                        KoloProfileNative.state(owner, generation) == KoloProfileNative.READY &&
                        Boolean.TRUE.equals(nativeStatus().get("save_ready")));
                // ferry is assigned before preparation starts, so any pump it triggers sees the
                // hold and stops ordinary interaction.
                FerryHold hold = new FerryHold(ferryScope(true), result);
                hold.retain = integrateTravel;
                ferry = hold;
                keys.set(0);
                silenceReader();
                FerrySourcePreparation.prepare(hold.scope, new FerrySourcePreparation.Port() {
                    @Override public FerrySourcePreparation.Scope current() throws IOException {
                        ServiceSaveProtocol.require(ferry == hold && !result.isCancelled());
                        return ferryScope(true);
                    }
                    @Override public CompletableFuture<Boolean> capability() {
                        AccountProtocol.Login account = login;
                        AccountProtocol.Region region = joined.profile.region;
                        // Runs on files. When enabled, it also reads the region ROM and zeroes it
                        // at once, so an unreadable ROM fails the capability check.
                        return ferryIO(hold, () -> {
                            boolean enabled = hold.transport.enabled(account);
                            if (enabled) java.util.Arrays.fill(new GameFileRequirements(context.getFilesDir())
                                    .regionROM(region), (byte) 0);
                            return enabled;
                        });
                    }
                    // Requests a native save and returns hold.saving. checkFerry completes it once
                    // the save is acknowledged and readiness agrees; cancelFerry fails it.
                    @Override public CompletableFuture<FerrySourcePreparation.Accepted> save() {
                        try {
                            ServiceSaveProtocol.require(ferry == hold &&
                                    hold.scope.sameOwner(ferryScope(true)) && head.same(hold.scope.base));
                            hold.saving = new CompletableFuture<>();
                            KoloProfileNative.requestSave(owner, generation);
                            status("Saving and synchronizing before ferry preparation…");
                            pump();
                            return hold.saving;
                        } catch (IOException error) {
                            return FerrySourcePreparation.failed(error);
                        }
                    }
                    @Override public CompletableFuture<Map<String, Object>> register(
                            String idempotencyKey, FerrySourcePreparation.Scope scope,
                            FerrySourcePreparation.Accepted accepted) {
                        AccountProtocol.Login account = login;
                        return ferryIO(hold, () -> hold.transport.register(idempotencyKey, scope,
                                accepted, account));
                    }
                }).whenComplete((value, error) -> {
                    // Completions for a hold that was replaced or cancelled are ignored.
                    if (ferry != hold) return;
                    hold.transport.cancel();
                    String message;
                    if (error == null) {
                        hold.prepared = value; if (!hold.retain) ferry = null;
                        result.complete(value);
                        message = hold.retain
                                ? "Ferry source saved and registered."
                                : "Ferry source saved and registered. Travel is not enabled yet.";
                    } else {
                        ferry = null; result.completeExceptionally(error);
                        message = "Ferry preparation stopped. Your saved progress is kept.";
                    }
                    briefStatus(message);
                    pump();
                });
                // Backstop for the 120_000 ms limit: a still-current hold is cancelled even if no
                // pump runs.
                worker.postDelayed(() -> {
                    if (ferry == hold) cancelFerry(new IOException("Ferry preparation timed out."));
                }, FERRY_FENCE_MS);
                pump();
            } catch (IOException | RuntimeException error) {
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /**
     * Runs work on files only while the hold is current and the host is foreground, and re-checks
     * both on the worker before completing. A retired hold therefore gets an IOException rather
     * than a late value.
     */
    private <T> CompletableFuture<T> ferryIO(FerryHold hold, Work<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        files.execute(() -> {
            T value = null; Exception error = null;
            try {
                if (ferry != hold || !foreground) throw new IOException("Ferry owner retired.");
                value = work.run();
            } catch (Exception e) { error = e; }
            T complete = value; Exception failure = error;
            worker.post(() -> {
                if (ferry == hold && foreground) {
                    if (failure == null) result.complete(complete);
                    else result.completeExceptionally(failure);
                } else result.completeExceptionally(new IOException("Ferry owner retired."));
            });
        });
        return result;
    }

    /**
     * Clears ferry first so callbacks see the hold as retired, stops its network, then fails the
     * pending save and the overall result with the same error.
     */
    private void cancelFerry(Exception error) {
        FerryHold hold = ferry;
        if (hold == null) return;
        ferry = null;
        stopFerryNetwork(hold);
        if (hold.saving != null) hold.saving.completeExceptionally(error);
        hold.result.completeExceptionally(error);
    }

    private void stopFerryNetwork(FerryHold hold) {
        if (hold == null) return;
        hold.transport.cancel();
        FerryDepartureClient client = hold.departureClient;
        if (client != null) client.stop();
    }

    /**
     * Chains a retained source preparation into a departure quote. The hold must still carry
     * exactly the prepared value, and the destination is recorded on it for begin. The
     * coordinator's owner callbacks run off the worker and reach host state through ferryOnWorker.
     * If the quote fails while the hold is current, the preparation is cancelled.
     */
    CompletableFuture<FerryDepartureProtocol.Response> prepareFerryDeparture(
            Listener caller, AccountProtocol.Region destination) {
        return prepareFerrySource(caller, true).thenCompose(prepared -> {
            FerryHold hold = ferry;
            if (hold == null || hold.prepared != prepared)
                return FerrySourcePreparation.failed(new IOException("Ferry owner retired."));
            hold.destination = destination;
            AccountProtocol.Login account = login;
            return ferryIO(hold, () -> {
                FerryDepartureJournal journal = new FerryDepartureJournal(
                        context.getNoBackupFilesDir(),
                        KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                        account.account, joined.profile.id);
                FerryDepartureClient client = new FerryDepartureClient(region ->
                        new GameFileRequirements(context.getFilesDir()).regionROM(region));
                hold.departureClient = client;
                FerryDepartureCoordinator.Owner ownerApi = new FerryDepartureCoordinator.Owner() {
                    @Override public FerrySourcePreparation.Scope freeze(
                            FerrySourcePreparation.Prepared value) throws IOException {
                        // Reads and zeroes the current region ROM before freezing, so an
                        // unreadable ROM fails the freeze; the scope is then re-derived on the
                        // worker.
                        java.util.Arrays.fill(new GameFileRequirements(context.getFilesDir())
                                .regionROM(joined.profile.region), (byte) 0);
                        return ferryOnWorker(() -> {
                            ServiceSaveProtocol.require(ferry == hold && hold.prepared == value &&
                                    !ferryDepartureFence);
                            return ferryScope(true);
                        });
                    }
                    @Override public FerrySourcePreparation.Scope current() throws IOException {
                        return ferryOnWorker(() -> {
                            ServiceSaveProtocol.require(ferry == hold);
                            return ferryScope(true);
                        });
                    }
                    // Recovery from inside a running game is not supported; this callback always
                    // throws.
                    @Override public void fenceRecovery(String recoveredAccount,
                                                        String profileID)
                            throws IOException { throw new IOException(
                                "Recovery must use the stopped character lobby."); }
                    // Releases the hold only when it is still current, and refuses once the
                    // departure fence is set.
                    @Override public void releaseUnsent() throws IOException {
                        ferryOnWorker(() -> {
                            ServiceSaveProtocol.require(!ferryDepartureFence);
                            if (ferry == hold) {
                                ferry = null; stopFerryNetwork(hold); pump();
                            }
                            return true;
                        });
                    }
                };
                hold.departure = new FerryDepartureCoordinator(journal, client, ownerApi);
                return hold.departure.quote(prepared, destination, account);
            }).whenComplete((response, error) -> {
                if (error != null && ferry == hold)
                    cancelFerry(new IOException("Ferry preparation could not be confirmed."));
            });
        });
    }

    /**
     * After validating the hold and scope, sets ferryDepartureFence, which keeps pumpOwned paused
     * from then on. On files it reads the destination ROM, closes the rule-set owner cleanly and
     * calls begin, zeroing the ROM in finally. Whatever the outcome, the worker clears the hold
     * and calls home(true).
     */
    CompletableFuture<FerryDepartureProtocol.Response> beginFerryDeparture(Listener caller) {
        CompletableFuture<FerryDepartureProtocol.Response> result = new CompletableFuture<>();
        worker.post(() -> {
            FerryHold hold = ferry;
            try { ServiceSaveProtocol.require(listener == caller && hold != null &&
                    hold.departure != null && hold.prepared != null && !ferryDepartureFence);
                  ferryScope(true);
            } catch (IOException error) {
                result.completeExceptionally(error); return;
            }
            AccountProtocol.Login account = login;
            ferryDepartureFence = true; keys.set(0); pump();
            files.execute(() -> {
                FerryDepartureProtocol.Response response = null;
                Exception failure = null; byte[] rom = null;
                try {
                    rom = new GameFileRequirements(context.getFilesDir())
                            .regionROM(hold.destination);
                    if (nuzlocke != null) nuzlocke.cleanClose();
                    response = hold.departure.begin(rom, account);
                } catch (Exception error) { failure = error; }
                finally { if (rom != null) java.util.Arrays.fill(rom, (byte) 0); }
                String retainedOperation = null;
                try {
                    FerryDepartureJournal journal = new FerryDepartureJournal(
                            context.getNoBackupFilesDir(),
                            KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                            account.account, joined.profile.id);
                    // Reloads the journal after begin; a fenced begin record supplies the
                    // operation that the application continues on the main thread.
                    FerryDepartureJournal.State state = journal.load();
                    if (state.begin != null && state.fenced())
                        retainedOperation = state.begin.operation;
                } catch (IOException ignored) { }
                String continuationAccount = account.account;
                String continuationProfile = hold.scope.profile;
                String continuationOperation = retainedOperation;
                FerryDepartureProtocol.Response completed = response;
                Exception error = failure;
                worker.post(() -> {
                    stopFerryNetwork(hold); ferry = null;
                    if (error == null) result.complete(completed);
                    else result.completeExceptionally(error);
                    if (continuationOperation != null) ui.post(() -> {
                        try {
                            ((KoloApplication) context).accounts()
                                    .continueSavedFerry(continuationAccount,
                                            continuationProfile, continuationOperation);
                        } catch (IOException ignored) { }
                    });
                    // The game closes after any begin attempt, successful or not; the saved
                    // journal carries the outcome.
                    home(true);
                });
            });
        });
        return result;
    }

    /**
     * Refused once the fence is set or when no departure exists; abandon runs on files, and the
     * future completes from there.
     */
    CompletableFuture<Void> abandonFerryDeparture(Listener caller) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        worker.post(() -> {
            FerryHold hold = ferry;
            if (listener != caller || hold == null || hold.departure == null || ferryDepartureFence) {
                result.completeExceptionally(new IOException("Ferry recovery must finish first.")); return;
            }
            files.execute(() -> {
                try { hold.departure.abandon(); result.complete(null); }
                catch (Exception error) { result.completeExceptionally(error); }
            });
        });
        return result;
    }

    /**
     * Blocks the calling thread for up to 15_000 ms while action runs on the worker. Called from
     * the worker itself, the action could never run before the wait ends, so that case throws.
     */
    private <T> T ferryOnWorker(Work<T> action) throws IOException {
        if (Looper.myLooper() == worker.getLooper())
            throw new IOException("Ferry I/O must stay off the native worker.");
        return FerryWorkerBridge.call(worker::post, action::run, 15_000L);
    }

    /**
     * True while a ferry save was requested and its future has not yet completed.
     */
    private boolean ferrySaving() {
        return ferry != null && ferry.saving != null && !ferry.saving.isDone();
    }

    /**
     * Lets the clock advance behind an open ferry view only if FerrySourceReadiness.settle accepts
     * the recorded settlement against the current unadmitted scope, native accepted digest and
     * state; any IOException means no.
     */
    private boolean ferrySettlementAllowsAdvance() {
        if (ferrySettlement == null) return false;
        try {
            return FerrySourceReadiness.settle(ferrySettlementScope, ferryScope(false),
                    ferrySettlement, AccountJson.string(nativeStatus(), "accepted_digest"),
                    KoloProfileNative.state(owner, generation));
        } catch (IOException error) { return false; }
    }

    /**
     * Clears the recorded settlement whenever native is READY, then checks the live hold. A
     * cancelled result, a passed deadline or a changed owner cancels it. While the ferry save is
     * pending and readiness holds, it completes hold.saving with the accepted receipt and the
     * current frame, which must not be earlier than the accepted frame.
     */
    private void checkFerry() {
        if (owner != 0 && KoloProfileNative.state(owner, generation) == KoloProfileNative.READY) {
            ferrySettlement = null;
            ferrySettlementScope = null;
        }
        FerryHold hold = ferry;
        if (hold == null) return;
        try {
            ServiceSaveProtocol.require(!hold.result.isCancelled() &&
                    SystemClock.elapsedRealtime() < hold.deadline &&
                    hold.scope.sameOwner(ferryScope(false)));
            if (hold.saving != null && !hold.saving.isDone() &&
                    FerrySourceReadiness.ready(hold.scope, ferryScope(false), hold.accepted,
                    KoloProfileNative.state(owner, generation) == KoloProfileNative.READY,
                    saves.admitted(), regionalGameplayReady(), jobs)) {
                ServiceSaveProtocol.require(head.same(hold.accepted.receipt));
                long current = number(nativeStatus(), "frame");
                ServiceSaveProtocol.require(current >= hold.accepted.frame);
                hold.saving.complete(new FerrySourcePreparation.Accepted(
                        hold.accepted.receipt, hold.accepted.generation,
                        hold.accepted.frame, current));
            }
        } catch (IOException | RuntimeException failure) {
            cancelFerry(failure);
        }
    }

    boolean ferryArrivalAllowsInput() {
        return ferryArrival == null || ferryArrivalRulesInstalled;
    }

    /**
     * Runs at most one commit at a time, and only before rules are installed and with no jobs. It
     * requires the head to be the arrival receipt and native to validate the regional policy. The
     * journals are updated on files, then the reply re-checks owner, generation, epoch and
     * credentials before marking rules installed, which frees input through
     * ferryArrivalAllowsInput.
     */
    void completeFerryArrivalAdmission() throws IOException {
        if (ferryArrival == null || ferryArrivalRulesInstalled ||
                ferryArrivalCommitPending || jobs > 0) return;
        ServiceSaveProtocol.require(owner != 0 && head != null && head.same(ferryArrival.receipt) &&
                KoloProfileNative.state(owner, generation) == KoloProfileNative.READY &&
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
                if (closed || parked || !foreground || epoch != expectedEpoch ||
                        joined != profile || this.login != login) {
                    throw new IOException("Arrival admission owner retired.");
                }
                FerryDepartureJournal outgoing =
                        new FerryDepartureJournal(context.getNoBackupFilesDir(),
                                KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                                login.account, profile.profile.id);
                outgoing.finishArrivalAdmission(
                        ferryArrival, profile, login, bootstrap);
                FerryDestinationJournal accepted =
                        new FerryDestinationJournal(context.getNoBackupFilesDir(),
                                KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                                login.account, profile.profile.id,
                                ferryArrival.context.request.transfer);
                accepted.archiveAfterAdmission(ferryArrival.terminal);
                return true;
            } finally {
                // The pending flag is cleared on the worker even when the job throws, because io()
                // skips the reply on failure and a later pump must be able to retry.
                worker.post(() -> ferryArrivalCommitPending = false);
            }
        }, ignored -> {
            ferryArrivalCommitPending = false;
            ServiceSaveProtocol.require(owner == expectedOwner && generation == expectedGeneration &&
                    epoch == expectedEpoch &&
                    joined == profile && this.login == login &&
                    head.same(ferryArrival.receipt) &&
                    KoloProfileNative.validateRegionalPolicy(owner, generation));
            ferryArrivalRulesInstalled = true;
            status("");
        });
    }

    /**
     * Debug snapshot of native status plus world metadata and host gates; completed on the worker.
     */
    CompletableFuture<Map<String, Object>> ferryValidationState() {
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        worker.post(() -> {
            try {
                ServiceSaveProtocol.require(ferryFeatureEnabled() && !closed && !parked && owner != 0);
                Map<String, Object> state = new LinkedHashMap<>(nativeStatus());
                // World metadata is parsed with a 64 * 1024 byte limit.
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

    /**
     * True for exactly the two listed ROM digests; for them the stored preference is ignored and
     * follower() refuses changes.
     */
    boolean usesNativePokemonFollower() {
        return "964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(joined.profile.rom) ||
                "891496dd316484c2bc99d63abe64b35a13ba34ce".equals(joined.profile.rom);
    }

    boolean followerEnabled() {
        return usesNativePokemonFollower() || followerEnabled;
    }

    /**
     * The first listed digest is always true, the second always false, and any other ROM follows
     * the stored preference.
     */
    private boolean localFollowerEnabled() {
        return "964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(joined.profile.rom) ||
                !usesNativePokemonFollower() && followerEnabled;
    }

    /**
     * Saves the preference, then bumps worldScope and zeroes lastWorldAt so the overlay and the
     * next presence publish reflect it at once.
     */
    void follower(Listener active, boolean enabled) {
        if (listener != active || usesNativePokemonFollower()) return;
        followerEnabled = enabled;
        context.getSharedPreferences("kolo-followers", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
        worker.post(() -> {
            worldScope += 1;
            syncWorld();
            lastWorldAt = 0;
        });
    }

    /**
     * Configures native's world overlay. A change in gameplay, remote state, presence object or
     * connection bumps worldScope and drops the cached roster so the full roster is resent. A
     * failure sets worldFailed, which stays until the owner is rebuilt, and turns the overlay off
     * under a new scope.
     */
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
                    (state == KoloProfileNative.READY ||
                            KoloProfileNative.savePlays(owner, generation));
            boolean live = gameplay && presence != null && presence.permit() != null;
            long connection = presence == null ? -1 : presence.connectionRevision();
            if (gameplay != worldActive || live != worldRemote ||
                    presence != worldPresence || connection != worldConnectionRevision) {
                worldScope += 1;
                worldRoster = null;
            }
            boolean clear = worldActive && !gameplay;
            worldActive = gameplay;
            worldRemote = live;
            worldPresence = presence;
            worldConnectionRevision = connection;
            String self = gameplay ? joined.profile.username : null;
            byte[] render = PresenceProtocol.renderRoster(live ? presence.peers() :
                    Collections.emptyList(), self, live ? presence.money() : null);
            // Identical bytes are sent as null, meaning no roster change.
            byte[] changed = Arrays.equals(worldRoster, render) ? null : render;
            if (!KoloProfileNative.configureWorld(owner, generation, gameplay,
                    worldScope, localFollowerEnabled(), changed)) {
                throw new IOException("Overlay packet rejected.");
            }
            worldRoster = render;
            // Redraws once when gameplay goes from active to inactive.
            if (clear) output.redraw(owner, generation);
        } catch (IOException | RuntimeException | LinkageError failure) {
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

    /**
     * Saves the setting and clears readerFailed, so toggling is the way to retry a failed reader.
     */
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

    /**
     * Clears the shared flag first, then pauses the reader and tells native that memory reading
     * and speech are off.
     */
    private void silenceReader() {
        readerServiceCurrent = false;
        if (reader != null) reader.active(false);
        if (owner != 0) {
            KoloProfileNative.configureReader(owner, generation, false,
                    readAloudEnabled, false);
        }
    }

    /**
     * Resetting readerEpoch to -1 makes syncReader build a new reader the next time reading is
     * allowed.
     */
    private void closeReader() {
        silenceReader();
        if (reader != null) {
            reader.close();
            reader = null;
        }
        readerEpoch = -1;
    }

    /**
     * Cancels any native arming and forgets the request and its lease.
     */
    private void clearEncounter() {
        if (owner != 0) KoloProfileNative.cancelEncounterGift(owner, generation);
        encounterRequest = null;
        encounterArmed = false;
        encounterExpires = 0;
    }

    /**
     * Runs a staged gift cycle. With no request it posts a poll, and a returned gift becomes
     * encounterRequest. The next post requests a lease, setting encounterExpires. On a safe map
     * the gift is then armed in native, and later posts revalidate it. Expired or disarmed gifts
     * are cleared and posting waits 5_000 ms; a failed post waits 15_000 ms.
     */
    private void syncEncounter() {
        try {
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
            // Outside gameplay the gate is switched off and any gift cleared, so nothing stays
            // armed over menus or overlays.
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
            if (encounterArmed && !KoloProfileNative.encounterPending(owner, generation)) {
                clearEncounter();
                encounterAt = SystemClock.elapsedRealtime() + 5_000;
            }
            boolean safeMap = !menuOpen && !chatOpen && clockRunning && jobs == 0 &&
                    regionalGameplayReady() &&
                    KoloProfileNative.encounterReady(owner, generation);
            if (encounterRequest != null && encounterExpires > 0 && !encounterArmed) {
                if (safeMap) {
                    // Arms for the lease's remaining seconds, capped at 300: a lease 500 s away
                    // arms for 300 s, one 120 s away for 120 s. A refusal clears the gift.
                    encounterArmed = KoloProfileNative.armEncounterGift(owner, generation,
                            encounterRequest.gift.id, encounterRequest.generation,
                            encounterRequest.gift.entropy,
                            (int) Math.min(300, encounterExpires - now));
                    if (!encounterArmed) clearEncounter();
                }
                return;
            }
            // One request at a time, spaced by encounterAt; an unarmed gift waits for a safe map,
            // while an armed one is revalidated regardless.
            if (encounterGate.busy() || SystemClock.elapsedRealtime() < encounterAt ||
                    !encounterArmed && !safeMap) return;
            long heldOwner = owner;
            long heldGeneration = generation;
            long heldEpoch = epoch;
            AccountProtocol.Joined profile = joined;
            AccountProtocol.Login account = login;
            EncounterGiftProtocol.Request request = encounterRequest;
            boolean revalidate = encounterArmed;
            byte[] body = request == null ? EncounterGiftProtocol.poll(profile.profile.id) :
                    request.bytes(revalidate);
            // The ticket binds the request to the login fingerprint and profile; only a reply
            // whose ticket the gate still owns is applied.
            AccountRequestGate.Ticket ticket = encounterGate.begin(
                    account.fingerprint() + ":" + profile.profile.id, account.expires, now);
            encounterAt = SystemClock.elapsedRealtime() + 5_000;
            encounters.execute(() -> {
                EncounterGiftProtocol.Gift selected = null;
                long expires = 0;
                boolean completed = false;
                try {
                    KoloHTTPS.Reply reply = encounterHTTPS.post(
                            "https://game.example/kolo/v3/admin", body,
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
                        // The reply body is zeroed whether or not it decoded.
                        Arrays.fill(reply.body, (byte) 0);
                    }
                } catch (IOException | RuntimeException ignored) {
                }
                EncounterGiftProtocol.Gift result = selected;
                long leaseExpires = expires;
                boolean ok = completed;
                worker.post(() -> {
                    // The reply applies only if the ticket is still owned and owner, generation,
                    // epoch and credentials are unchanged; the ticket is finished either way.
                    boolean current = encounterGate.owns(ticket, AccountTransport.now()) &&
                            foreground && !closed && !parked && owner == heldOwner &&
                            generation == heldGeneration && epoch == heldEpoch &&
                            joined == profile && this.login == account;
                    encounterGate.finish(ticket);
                    if (!current) return;
                    try {
                        if (!ok) {
                            clearEncounter();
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

    /**
     * Builds the reader lazily for the current epoch and rebuilds it after an epoch change.
     * readMemories lets native track reading with speech off; readerServiceCurrent also needs the
     * setting on. A native packet is acknowledged only when the reader accepts it, so a refused
     * candidate stays in native for a later pass.
     */
    private void syncReader() {
        try {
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
            boolean readMemories = ordinaryGate && !readerFailed && state == KoloProfileNative.READY;
            readerServiceCurrent = readMemories && readAloudEnabled && state == KoloProfileNative.READY;
            if (reader == null && readerServiceCurrent) {
                long selectedEpoch = epoch;
                AccountProtocol.Joined profile = joined;
                AccountProtocol.Login account = login;
                // Runs speech callbacks on the worker; a post refused because the looper quit
                // raises RejectedExecutionException.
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
                        if (reader.offer(joined.saveScopeKey(), candidate)) {
                            KoloProfileNative.acknowledgeReader(owner, generation,
                                    candidate.event, candidate.sequence);
                        }
                        // Reconfigured after the offer so native sees whether speech has started.
                        KoloProfileNative.configureReader(owner, generation, readMemories,
                                readAloudEnabled, reader.isSpeaking());
                    }
                }
            }
        } catch (IOException | RuntimeException | LinkageError failure) {
            readerFailed = true;
            readerServiceCurrent = false;
            if (reader != null) reader.active(false);
            status("AI reading could not start. Your game can continue.");
        }
    }

    KoloShellTone shellTone() {
        return tone;
    }

    String username() {
        return joined.profile.username;
    }

    String owningAccount() {
        return credentialScope.parentAccount;
    }

    String owningLogin() {
        return login.login;
    }

    String profileID() {
        return credentialScope.profile;
    }

    /**
     * True only while the candidate credentials fit the fixed scope and head, and the host is
     * neither closed nor parked.
     */
    boolean owns(AccountProtocol.Joined candidate, AccountProtocol.Login allegedLogin) {
        try {
            credentialScope.joined(candidate, allegedLogin, head, AccountTransport.now());
        } catch (IOException invalid) {
            return false;
        }
        return !closed && !parked;
    }

    /**
     * Returns the existing barrier while one is pending or succeeded; a failed barrier is
     * replaced. Network and save activity stop on the calling thread at once. The worker then
     * bumps the epoch, pauses, and persists native state. The barrier completes later in pumpOwned
     * once preparation is done and no jobs or trade jobs remain, failing with retentionFailure if
     * retention failed.
     */
    synchronized CompletableFuture<Void> prepareCredentialRenewal() {
        if (ferryDepartureFence) {
            return FerrySourcePreparation.failed(new IOException(
                    "Use the character lobby to recover this ferry journey."));
        }
        if (renewalBarrier != null && !renewalBarrier.isCompletedExceptionally()) {
            return renewalBarrier;
        }
        lcColdEntryReloading = false;
        renewalPrepared = false;
        renewalHold = true;
        regionalGate.setActive(false);
        CompletableFuture<Void> barrier = new CompletableFuture<>();
        renewalBarrier = barrier;
        FerryHold held = ferry;
        stopFerryNetwork(held);
        terminalGate.setActive(false);
        keys.set(0);
        OrdinarySaveSession active = saves;
        if (active != null) active.suspend();
        PresenceSession previousPresence = presence;
        if (previousPresence != null) previousPresence.stop();
        worker.post(() -> {
            try {
                ServiceSaveProtocol.require(!closed && !parked);
                epoch += 1;
                retireTradePresentation();
                silenceReader();
                retentionFailure = null;
                clockRunning = false;
                freeInput = false;
                output.pause();
                // Rule-set profiles persist through the pause drain; renewal is refused if that
                // drain finds the run ended.
                if (joined.profile.nuzlocke && owner != 0) {
                    tradeNative.suspended();
                    tradeNative.poll();
                    pauseNuzlocke(() -> {
                        if (nuzlockeEnded) {
                            barrier.completeExceptionally(new IOException(
                                    "Run recovery must finish before renewing this session."));
                        } else {
                            renewalPrepared = true;
                            pump();
                        }
                    });
                    return;
                }
                if (owner != 0) {
                    // Input is withdrawn before the background save so no new progress starts
                    // during it; a failed save fails the barrier, unless native is already FAILED
                    // or a departure is fenced.
                    KoloProfileNative.admit(owner, generation, false);
                    if (!ferryDepartureFence
                            && KoloProfileNative.state(owner, generation) != KoloProfileNative.FAILED
                            && !KoloProfileNative.backgroundSave(
                                    owner, generation, System.nanoTime())) {
                        throw new IOException(
                                "Native SAVE recovery is required before reconnection.");
                    }
                    retainMailbox();
                }
                tradeNative.suspended();
                tradeNative.poll();
                renewalPrepared = true;
                pump();
            } catch (IOException | RuntimeException | LinkageError prepareFailure) {
                barrier.completeExceptionally(prepareFailure);
            }
        });
        return barrier;
    }

    /**
     * Requires a succeeded barrier and no outstanding jobs. It then retires sessions, installs the
     * new credentials, bumps the trade revision and epoch, and forces a rebind. For a rule-set
     * profile the hold ends only after the rules owner renews on files; otherwise it ends at once.
     */
    CompletableFuture<Void> replaceCredentials(AccountProtocol.Joined candidate,
                                               AccountProtocol.Login freshLogin) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        worker.post(() -> {
            try {
                credentialScope.joined(candidate, freshLogin, head,
                        AccountTransport.now());
                ServiceSaveProtocol.require(!closed && !parked && renewalHold
                        && renewalBarrier != null && renewalBarrier.isDone()
                        && !renewalBarrier.isCompletedExceptionally()
                        && jobs == 0 && tradeJobs == 0);
                closeReader();
                if (saves != null) saves.retire();
                if (presence != null) presence.stop();
                if (presenceSocket != null) {
                    presenceSocket.close();
                    presenceSocket = null;
                }
                joined = candidate;
                login = freshLogin;
                tradeCredentialRevision++;
                epoch++;
                needsBinding = true;
                recovery = null;
                retryAt = 0;
                failures = 0;
                saveRefusals = 0;
                if (owner != 0) applyMigrationObedience(owner, generation);
                if (nuzlocke != null) {
                    ProfileNuzlockeOwner rules = nuzlocke;
                    long nativeGeneration = generation;
                    nuzlockeIO(() -> {
                        rules.renew(candidate, freshLogin,
                                (profileID, generationID) -> !closed && !parked
                                        && joined == candidate && login == freshLogin
                                        && generation == generationID
                                        && profileID.equals(candidate.profile.id));
                        return true;
                    }, ignored -> {
                        ServiceSaveProtocol.require(nuzlocke == rules
                                && generation == nativeGeneration);
                        nuzlockeFailed = false;
                        renewalHold = false;
                        renewalPrepared = false;
                        renewalBarrier = null;
                        result.complete(null);
                    }, () -> result.completeExceptionally(new IOException(
                            "The renewed run credentials need synchronization.")));
                    return;
                }
                renewalHold = false;
                renewalPrepared = false;
                renewalBarrier = null;
                result.complete(null);
                pump();
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /**
     * The scope is checked on the calling thread to fail fast, then again on the worker; success
     * always ends with home(true) and fails any pending renewal barrier.
     */
    CompletableFuture<Void> retireAfterServerReset(String retiredAccount, String retiredProfile) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            credentialScope.reset(retiredAccount, retiredProfile);
        } catch (IOException invalid) {
            result.completeExceptionally(invalid);
            return result;
        }
        renewalHold = true;
        keys.set(0);
        OrdinarySaveSession current = saves;
        if (current != null) current.suspend();
        worker.post(() -> {
            try {
                credentialScope.reset(retiredAccount, retiredProfile);
                ServiceSaveProtocol.require(!closed && !parked);
                epoch++;
                nuzlockeFailed = true;
                clockRunning = false;
                freeInput = false;
                if (renewalBarrier != null && !renewalBarrier.isDone()) {
                    renewalBarrier.completeExceptionally(new IOException("Profile was reset."));
                }
                home(true);
                result.complete(null);
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    boolean isParked() {
        return parked;
    }

    boolean hasOwner() {
        return !parked && !closed;
    }

    /**
     * Replays the last known status, presentation and overlays to the new listener on the calling
     * thread.
     */
    void bind(Listener value) {
        listener = value;
        value.status(lastStatus);
        value.presentation(lastConnected, lastPlayable, lastVisible);
        value.trade(tradeView);
        value.socialExchange(socialExchangeView);
        value.chat(chatView);
        value.ferry(ferryView);
    }

    /**
     * Backgrounds the host before unbinding so the worker pauses and saves while this listener
     * still counts as the caller.
     */
    void detach(Listener value) {
        if (listener != value) return;
        foreground(value, false);
        listener = null;
        output.clearSurface();
    }

    void display(Listener value, ProfileFrameView view) {
        if (listener == value) output.display(view);
    }

    void extendedView(Listener value, int left, int right,
                      int top, int bottom) {
        if (listener == value) {
            output.extendedView(left, right, top, bottom);
        }
    }

    /**
     * Records the text for bind() replay and delivers it through the main looper; it also cancels
     * any brief-status expiry.
     */
    private void status(String value) {
        statusExpiresAt = 0;
        lastStatus = value;
        ui.post(() -> {
            Listener current = listener;
            if (current != null) current.status(value);
        });
    }

    /**
     * status() zeroes statusExpiresAt, so the expiry must be set after the call;
     * publishPresentation clears the text 2_000 ms later.
     */
    private void briefStatus(String value) {
        status(value);
        statusExpiresAt = SystemClock.elapsedRealtime() + 2_000L;
    }

    /**
     * Going to the background first stops gates, ferry network, saves and presence on the calling
     * thread. The worker then cancels encounters, ferry and trade views, stops the tick, pauses
     * native and persists it, and marks the session for rebinding. Coming forward just forces a
     * rebind, closes the menu and pumps.
     */
    void foreground(Listener value, boolean visible) {
        if (listener != value) return;
        foreground = visible;
        if (!visible) {
            // Stop network activity immediately, before the worker tears down.
            encounterGate.setActive(false);
            regionalGate.setActive(false);
            FerryHold held = ferry;
            stopFerryNetwork(held);
            terminalGate.setActive(false);
            keys.set(0);
            OrdinarySaveSession current = saves;
            if (current != null) current.suspend();
            PresenceSession roster = presence;
            if (roster != null) roster.stop();
        }
        worker.post(() -> {
            if (closed || parked) return;
            // A new epoch invalidates responses to earlier requests.
            epoch++;
            retryAt = 0;
            failures = 0;
            if (!visible) {
                encounterGateActive = false;
                clearEncounter();
                clearFerryView();
                cancelFerry(new IOException("Ferry preparation backgrounded."));
                retireTradePresentation();
                silenceReader();
                worker.removeCallbacks(tick);
                clockRunning = false;
                freeInput = false;
                output.pause();
                if (owner != 0) {
                    KoloProfileNative.admit(owner, generation, false);
                    if (joined.profile.nuzlocke) {
                        pauseNuzlocke(() -> {});
                    } else {
                        // A failed background save keeps the game in memory and only reports it;
                        // rule-set profiles persist through pauseNuzlocke instead.
                        if (!ferryDepartureFence
                                && KoloProfileNative.state(owner, generation) != KoloProfileNative.FAILED
                                && !KoloProfileNative.backgroundSave(owner, generation,
                                        System.nanoTime())) {
                            status("A native SAVE still needs recovery. Keep this game open.");
                        }
                        retainMailbox();
                    }
                }
                tradeNative.suspended();
                tradeNative.poll();
                // Both branches set needsBinding, so the session is bound again after returning.
                needsBinding = true;
            } else {
                needsBinding = true;
                menuOpen = false;
                pump();
            }
        });
    }

    /**
     * If the host is already holding for battle, the call succeeds at once. Otherwise it requests
     * a native save and parks result in battlePreparing. acknowledge completes it with true and
     * sets battleHolding, which keeps the clock stopped until finishBattle. With no
     * acknowledgement in 60_000 ms, the future fails.
     */
    CompletableFuture<Boolean> prepareBattle(Listener value) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        keys.set(0);
        worker.post(() -> {
            if (battleHolding) {
                result.complete(true);
                return;
            }
            try {
                ServiceSaveProtocol.require(!nuzlockeColdQuarantine
                        && listener == value
                        && foreground && !closed && !parked
                        && jobs == 0 && !savePlay() && !homeRequested
                        && ferry == null && !ferryDepartureFence
                        && !tradeVisible() && !tradeNative.owned()
                        && recovery == null && saves != null
                        && saves.admitted()
                        && BattleLockstep.GAMES.contains(joined.profile.rom)
                        && battlePreparing == null);
                battlePreparing = result;
                menuOpen = false;
                KoloProfileNative.requestSave(owner, generation);
                status("Saving and synchronizing before battle…");
                pump();
                worker.postDelayed(() -> {
                    if (battlePreparing == result) {
                        battlePreparing = null;
                        result.completeExceptionally(new IOException(
                                "Battle save did not finish yet."));
                        pump();
                    }
                }, 60_000L);
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    void finishBattle(Listener value) {
        if (listener != value) return;
        keys.set(0);
        worker.post(() -> {
            battleHolding = false;
            menuOpen = false;
            pump();
        });
    }

    void menu(Listener value, boolean visible) {
        if (listener != value) return;
        keys.set(0);
        worker.post(() -> {
            menuOpen = visible;
            pump();
        });
    }

    /**
     * Resets backoff and gates, suspends the save session and presence, bumps the epoch and forces
     * a rebind; a rule-set profile that is busy or ended ignores it.
     */
    void retry(Listener value) {
        if (listener != value) return;
        worker.post(() -> {
            if (closed || parked) return;
            if (joined.profile.nuzlocke) {
                if (nuzlockeEnded || nuzlockeBusy) return;
                nuzlockeFailed = false;
            }
            regionalGate.setActive(false);
            regionalRetryAt = 0;
            terminalGate.setActive(false);
            retryAt = 0;
            failures = 0;
            needsBinding = true;
            if (saves != null) saves.suspend();
            if (presence != null) presence.stop();
            epoch++;
            pump();
        });
    }

    /**
     * Refused while rule-set sync, a ferry or a trade is unfinished. Without an owner it leaves at
     * once. If no save is possible it leaves with home(false). Otherwise it requests a save, or
     * waits for a playing save first, and pumpOwned finishes leaving.
     */
    void requestHome(Listener value) {
        if (listener != value) return;
        keys.set(0);
        worker.post(() -> {
            if (joined.profile.nuzlocke
                    && (jobs > 0 || nuzlockeFailed || nuzlockeEnded)) {
                status("Finish the retained Nuzlocke synchronization before leaving.");
                return;
            }
            if (ferryDepartureFence) {
                status("Finishing the saved ferry request before returning to characters…");
                return;
            } else if (ferry != null) {
                status("Finish ferry preparation before leaving.");
                return;
            }
            if (tradeVisible() || tradeNative.owned()) {
                status("Finish or exit the trade before leaving.");
                return;
            }
            if (ferryVisible()) clearFerryView();
            clearFollowerTalk();
            if (owner == 0) {
                home(true);
                return;
            }
            // Leaving only closes the game once a save can be made first.
            if (!joined.valid(login, AccountTransport.now())
                    || saves == null
                    || !(saves.admitted() || saves.freshIntroAllowed()
                    || (savePlay() && saves.playable())) || KoloProfileNative.state(
                            owner, generation) == KoloProfileNative.FAILED) {
                home(false);
                return;
            }
            homeRequested = true;
            menuOpen = false;
            homeSaveCompleted = false;
            // When a save is already playing, the new request waits until it ends, so the leaving
            // save starts from a settled state.
            homeAfterSave = savePlay();
            if (homeAfterSave) {
                status("Saving your game before leaving…");
                pump();
                return;
            }
            try {
                // Starting frame for the 180-frame timeout in pumpOwned.
                homeFrame = number(nativeStatus(), "frame");
                KoloProfileNative.requestSave(owner, generation);
                status("Saving your game before leaving…");
                pump();
            } catch (IOException unreadable) {
                home(false);
            }
        });
    }

    /**
     * With saved true, tears down in order: gates and trade, reader, flags, tick, surface,
     * presence, save session, then the native owner. After notifying the listener it shuts the
     * executors and quits the worker looper safely. With saved false only a message is shown and
     * the game stays open.
     */
    private void home(boolean saved) {
        homeRequested = false;
        homeAfterSave = false;
        keys.set(0);
        menuOpen = false;
        if (saved) {
            regionalGate.setActive(false);
            terminalGate.setActive(false);
            retireTradePresentation();
            tradeNative.reset();
            closeReader();
            parked = true;
            closed = true;
            foreground = false;
            worker.removeCallbacks(tick);
            output.close();
            if (presence != null) presence.stop();
            if (presenceSocket != null) {
                presenceSocket.close();
                presenceSocket = null;
            }
            if (saves != null) saves.retire();
            if (owner != 0) {
                KoloProfileNative.destroy(owner, generation);
                owner = 0;
            }
        } else {
            status("Your game remains open. Resume it to finish saving before changing profiles.");
        }
        ui.post(() -> {
            Listener current = listener;
            if (current != null) current.home(saved);
        });
        if (saved) {
            encounterGate.setActive(false);
            encounters.shutdown();
            ProfileNuzlockeOwner retired = nuzlocke;
            nuzlocke = null;
            // The rules owner closes on files before shutdown, which still runs tasks already
            // submitted.
            if (retired != null) files.execute(retired::close);
            files.shutdown();
            thread.quitSafely();
        }
    }

    /**
     * Clears keys and admission and pauses both native and the surface, so no frame runs while
     * rule work is pending.
     */
    private void holdNuzlockeInput() {
        keys.set(0);
        freeInput = false;
        clockRunning = false;
        output.pause();
        if (owner != 0) {
            KoloProfileNative.admit(owner, generation, false);
            KoloProfileNative.pause(owner, generation, System.nanoTime());
        }
    }

    /**
     * Logs only class names, a code from a fixed list, and the first three stack frames.
     */
    private static void traceNuzlocke(String operation, Throwable failure) {
        if (!NuzlockeProtocol.RUNTIME_READY) return;
        StringBuilder out = new StringBuilder(operation)
                .append(" type=").append(failure.getClass().getSimpleName());
        if (failure.getCause() != null) {
            out.append(" cause=").append(failure.getCause().getClass().getSimpleName());
        }
        if (failure instanceof ServiceNuzlockeClient.Failure) {
            String code = ((ServiceNuzlockeClient.Failure) failure).code;
            if (Arrays.asList(
                    "staleOwner", "invalidResponse", "recoveryRequired", "credentialRejected",
                    "connectionFailed", "cancelled", "busy", "invalidEvent", "storageFailed",
                    "journalCorrupt", "sequenceConflict", "receiptMismatch",
                    "corruptMetadata", "saveNotReconciled").contains(code)) {
                out.append(" code=").append(code);
            }
        }
        StackTraceElement[] trace = failure.getStackTrace();
        for (int i = 0; i < Math.min(3, trace.length); i++) {
            out.append(" at=").append(trace[i].getClassName())
                    .append('.').append(trace[i].getMethodName())
                    .append(':').append(trace[i].getLineNumber());
        }
        Log.w("KoloNuzlocke", out.toString());
    }

    /**
     * Holds input and shows recovery, then starts recoverNuzlocke on the worker unless one is
     * running or no rules owner or native owner exists.
     */
    private void failNuzlocke() {
        nuzlockeFailed = true;
        holdNuzlockeInput();
        status(nuzlockeEnded
                ? "Finishing this Nuzlocke run’s saved progress…"
                : "Recovering Nuzlocke progress…");
        if (!nuzlockeRecovering && nuzlocke != null && owner != 0) {
            worker.post(this::recoverNuzlocke);
        }
    }

    /**
     * Two stages. First read the rules recovery record and take the native projection from its
     * candidate, or have native recover from the checkpoint. Then submit the recovery save on
     * files. Once it is accepted and the rules owner reports a clean close, the accepted receipt
     * becomes head and the host goes home. Any failure clears the recovering flag.
     */
    private void recoverNuzlocke() {
        if (nuzlockeRecovering || nuzlocke == null || owner == 0
                || closed || parked || jobs != 0) return;
        nuzlockeRecovering = true;
        ProfileNuzlockeOwner owner = nuzlocke;
        long kernel = this.owner, gen = generation;
        AccountProtocol.Joined selected = joined;
        AccountProtocol.Login account = login;
        Runnable fail = () -> { nuzlockeRecovering = false;
            status("Nuzlocke progress is retained. Reconnect to finish recovery."); };
        nuzlockeIO(owner::recoveryRecord, record -> {
            ServiceSaveProtocol.require(this.owner == kernel && generation == gen);
            Map<String, Object> checkpoint = AccountJson.object(record.get("checkpoint"));
            Map<String, Object> candidate = record.get("candidate") == null
                    ? null : AccountJson.object(record.get("candidate"));
            Map<String, Object> nativeProjection;
            if (candidate != null) {
                nativeProjection = AccountJson.object(candidate.get("native"));
            } else {
                byte[] raw = KoloProfileNative.recoverNuzlockeCheckpoint(this.owner, generation,
                        AccountJson.encodeNuzlockeCommand(checkpoint), owner.state.dead);
                ServiceSaveProtocol.require(raw != null);
                nativeProjection = AccountJson.object(AccountJson.parseNuzlockeNative(raw));
            }
            nuzlockeIO(() -> {
                NuzlockeSaveRecovery save = new NuzlockeSaveRecovery(selected, account, () -> !closed
                        && !parked && joined == selected && login == account && generation == gen);
                NuzlockeSaveRecovery.Intent intent = save.prepare(record, nativeProjection);
                if (candidate == null) {
                    owner.projected(nativeProjection);
                    owner.sealRecovery(nativeProjection, intent);
                }
                ServiceSaveProtocol.Receipt accepted = save.submit(intent);
                owner.recovered(accepted);
                return accepted;
            }, accepted -> {
                ServiceSaveProtocol.require(this.owner == kernel && generation == gen && owner.cleanlyClosed);
                nuzlockeRecovering = false; nuzlockeFailed = false; head = accepted;
                home(true);
            }, fail);
        }, fail);
    }

    private <T> void nuzlockeIO(Work<T> work, Reply<T> reply) { nuzlockeIO(work, reply, () -> {}); }

    /**
     * Holds input and counts the job before submission. A reply arriving after close, or after a
     * generation or credential change, is discarded, and a created rules owner is closed on files.
     * Otherwise failure or a throwing reply leads to failNuzlocke and then fail. Unlike io(),
     * epoch and foreground are not checked, so rule work survives backgrounding.
     */
    private <T> void nuzlockeIO(Work<T> work, Reply<T> reply, Runnable fail) {
        long selectedGeneration = generation; AccountProtocol.Joined selected = joined;
        AccountProtocol.Login account = login; holdNuzlockeInput(); nuzlockeBusy = true; jobs++;
        files.execute(() -> {
            T value = null; Exception error = null;
            try { value = work.run(); } catch (Exception caught) { error = caught; }
            T result = value; Exception failure = error;
            worker.post(() -> {
                jobs--; nuzlockeBusy = false;
                if (closed || parked || generation != selectedGeneration
                        || joined != selected || login != account) {
                    if (result instanceof ProfileNuzlockeOwner) files.execute(((ProfileNuzlockeOwner) result)::close);
                } else try {
                    if (failure != null) throw failure;
                    reply.apply(result);
                } catch (Exception primary) {
                    traceNuzlocke(failure == null ? "rules_apply" : "rules_io", primary);
                    failNuzlocke(); fail.run();
                }
                pump();
            });
        });
    }

    /**
     * Only one drain runs; another request retries every 25 ms until it finishes. The drain
     * handles up to 64 pending events within 20_000 ms, after which complete retains the mailbox,
     * runs next and pumps.
     */
    private void pauseNuzlocke(Runnable next) {
        holdNuzlockeInput();
        if (nuzlockePausing) { worker.postDelayed(() -> pauseNuzlocke(next), 25); return; }
        nuzlockePausing = true; long deadline = SystemClock.elapsedRealtime() + 20_000;
        Runnable complete = () -> { nuzlockePausing = false; retainMailbox(); next.run(); pump(); };
        drainNuzlockePause(deadline, 64, complete);
    }

    /**
     * Every exit still runs next, so the caller's continuation is never lost. While jobs run it
     * retries in 25 ms. Each event is processed and acknowledged, using one unit of the remaining
     * budget. With no event, it flushes the rules and background-saves native, finishing once no
     * event is pending and native is not SAVING, otherwise looping.
     */
    private void drainNuzlockePause(long deadline, int remaining, Runnable next) {
        if (closed || parked || owner == 0 || nuzlocke == null || nuzlockeEnded || nuzlockeFailed
                || remaining <= 0 || SystemClock.elapsedRealtime() >= deadline) { next.run(); return; }
        if (nuzlockeBusy || jobs > 0) { worker.postDelayed(() -> drainNuzlockePause(deadline, remaining, next), 25); return; }
        try {
            byte[] encoded = KoloProfileNative.pendingNuzlockeEvent(owner, generation);
            ProfileNuzlockeOwner owner = nuzlocke; long kernel = this.owner;
            if (encoded != null) { Map<String, Object> event = ServiceSaveProtocol.object(encoded, 8192);
                processNuzlockeEvent(encoded, event, owner, decision -> {
                    ServiceSaveProtocol.require(this.owner == kernel && nuzlocke == owner
                            && generation == decision.generation);
                    // A death on a non-replacement ROM schedules quarantine for the next READY
                    // boundary; an ended run fails instead of acknowledging.
                    nuzlockeQuarantine |= decision.death && !NuzlockeProtocol.replacement(owner.rom);
                    if (decision.ended) { nuzlockeEnded = true; failNuzlocke(); next.run(); return; }
                    ServiceSaveProtocol.require(KoloProfileNative.acknowledgeNuzlockeEvent(this.owner, generation,
                            decision.nativeGeneration, decision.sequence, decision.permission, System.nanoTime()));
                    drainNuzlockePause(deadline, remaining - 1, next); }, next); return; }
            if (nuzlockeQuarantine) { if (KoloProfileNative.state(this.owner, generation) != KoloProfileNative.READY
                    || !Boolean.TRUE.equals(nativeStatus().get("save_ready"))) { next.run(); return; } quarantineNuzlocke(); }
            nuzlockeIO(() -> { try { if (joined.valid(login, AccountTransport.now())) owner.flush(); } catch (IOException ignored) {} return true; },
                    ignored -> { ServiceSaveProtocol.require(this.owner == kernel && nuzlocke == owner);
                    ServiceSaveProtocol.require(KoloProfileNative.backgroundSave(this.owner, generation,
                            System.nanoTime())); holdNuzlockeInput();
                    if (KoloProfileNative.pendingNuzlockeEvent(this.owner, generation) == null
                            && KoloProfileNative.state(this.owner, generation) != KoloProfileNative.SAVING) next.run();
                    else drainNuzlockePause(deadline, remaining - 1, next); }, next);
        } catch (IOException | RuntimeException caught) { traceNuzlocke("pause", caught); failNuzlocke(); next.run(); }
    }

    /**
     * A kind 1 event on a non-replacement ROM first projects a held save in native and submits it
     * as a recovery save; a null result means prepareAcquisitions declined and the event is
     * processed plainly. After acceptance, native applies the recovery baseline, the save session
     * adopts the accepted image, and head moves to the accepted receipt before done runs. Other
     * events go straight to the rules owner.
     */
    private void processNuzlockeEvent(byte[] encoded, Map<String, Object> event,
            ProfileNuzlockeOwner owner, Reply<ProfileNuzlockeOwner.Decision> done, Runnable fail)
            throws IOException {
        Map<String, Object> checkpoint = captureNuzlockeCheckpoint(encoded, event);
        if (AccountJson.integer(event, "kind", false) == 1 && !NuzlockeProtocol.replacement(owner.rom)) {
            byte[] raw = KoloProfileNative.projectNuzlockeHeldSave(this.owner, generation,
                    AccountJson.encodeNuzlockeCommand(checkpoint), owner.state.dead);
            ServiceSaveProtocol.require(raw != null);
            Map<String, Object> planned = AccountJson.object(AccountJson.parseNuzlockeNative(raw));
            long kernel = this.owner, gen = generation;
            AccountProtocol.Joined selected = joined; AccountProtocol.Login account = login;
            nuzlockeIO(() -> {
                if (!owner.prepareAcquisitions(event, checkpoint, planned)) return null;
                Map<String, Object> record = owner.recoveryRecord();
                NuzlockeSaveRecovery save = new NuzlockeSaveRecovery(selected, account, () -> !closed
                        && !parked && joined == selected && login == account && generation == gen);
                NuzlockeSaveRecovery.Intent intent = save.prepare(record, planned);
                owner.projected(planned); owner.sealRecovery(planned, intent);
                ServiceSaveProtocol.Receipt accepted = save.submit(intent);
                owner.verifyRecovery(accepted); return accepted;
            }, accepted -> {
                ServiceSaveProtocol.require(this.owner == kernel && generation == gen);
                if (accepted == null) { nuzlockeIO(() -> owner.process(event, checkpoint), done, fail); return; }
                ServiceSaveProtocol.require(KoloProfileNative.applyNuzlockeRecoveryBaseline(this.owner, generation,
                        encoded, AccountJson.encodeNuzlockeCommand(checkpoint),
                        AccountJson.encodeNuzlockeCommand(planned), accepted.digest));
                // Capture the checkpoint again now that the baseline is applied.
                Map<String, Object> recovered = captureNuzlockeCheckpoint(encoded, event);
                OrdinarySaveSession ordinary = saves;
                // Adoption needs an active save session and no native mailbox, since the accepted
                // image replaces the ordinary head.
                ServiceSaveProtocol.require(ordinary != null && currentMailbox() == null);
                nuzlockeIO(() -> { ordinary.adoptNuzlockeAcquisition(accepted,
                        ServiceSaveProtocol.decodeImage(AccountJson.string(planned, "image")));
                    owner.accepted(accepted); return owner.process(event, recovered); }, decision -> {
                        ServiceSaveProtocol.require(saves == ordinary);
                        head = accepted; recovery = null; coldLoadedReceipt = null; done.apply(decision); }, fail);
            }, fail); return;
        }
        nuzlockeIO(() -> owner.process(event, checkpoint), done, fail);
    }

    private Map<String, Object> captureNuzlockeCheckpoint(byte[] encoded, Map<String, Object> event)
            throws IOException {
        // Returns null for kind 5 events and for replacement ROMs, which need no native
        // checkpoint.
        if (AccountJson.integer(event, "kind", false) == 5 || NuzlockeProtocol.replacement(joined.profile.rom)) return null;
        byte[] raw = KoloProfileNative.captureNuzlockeCheckpoint(owner, generation, encoded);
        ServiceSaveProtocol.require(raw != null);
        return AccountJson.object(AccountJson.parseNuzlockeNative(raw));
    }

    /**
     * Accepts at most 6 moved entries; if anything changed, a save is requested at the next READY
     * boundary.
     */
    private void quarantineNuzlocke() throws IOException {
        holdNuzlockeInput();
        byte[] encoded = KoloProfileNative.quarantineNuzlocke(owner, generation, nuzlocke.state.dead);
        ServiceSaveProtocol.require(encoded != null);
        Map<String, Object> result = ServiceSaveProtocol.object(encoded, 4096);
        ServiceSaveProtocol.require(result.get("changed") instanceof Boolean && number(result, "moved") <= 6);
        nuzlockeQuarantine = false; nuzlockeColdQuarantine = false;
        nuzlocke.saveRequested |= Boolean.TRUE.equals(result.get("changed"));
    }

    /**
     * The store directory is a hash of the endpoint, account, authority and profile joined with
     * NUL separators, so each combination gets its own directory. floor is the head revision, or 0
     * without a head.
     */
    private void openNuzlocke() {
        AccountProtocol.Joined selected = joined; AccountProtocol.Login account = login;
        long selectedGeneration = generation;
        long floor = head == null ? 0 : head.revision;
        nuzlockeIO(() -> {
            File root = new File(context.getNoBackupFilesDir(), "nuzlocke/"
                    + AccountProtocol.hash(AccountProtocol.ENDPOINT + "\0" + account.account + "\0"
                    + selected.authorityAccount + "\0" + selected.profile.id));
            ProfileNuzlockeOwner value = ProfileNuzlockeOwner.create(root, selected, account,
                    selectedGeneration, (namespace, activeGeneration) -> !closed && !parked
                            && joined == selected && login == account
                            && generation == activeGeneration
                            && namespace.equals(selected.profile.id));
            try { value.open(new GameFileRequirements(context.getFilesDir())
                            .regionFile(selected.profile.rom), floor); return value; }
            catch (Exception error) { value.close(); throw error; }
        }, value -> { nuzlocke = value; nuzlockeFailed = false;
            nuzlockeQuarantine = !value.recoveryRequired && value.state.dead.length > 0
                    && !NuzlockeProtocol.replacement(value.rom);
            nuzlockeColdQuarantine = nuzlockeQuarantine; });
    }

    /**
     * Returns false when pumpOwned must stop for this pass: pausing, failed, busy, still opening,
     * needing recovery, or closed cleanly. A clean close during leaving ends the save session and
     * goes home. Pending events are processed one per pass. At a READY save boundary, pending
     * quarantine runs and a requested save is issued.
     */
    private boolean pumpNuzlocke() throws IOException {
        if (!joined.profile.nuzlocke) return true;
        if (nuzlockePausing) return false;
        if (nuzlockeFailed || nuzlockeEnded) { holdNuzlockeInput(); return false; }
        if (nuzlockeBusy) return false;
        if (nuzlocke == null) { if (jobs == 0) openNuzlocke(); return false; }
        if (nuzlocke.recoveryRequired && owner != 0) { failNuzlocke(); return false; }
        if (nuzlocke.cleanlyClosed) {
            holdNuzlockeInput();
            if (homeRequested && jobs == 0 && saves != null) {
                OrdinarySaveSession ordinary = saves; io(() -> { ordinary.end(); return true; },
                        ignored -> home(true));
            }
            return false;
        }
        if (owner == 0 || jobs != 0) return true;
        byte[] encoded = KoloProfileNative.pendingNuzlockeEvent(owner, generation);
        if (encoded != null) {
            Map<String, Object> event = ServiceSaveProtocol.object(encoded, 8192);
            long kernel = owner; ProfileNuzlockeOwner rules=nuzlocke;
            processNuzlockeEvent(encoded, event, rules, decision -> {
                ServiceSaveProtocol.require(this.owner == kernel && generation == decision.generation
                        && nuzlocke == rules);
                nuzlockeQuarantine |= decision.death && !NuzlockeProtocol.replacement(rules.rom);
                if (decision.ended) { nuzlockeEnded = true; failNuzlocke(); return; }
                ServiceSaveProtocol.require(KoloProfileNative.acknowledgeNuzlockeEvent(this.owner, generation,
                        decision.nativeGeneration, decision.sequence, decision.permission, System.nanoTime()));
            }, () -> {});
            return false;
        }
        int state = KoloProfileNative.state(owner, generation);
        // A quarantine still pending when native already holds a completed save is treated as a
        // failure.
        if (nuzlockeQuarantine && state == KoloProfileNative.PENDING_SAVE) { failNuzlocke(); return false; }
        boolean boundary = state == KoloProfileNative.READY && Boolean.TRUE.equals(nativeStatus().get("save_ready"));
        // A neutral cold-entry boundary clears the held keys.
        if (NuzlockeColdEntryPolicy.boundary(nuzlockeColdQuarantine, boundary)
                == NuzlockeColdEntryPolicy.Boundary.NEUTRAL) keys.set(0);
        if (boundary) {
            if (nuzlockeQuarantine) quarantineNuzlocke();
            if (nuzlocke.saveRequested) KoloProfileNative.requestSave(owner, generation);
        }
        return true;
    }

    private <T> void io(Work<T> work, Reply<T> reply) { io(false, work, reply); }

    /**
     * jobs counts the job until its reply runs on the worker. A reply arriving after close, an
     * epoch change or backgrounding is discarded, and a discarded Binding suspends its session. A
     * failed job or throwing reply sends the host into hold, or rule failure; a success resets the
     * backoff. TerminalPrepared results are closed after every reply.
     */
    private <T> void io(boolean saveOrdinaryDisclosure, Work<T> work, Reply<T> reply) {
        final long selected = this.epoch;
        jobs++; if (saveOrdinaryDisclosure) saveJobs++;
        files.execute(() -> {
            T value = null; Exception error = null;
            try { value = work.run(); } catch (Exception caught) { error = caught; }
            // value is reassigned inside try and cannot be captured directly, so the result
            // travels in a one-element array.
            final T[] result = ((T[]) new Object[] { value });
            final Exception failure = error;
            worker.post(() -> {
                jobs--; if (saveOrdinaryDisclosure) saveJobs--;
                if (closed || selected != epoch || !foreground) {
                    if (result[0] instanceof Binding) ((Binding) result[0]).session.suspend();
                } else try {
                    if (failure != null) throw failure;
                    reply.apply(result[0]);
                    failures = 0;
                    retryAt = 0;
                } catch (Exception recoverable) { if (joined.profile.nuzlocke) failNuzlocke(); else hold(recoverable); }
                if (result[0] instanceof TerminalPrepared) ((TerminalPrepared) result[0]).close();
                pump();
            });
        });
    }

    /**
     * Cancels ferry and trade, silences reading, suspends saves and marks a rebind. It pauses
     * native with input withdrawn and retains any completed save, then schedules the retry.
     */
    private void hold(Exception error) {
        lcColdEntryReloading = false; regionalGate.setActive(false); cancelFerry(error); terminalGate.setActive(false); retireTradePresentation();
        tradeNative.suspended(); silenceReader(); if (saves != null) saves.suspend(); needsBinding = true;
        clockRunning = false; freeInput = false;
        if (owner != 0) {
            KoloProfileNative.admit(owner, generation, false);
            KoloProfileNative.pause(owner, generation, System.nanoTime());
            retainMailbox();
        }
        output.pause();
        failures++;
        // Backoff doubles per failure: failures 1, 2, 3, 4 give 2_000, 4_000, 8_000, 16_000 ms;
        // from 5 onward the shift stays at 5 and the cap holds it to 30_000 ms.
        retryAt = SystemClock.elapsedRealtime() + Math.min(30_000, 1_000L << Math.min(failures, 5));

        // A refused save retries on its own delay instead of the reconnect backoff.
        long refusedFor = error instanceof OrdinarySaveSession.Refused
                ? OrdinarySaveSession.refusalDelayMillis(++saveRefusals) : 0L;
        if (refusedFor > 0) {
            retryAt = SystemClock.elapsedRealtime() + refusedFor;
            // The delay is shown in whole seconds by integer division, for example 4_500 ms as 4
            // s.
            status("Saved on this phone · save sync required. The server did not accept this save; retrying in " + refusedFor / 1000 + " s.");
            return;
        }
        status(joined.valid(login, AccountTransport.now())
                ? "Connecting and recovering your saved progress…"
                : "Server access expired. Your game remains open; sign in again to reconnect this profile.");
    }

    /**
     * Creates the save session and recovers it on files, then starts a fresh presence session on
     * the worker. Without an owner it loads the right image: the bootstrap head, or the recovered
     * save if newer. With an owner, an accepted recovery is reconciled or adopted from the native
     * mailbox. A fenced recovery waits for settleFenced.
     */
    private void bindAuthority() {
        needsBinding = false;
        status("Connecting to the game server…");
        ServiceSaveProtocol.Receipt pinned = head;
        long captured = epoch;
        io(() -> {
            OrdinarySaveSession created = new OrdinarySaveSession(context.getNoBackupFilesDir(),
                    joined, login, generation, pinned == null && joined.profile.fresh(),
                    pinned);
            saves = created;
            // Checked after creation so a session built for an earlier epoch or for the background
            // is suspended rather than left active.
            if (!foreground || epoch != captured) {
                created.suspend();
                throw new IOException("Native launch owner retired.");
            }
            OrdinarySaveSession.Recovery result = created.recover();
            return new Binding(created, result);
        }, result -> {
            saves = result.session;
            recovery = result.recovery;
            if (presence != null) presence.stop();
            if (presenceSocket != null) presenceSocket.close();
            presenceSocket = new OkHttpPresenceSocket(worker::post);
            presence = new PresenceSession(joined, login, generation, presenceSocket,
                    new PresenceSession.Clock() {
                        public long millis() { return SystemClock.elapsedRealtime(); }
                        public long seconds() { return AccountTransport.now(); }
                    }, () -> worker.post(this::pump));
            presence.start();
            if (owner != 0 && KoloProfileNative.state(owner, generation) == KoloProfileNative.FAILED) {
                return;
            }
            if (owner == 0) {
                // A fenced recovery without an owner waits for settleFenced, which loads the
                // accepted image itself.
                if (recovery.state == OrdinarySaveSession.Recovery.State.FENCED) return;
                if (recovery.state == OrdinarySaveSession.Recovery.State.ACCEPTED) {
                    ServiceSaveProtocol.Receipt accepted = recovery.accepted.receipt;
                    if (head != null) ServiceSaveProtocol.require(head.campaign.equals(accepted.campaign) &&
                            head.lineage.equals(accepted.lineage));
                    // A head at or past the recovered revision loads the bootstrap image, and
                    // equal revisions must be the same receipt. Otherwise the recovered image
                    // wins: head 7 against recovered 8 loads the recovered save.
                    if (head != null && head.revision >= accepted.revision) {
                        if (head.revision == accepted.revision) {
                            ServiceSaveProtocol.require(head.same(accepted));
                        }
                        load(initialImage, head);
                    } else {
                        byte[] image = recovery.accepted.intent.completed.image();
                        try {
                            load(image, accepted);
                        } finally {
                            Arrays.fill(image, (byte) 0);
                        }
                    }
                    reconcileCold(recovery);
                } else {
                    load(initialImage, head);
                    recovery = null;
                }
            } else if (recovery.state == OrdinarySaveSession.Recovery.State.ACCEPTED &&
                    coldLoadedReceipt != null) {
                reconcileCold(recovery);
            } else if (recovery.state == OrdinarySaveSession.Recovery.State.ACCEPTED) {
                // The mailbox comes from native, or from the copy already acknowledged to native
                // if native has moved on.
                ServiceSaveProtocol.CompletedSave completed = currentMailbox();
                if (completed == null) completed = acknowledgedMailbox;
                ServiceSaveProtocol.require(completed != null);
                OrdinarySaveSession.AcceptedSave accepted = saves.adoptRecoveredMailbox(
                        recovery, completed);
                acknowledge(accepted, completed);
            } else if (recovery.state == OrdinarySaveSession.Recovery.State.NONE) {
                recovery = null;
            }
        });
    }

    /**
     * Rebuilds a FAILED native owner from the server's confirmed head. It first closes reading and
     * presence and withdraws input. The snapshot, ROM and follower art are fetched on files. The
     * reply re-checks owner, generation, credentials and head, creates a candidate under a new
     * generation, validates its status, and only then destroys the failed owner and adopts the
     * candidate.
     */
    private void recoverTerminal() throws IOException {
        ServiceSaveProtocol.require(!joined.profile.nuzlocke);
        ServiceSaveProtocol.require(!tradeNative.owned() && !tradeVisible());
        ServiceSaveProtocol.require(TerminalSaveRecovery.safe(nativeStatus(), generation, head));
        TerminalSaveRecovery.resolved(recovery, head);
        long failedOwner = owner;
        long failedGeneration = generation;
        long captured = epoch;
        ServiceSaveProtocol.Receipt acceptedHead = head;
        AccountProtocol.Joined selectedJoined = joined;
        AccountProtocol.Login selectedLogin = login;
        clockRunning = false;
        freeInput = false;
        keys.set(0);
        closeReader();
        output.pause();
        KoloProfileNative.admit(owner, generation, false);
        if (presence != null) presence.stop();
        if (presenceSocket != null) {
            presenceSocket.close();
            presenceSocket = null;
        }
        terminalGate.setActive(true);
        status("Restoring your confirmed saved game…");
        Work<TerminalPrepared> work = () -> {
            TerminalSaveRecovery.Snapshot snapshot = null;
            byte[] rom = null;
            byte[] art = null;
            try {
                snapshot = new TerminalSaveRecovery().download(selectedJoined,
                        selectedLogin, acceptedHead, () -> foreground && !closed &&
                                !parked && !renewalHold && epoch == captured &&
                                joined == selectedJoined && login == selectedLogin,
                        terminalGate);
                rom = new GameFileRequirements(context.getFilesDir())
                        .regionROM(selectedJoined.profile.region);
                try {
                    art = new GameFileRequirements(context.getFilesDir()).followerPack();
                } catch (IOException ignored) {
                }
                TerminalPrepared prepared = new TerminalPrepared(snapshot, rom, art);
                snapshot = null;
                rom = null;
                art = null;
                return prepared;
            } finally {
                if (snapshot != null) snapshot.close();
                if (rom != null) Arrays.fill(rom, (byte) 0);
                if (art != null) Arrays.fill(art, (byte) 0);
            }
        };
        io(work, replacement -> {
            ServiceSaveProtocol.require(owner == failedOwner && generation == failedGeneration &&
                    joined == selectedJoined && login == selectedLogin &&
                    head.same(acceptedHead) &&
                    TerminalSaveRecovery.safe(nativeStatus(), generation, head) &&
                    foreground && !renewalHold);
            // A fresh non-zero generation that differs from the failed one.
            long next = 0;
            // Masked to a non-negative value and redrawn until it is neither zero nor the failed
            // generation.
            do next = new SecureRandom().nextLong() &
                    Long.MAX_VALUE;
            while (next == 0 || next == failedGeneration);
            byte[] image = replacement.snapshot.image();
            long createdNative = 0;
            try {
                try {
                    ServiceSaveProtocol.Receipt receipt = replacement.snapshot.receipt;
                    long candidate = createNative(replacement.rom, image,
                            selectedJoined.profile.rom, receipt.digest, receipt.lineage,
                            receipt.counter, next);
                    createdNative = candidate;
                    ServiceSaveProtocol.require(candidate != 0);
                    byte[] rawStatus = KoloProfileNative.statusMetadata(candidate, next);
                    ServiceSaveProtocol.require(rawStatus != null);
                    Map<String, Object> status = ServiceSaveProtocol.object(rawStatus, 4_096);
                    ServiceSaveProtocol.require(number(status, "generation") == next &&
                            receipt.digest.equals(status.get("accepted_digest")) &&
                            number(status, "phase") == 0L);
                    if (saves != null) saves.retire();
                    terminalGate.setActive(false);
                    // The failed owner is destroyed only after the candidate validates;
                    // createdNative is zeroed right after the swap so finally does not destroy the
                    // adopted owner.
                    KoloProfileNative.destroy(failedOwner, failedGeneration);
                    owner = candidate;
                    createdNative = 0;
                    generation = next;
                    output.generation(generation);
                    epoch += 1;
                    head = receipt;
                    coldLoadedReceipt = receipt;
                    acknowledgedMailbox = null;
                    recovery = null;
                    needsBinding = true;
                    homeRequested = false;
                    homeAfterSave = false;
                    homeSaveCompleted = false;
                    retentionFailure = null;
                    hasDisplayedAdventure = false;
                    diagnosticAt = 0;
                    diagnosticFrame = 0;
                    diagnosticPhase = -2;
                    worldFailed = false;
                    worldActive = false;
                    worldRemote = false;
                    worldPresence = null;
                    worldRoster = null;
                    worldConnectionRevision = -1;
                    ++worldScope;
                    if (replacement.art == null || KoloProfileNative.setFollowerArt(
                            owner, generation, replacement.art)) {
                        status("Continuing your saved adventure…");
                    } else {
                        status("Follower artwork could not be opened. Your saved game was restored.");
                    }
                } catch (RuntimeException | LinkageError error) {
                    throw new IOException("Saved game recovery could not finish.", error);
                }
            } finally {
                Arrays.fill(image, (byte) 0);
                if (createdNative != 0) {
                    KoloProfileNative.destroy(createdNative, next);
                }
            }
        });
    }

    /**
     * Only for the ROM matched by lcBoundaryRequired. At frame 0 and phase 0, the current owner is
     * simply armed. In phase 1, with no mailbox and no write started, the owner is rebuilt from a
     * fresh server snapshot of head and armed before adoption. Otherwise it waits.
     */
    private void prepareLiquidCrystalColdEntry() throws IOException {
        if (!lcColdEntryPending() || lcColdEntryReloading || owner == 0 ||
                head == null || jobs != 0 || tradeJobs != 0 || needsBinding ||
                recovery != null || homeRequested || renewalHold ||
                tradeCoordinator == null || !tradeCoordinator.ordinaryPlayAllowed()) {
            return;
        }
        if (tradeVisible() || tradeNative.owned() || tradeNative.pending() ||
                lcArrivalMustFinish()) {
            return;
        }
        Map<String, Object> status = nativeStatus();
        if (number(status, "frame") == 0 && number(status, "phase") == 0L) {
            armLiquidCrystalColdEntry(owner, generation, head);
            lcColdEntryArmed = true;
            return;
        }
        ServiceSaveProtocol.require(!joined.profile.nuzlocke);
        if (number(status, "phase") != 1L ||
                currentMailbox() != null ||
                Boolean.TRUE.equals(status.get("write_started"))) {
            return;
        }
        long oldOwner = owner;
        long oldGeneration = generation;
        long captured = epoch;
        ServiceSaveProtocol.Receipt base = head;
        AccountProtocol.Joined selectedJoined = joined;
        AccountProtocol.Login selectedLogin = login;
        keys.set(0);
        clockRunning = false;
        freeInput = false;
        output.pause();
        KoloProfileNative.admit(owner, generation, false);
        KoloProfileNative.pause(owner, generation, System.nanoTime());
        lcColdEntryReloading = true;
        terminalGate.setActive(true);
        status("Updating this region’s saved entry…");
        Work<TerminalPrepared> work = () -> {
            TerminalSaveRecovery.Snapshot snapshot = null;
            byte[] rom = null;
            byte[] art = null;
            try {
                snapshot = new TerminalSaveRecovery().download(selectedJoined,
                        selectedLogin, base, () -> foreground && !closed && !parked &&
                                !renewalHold && epoch == captured &&
                                joined == selectedJoined && login == selectedLogin,
                        terminalGate);
                rom = new GameFileRequirements(context.getFilesDir())
                        .regionROM(selectedJoined.profile.region);
                try {
                    art = new GameFileRequirements(context.getFilesDir()).followerPack();
                } catch (IOException ignored) {
                }
                TerminalPrepared prepared = new TerminalPrepared(snapshot, rom, art);
                snapshot = null;
                rom = null;
                art = null;
                return prepared;
            } finally {
                if (snapshot != null) snapshot.close();
                if (rom != null) Arrays.fill(rom, (byte) 0);
                if (art != null) Arrays.fill(art, (byte) 0);
            }
        };
        // The reload flag is cleared first so that a failed reply does not block a later attempt.
        io(work, replacement -> {
            lcColdEntryReloading = false;
            ServiceSaveProtocol.require(owner == oldOwner && generation == oldGeneration &&
                    epoch == captured &&
                    joined == selectedJoined && login == selectedLogin &&
                    head.same(base) && !tradeNative.owned() &&
                    !tradeNative.pending() && !tradeVisible() &&
                    tradeCoordinator != null &&
                    tradeCoordinator.ordinaryPlayAllowed() &&
                    KoloProfileNative.state(owner, generation) == KoloProfileNative.READY &&
                    currentMailbox() == null && !homeRequested);
            // A fresh non-zero generation that differs from the old one.
            long next = 0;
            do next = new SecureRandom().nextLong() &
                    Long.MAX_VALUE;
            while (next == 0 || next == oldGeneration);
            byte[] image = replacement.snapshot.image();
            long createdNative = 0;
            try {
                ServiceSaveProtocol.require(replacement.snapshot.receipt.same(base));
                long candidate = createNative(replacement.rom, image,
                        selectedJoined.profile.rom, base.digest, base.lineage,
                        base.counter, next);
                createdNative = candidate;
                ServiceSaveProtocol.require(candidate != 0);
                // The candidate is armed before any old state is retired, so a failed arm leaves
                // the old owner in place and finally destroys the candidate.
                armLiquidCrystalColdEntry(candidate, next, base);
                if (replacement.art != null) {
                    KoloProfileNative.setFollowerArt(candidate, next, replacement.art);
                }
                retireTradePresentation();
                tradeNative.reset();
                closeReader();
                if (saves != null) saves.retire();
                if (presence != null) presence.stop();
                if (presenceSocket != null) {
                    presenceSocket.close();
                    presenceSocket = null;
                }
                KoloProfileNative.destroy(oldOwner, oldGeneration);
                owner = candidate;
                createdNative = 0;
                generation = next;
                output.generation(next);
                lcColdEntryArmed = true;
                regionalPolicyHost = null;
                epoch += 1;
                coldLoadedReceipt = base;
                acknowledgedMailbox = null;
                recovery = null;
                needsBinding = true;
                worldFailed = false;
                worldActive = false;
                worldRemote = false;
                worldPresence = null;
                worldRoster = null;
                ++worldScope;
                hasDisplayedAdventure = false;
                terminalGate.setActive(false);
            } finally {
                Arrays.fill(image, (byte) 0);
                if (createdNative != 0) {
                    KoloProfileNative.destroy(createdNative, next);
                }
            }
        });
    }

    /**
     * Arms only when the boundary ROM applies, the base is the current head on this ROM and
     * credentials are valid; every receipt field goes to native with the region revision.
     */
    private void armLiquidCrystalColdEntry(long nativeOwner, long nativeGeneration,
                                           ServiceSaveProtocol.Receipt base)
            throws IOException {
        ServiceSaveProtocol.require(lcBoundaryRequired() && base.same(head) &&
                base.rom.equals(joined.profile.rom) &&
                joined.valid(login, AccountTransport.now()));
        ServiceSaveProtocol.require(KoloProfileNative.armLiquidCrystalContinue(nativeOwner, nativeGeneration,
                base.account, base.player, base.rom, base.campaign, base.lineage,
                base.revision, base.digest, base.counter,
                joined.profile.regionRevision));
    }

    /**
     * Requires the cold-loaded receipt to be the head, native to report it as accepted digest with
     * no mailbox pending, then reconciles it on files and clears the cold state.
     */
    private void reconcileCold(OrdinarySaveSession.Recovery pinned) throws IOException {
        ServiceSaveProtocol.Receipt loaded = coldLoadedReceipt;
        OrdinarySaveSession captured = saves;
        Map<String, Object> status = nativeStatus();
        ServiceSaveProtocol.require(loaded != null && loaded.same(head) &&
                number(status, "generation") == generation &&
                loaded.digest.equals(status.get("accepted_digest")) &&
                currentMailbox() == null);
        io(() -> {
            if (nuzlocke != null) nuzlocke.accepted(loaded);
            captured.reconciled(pinned, loaded);
            return true;
        }, ignored -> {
            coldLoadedReceipt = null;
            recovery = null;
        });
    }

    /**
     * Clears native's record first, so a profile without a record ends with none; failing to set a
     * record only reports status.
     */
    private void applyMigrationObedience(long target, long targetGeneration)
            throws IOException {
        MigrationObedienceRecord record = joined.profile.migrationObedience;
        ServiceSaveProtocol.require(KoloProfileNative.clearMigrationObedience(target, targetGeneration));
        if (record != null && !KoloProfileNative.setMigrationObedience(
                target, targetGeneration, record.revision, record.scope,
                record.provenance, record.trainer, record.entries)) {
            status("Migration obedience could not be restored. Rejoin to retry.");
        }
    }

    /**
     * Rule-set profiles need a rules owner for this generation and ROM with a seed and no current
     * owner, and install their rules right after creation. Otherwise a ferry-capable or plain core
     * is created. Any later failure destroys the created owner before throwing; 0 means native
     * rejected the inputs.
     */
    private long createNative(byte[] rom, byte[] image, String sha256, String digest, String lineage,
                              long counter, long generation) throws IOException {
        if (joined.profile.nuzlocke) {
            ServiceSaveProtocol.require(nuzlocke != null && nuzlocke.generation == generation && nuzlocke.seed != null
                    && nuzlocke.rom.equals(sha256) && owner == 0L);
            long created = KoloProfileNative.createNuzlocke(rom, image, sha256, digest, lineage, counter,
                    generation, ferryClerkEnabled(), nuzlocke.seed);
            if (created == 0L) return 0L;
            if (!KoloProfileNative.prepareNuzlocke(created, generation, nuzlocke.state.dead)) {
                KoloProfileNative.destroy(created, generation);
                throw new IOException("Native Nuzlocke rules could not be installed.");
            }
            try {
                applyMigrationObedience(created, generation);
            } catch (IOException e) {
                KoloProfileNative.destroy(created, generation);
                throw e;
            }
            return created;
        }
        long created = ferryClerkEnabled()
                ? KoloProfileNative.createFerry(rom, image, sha256, digest, lineage, counter, generation)
                : KoloProfileNative.create(rom, image, sha256, digest, lineage, counter, generation);
        if (created != 0) {
            try { applyMigrationObedience(created, generation); }
            catch (IOException e) {
                KoloProfileNative.destroy(created, generation);
                throw e;
            }
        }
        return created;
    }

    private void load(byte[] image, ServiceSaveProtocol.Receipt receipt) throws IOException {
        // Valid only once, before any owner exists, while the initial ROM is still held.
        ServiceSaveProtocol.require(owner == 0L && initialROM != null);
        ServiceSaveProtocol.require(!joined.profile.nuzlocke
                || nuzlocke != null && nuzlocke.revision == (receipt == null ? 0L : receipt.revision));
        long created = createNative(initialROM, image, joined.profile.rom,
                receipt == null ? null : receipt.digest, receipt == null ? null : receipt.lineage,
                receipt == null ? -1L : receipt.counter, generation);
        if (created == 0L) throw new IOException("Native saved game validation failed.");
        if (receipt == null) {
            lcColdEntryArmed = true;
            // A receipt-less start must be a fresh profile with an empty image that native
            // configures with the username; otherwise the owner is destroyed.
            if (image.length != 0
                    || !joined.profile.fresh()
                    || !KoloProfileNative.configureFreshProfile(created, generation, joined.profile.username)) {
                KoloProfileNative.destroy(created, generation);
                throw new IOException("This new character could not be initialized safely.");
            }
        }
        owner = created;
        output.generation(generation);
        if (!SharedDexRecord.apply(owner, generation, joined.profile.sharedDex())) {
            status("Your Pokédex from other regions will appear after your next join.");
        }
        byte[] follower = null;
        try {
            follower = new GameFileRequirements(context.getFilesDir()).followerPack();
            if (!KoloProfileNative.setFollowerArt(owner, generation, follower)) {
                status("Follower artwork could not be opened. Other players can still appear.");
            }
        } catch (IOException | RuntimeException e) {
            status("Follower artwork is unavailable. Import SoulSilver again from Game Files.");
        } finally {
            if (follower != null) Arrays.fill(follower, (byte) 0);
        }
        // The native owner holds its own copies; the Java buffers are wiped and released.
        Arrays.fill(initialROM, (byte) 0); initialROM = null;
        if (initialImage != null) { Arrays.fill(initialImage, (byte) 0); initialImage = null; }
        head = receipt;
        coldLoadedReceipt = receipt;
        clockRunning = false; freeInput = false;
        status(receipt == null ? "Starting your new adventure…" : "Continuing your saved adventure…");
    }

    /**
     * With an owner, native's mailbox must equal the fenced save byte for byte. The retry runs on
     * files. Without an owner the accepted image is loaded and reconciled; with one it is
     * acknowledged.
     */
    private void settleFenced(PresenceSession.Permit current) throws IOException {
        OrdinarySaveSession session = saves;
        OrdinarySaveSession.Recovery fenced = recovery;
        ServiceSaveProtocol.Receipt base = head;
        if (owner != 0L) {
            ServiceSaveProtocol.CompletedSave mailbox = currentMailbox();
            ServiceSaveProtocol.require(mailbox != null
                    && Arrays.equals(mailbox.image(), fenced.fenced.completed.image())
                    && Arrays.equals(ServiceSaveProtocol.json(mailbox.metadata()),
                    ServiceSaveProtocol.json(fenced.fenced.completed.metadata())));
        }
        io(() -> session.retryFenced(fenced, base, current), accepted -> {
            if (owner == 0L) {
                byte[] image = accepted.intent.completed.image();
                try { load(image, accepted.receipt); }
                finally { Arrays.fill(image, (byte) 0); }
                io(() -> { session.reconciledAccepted(accepted, accepted.receipt); return true; }, ignored -> {
                    coldLoadedReceipt = null;
                    recovery = null;
                    saveRefusals = 0;
                });
            } else acknowledge(accepted, currentMailbox());
        });
    }

    /**
     * Requires the mailbox to be this generation's save at the accepted frame and digest. Rule-set
     * profiles first report the acceptance to the rules owner and call back here. The native
     * acknowledgement happens once, then head moves, and the server acknowledgement completes the
     * leaving, battle and ferry waits.
     */
    private void acknowledge(OrdinarySaveSession.AcceptedSave accepted, ServiceSaveProtocol.CompletedSave mailbox)
            throws IOException {
        ServiceSaveProtocol.require(mailbox != null && mailbox.generation == generation
                && mailbox.frame == accepted.frame && mailbox.digest.equals(accepted.digest));
        if (joined.profile.nuzlocke && !accepted.digest.equals(nuzlockeReconciledDigest)) {
            ServiceSaveProtocol.require(nuzlocke != null && !nuzlockeQuarantine);
            ProfileNuzlockeOwner rules = nuzlocke;
            nuzlockeIO(() -> { rules.accepted(accepted.receipt); return true; }, ignored -> {
                ServiceSaveProtocol.require(nuzlocke == rules
                        && KoloProfileNative.setPendingNuzlockeCatches(owner, generation, new byte[0]));
                nuzlockeReconciledDigest = accepted.digest;
                acknowledge(accepted, mailbox);
            });
            return;
        }
        // The native core acknowledges a mailbox once; a repeated attempt only verifies its accepted digest.
        if (acknowledgedMailbox == null) {
            ServiceSaveProtocol.require(KoloProfileNative.acknowledge(owner, generation, accepted.digest,
                    accepted.frame, System.nanoTime()));
            acknowledgedMailbox = mailbox;
        } else ServiceSaveProtocol.require(acknowledgedMailbox.frame == mailbox.frame
                && acknowledgedMailbox.digest.equals(mailbox.digest)
                && accepted.digest.equals(nativeStatus().get("accepted_digest")));
        if (ferrySaving()) {
            // A pending ferry save records its settlement so the clock may advance behind the
            // ferry view until native is READY again.
            ferrySettlementScope = ferry.scope;
            ferrySettlement = new FerrySourcePreparation.Accepted(
                    accepted.receipt, accepted.generation, accepted.frame);
            ferrySettlementScope.accepted(ferrySettlement);
        }
        head = accepted.receipt;
        coldLoadedReceipt = null;
        OrdinarySaveSession session = saves;
        io(true, () -> { session.acknowledge(accepted); return true; }, ignored -> {
            saveRefusals = 0;
            acknowledgedMailbox = null;
            nuzlockeReconciledDigest = null;
            recovery = null;
            // A leaving save counts only when it was requested directly, not one that waited for
            // an earlier save.
            homeSaveCompleted = homeRequested && !homeAfterSave;
            if (battlePreparing != null) {
                CompletableFuture<Boolean> ready = battlePreparing;
                battlePreparing = null;
                battleHolding = true;
                keys.set(0);
                ready.complete(true);
            }
            if (ferry != null && ferrySaving()) {
                ferry.accepted = new FerrySourcePreparation.Accepted(accepted.receipt, accepted.generation, accepted.frame);
            }
            briefStatus("Game saved and synchronized.");
        });
    }
    /**
     * Returns null unless native is PENDING_SAVE. The native buffers are zeroed after building the
     * CompletedSave; a missing buffer throws.
     */
    private ServiceSaveProtocol.CompletedSave currentMailbox() throws IOException {
        if (owner == 0 || KoloProfileNative.state(owner, generation) != KoloProfileNative.PENDING_SAVE) return null;
        byte[] metadata = KoloProfileNative.saveMetadata(owner, generation);
        byte[] image = KoloProfileNative.copySave(owner, generation);
        if (metadata == null || image == null) throw new IOException("Native SAVE proof is unavailable.");
        try { return new ServiceSaveProtocol.CompletedSave(metadata, image); }
        finally { Arrays.fill(image, (byte) 0); Arrays.fill(metadata, (byte) 0); }
    }

    /**
     * A delivery mailbox goes to the trade coordinator; any other mailbox is kept by the save
     * session on files. A failure is recorded in retentionFailure and shown, and the game keeps
     * running.
     */
    private void retainMailbox() {
        try {
            ServiceSaveProtocol.CompletedSave mailbox = currentMailbox();
            if (mailbox != null && deliveryMailbox()) {
                retainTradeDelivery(mailbox);
                return;
            }
            OrdinarySaveSession session = saves;
            if (mailbox == null || session == null) return;
            jobs++;
            files.execute(() -> {
                Exception sessionFailure = null;
                try { session.retainCompleted(mailbox); } catch (Exception e) { sessionFailure = e; }
                Exception error = sessionFailure;
                worker.post(() -> {
                    jobs--;
                    if (error != null) {
                        retentionFailure = error;
                        status("The completed SAVE is still held in memory. Keep Kolo open and retry saving.");
                    }
                    pump();
                });
            });
        } catch (IOException failure) {
            retentionFailure = failure;
            status("The native SAVE is still held in memory. Keep Kolo open to recover.");
        }
    }

    /**
     * Parsed with a 4096 byte limit; null metadata means no live owner for this generation.
     */
    private Map<String, Object> nativeStatus() throws IOException {
        byte[] metadata = KoloProfileNative.statusMetadata(owner, generation);
        if (metadata == null) throw new IOException("Native owner is unavailable.");
        return ServiceSaveProtocol.object(metadata, 4096);
    }

    /**
     * Accepts only values in 0..Long.MAX_VALUE, so a negative field is an error.
     */
    private static long number(Map<String, Object> map, String name) throws IOException {
        return ServiceSaveProtocol.number(map, name, 0, Long.MAX_VALUE);
    }

    /**
     * One line of gate flags for the debug log; it reads state only.
     */
    private String gateDiagnostic() {
        StringBuilder text = new StringBuilder();
        text.append("free=").append(freeInput)
                .append(" binding=").append(needsBinding)
                .append(" recovery=").append(recovery != null)
                .append(" saves=").append(saves != null);
        if (saves != null)
            text.append(" admitted=").append(saves.admitted())
                    .append(" freshIntro=").append(saves.freshIntroAllowed());
        text.append(" head=").append(head != null)
                .append(" regional=").append(regionalGameplayReady())
                .append(" regionalRequired=").append(regionalRequired())
                .append(" ferry=").append(ferry != null)
                .append(" tradeOrdinary=").append(tradeOrdinaryAllowed())
                .append(" tradeVisible=").append(tradeVisible())
                .append(" tradeOwned=").append(tradeNative.owned())
                .append(" coordinator=").append(tradeCoordinator != null)
                .append(" battleHolding=").append(battleHolding)
                .append(" presencePermit=").append(presence != null && presence.permit() != null);
        return text.toString();
    }

    /**
     * True while native is saving or settling without letting play continue; ticks then advance
     * the save rather than the game.
     */
    private boolean controlledSavePhase() {
        int state = owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
        return (state == KoloProfileNative.SAVING || state == KoloProfileNative.SETTLING)
                && !KoloProfileNative.savePlays(owner, generation);
    }

    /**
     * True while a save disclosure job runs, or native says play continues during its save.
     */
    private boolean savePlay() {
        return saveJobs > 0 || owner != 0 && KoloProfileNative.savePlays(owner, generation);
    }

    /**
     * Only save-disclosure jobs may be outstanding; admission may come from an admitted session, a
     * fresh intro, or a playable session during a playing save.
     */
    private boolean ordinaryAdmitted() {
        return saves != null && !needsBinding && recovery == null && jobs == saveJobs
                && (saves.admitted() || saves.freshIntroAllowed() || (savePlay() && saves.playable()));
    }

    /**
     * The social fence alone counts as visible, as does any trade view not on the CLOSED page.
     */
    private boolean tradeVisible() {
        return socialExchangeFence || tradeView != null && tradeView.page != AndroidTradeSession.Page.CLOSED;
    }

    /**
     * Two conditions. The profile must be rule-set, in the HOENN region, have a checked social
     * exchange, or have no head. And without a head or in HOENN it passes; otherwise the
     * coordinator must allow ordinary play. The social fence always blocks.
     */
    private boolean tradeOrdinaryAllowed() {
        return !socialExchangeFence && (joined.profile.nuzlocke
                || joined.profile.region == AccountProtocol.Region.HOENN
                || socialExchange != null && socialExchange.checked()
                || head == null)
                && (head == null || joined.profile.region == AccountProtocol.Region.HOENN
                || tradeCoordinator != null && tradeCoordinator.ordinaryPlayAllowed());
    }

    /**
     * Returns the stored scope only while it still matches the live presence connection,
     * generation and credential revision and the host is interactive with no ferry work; otherwise
     * null.
     */
    private AndroidTradeSession.Scope tradeScope() {
        AndroidTradeSession.Scope scope = currentTradeScope;
        return scope != null && ferry == null && !ferryDepartureFence
                && !closed && !parked && foreground && !renewalHold && head != null
                && presence != null && presence == tradePresence
                && presence.connectionRevision() == tradePresenceRevision
                && presence.permit() != null && joined.valid(login, AccountTransport.now())
                && scope.generation == generation && scope.credentialRevision == tradeCredentialRevision
                ? scope : null;
    }

    /**
     * The binding hashes the account endpoint, authority, profile, login account and fingerprint,
     * and a hash of the bearer, so any credential change yields a different scope.
     */
    private AndroidTradeSession.Scope refreshTradeScope() {
        if (closed || parked || !foreground || renewalHold || head == null || presence == null
                || presence.permit() == null || !joined.valid(login, AccountTransport.now())) {
            return null;
        }
        long revision = presence.connectionRevision();
        if (tradePresence != presence || tradePresenceRevision != revision) {
            tradePresence = presence;
            tradePresenceRevision = revision;
            ++tradeConnection;
        }
        String binding = AccountProtocol.hash("https://service.example/kolo/v3/account\0"
                + joined.authorityAccount + "\0" + joined.profile.id + "\0"
                + login.account + "\0" + login.fingerprint() + "\0"
                + AccountProtocol.hash(joined.bearer()));
        return new AndroidTradeSession.Scope(joined.authorityAccount, joined.profile.id,
                joined.profile.rom, head.campaign, binding, tradeCredentialRevision,
                joined.profile.regionRevision, generation, tradeConnection);
    }

    /**
     * Silences reading and posts a pump so gates re-evaluate with the new view.
     */
    private void publishTrade(AndroidTradeSession.View view) {
        tradeView = view;
        // Keys latched by the previous page cannot be carried into the next game frame.
        keys.set(0);
        silenceReader();
        ui.post(() -> { Listener current = listener; if (current != null) current.trade(view); });
        worker.post(this::pump);
    }

    private void retireTradePresentation() {
        if (tradeRetirement) return;
        tradeRetirement = true;
        try {
            if (tradeSession != null) tradeSession.invalidate();
            tradeSession = null;
            tradeOwnerScope = null;
            publishTrade(null);
        } finally {
            tradeRetirement = false;
        }
    }

    /**
     * A new scope retires the old session and builds a fresh coordinator and session for it. The
     * coordinator and social exchange then tick at most once per 1000 ms. HOENN profiles keep a
     * scope but build no trade session.
     */
    private void syncTrade() {
        if (ferry != null || ferryDepartureFence) return;
        AndroidTradeSession.Scope current = refreshTradeScope();
        currentTradeScope = current;
        if (current == null) { if (tradeSession != null) retireTradePresentation(); return; }
        if (joined.profile.region == AccountProtocol.Region.HOENN) return;
        if (!current.equals(tradeOwnerScope)) {
            retireTradePresentation();
            tradeOwnerScope = current;
            tradeCoordinator = new ProfileTradeCoordinator(tradeHost, context.getNoBackupFilesDir());
            tradeSession = new AndroidTradeSession(tradeCoordinator, () -> AccountTransport.now() * 1000L,
                    () -> publishTrade(tradeSession == null ? null : tradeSession.view()),
                    joined.profile.nuzlocke);
            tradeCoordinator.attachSession(tradeSession);
            tradePollAt = 0;
        }
        if (socialExchange == null && !joined.profile.nuzlocke)
            socialExchange = new AndroidSocialExchangeController(
                    new SocialExchangeHost(), context.getNoBackupFilesDir());
        long elapsed = SystemClock.elapsedRealtime();
        if (elapsed - tradePollAt >= 1000L) {
            tradePollAt = elapsed;
            if (socialExchange != null) socialExchange.tick();
            if (!socialExchangeFence) tradeCoordinator.tick();
        }
    }

    /**
     * A battle request from the interaction page exits the trade and forwards the peer to the
     * listener; other actions go to the trade presentation.
     */
    void tradeAction(Listener current, AndroidTradeSession.ActionStamp stamp,
                     AndroidTradePresentation.Action action) {
        if (listener != current) return;
        keys.set(0);
        worker.post(() -> {
            if (listener != current || !(regionalGameplayReady() || tradeNative.owned())
                    || ferry != null || ferryDepartureFence || tradeSession == null) return;
            if (action == AndroidTradePresentation.Action.BATTLE && tradeSession.matches(stamp)
                    && tradeSession.view().page == AndroidTradeSession.Page.INTERACTION) {
                String peer = tradeSession.view().peer.id;
                tradeSession.exit();
                ui.post(() -> { if (listener == current) current.battleChallenge(peer); });
            } else {
                AndroidTradePresentation.perform(stamp, action, tradeSession);
            }
            pump();
        });
    }

    List<CrossRegionTrade.Peer> crossRegionTradePeers() {
        PresenceSession room = presence;
        return room == null ? Collections.emptyList()
                : CrossRegionTrade.peers(room.allPeers(), joined.profile.rom, joined.profile.id,
                joined.profile.nuzlocke);
    }

    /**
     * Opens a trade only when the host is fully interactive with a READY core and the peer is
     * still present; otherwise a status says the player is gone.
     */
    void startCrossRegionTrade(Listener current, String peerId) {
        if (listener != current) return;
        keys.set(0);
        worker.post(() -> {
            try {
                PresenceProtocol.Peer peer = null;
                if (listener == current && owner != 0 && !closed && !parked && foreground && !menuOpen
                        && !chatOpen && !homeRequested && ferry == null && !ferryDepartureFence
                        && !nuzlockeColdQuarantine && !joined.profile.nuzlocke && tradeSession != null
                        && !tradeVisible() && !tradeNative.owned() && tradeOrdinaryAllowed()
                        && regionalGameplayReady() && freeInput && jobs == 0
                        && presence != null && presence.permit() != null
                        && KoloProfileNative.state(owner, generation) == KoloProfileNative.READY) {
                    peer = CrossRegionTrade.find(presence.allPeers(), joined.profile.rom, peerId);
                }
                if (peer == null) { status("That player is no longer available to trade."); return; }
                if (tradeSession.open(new AndroidTradeSession.Peer(
                        peer.id, peer.name, false))) tradeSession.trade();
            } catch (RuntimeException ignored) {}
            pump();
        });
    }

    /**
     * Hides the trade session and opens the social exchange with the same peer, only from the
     * interaction page when trading is possible.
     */
    void openSocialExchange(Listener value, AndroidTradeSession.ActionStamp stamp) {
        if (listener != value)
            return;
        worker.post(() -> {
            if (listener != value ||
                    socialExchange == null ||
                    tradeSession == null ||
                    !tradeSession.matches(stamp))
                return;
            AndroidTradeSession.View view = tradeSession.view();
            if (view.page != AndroidTradeSession.Page.INTERACTION ||
                    !view.canTrade)
                return;
            String peer = view.peer.id;
            tradeSession.hideForSocial();
            socialExchange.open(peer);
            pump();
        });
    }

    void validationSocialOpen(
            Listener value,
            String peerName
    ) {
        // Debug builds against the validation endpoint only.
        if (!BuildConfig.DEBUG ||
                !KoloEndpoints.validation())
            return;
        worker.post(() -> {
            if (listener != value ||
                    socialExchange == null ||
                    tradeSession == null ||
                    tradeVisible() ||
                    !tradeOrdinaryAllowed() ||
                    presence == null)
                return;
            PresenceProtocol.Peer peer = CrossRegionTrade.find(
                    presence.allPeers(),
                    joined.profile.rom,
                    peerName);
            if (peer == null)
                return;
            if (!tradeSession.open(
                    new AndroidTradeSession.Peer(
                            peer.id,
                            peer.name,
                            peer.nuzlocke)))
                return;
            AndroidTradeSession.View view = tradeSession.view();
            openSocialExchange(value, view.stamp);
        });
    }

    void sendSocialExchange(
            Listener value,
            long expectedSequence,
            SocialExchangeProtocol.Offer mine,
            SocialExchangeProtocol.Offer dual
    ) {
        worker.post(() -> {
            if (listener != value ||
                    socialExchange == null)
                return;
            socialExchange.send(
                    expectedSequence,
                    mine,
                    dual);
            pump();
        });
    }

    void socialExchangeAction(
            Listener value,
            long expectedSequence,
            String action
    ) {
        worker.post(() -> {
            if (listener != value ||
                    socialExchange == null)
                return;
            socialExchange.action(
                    expectedSequence,
                    action);
            pump();
        });
    }

    void tradeEvolutionMove(
            Listener value,
            AndroidTradeSession.ActionStamp stamp,
            Integer move
    ) {
        if (listener != value)
            return;
        keys.set(0);
        worker.post(() -> {
            if (listener != value ||
                    (!regionalGameplayReady() &&
                            !tradeNative.owned()) ||
                    ferry != null ||
                    ferryDepartureFence ||
                    tradeSession == null)
                return;
            tradeSession.chooseEvolutionMove(
                    stamp,
                    move);
            pump();
        });
    }

    void tradeChoose(
            Listener value,
            AndroidTradeSession.ActionStamp stamp,
            boolean own,
            String reference,
            boolean ask
    ) {
        if (listener != value)
            return;
        keys.set(0);
        worker.post(() -> {
            if (listener != value ||
                    (!regionalGameplayReady() &&
                            !tradeNative.owned()) ||
                    ferry != null ||
                    ferryDepartureFence ||
                    tradeSession == null)
                return;
            AndroidTradePresentation.choose(
                    stamp,
                    own,
                    reference,
                    ask,
                    tradeSession);
            pump();
        });
    }

    /**
     * Tells native whether a player interaction may start, using the current worldScope. An
     * accepted packet must carry this generation, the current scope and a positive picture value.
     * The trade session then opens for the matching present peer. Errors are ignored, so a bad
     * packet starts nothing.
     */
    private void syncInteraction() {
        if (owner == 0L)
            return;
        try {
            boolean eligible = !nuzlockeColdQuarantine &&
                    worldActive &&
                    worldRemote &&
                    ferry == null &&
                    !tradeVisible() &&
                    !tradeNative.owned() &&
                    tradeOrdinaryAllowed() &&
                    tradeSession != null &&
                    freeInput &&
                    jobs == 0 &&
                    !menuOpen &&
                    !chatOpen &&
                    !homeRequested &&
                    KoloProfileNative.state(
                            owner,
                            generation) ==
                            KoloProfileNative.READY;
            if (!KoloProfileNative.configureInteraction(
                    owner,
                    generation,
                    eligible,
                    worldScope,
                    joined.profile.id) ||
                    !eligible)
                return;
            byte[] packet =
                    KoloProfileNative.interactionPacket(
                            owner,
                            generation);
            if (packet == null)
                return;
            Map<String, Object> values =
                    ServiceSaveProtocol.object(
                            packet,
                            4096);
            ServiceLedgerTradeWire.keys(
                    values,
                    "scope",
                    "generation",
                    "sequence",
                    "picture",
                    "peer",
                    "name");
            ServiceSaveProtocol.require(
                    number(
                            values,
                            "generation") ==
                            generation &&
                            number(
                                    values,
                                    "scope") ==
                                    worldScope &&
                            number(
                                    values,
                                    "picture") >
                                    0L);
            String identity =
                    AccountJson.string(
                            values,
                            "peer");
            for (PresenceProtocol.Peer peer :
                    presence.peers()) {
                if (!peer.id.equals(identity))
                    continue;
                tradeSession.open(
                        new AndroidTradeSession.Peer(
                                peer.id,
                                peer.name,
                                peer.nuzlocke,
                                peer.money));
                return;
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Native reports which flow owns its mailbox; only the delivery value routes it to the trade
     * coordinator.
     */
    private boolean deliveryMailbox() throws IOException {
        return owner != 0L &&
                "delivery".equals(
                        nativeStatus().get("trade_mailbox"));
    }

    /**
     * The same mailbox is handed over once per identity. For example, generation 42, frame 9000
     * and digest d give 42:9000:d. A failure forgets the identity and retries after 1_000 ms.
     */
    private void retainTradeDelivery(
            ServiceSaveProtocol.CompletedSave mailbox
    ) throws IOException {
        ServiceSaveProtocol.require(
                tradeCoordinator != null);
        String identity =
                mailbox.generation +
                        ":" +
                        mailbox.frame +
                        ":" +
                        mailbox.digest;
        if (identity.equals(retainedDelivery))
            return;
        retainedDelivery = identity;
        tradeJobs++;
        tradeCoordinator.retainDelivery(mailbox)
                .whenComplete((ignored, error) ->
                        worker.post(() -> {
                            tradeJobs--;
                            if (error != null) {
                                retainedDelivery = null;
                                retryAt = SystemClock.elapsedRealtime() + 1_000L;
                                retentionFailure = new IOException("Trade SAVE retention failed.", error);
                                status("The trade SAVE is kept in memory. Keep Kolo open and retry.");
                            }
                            pump();
                        }));
    }

    private static <T> CompletableFuture<T> failedTrade(Exception error) {
        CompletableFuture<T> future =
                new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    /**
     * Rebuilds the native owner on a collected trade receipt. A delivery mailbox or
     * already-accepted head completes or releases in place. Otherwise the game must be cold, and
     * the image is supplied or downloaded, then checked against the receipt digest. A candidate
     * under a new generation must validate before the old owner is destroyed and the session
     * rebinds.
     */
    private CompletableFuture<Void> restoreCollectedTrade(
            ServiceSaveProtocol.Receipt receipt,
            byte[] image,
            ServiceLedgerTradeWire.Verified collect
    ) {
        CompletableFuture<Void> future =
                new CompletableFuture<>();
        AccountProtocol.Joined selected =
                joined;
        AccountProtocol.Login accountLogin =
                login;
        AndroidTradeSession.Scope tradeScope =
                tradeScope();
        long oldOwner = owner;
        long oldGeneration = generation;
        try {
            ServiceSaveProtocol.require(
                    tradeScope != null &&
                            "collect".equals(
                                    collect.kind));
            receipt.bind(selected);
            ServiceSaveProtocol.require(
                    receipt.same(
                            new ServiceSaveProtocol.Receipt(
                                    AccountJson.object(
                                            collect.fields()
                                                    .get(
                                                            "receipt")))));
            if (tradeNative.delivery()) {
                ServiceSaveProtocol.CompletedSave mailbox =
                        currentMailbox();
                if (mailbox != null) {
                    ServiceSaveProtocol.require(
                            heldNativeBaseline != null &&
                                    mailbox.digest
                                            .equals(
                                                    receipt.digest) &&
                                    (image == null ||
                                            Arrays.equals(
                                                    image,
                                                    mailbox.image())));
                    return tradeNative.complete(
                            heldNativeBaseline,
                            mailbox,
                            collect);
                }
                if (head != null &&
                        head.same(receipt) &&
                        receipt.digest.equals(
                                nativeStatus()
                                        .get("accepted_digest")))
                    return tradeNative.release();
            }
            Map<String, Object> before =
                    nativeStatus();
            boolean ordinaryCold =
                    !Boolean.TRUE.equals(
                            before.get(
                                    "unsaved_progress")) &&
                            !Boolean.TRUE.equals(
                                    before.get(
                                            "write_started"));
            ServiceSaveProtocol.require(
                    tradeNative.delivery() ||
                            ordinaryCold);
            if (image != null) {
                ServiceSaveProtocol.require(
                        image.length ==
                                SaveBootstrapProtocol.IMAGE_BYTES &&
                                SaveBootstrapProtocol
                                        .sha(image)
                                        .equals(
                                                receipt.digest));
            }
            // Play stops before the file job so nothing advances from the state being replaced.
            keys.set(0);
            clockRunning = false;
            freeInput = false;
            KoloProfileNative.pause(
                    owner,
                    generation,
                    System.nanoTime());
            output.pause();
            // The caller's image is copied, since the copy is zeroed after the rebuild.
            byte[] supplied =
                    image == null
                            ? null
                            : image.clone();
            tradeJobs++;
            files.execute(() -> {
                byte[] restored = supplied;
                byte[] rom = null;
                byte[] followerArt = null;
                Exception failure = null;
                try {
                    if (restored == null) {
                        AccountRequestGate gate =
                                new AccountRequestGate();
                        gate.setActive(true);
                        try (
                                TerminalSaveRecovery.Snapshot
                                        snapshot =
                                        new TerminalSaveRecovery()
                                                .download(
                                                        selected,
                                                        accountLogin,
                                                        receipt,
                                                        () -> tradeScope.equals(
                                                                tradeScope()),
                                                        gate)
                        ) {
                            ServiceSaveProtocol.require(
                                    snapshot.receipt.same(
                                            receipt));
                            restored = snapshot.image();
                        } finally {
                            gate.setActive(false);
                        }
                    }
                    rom =
                            new GameFileRequirements(
                                    context.getFilesDir())
                                    .regionROM(
                                            selected
                                                    .profile
                                                    .region);
                    try {
                        followerArt =
                                new GameFileRequirements(
                                        context.getFilesDir())
                                        .followerPack();
                    } catch (IOException ignored) {
                        // Follower art is optional.
                    }
                } catch (Exception error) {
                    failure = error;
                }
                byte[] restoredImage = restored;
                byte[] romImage = rom;
                byte[] art = followerArt;
                Exception error = failure;
                worker.post(() -> {
                    tradeJobs--;
                    long created = 0L;
                    long nextGeneration = 0L;
                    try {
                        if (error != null)
                            throw error;
                        ServiceSaveProtocol.require(
                                tradeScope.equals(
                                        tradeScope()) &&
                                        owner == oldOwner &&
                                        generation ==
                                                oldGeneration);
                        do {
                            nextGeneration =
                                    new SecureRandom().nextLong() &
                                            Long.MAX_VALUE;
                        } while (nextGeneration == 0L ||
                                nextGeneration ==
                                        oldGeneration);
                        created =
                                createNative(
                                        romImage,
                                        restoredImage,
                                        selected.profile
                                                .rom,
                                        receipt.digest,
                                        receipt.lineage,
                                        receipt.counter,
                                        nextGeneration);
                        ServiceSaveProtocol.require(
                                created != 0L);
                        Map<String, Object> status =
                                ServiceSaveProtocol.object(
                                        KoloProfileNative
                                                .statusMetadata(
                                                        created,
                                                        nextGeneration),
                                        4096);
                        ServiceSaveProtocol.require(
                                number(
                                        status,
                                        "generation") ==
                                        nextGeneration &&
                                        receipt.digest.equals(
                                                status.get(
                                                        "accepted_digest")) &&
                                        number(
                                                status,
                                                "phase") ==
                                                0L);
                        if (art != null)
                            KoloProfileNative
                                    .setFollowerArt(
                                            created,
                                            nextGeneration,
                                            art);
                        if (saves != null)
                            saves.retire();
                        if (presence != null)
                            presence.stop();
                        if (presenceSocket != null) {
                            presenceSocket.close();
                            presenceSocket = null;
                        }
                        closeReader();
                        KoloProfileNative.destroy(
                                oldOwner,
                                oldGeneration);
                        owner = created;
                        generation =
                                nextGeneration;
                        created = 0L;
                        tradeNative.reset();
                        output.generation(
                                nextGeneration);
                        epoch++;
                        head = receipt;
                        coldLoadedReceipt = null;
                        acknowledgedMailbox = null;
                        retainedDelivery = null;
                        recovery = null;
                        needsBinding = true;
                        worldFailed = false;
                        worldActive = false;
                        worldRemote = false;
                        worldPresence = null;
                        worldRoster = null;
                        worldScope++;
                        hasDisplayedAdventure =
                                false;
                        future.complete(null);
                    } catch (Exception | LinkageError thrown) {
                        future.completeExceptionally(thrown);
                    } finally {
                        if (created != 0L)
                            KoloProfileNative.destroy(
                                    created,
                                    nextGeneration);
                        if (restoredImage != null)
                            Arrays.fill(restoredImage, (byte) 0);
                        if (romImage != null)
                            Arrays.fill(romImage, (byte) 0);
                        if (art != null)
                            Arrays.fill(art, (byte) 0);
                        pump();
                    }
                });
            });
        } catch (Exception error) {
            future.completeExceptionally(error);
        }
        return future;
    }

    /**
     * Like restoreCollectedTrade, for a social-delivery receipt whose base must be the current
     * head. The game must be cold, or owned by a trade not in delivery. A head already at the
     * receipt completes at once. The trade session is hidden again after the swap.
     */
    private CompletableFuture<Void> restoreSocialExchange(ServiceSaveProtocol.Receipt receipt, byte[] exact) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        AccountProtocol.Joined selected = joined;
        AccountProtocol.Login account = login;
        AndroidTradeSession.Scope scope = tradeScope();
        long oldOwner = owner, oldGeneration = generation;
        try {
            ServiceSaveProtocol.require(scope != null && socialExchangeFence
                    && receipt.purpose.equals("social-delivery"));
            receipt.bind(selected);
            if (head != null && head.same(receipt)
                    && receipt.digest.equals(nativeStatus().get("accepted_digest")))
                return CompletableFuture.completedFuture(null);
            Map<String, Object> value = nativeStatus();
            boolean cold = !Boolean.TRUE.equals(value.get("unsaved_progress"))
                    && !Boolean.TRUE.equals(value.get("write_started"));
            ServiceSaveProtocol.require((tradeNative.owned() && !tradeNative.delivery()) || cold);
            ServiceSaveProtocol.require(head != null && (receipt.campaign.equals(head.campaign)
                    && receipt.lineage.equals(head.lineage)
                    && receipt.baseRevision == head.revision
                    && receipt.baseDigest.equals(head.digest)));
            if (exact != null) ServiceSaveProtocol.require(exact.length == SaveBootstrapProtocol.IMAGE_BYTES
                    && SaveBootstrapProtocol.sha(exact).equals(receipt.digest));

            keys.set(0);
            clockRunning = false;
            freeInput = false;
            KoloProfileNative.pause(owner, generation, System.nanoTime());
            output.pause();
            byte[] supplied = exact == null ? null : exact.clone();
            tradeJobs++;
            files.execute(() -> {
                byte[] image = supplied;
                byte[] rom = null, art = null;
                Exception failure = null;
                try {
                    if (image == null) {
                        AccountRequestGate gate = new AccountRequestGate();
                        gate.setActive(true);
                        try (TerminalSaveRecovery.Snapshot downloaded =
                                     new TerminalSaveRecovery().download(selected, account, receipt,
                                             () -> scope.equals(tradeScope()), gate)) {
                            ServiceSaveProtocol.require(downloaded.receipt.same(receipt));
                            image = downloaded.image();
                        } finally { gate.setActive(false); }
                    }
                    rom = new GameFileRequirements(context.getFilesDir())
                            .regionROM(selected.profile.region);
                    try { art = new GameFileRequirements(context.getFilesDir()).followerPack(); }
                    catch (IOException ignored) {}
                } catch (Exception error) { failure = error; }
                byte[] loaded = image;
                byte[] source = rom;
                byte[] pack = art;
                Exception error = failure;
                worker.post(() -> {
                    tradeJobs--;
                    long created = 0;
                    long next = 0;
                    try {
                        if (error != null) throw error;
                        ServiceSaveProtocol.require(scope.equals(tradeScope()) && owner == oldOwner
                                && generation == oldGeneration);
                        // Fresh non-zero generation, distinct from the one being replaced.
                        do { next = new SecureRandom().nextLong() & Long.MAX_VALUE; }
                        while (next == 0 || next == oldGeneration);
                        created = createNative(source, loaded, selected.profile.rom,
                                receipt.digest, receipt.lineage, receipt.counter, next);
                        ServiceSaveProtocol.require(created != 0);
                        Map<String, Object> nativeValue = ServiceSaveProtocol.object(
                                KoloProfileNative.statusMetadata(created, next),
                                4096);
                        ServiceSaveProtocol.require(number(nativeValue, "generation") == next
                                && receipt.digest.equals(nativeValue.get("accepted_digest"))
                                && number(nativeValue, "phase") == 0);
                        if (pack != null)
                            KoloProfileNative.setFollowerArt(created, next, pack);
                        if (saves != null) saves.retire();
                        if (presence != null) presence.stop();
                        if (presenceSocket != null) {
                            presenceSocket.close();
                            presenceSocket = null;
                        }
                        closeReader();
                        KoloProfileNative.destroy(oldOwner, oldGeneration);
                        owner = created;
                        generation = next;
                        created = 0;
                        tradeNative.reset();
                        output.generation(next);
                        epoch++;
                        head = receipt;
                        coldLoadedReceipt = null;
                        acknowledgedMailbox = null;
                        retainedDelivery = null;
                        recovery = null;
                        needsBinding = true;
                        worldFailed = false;
                        worldActive = false;
                        worldRemote = false;
                        worldPresence = null;
                        worldRoster = null;
                        worldScope++;
                        hasDisplayedAdventure = false;
                        if (tradeSession != null) tradeSession.hideForSocial();
                        result.complete(null);
                    } catch (Exception | LinkageError failed) { result.completeExceptionally(failed); }
                    finally {
                        if (created != 0) KoloProfileNative.destroy(created, next);
                        if (loaded != null) Arrays.fill(loaded, (byte) 0);
                        if (source != null) Arrays.fill(source, (byte) 0);
                        if (pack != null) Arrays.fill(pack, (byte) 0);
                        pump();
                    }
                });
            });
        } catch (Exception error) { result.completeExceptionally(error); }
        return result;
    }

    /**
     * True only for the single listed ROM digest.
     */
    private boolean lcBoundaryRequired() {
        return "7acf9d4c14b570a375402cb4dd2619f910a8a45b".equals(joined.profile.rom);
    }

    /**
     * True for that ROM, for travel history or an arrival launch, or for a region revision above 1
     * outside test regions; a fresh revision 1 profile needs no manifest.
     */
    private boolean regionalRequired() {
        return lcBoundaryRequired() || hasRegionalTravelHistory
                || ferryArrival != null
                || (joined.profile.regionRevision > 1L
                && !joined.profile.region.test());
    }

    /**
     * Pending until the boundary ROM's owner is armed; a receipt-less start arms in load().
     */
    private boolean lcColdEntryPending() {
        return lcBoundaryRequired() && head != null && !lcColdEntryArmed;
    }

    private boolean lcArrivalMustFinish() {
        return lcColdEntryPending() && ferryArrival != null && !ferryArrivalRulesInstalled;
    }

    /**
     * False while a cold entry is pending. Without regional rules only arrival admission matters.
     * Otherwise a manifest must be installed for this owner and head with no fetch in flight.
     */
    private boolean regionalGameplayReady() {
        if (lcColdEntryPending()) return false;
        if (!regionalRequired()) return ferryArrivalAllowsInput();
        try {
            return !regionalRequest && regionalPolicyHost != null
                    && regionalPolicyHost.matches(owner, generation)
                    && regionalPolicyHost.ready(head)
                    && ferryArrivalAllowsInput();
        } catch (IOException invalid) { return false; }
    }

    private void holdRegionalInput() {
        keys.set(0);
        freeInput = false;
        clockRunning = false;
        output.pause();
        KoloProfileNative.admit(owner, generation, false);
        KoloProfileNative.pause(owner, generation, System.nanoTime());
    }

    /**
     * A reply applies only while the host is interactive and the epoch, owner, generation,
     * credential objects and head base are those captured at the request.
     */
    private boolean regionalReplyCurrent(long captured, long nativeOwner,
            long nativeGeneration, AccountProtocol.Joined selected,
            AccountProtocol.Login account, ServiceSaveProtocol.Receipt base) {
        try {
            return !closed && !parked && foreground && !renewalHold
                    && epoch == captured && owner == nativeOwner && generation == nativeGeneration
                    && joined == selected && login == account && head != null && head.same(base)
                    && selected.valid(account, AccountTransport.now());
        } catch (IOException invalid) { return false; }
    }

    /**
     * At most one fetch, only with no jobs and after regionalRetryAt. Input is held for the whole
     * fetch. The boundary ROM first registers its current PC. The reply installs the manifest
     * against the current frame and inventory revision, then continues any arrival admission. A
     * failure retries after 3_000 ms.
     */
    private void fetchRegionalManifest() throws IOException {
        if (regionalRequest || jobs != 0
                || SystemClock.elapsedRealtime() < regionalRetryAt) return;
        holdRegionalInput();
        regionalRequest = true;
        regionalGate.setActive(true);
        jobs++;
        long captured = epoch;
        long nativeOwner = owner;
        long nativeGeneration = generation;
        AccountProtocol.Joined selected = joined;
        AccountProtocol.Login account = login;
        ServiceSaveProtocol.Receipt base = head;
        boolean geography = lcBoundaryRequired();
        status("Preparing this region’s Pokémon rules…");
        files.execute(() -> {
            RegionalManifestClient.Reply response = null;
            Exception failure = null;
            try {
                RegionalManifestClient.Current current = () -> regionalReplyCurrent(
                        captured, nativeOwner, nativeGeneration, selected, account, base);
                if (geography) {
                    FerrySourceTransport registration = new FerrySourceTransport();
                    try { registration.registerCurrentPC(selected, account, base, current); }
                    finally { registration.cancel(); }
                }
                response = regionalClient.fetch(selected, account, base, regionalGate, current,
                        geography ? "lc-cross-region-mt-silver-v1" : null);
            } catch (Exception error) { failure = error; }
            RegionalManifestClient.Reply returned = response;
            Exception error = failure;
            worker.post(() -> {
                jobs--;
                regionalRequest = false;
                try {
                    if (!regionalReplyCurrent(captured, nativeOwner, nativeGeneration, selected, account, base)) return;
                    if (error != null) throw error;
                    ServiceSaveProtocol.require(KoloProfileNative.state(owner, generation) == KoloProfileNative.READY);
                    holdRegionalInput();
                    Map<String, Object> metadata = nativeStatus();
                    regionalPolicyHost.install(returned, number(metadata, "frame"),
                            number(metadata, "regional_inventory_revision"),
                            joined.profile.region == AccountProtocol.Region.JOHTO,
                            lcBoundaryRequired() && lcColdEntryArmed);
                    regionalRetryAt = 0;
                    completeFerryArrivalAdmission();
                    status("");
                } catch (Exception ignored) {
                    regionalRetryAt = SystemClock.elapsedRealtime() + 3_000L;
                    status("Region rules could not be confirmed yet. Your game is kept open for retry.");
                } finally {
                    if (returned != null) returned.close();
                    pump();
                }
            });
        });
    }

    /**
     * Keeps the regional host bound to the current owner. A refresh it owns advances native's save
     * while input is held and settles once READY. A missing manifest triggers a fetch. Boundary
     * notices go to the listener. A changed inventory revision is validated at a save-ready point.
     * Arrival admission completes last.
     */
    private void pumpRegionalPolicy() throws IOException {
        if (!regionalRequired() || owner == 0 || head == null || lcColdEntryPending() && !lcArrivalMustFinish()) return;
        if (regionalPolicyHost == null || !regionalPolicyHost.matches(owner, generation)) {
            regionalPolicyHost = new RegionalPolicyHost(owner, generation, RegionalPolicyHost.nativePort());
        }
        if (jobs != 0 || needsBinding || recovery != null
                || saves == null || !saves.admitted()
                || tradeNative.owned() || tradeVisible()) return;
        int state = KoloProfileNative.state(owner, generation);
        if (regionalPolicyHost.refreshOwned()) {
            holdRegionalInput();
            if (state == KoloProfileNative.SAVING || state == KoloProfileNative.SETTLING) {
                int frames = regionalPolicyHost.advanceRefresh(System.nanoTime());
                if (frames > 0) output.frame(owner, generation, System.nanoTime());
            }
            if (KoloProfileNative.state(owner, generation) != KoloProfileNative.READY) return;
            regionalPolicyHost.settled();
        }
        if (KoloProfileNative.state(owner, generation) != KoloProfileNative.READY) return;
        if (!regionalPolicyHost.ready(head)) {
            fetchRegionalManifest();
            return;
        }
        Map<String, Object> metadata = nativeStatus();
        long revision = number(metadata, "regional_inventory_revision");
        if (lcBoundaryRequired()
                && !Boolean.TRUE.equals(metadata.get("lc_boundary_active"))) {
            // The boundary ROM must report its boundary active; otherwise the host goes into hold
            // while progress stays in place.
            throw new IOException(
                    "This region’s boundary binding needs recovery. Current progress is retained.");
        }
        if (lcBoundaryRequired() && metadata.containsKey("lc_boundary_blocked")
                && lcBoundaryNotice.observe(owner, generation,
                number(metadata, "lc_boundary_blocked"),
                Boolean.TRUE.equals(metadata.get("lc_boundary_active")),
                Boolean.TRUE.equals(metadata.get("save_ready")),
                SystemClock.elapsedRealtime())) {
            // The notice is delivered only if the same owner and generation are still live when
            // the main looper runs it.
            long noticeOwner = owner, noticeGeneration = generation;
            ui.post(() -> {
                Listener selected = listener;
                if (selected != null && foreground && !closed && !parked
                        && owner == noticeOwner
                        && generation == noticeGeneration) selected.instruction(
                        "Visit Kanto through Ferry Transport in Olivine.");
            });
        }
        if (lcBoundaryRequired() && metadata.containsKey("lc_silver_wing_bag_full")
                && lcSilverWingNotice.observe(owner, generation,
                number(metadata, "lc_silver_wing_bag_full"),
                Boolean.TRUE.equals(metadata.get("lc_boundary_active")),
                Boolean.TRUE.equals(metadata.get("save_ready")),
                SystemClock.elapsedRealtime())) {
            long noticeOwner = owner, noticeGeneration = generation;
            ui.post(() -> {
                Listener selected = listener;
                if (selected != null && foreground && !closed && !parked
                        && owner == noticeOwner
                        && generation == noticeGeneration) selected.instruction(
                        "Make room in your Key Items pocket, then speak to the elder again to receive the Silver Wing.");
            });
        }
        if (Boolean.TRUE.equals(metadata.get("save_ready"))
                && regionalPolicyHost.needsInventoryValidation(revision)) {
            holdRegionalInput();
            metadata = nativeStatus();
            regionalPolicyHost.validateOrRefresh(number(metadata, "frame"),
                    number(metadata, "regional_inventory_revision"), System.nanoTime());
            if (regionalPolicyHost.refreshOwned()) status("Saving your Pokémon progress…");
            else if (!ferryArrivalAllowsInput()) {
                holdRegionalInput();
                completeFerryArrivalAdmission();
            }
            return;
        }
        if (!ferryArrivalAllowsInput()) {
            holdRegionalInput();
            completeFerryArrivalAdmission();
        }
    }

    /**
     * The sync steps and the publish run in finally, so they still run when checkFerry or
     * pumpOwned throw.
     */
    private void pump() {
        try {
            checkFerry();
            pumpOwned();
        } finally {
            syncEncounter();
            syncReader();
            syncWorld();
            syncInteraction();
            publishPresentation();
        }
    }

    /**
     * Always cancels the queued tick first and reposts one at the end while foreground. Order:
     * fence, renewal, rule sets, credentials, trades, cold entry. Then, after backoff and with no
     * jobs, one save step: bind, terminal recovery, fenced settle, mailbox delivery or begin. It
     * then decides admission and clock, and completes leaving.
     */
    private void pumpOwned() {
        worker.removeCallbacks(tick);
        if (ferryDepartureFence) {
            keys.set(0); freeInput = false;
            if (clockRunning && owner != 0) KoloProfileNative.pause(owner, generation, System.nanoTime());
            clockRunning = false; output.pause(); return;
        }
        if (renewalHold) {
            if (renewalPrepared && jobs == 0 && tradeJobs == 0
                    && renewalBarrier != null && !renewalBarrier.isDone()) {
                if (retentionFailure == null) renewalBarrier.complete(null);
                else renewalBarrier.completeExceptionally(retentionFailure);
            }
            return;
        }
        if (closed || parked || !foreground || !prepared) return;
        try {
            if (!pumpNuzlocke()) return;
            long now = SystemClock.elapsedRealtime();
            if (!joined.valid(login, AccountTransport.now())) {
                if (clockRunning) {
                    KoloProfileNative.admit(owner, generation, false);
                    KoloProfileNative.pause(owner, generation, System.nanoTime());
                    clockRunning = false;
                    retainMailbox();
                }
                status("Server access expired. Your game is kept open for reconnection.");
                return;
            }
            if (presence != null) presence.tick();
            syncTrade(); tradeNative.poll();
            prepareLiquidCrystalColdEntry();
            if (!socialExchangeFence && tradeCoordinator != null
                    && tradeCoordinator.ordinaryPlayAllowed()
                    && !tradeVisible() && tradeNative.owned()
                    && !tradeNative.delivery() && !tradeNative.pending()) {
                tradeNative.release().whenComplete((v, error) -> {
                    if (error != null) status("The saved trade preparation is retained. Reconnect to finish recovery.");
                });
            }
            // Only one branch runs per pass, and each submits at most one job, so save steps
            // happen in a fixed order.
            if (jobs == 0 && now >= retryAt) {
                if (owner != 0 && KoloProfileNative.state(owner, generation) == KoloProfileNative.PENDING_SAVE
                        && deliveryMailbox())
                    retainTradeDelivery(currentMailbox());
                if (owner != 0 && KoloProfileNative.state(owner, generation) == KoloProfileNative.FAILED
                        && !TerminalSaveRecovery.safe(nativeStatus(), generation, head)) {
                    clockRunning = false; freeInput = false; output.pause();
                    status("The game stopped before progress could be safely restored. Its current data is retained.");
                    return;
                }
                if (needsBinding) bindAuthority();
                else if (owner != 0 && KoloProfileNative.state(owner, generation) == KoloProfileNative.FAILED
                        && !tradeNative.owned()) recoverTerminal();
                else if (recovery != null && recovery.state == OrdinarySaveSession.Recovery.State.FENCED) {
                    PresenceSession.Permit permit = presence.permit();
                    if (permit != null) settleFenced(permit);
                } else if (owner != 0 && KoloProfileNative.state(owner, generation) == KoloProfileNative.PENDING_SAVE
                        && !deliveryMailbox()) {
                    ServiceSaveProtocol.CompletedSave mailbox =
                            currentMailbox();
                    OrdinarySaveSession session = saves;
                    io(true, () -> {
                        if (nuzlocke != null) nuzlocke.flush();
                        return session.complete(mailbox);
                    }, accepted -> acknowledge(accepted, mailbox));
                } else if (owner != 0 && saves != null && head != null
                        && !saves.admitted() && recovery == null && !tradeNative.delivery()
                        && (tradeOrdinaryAllowed() || tradeNative.needsOrdinaryAuthority())) {
                    PresenceSession.Permit permit = presence.permit();
                    if (permit != null) {
                        OrdinarySaveSession session = saves;
                        ServiceSaveProtocol.Receipt base = head;
                        io(() -> { session.begin(base, permit); return true; }, ignored -> {
                            if (acknowledgedMailbox != null && base.digest.equals(acknowledgedMailbox.digest))
                                acknowledgedMailbox = null;
                            if (coldLoadedReceipt != null && base.same(coldLoadedReceipt))
                                coldLoadedReceipt = null;
                            status("");
                        });
                    }
                }
            }
            if (owner != 0) {
                pumpRegionalPolicy();
                int state = KoloProfileNative.state(owner, generation);
                boolean permitted = ordinaryAdmitted() && !tradeNative.delivery();
                if (freeInput != permitted) {
                    freeInput = permitted;
                    KoloProfileNative.admit(owner, generation, permitted);
                    if (!permitted) {
                        clockRunning = false;
                        KoloProfileNative.pause(owner, generation, System.nanoTime());
                        output.pause();
                        retainMailbox();
                    }
                }
                boolean controlledEntry = state == KoloProfileNative.ENTERING && recovery == null
                        && !needsBinding && (
                        !lcColdEntryPending() || lcArrivalMustFinish()
                                || tradeCoordinator != null
                                && tradeCoordinator.nativeEntryRequiredForRecovery());
                boolean tradeAdvance = tradeNative.controlled()
                        && tradeScope() != null && jobs == 0;
                boolean regionalRefresh = regionalPolicyHost != null
                        && regionalPolicyHost.refreshOwned();
                boolean ordinaryAdvance = permitted && !regionalRefresh
                        && (regionalGameplayReady() || controlledSavePhase())
                        && (ferry == null || ferrySaving())
                        && (!ferryVisible() || ferrySaving()
                                || ferrySettlementAllowsAdvance())
                        && followerTalkView == null
                        && tradeOrdinaryAllowed() && !tradeVisible() && !tradeNative.owned();
                boolean baselineNeutral = permitted && tradeNative.needsNeutral();
                // Any of the four reasons may advance, but never with the menu open, while holding
                // for battle, with a mailbox that stops play, or after failure.
                boolean advance = (controlledEntry || tradeAdvance || ordinaryAdvance
                        || baselineNeutral) && !menuOpen && !battleHolding
                        && !(state == KoloProfileNative.PENDING_SAVE
                        && !KoloProfileNative.savePlays(owner, generation))
                        && state != KoloProfileNative.FAILED;
                if (advance && !clockRunning) {
                    clockRunning = KoloProfileNative.resume(owner, generation, System.nanoTime());
                    if (clockRunning) output.resume();
                } else if (!advance && clockRunning) {
                    clockRunning = false;
                    // During a trade native owns its own pause state, so only the surface pauses.
                    if (!tradeNative.owned()) KoloProfileNative.pause(owner, generation, System.nanoTime());
                    output.pause(); retainMailbox();
                }
                if (homeRequested && jobs == 0
                        && !(homeAfterSave && (savePlay() || state != KoloProfileNative.READY))) {
                    Map<String, Object> s = nativeStatus();
                    if (homeAfterSave) {
                        homeAfterSave = false; homeFrame = number(s, "frame");
                        KoloProfileNative.requestSave(owner, generation);
                    }
                    if (homeSaveCompleted && state == KoloProfileNative.READY
                            && !Boolean.TRUE.equals(s.get("write_started"))) {
                        clockRunning = false;
                        KoloProfileNative.pause(owner, generation, System.nanoTime());
                        OrdinarySaveSession session = saves;
                        io(() -> { if (nuzlocke != null) nuzlocke.cleanClose(); session.end(); return true; }, ignored -> home(true));
                        return;
                    }
                    if (state == KoloProfileNative.READY
                            && number(s, "frame") - homeFrame >= 180
                            && !homeSaveCompleted) {
                        home(false); return;
                    }
                }
            }
        } catch (IOException | RuntimeException | LinkageError error) {
            if (joined.profile.nuzlocke) failNuzlocke();
            else hold(error instanceof Exception ? (Exception) error : new IOException("Native runtime unavailable."));
        }
        // Tick at once while a regional refresh is owned, follow the native frame delay while running,
        // and poll slowly while paused.
        if (!closed && foreground) worker.postDelayed(tick,
                regionalPolicyHost != null && regionalPolicyHost.refreshOwned()
                        && jobs == 0 ? 1
                        : clockRunning
                        ? controlledSavePhase() || KoloProfileNative.state(owner, generation)
                        == KoloProfileNative.ENTERING ? 1 : Math.max(1,
                        (KoloProfileNative.delay(owner, generation, System.nanoTime()) + 999_999) / 1_000_000)
                        : 100);
    }

    /**
     * Derives connected, playable and visible. It replaces an empty or saved status with a saving
     * notice, clears expired and connection texts once play resumes, and posts flags and overlays
     * only when a flag changed. Debug builds log a status line on phase changes or every 5_000 ms.
     */
    private void publishPresentation() {
        publishChat();
        int phase = owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
        if (phase == KoloProfileNative.READY) hasDisplayedAdventure = true;
        boolean connected = !closed && !parked && foreground && !renewalHold
                && joined.valid(login, AccountTransport.now())
                && presence != null && presence.permit() != null;
        boolean playable = connected && !nuzlockeFailed && !nuzlockeEnded
                && !nuzlockeBusy && !nuzlockeColdQuarantine
                && regionalGameplayReady()
                && !ferryDepartureFence && freeInput && ferry == null && !menuOpen && !battleHolding
                && !chatOpen && !ferryVisible() && followerTalkView == null && !tradeVisible() && !tradeNative.owned()
                && tradeOrdinaryAllowed()
                && (phase == KoloProfileNative.READY || KoloProfileNative.savePlays(owner, generation));
        boolean visible = !closed && hasDisplayedAdventure;
        if (phase == KoloProfileNative.SAVING && (lastStatus.isEmpty()
                || lastStatus.equals("Game saved and synchronized.")))
            status("Saving your game…");
        if (statusExpiresAt != 0 && SystemClock.elapsedRealtime() >= statusExpiresAt)
            status("");
        if (playable && (lastStatus.equals("Starting your new adventure…")
                || lastStatus.equals("Continuing your saved adventure…")
                || lastStatus.equals("Connecting to the game server…")
                || lastStatus.equals("Connecting and recovering your saved progress…")))
            status("");
        if (connected != lastConnected || playable != lastPlayable || visible != lastVisible) {
            lastConnected = connected; lastPlayable = playable; lastVisible = visible;
            ui.post(() -> {
                Listener selected = listener;
                if (selected != null) {
                    selected.presentation(lastConnected, lastPlayable, lastVisible);
                    selected.trade(tradeView);
                    selected.socialExchange(socialExchangeView);
                    selected.chat(chatView);
                }
            });
        }
        if (BuildConfig.DEBUG && owner != 0) {
            long now = SystemClock.elapsedRealtime();
            if (phase != diagnosticPhase || now - diagnosticAt >= 5_000) try {
                Map<String, Object> nativeValue = nativeStatus();
                long frame = number(nativeValue, "frame");
                JSONObject diagnostic = new JSONObject();
                diagnostic.put("phase", phase); diagnostic.put("frame", frame);
                diagnostic.put("connected", connected); diagnostic.put("playable", playable);
                diagnostic.put("foreground", foreground); diagnostic.put("menu", menuOpen);
                diagnostic.put("jobs", jobs); diagnostic.put("clock_running", clockRunning);
                if (diagnosticAt != 0 && now > diagnosticAt)
                    diagnostic.put("frames_per_second", (frame - diagnosticFrame) * 1000.0 / (now - diagnosticAt));
                diagnostic.put("render", nativeValue.get("render"));
                diagnostic.put("save_ready", nativeValue.get("save_ready"));
                diagnostic.put("write_started", nativeValue.get("write_started"));
                diagnostic.put("gates", gateDiagnostic());
                Log.i("KoloProfile", diagnostic.toString());
                diagnosticAt = now; diagnosticFrame = frame; diagnosticPhase = phase;
            } catch (IOException | JSONException ignored) {}
        }
    }

    /**
     * Bridges the trade coordinator and native trade host to this host. Serial work runs on the
     * worker and I/O on files, counted in tradeJobs. Scope, head and admission come from host
     * state. Native trade commands use the current owner and generation.
     */
    private final class TradeHost implements ProfileTradeCoordinator.Host, ProfileTradeNativeHost.Access {
        @Override
        public void diagnosticFailure(Throwable failure) {
            // Logs only in debug builds, for the validation package or endpoint: the class name,
            // an IOException message cut to 160 characters, a refusal reason of 1 to 64 letters,
            // and up to six frames.
            if (!BuildConfig.DEBUG || (!context.getPackageName()
                    .equals("gg.almerel.android.foundation.ferrynativevalidation") && !KoloEndpoints.validation())) return;
            StringBuilder value = new StringBuilder(failure.getClass().getSimpleName());
            if (failure instanceof IOException && failure.getMessage() != null) {
                value.append(" (").append(failure.getMessage().length() > 160
                        ? failure.getMessage().substring(0, 160) : failure.getMessage()).append(")");
            }
            if (failure instanceof ProfileTradeCoordinator.NativeRefusal) {
                String reason = ((ProfileTradeCoordinator.NativeRefusal) failure).reason;
                if (reason.matches("[A-Za-z]{1,64}")) value.append(":").append(reason);
            }
            StackTraceElement[] frames = failure.getStackTrace();
            for (int i = 0; i < Math.min(6, frames.length); i++) {
                value.append(" ").append(frames[i].getClassName()).append(".")
                        .append(frames[i].getMethodName()).append(":").append(frames[i].getLineNumber());
            }
            Log.i("KoloTradeQA", value.toString());
        }

        @Override
        public void serial(Runnable action) { worker.post(action); }

        /**
         * tradeJobs is decremented on the worker after the action finishes, even if it throws, so
         * waits for zero trade jobs end.
         */
        @Override
        public void io(Runnable action) {
            tradeJobs++;
            files.execute(() -> {
                try {
                    action.run();
                } finally {
                    worker.post(() -> {
                        tradeJobs--;
                        pump();
                    });
                }
            });
        }

        @Override
        public void later(long milliseconds, Runnable action) { worker.postDelayed(action, milliseconds); }

        @Override
        public AndroidTradeSession.Scope currentScope() { return tradeScope(); }

        @Override
        public AndroidTradeSession.Scope scope() { return tradeScope(); }

        @Override
        public long generation() { return generation; }

        @Override
        public long owner() { return owner; }

        @Override
        public ServiceSaveProtocol.Receipt head() { return head; }

        /**
         * Stricter than ordinaryAdmitted: no job at all may be outstanding, and fresh-intro or
         * playing-save admission does not count.
         */
        @Override
        public boolean admitted() {
            return saves != null && !needsBinding && recovery == null && jobs == 0 && saves.admitted();
        }

        @Override
        public int phase() {
            return owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
        }

        @Override
        public byte[] status() { return KoloProfileNative.tradeStatus(owner, generation); }

        @Override
        public ProfileTradeCoordinator.Live capture() throws IOException {
            AndroidTradeSession.Scope scope = tradeScope();
            ServiceSaveProtocol.require(scope != null && head != null);
            return new ProfileTradeCoordinator.Live(joined, login, tradeCredentialRevision, scope,
                    head, saves == null ? null : saves.tradeLease(head));
        }

        @Override
        public Map<String, Object> displayNames() throws IOException {
            ServiceSaveProtocol.require(owner != 0);
            byte[] data = KoloProfileNative.tradeDisplayNames(owner, generation);
            ServiceSaveProtocol.require(data != null);
            return ServiceSaveProtocol.object(data, 180_224);
        }

        @Override
        public List<ProfileTradeCoordinator.Nearby> nearby() {
            List<ProfileTradeCoordinator.Nearby> values = new ArrayList<>();
            if (presence == null) return values;
            for (PresenceProtocol.Peer p : CrossRegionTrade.tradePeers(presence.allPeers(), joined.profile.rom)) {
                values.add(new ProfileTradeCoordinator.Nearby(new AndroidTradeSession.Peer(
                        p.id, p.name, p.nuzlocke, p.money), p.position.party, p.position.partyDetails));
            }
            return values;
        }

        /**
         * Clears keys and closes the menu before native takes the baseline, and remembers the
         * baseline for previews and delivery.
         */
        @Override
        public CompletableFuture<ProfileTradeCoordinator.Baseline> baseline(String token, boolean successor) {
            keys.set(0);
            menuOpen = false;
            return tradeNative.baseline(token, successor).thenApply(base -> {
                heldNativeBaseline = base;
                return base;
            });
        }

        @Override
        public CompletableFuture<ProfileTradeCoordinator.Baseline> retainedBaseline(ServiceSaveProtocol.Receipt expected) {
            return tradeNative.retained(expected).thenApply(base -> {
                if (base != null) heldNativeBaseline = base;
                return base;
            });
        }

        @Override
        public CompletableFuture<byte[]> stage(ProfileTradeCoordinator.Baseline base,
                ServiceLedgerTradeWire.Verified debt) {
            return tradeNative.stage(base, debt);
        }

        @Override
        public CompletableFuture<byte[]> evolutionPreview(ProfileTradeCoordinator.Baseline base, byte[] incoming,
                List<Map<String, Object>> choices) {
            try {
                // The baseline must be the one held, for this generation and the current head.
                ServiceSaveProtocol.require(owner != 0 && base == heldNativeBaseline
                        && base.generation == generation && head != null && base.receipt.same(head));
                byte[] request = AccountJson.encode(AccountProtocol.map(
                        "incoming", Base64.getEncoder().encodeToString(incoming),
                        "move_choices", choices));
                byte[] result = KoloProfileNative.tradeEvolutionPreview(
                        owner, generation, base.token, request);
                ServiceSaveProtocol.require(result != null);
                return CompletableFuture.completedFuture(result);
            } catch (IOException invalid) {
                return failedTrade(invalid);
            }
        }

        @Override
        public CompletableFuture<ServiceSaveProtocol.CompletedSave> apply(ProfileTradeCoordinator.Baseline base,
                String digest) {
            return tradeNative.apply(base, digest);
        }

        @Override
        public CompletableFuture<Void> completeExchange(ProfileTradeCoordinator.Baseline base,
                ServiceSaveProtocol.CompletedSave candidate, ServiceLedgerTradeWire.Verified collected) {
            return tradeNative.complete(base, candidate, collected);
        }

        @Override
        public CompletableFuture<Void> releaseUnsent(ProfileTradeCoordinator.Baseline base) {
            return tradeNative.release();
        }

        @Override
        public CompletableFuture<ProfileTradeCoordinator.Baseline> recoverBaseline(ServiceSaveProtocol.Receipt receipt,
                byte[] image, ServiceLedgerTradeWire.Verified pending) {
            try {
                ServiceSaveProtocol.require(owner != 0 && head != null && receipt.same(head)
                        && image.length == SaveBootstrapProtocol.IMAGE_BYTES
                        && SaveBootstrapProtocol.sha(image).equals(receipt.digest));
                return tradeNative.recover(receipt, pending).thenApply(base -> {
                    heldNativeBaseline = base;
                    return base;
                });
            } catch (IOException invalid) {
                return failedTrade(invalid);
            }
        }

        @Override
        public CompletableFuture<Void> completeRecovered(ServiceSaveProtocol.Receipt receipt,
                byte[] image, ServiceLedgerTradeWire.Verified collected) {
            return restoreCollectedTrade(receipt, image, collected);
        }

        @Override
        public void retireNative() {
            tradeOwnerScope = null;
            keys.set(0);
            tradeNative.suspended();
            if (owner != 0) {
                KoloProfileNative.pause(owner, generation, System.nanoTime());
                clockRunning = false;
                output.pause();
                retainMailbox();
            }
        }

        /**
         * Maps operation names to native trade calls with the current owner and generation; begin
         * also requires regional rules ready, and an unknown name throws.
         */
        @Override
        public byte[] command(String operation, String token, ServiceSaveProtocol.Receipt receipt,
                ServiceLedgerTradeWire.Verified pending, String digest) throws IOException {
            switch (operation) {
                case "begin":
                    ServiceSaveProtocol.require(regionalGameplayReady());
                    return KoloProfileNative.beginTrade(owner, generation, joined.authorityAccount,
                            joined.profile.id, System.nanoTime());
                case "resume": return KoloProfileNative.resumeTrade(owner, generation, token);
                case "baseline": return KoloProfileNative.tradeBaseline(owner, generation,
                        token, ServiceSaveProtocol.json(receipt.fields()));
                case "refresh": return KoloProfileNative.refreshTrade(owner, generation, token, System.nanoTime());
                case "recover": return KoloProfileNative.recoverTrade(owner, generation,
                        joined.authorityAccount, joined.profile.id, tradeCredentialRevision,
                        pending.requested.descriptor(), pending.response());
                case "stage": return KoloProfileNative.stageTrade(owner, generation, token,
                        tradeCredentialRevision, pending.requested.descriptor(), pending.response());
                case "apply": return KoloProfileNative.applyTrade(owner, generation, token, digest, System.nanoTime());
                case "collect": return KoloProfileNative.acknowledgeTrade(owner, generation, token,
                        tradeCredentialRevision, pending.requested.descriptor(), pending.response(), System.nanoTime());
                case "release": return KoloProfileNative.releaseTrade(owner, generation, token);
                default: throw new IOException("Unknown native trade command.");
            }
        }

        @Override
        public byte[] baselineImage(String token) {
            return KoloProfileNative.copyTradeBaseline(owner, generation, token);
        }

        @Override
        public ServiceSaveProtocol.CompletedSave mailbox() throws IOException {
            return currentMailbox();
        }

        /**
         * Adopts a collected receipt already accepted in native as head and replaces the save
         * session with one pinned to it, so no rebind is needed.
         */
        @Override
        public void collected(ServiceSaveProtocol.Receipt receipt) throws IOException {
            receipt.bind(joined);
            ServiceSaveProtocol.require(receipt.digest.equals(nativeStatus().get("accepted_digest")));
            head = receipt;
            coldLoadedReceipt = null;
            acknowledgedMailbox = null;
            recovery = null;
            retainedDelivery = null;
            if (saves != null) saves.retire();
            saves = new OrdinarySaveSession(context.getNoBackupFilesDir(), joined, login, generation, false, receipt);
            needsBinding = false;
        }

        /**
         * Pauses play and clears delivery state; a trade-delivery head shows a brief saved notice,
         * otherwise the status is cleared.
         */
        @Override
        public void released() {
            heldNativeBaseline = null;
            clockRunning = false;
            freeInput = false;
            output.pause();
            keys.set(0);
            retainedDelivery = null;
            retryAt = 0;
            if (head != null && "trade-delivery".equals(head.purpose)) briefStatus("Trade saved and synchronized.");
            else ProfileGameHost.this.status("");
        }

        @Override
        public void wake() { worker.post(ProfileGameHost.this::pump); }
    }

    /**
     * One frame step. Rule-set work or a departure fence only pumps. With the clock running it
     * picks an entry advance, a save advance or a game step. The pad is zeroed whenever an
     * overlay, leave or trade owns input, and A presses may open the ferry clerk or follower talk
     * first. A negative frame count leads to hold. Position publishes are limited to one per 100
     * ms.
     */
    private void runTick() {
        if (closed || !foreground) return;
        if (joined.profile.nuzlocke && (nuzlockeBusy || nuzlockeFailed || nuzlockeEnded)) {
            pump();
            return;
        }
        if (ferryDepartureFence) {
            pump();
            return;
        }
        try {
        if (owner != 0 && clockRunning) {
            // The game runs live under an admitted ordinary save or a controlled trade,
            // or advances its cold entry before either is available.
            boolean ordinary = ordinaryAdmitted() && !tradeNative.delivery();
            boolean trade = !ordinary && saves != null && !needsBinding && recovery == null && jobs == 0
                    && tradeNative.controlled() && tradeScope() != null;
            boolean coldEntry = KoloProfileNative.state(owner, generation) == KoloProfileNative.ENTERING
                    && recovery == null && !needsBinding
                    && (!lcColdEntryPending() || lcArrivalMustFinish()
                    || tradeCoordinator != null && tradeCoordinator.nativeEntryRequiredForRecovery());
            // With expired credentials or no reason to run, the tick only pumps, which then pauses
            // the clock.
            if (!joined.valid(login, AccountTransport.now()) || !ordinary && !trade && !coldEntry) {
                pump();
                return;
            }
            if (!coldEntry && !controlledSavePhase() && !regionalGameplayReady()) {
                pump();
                return;
            }
            syncReader();
            syncWorld();
            syncInteraction();
            syncFerryInteraction();
            if (!coldEntry && !controlledSavePhase() && !nuzlockeColdQuarantine
                    && interceptFerryA(keys.get())) return;
            if (!coldEntry && !controlledSavePhase() && !nuzlockeColdQuarantine
                    && interceptFollowerTalkA(keys.get())) return;
            int frames;
            if (coldEntry) {
                frames = KoloProfileNative.advanceEntry(
                owner, generation, System.nanoTime(), 30);
            } else if (controlledSavePhase()) {
                frames = KoloProfileNative.advanceSave(owner, generation, System.nanoTime(), 30);
            } else {
            int pad = menuOpen || battleHolding || battlePreparing != null
                    || chatOpen || homeRequested || ferry != null || tradeVisible()
                    || tradeNative.owned()
                    ? 0 : NuzlockeColdEntryPolicy.keys(nuzlockeColdQuarantine, keys.get());
            frames = KoloProfileNative.step(owner, generation, System.nanoTime(), pad);
        }
            // A negative count is native's refusal to continue; zero frames advance nothing and
            // draw nothing.
            if (frames < 0) throw new IOException("Native game could not continue safely.");
            if (frames > 0) output.frame(owner, generation, System.nanoTime());
        }
        long now = SystemClock.elapsedRealtime();
        if (owner != 0 && presence != null && now - lastWorldAt >= 100L) {
            lastWorldAt = now;
            // Without regional readiness, null is published as the position.
            byte[] rawWorld = regionalGameplayReady()
                    ? KoloProfileNative.worldMetadata(owner, generation) : null;
            PresenceProtocol.Position world = rawWorld == null
                    ? null : PresenceProtocol.Position.nativeWorld(rawWorld);
            presence.publish(world == null ? null : world.follower(followerEnabled()));
        }
        } catch (IOException | RuntimeException | LinkageError failure) {
            hold(failure instanceof Exception ? (Exception) failure
                    : new IOException("Native runtime unavailable."));
        }
        tradeNative.poll();
        pump();
    }

    /**
     * Lets the social exchange reuse the trade host's worker, file and scope plumbing; fence and
     * show update host state and publish to the listener.
     */
    private final class SocialExchangeHost implements AndroidSocialExchangeController.Host {
        @Override public void serial(Runnable work) { worker.post(work); }
        @Override public void io(Runnable work) { tradeHost.io(work); }
        @Override public void later(long delayMs, Runnable work) { worker.postDelayed(work, delayMs); }
        @Override public ProfileTradeCoordinator.Live capture() throws IOException { return tradeHost.capture(); }
        @Override public CompletableFuture<ProfileTradeCoordinator.Baseline> baseline() {
            return tradeCoordinator == null
                    ? failedTrade(new IOException("Exchange connection unavailable."))
                    : tradeCoordinator.socialBaseline();
        }
        @Override public CompletableFuture<String> prepare(String ticket) { return tradeCoordinator.socialPrepare(ticket); }
        @Override public CompletableFuture<Void> release() {
            return (tradeCoordinator == null ? tradeNative.release() : tradeCoordinator.socialRelease())
                    .thenRun(() -> {
                        if (tradeSession != null) tradeSession.hideForSocial();
                    });
        }
        @Override public CompletableFuture<Void> restore(ServiceSaveProtocol.Receipt receipt, byte[] save) {
            return restoreSocialExchange(receipt, save);
        }
        @Override public void fence(boolean closed) {
            socialExchangeFence = closed;
            keys.set(0);
            if (closed) {
                menuOpen = false;
                silenceReader();
            }
            worker.post(ProfileGameHost.this::pump);
        }
        @Override public void show(AndroidSocialExchangeOverlay.State value) {
            socialExchangeView = value;
            ui.post(() -> { Listener current = listener; if (current != null) current.socialExchange(value); });
        }
        @Override public byte[] rom(String expected) throws IOException {
            // Reads the current region ROM only when the expected digest is this profile's ROM,
            // and checks it through FerryDepartureProtocol before returning it.
            byte[] destination = new GameFileRequirements(context.getFilesDir()).regionROM(joined.profile.region);
            ServiceSaveProtocol.require(joined.profile.rom.equals(expected));
            FerryDepartureProtocol.destination(destination, joined.profile.region);
            return destination;
        }
    }
}
