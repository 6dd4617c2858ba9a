package gg.almerel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Hosts one game profile's native session, saves and presentation. */
final class ProfileGameHost {

    interface Listener {
        void home(boolean preserve);

        void status(String text);

        default void instruction(String text) {
        }

        default void battleChallenge(String peer) {
        }

        void presentation(boolean home, boolean trade, boolean lcLayout);

        default void chat(PresenceSession.ChatView view) {
        }

        default void ferry(AndroidFerryPresentation view) {
        }

        default void followerTalk(AndroidFollowerTalk view) {
        }

        default void socialExchange(AndroidSocialExchangeOverlay.State state) {
        }

        void trade(AndroidTradeSession.View view);
    }

    private final Context context;
    private volatile boolean followerEnabled;
    private volatile boolean readAloudEnabled;
    volatile long generation;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    private final SaveBootstrapProtocol.Result bootstrap;
    final FerryArrivalRecord ferryArrival;
    private final ProfileCredentialScope credentialScope;
    private volatile Listener listener;
    /**
     * Reset to zero whenever an overlay opens or closes, discarding held input.
     */
    final AtomicInteger keys = new AtomicInteger();
    private final AccountRequestGate terminalGate = new AccountRequestGate();
    private final HandlerThread thread = new HandlerThread("kolo-profile-native",
            android.os.Process.THREAD_PRIORITY_DISPLAY);
    private final Handler worker;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService files = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "kolo-profile-save"));
    private final ExecutorService encounters = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "kolo-encounter-delivery"));
    private final AccountRequestGate encounterGate = new AccountRequestGate();
    private final KoloHTTPS encounterHTTPS = new KoloHTTPS();
    private final TradeHost tradeHost = new TradeHost();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private final ProfileSurfaceOutput output;
    private long tradeCredentialRevision = 1L;
    /**
     * -1 means no revision has been seen yet, so the first real value always differs.
     */
    private long tradePresenceRevision = -1L;
    private long readerEpoch = -1L;
    private long worldConnectionRevision = -1L;
    private long worldScope;
    private final KoloShellTone tone = KoloShellTone.next(KoloShellTone.fallback(), new SecureRandom());
    private long ferryUIOwner;
    private long ferryUIEpoch;
    private long ferryUIRevision;
    private AccountProtocol.Login ferryUILogin;
    private AndroidFerryTicket ferryTicketUI;
    private volatile AndroidFerryPresentation ferryView;
    private volatile AndroidFollowerTalk followerTalkView;
    private long chatUIScope;
    /**
     * -1 matches the value publishChat records when there is no chat view.
     */
    private long chatRevision = -1L;
    private long chatConnection = -1L;
    private long lastWorldAt;
    private int jobs;
    private int saveJobs;
    private int saveRefusals;
    private long tradeConnection;
    private ProfileTradeCoordinator tradeCoordinator;
    private int tradeJobs;
    private boolean tradeRetirement;
    private AndroidTradeSession tradeSession;
    private volatile AndroidTradeSession.View tradeView;
    private PresenceSession tradePresence;
    private AndroidTradeSession.Scope tradeOwnerScope;
    private volatile AndroidTradeSession.Scope currentTradeScope;
    private long tradePollAt;
    private volatile boolean foreground;
    private boolean clockRunning;
    private boolean prepared;
    private byte[] initialROM;
    private byte[] initialImage;
    private volatile ServiceSaveProtocol.Receipt head;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    private OrdinarySaveSession.Recovery recovery;
    private boolean needsBinding = true;
    private CompletableFuture<Void> renewalBarrier;
    private boolean homeRequested;
    private boolean homeAfterSave;
    private boolean homeSaveCompleted;
    private RegionalPolicyHost regionalPolicyHost;
    private final AccountRequestGate regionalGate = new AccountRequestGate();
    private final RegionalManifestClient regionalClient = new RegionalManifestClient();
    boolean hasRegionalTravelHistory;
    private boolean regionalRequest;
    private long regionalRetryAt;
    private long retryAt;
    private int failures;
    private boolean menuOpen;
    private boolean freeInput;
    private volatile OrdinarySaveSession saves;
    private volatile boolean parked;
    private volatile boolean closed;
    private long owner;
    private volatile long epoch;
    private volatile PresenceSession presence;
    private OkHttpPresenceSocket presenceSocket;
    private volatile boolean renewalHold;
    private volatile boolean renewalPrepared;
    private AndroidSocialExchangeController socialExchange;
    private volatile AndroidSocialExchangeOverlay.State socialExchangeView;
    private boolean socialExchangeFence;
    private byte[] worldRoster;
    private PresenceSession worldPresence;
    private AndroidReadAloudController reader;
    private boolean readerFailed;
    private volatile boolean lastConnected;
    private volatile boolean lastVisible;
    private volatile boolean lastPlayable;
    private volatile boolean readerServiceCurrent;
    private volatile boolean ferryDepartureFence;
    private boolean ferryArrivalRulesInstalled;
    private FerrySourcePreparation.Accepted ferrySettlement;
    private FerrySourcePreparation.Scope ferrySettlementScope;
    private boolean ferryArrivalCommitPending;
    private final class FerryHold {
        final FerrySourcePreparation.Scope scope;
        final CompletableFuture<FerrySourcePreparation.Prepared> result;
        final FerrySourceTransport transport = new FerrySourceTransport();
        CompletableFuture<FerrySourcePreparation.Accepted> saving;
        FerrySourcePreparation.Prepared prepared;
        FerrySourcePreparation.Accepted accepted;
        FerryDepartureCoordinator departure;
        /**
         * Volatile because it is read from threads other than the one that sets it.
         */
        volatile FerryDepartureClient departureClient;
        AccountProtocol.Region destination;
        boolean retain;
        /**
         * Measured on elapsedRealtime, so the 120 s limit ignores wall-clock changes and counts
         * time in deep sleep.
         */
        final long deadline = SystemClock.elapsedRealtime() + 120_000L;
        FerryHold(FerrySourcePreparation.Scope scope,
                CompletableFuture<FerrySourcePreparation.Prepared> result) {
            this.scope = scope;
            this.result = result;
        }
    }
    private volatile FerryHold ferry;
    private int diagnosticPhase = -2;
    private long diagnosticFrame;
    private long diagnosticAt;
    private ProfileNuzlockeOwner nuzlocke;
    private long encounterAt;
    private long encounterExpires;
    private boolean encounterArmed;
    private EncounterGiftProtocol.Request encounterRequest;
    private boolean encounterGateActive;
    private boolean worldActive;
    private boolean worldRemote;
    private boolean worldFailed;
    private volatile String lastStatus = "Opening this Game Profile…";
    private boolean hasDisplayedAdventure;
    private boolean nuzlockeColdQuarantine;
    private boolean nuzlockeFailed;
    private boolean nuzlockeBusy;
    private boolean nuzlockePausing;
    private boolean lcColdEntryArmed;
    private boolean lcColdEntryReloading;
    private final LiquidCrystalBoundaryNotice lcBoundaryNotice = new LiquidCrystalBoundaryNotice();
    private final LiquidCrystalBoundaryNotice lcSilverWingNotice = new LiquidCrystalBoundaryNotice();
    private long homeFrame;
    private boolean nuzlockeEnded;
    private boolean nuzlockeQuarantine;
    private boolean nuzlockeRecovering;
    private long statusExpiresAt;
    private Exception retentionFailure;
    private String retainedDelivery;
    private String nuzlockeReconciledDigest;
    private boolean battleHolding;
    private CompletableFuture<Boolean> battlePreparing;
    private ProfileTradeCoordinator.Baseline heldNativeBaseline;

    private PresenceSession chatPresence;
    private boolean chatOpen;
    private volatile PresenceSession.ChatView chatView;
    private boolean chatWasVisible;
    private final Runnable tick = this::runTick;

    ProfileGameHost(Context context, ProfileLaunchGrant.Payload payload) throws IOException {
        // Holding the application context keeps this host from retaining a shorter-lived context.
        this.context = context.getApplicationContext();
        SharedPreferences followSettings = this.context.getSharedPreferences("kolo-followers", Context.MODE_PRIVATE);
        // Followers default to on and read-aloud to off when no setting is stored.
        followerEnabled = followSettings.getBoolean("enabled", true);
        SharedPreferences readerSettings = this.context.getSharedPreferences("kolo-reader", Context.MODE_PRIVATE);
        readAloudEnabled = readerSettings.getBoolean("enabled", false);
        joined = payload.joined;
        login = payload.login;
        bootstrap = payload.bootstrap;
        ferryArrival = payload.ferryArrival;
        credentialScope = new ProfileCredentialScope(joined);
        ServiceSaveProtocol.require(joined.valid(login, AccountTransport.now()));
        // Because && binds tighter than ||, a non-nuzlocke profile always passes; a nuzlocke
        // profile also needs the runtime ready, rule support and a run that has not ended.
        ServiceSaveProtocol.require(!joined.profile.nuzlocke
                || NuzlockeProtocol.RUNTIME_READY && joined.profile.supportsNuzlockeRules()
                && !joined.profile.runEnded);
        // A non-zero, non-negative random generation.
        long random;
        do {
            // Masking with Long.MAX_VALUE clears only the sign bit, so -1 becomes Long.MAX_VALUE;
            // the loop then retries the single remaining bad value, zero.
            random = new SecureRandom().nextLong() & Long.MAX_VALUE;
        } while (random == 0L);
        generation = random;
        thread.start();
        worker = new Handler(thread.getLooper());
        output = new ProfileSurfaceOutput(context, worker, this::status);
        // Open the game files on the worker thread.
        worker.post(() -> {
            try {
                FerryDepartureJournal.State ferryState =
                        new FerryDepartureJournal(context.getNoBackupFilesDir(),
                                KoloEndpoints.https("https://game-service.example/kolo/v2/ferry"),
                                login.account, joined.profile.id).load();
                hasRegionalTravelHistory = ferryState.arrival != null || new FerryDepartureJournal(
                        context.getNoBackupFilesDir(),
                        KoloEndpoints.https("https://game-service.example/kolo/v2/ferry"),
                        login.account, joined.profile.id).requiresRegionalPolicy();
                // A fenced journal can open only when both the launch payload and the journal
                // carry an arrival; otherwise the IOException sends the profile home through the
                // catch below.
                if (ferryState.fenced()) {
                    // A fenced departure may only open as its recorded arrival.
                    if (ferryArrival == null || ferryState.arrival == null) {
                        throw new IOException("Ferry recovery is required before opening the source ROM.");
                    }
                    ferryArrival.bindBootstrap(joined, login, bootstrap);
                }
                // Any launch arrival is bound to this bootstrap, fenced or not.
                if (ferryArrival != null) ferryArrival.bindBootstrap(joined, login, bootstrap);
                initialROM = new GameFileRequirements(context.getFilesDir())
                        .regionROM(joined.profile.region);
                // Without a snapshot the image is empty and head stays null.
                initialImage = bootstrap.snapshot == null ? new byte[0] : bootstrap.snapshot.image();
                head = bootstrap.snapshot == null ? null : ServiceSaveProtocol.Receipt.read(bootstrap.snapshot.receipt());
                // prepared is set only after the ROM, image and head are loaded, so pump never
                // sees a partial start.
                prepared = true;
                pump();
            } catch (IOException | RuntimeException | LinkageError failure) {
                // Any failure to open returns to the account home.
                status("This profile's game files or saved game could not be opened. Existing progress was kept.");
                // Opening failures include LinkageError, so a native link problem also returns
                // home instead of ending the worker task.
                home(true);
            }
        });
    }

    void chatOpen(Listener caller, boolean open) {
        if (listener != caller) return;
        // Held input is cleared on each chat toggle, so keys pressed before the change do not
        // carry over.
        keys.set(0);
        worker.post(() -> {
            // The listener is checked again on the worker because it can change between the post
            // and its run.
            if (listener != caller) return;
            chatOpen = open;
            pump();
        });
    }

    void sendChat(Listener caller, ChatProtocol.Channel channel, String message, String nonce) {
        if (listener != caller) return;
        worker.post(() -> {
            // A message sent while backgrounded, closed, parked or without a presence session is
            // dropped without publishing.
            if (listener == caller && foreground && !closed && !parked && presence != null) {
                presence.sendChat(channel, message, nonce);
                publishChat();
            }
        });
    }
    private void publishChat() {
        PresenceSession source = presence;
        PresenceSession.ChatView view = source == null ? null : source.chat();
        // Chat shows only over an active remote world with no other overlay open.
        boolean visible = foreground && !closed && !parked && !renewalHold && !menuOpen
                && !tradeVisible() && worldActive && worldRemote;
        // Nothing is republished when the session, revision, connection and visibility all match
        // what was last sent. With no chat view, revision and connection compare as -1.
        if (source == chatPresence
                && (view == null || view.revision == chatRevision && view.connection == chatConnection)
                && visible == chatWasVisible) return;
        // The UI scope advances only when the session or connection changes. A new message
        // (revision 5 to 6) on connection 2 keeps the scope; a reconnect from 2 to 3 advances it.
        if (source != chatPresence
                || (view == null ? -1L : view.connection) != chatConnection) chatUIScope += 1;
        chatPresence = source;
        chatRevision = view == null ? -1L : view.revision;
        chatConnection = view == null ? -1L : view.connection;
        chatWasVisible = visible;
        chatView = view == null ? null : view.scoped(chatUIScope);
        // Output gets an empty list when there is no view, and shows chat only when it is visible
        // and the view reports itself available.
        output.chat(joined.profile.id, view == null ? Collections.emptyList() : view.messages,
                visible && view != null && view.available);
        // The view is captured so the main thread shows this snapshot even if chatView changes
        // before the post runs.
        PresenceSession.ChatView published = chatView;
        ui.post(() -> {
            Listener current = listener;
            if (current != null) current.chat(published);
        });
    }
    private boolean ferryFeatureEnabled() {
        return FerryFeatureEligibility.enabled("gg.almerel.android.foundation",
                BuildConfig.DEBUG, false, "",
                KoloEndpoints.https("https://game-service.example/kolo/v2/ferry"));
    }
    private boolean regionFerryClerkEnabled() {
        AccountProtocol.Joined current = joined;
        // No joined profile means no regional clerk.
        return current != null && RegionFerryFlow.available(current.profile.region);
    }
    private boolean ferryClerkEnabled() {
        // Either the feature flag or the profile's region enables the clerk.
        return ferryFeatureEnabled() || regionFerryClerkEnabled();
    }
    private boolean ferryVisible() { return ferryView != null; }
    private boolean ferryTicketCurrent(boolean nativeTicket) throws IOException {
        return ferryTicketUI != null && ferryUIOwner == owner && ferryUIEpoch == epoch
                && ferryUILogin == login
                && !closed && !parked && foreground && !renewalHold
                && ferryTicketUI.matches(joined, login, head, generation, tradeCredentialRevision)
                && (!nativeTicket || KoloProfileNative.validateFerryTicket(
                        owner, generation, ferryTicketUI.token));
    }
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
            // A post is dropped if a newer view has replaced this one before the main thread runs
            // it.
            if (selected != null && ferryView == value) selected.ferry(value);
        });
    }
    private void clearFerryView() {
        // The native ticket can be released only while an owner exists; the Java side is cleared
        // either way.
        if (owner != 0L && ferryTicketUI != null) {
            KoloProfileNative.releaseFerryTicket(owner, generation, ferryTicketUI.token);
        }
        ferryTicketUI = null;
        ferryView = null;
        keys.set(0);
        ui.post(() -> {
            Listener selected = listener;
            // Null is forwarded only if no new view was published after this clear.
            if (selected != null && ferryView == null) selected.ferry(null);
        });
    }
    private void syncFerryInteraction() {
        // Tells native whether the ferry clerk may currently be engaged.
        if (!ferryClerkEnabled() || owner == 0L) return;
        boolean dialog = false;
        try {
            dialog = !nuzlockeColdQuarantine
                    && regionalGameplayReady()
                    && !closed && !parked && foreground && !renewalHold && !menuOpen
                    && !chatOpen && !homeRequested && !tradeVisible()
                    && !tradeNative.owned() && jobs == 0 && saves != null
                    && saves.admitted() && presence != null
                    && presence.permit() != null && head != null
                    && KoloProfileNative.state(owner, generation) == 1;
            if (ferryVisible()) {
                // A ferry view that is still current is left alone, and native is not reconfigured
                // on this pass.
                if (ferryTicketCurrent(false)) return;
                clearFerryView();
                cancelFerry(new IOException("Ferry account owner changed."));
            }
        } catch (IOException invalidated) {
            // Leave the generic disabled request below to clear any possible
            // native modal state for a cancelled/non-current owner.
            dialog = false;
        }
        // This is reached with dialog false whenever the checks fail or the ticket was
        // invalidated, so native never keeps an enabled clerk for a stale owner.
        KoloProfileNative.configureFerryInteraction(owner, generation, dialog,
                login.account, joined.profile.id, tradeCredentialRevision,
                joined.profile.regionRevision);
    }
    // Returns true when native consumed A to open a follower conversation.
    private boolean interceptFollowerTalkA(int input) throws IOException {
        if (followerTalkView != null || ferryVisible() || ferry != null || menuOpen || chatOpen
                || homeRequested || tradeVisible() || tradeNative.owned()) {
            return false;
        }
        byte[] encoded = KoloProfileNative.consumeFollowerTalkA(owner, generation, input);
        if (encoded == null) return false;
        AndroidFollowerTalk value;
        try {
            value = new AndroidFollowerTalk(encoded);
        } catch (IOException invalid) {
            // The native conversation is released before rethrowing, so a payload that cannot be
            // decoded does not leave native holding it.
            KoloProfileNative.releaseFollowerTalk(owner, generation);
            throw invalid;
        }
        followerTalkView = value;
        keys.set(0);
        // The game clock, surface output and reader stop while the conversation is shown.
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
    void followerTalkClose(Listener caller) {
        if (listener != caller) return;
        worker.post(() -> {
            clearFollowerTalk();
            pump();
        });
    }
    // Returns true when native consumed A for an opening clerk conversation.
    private boolean interceptFerryA(int keys) throws IOException {
        if (nuzlockeColdQuarantine || !ferryClerkEnabled() || ferryVisible()
                || ferry != null || menuOpen || chatOpen
                || homeRequested || tradeVisible() || tradeNative.owned()) {
            return false;
        }
        byte[] encoded = KoloProfileNative.consumeFerryA(owner, generation, keys);
        if (encoded == null) return false;
        AndroidFerryTicket ticket = new AndroidFerryTicket(encoded);
        // Both the decoded ticket and native's token check feed require before the ticket is
        // stored.
        ServiceSaveProtocol.require(ticket.matches(joined, login, head,
                generation, tradeCredentialRevision)
                && KoloProfileNative.validateFerryTicket(owner, generation,
                        ticket.token));
        // These copies are what ferryTicketCurrent compares against later; a change of owner,
        // epoch or login makes the ticket stale.
        ferryTicketUI = ticket;
        ferryUIOwner = owner;
        ferryUIEpoch = epoch;
        ferryUILogin = login;
        // The parameter named keys shadows the field here, so the held-input counter must be
        // reached through this.
        this.keys.set(0);
        clockRunning = false;
        output.pause();
        silenceReader();
        publishFerry(AndroidFerryPresentation.Page.INTERACTION, "", null, true);
        pump();
        return true;
    }
    private String ferryConfirmation(FerryDepartureProtocol.Response quote,
            AccountProtocol.Region target) {
        try {
            Map<String, Object> quoteRoot = quote.result();
            Map<String, Object> intent = AccountJson.object(quoteRoot.get("intent"));
            Map<String, Object> plan = AccountJson.object(quoteRoot.get("plan"));
            // An intent without a target marks a first visit to that region.
            boolean fresh = intent.get("target") == null;
            // The bag travels only when the intent policy ends in -bag-v1 and the plan carries a
            // bag map with the region-locked bag policy.
            boolean bag = AccountJson.string(intent, "policy").endsWith("-bag-v1")
                    && plan.get("bag") instanceof Map
                    && "gen3-region-locked-bag-v1".equals(AccountJson.object(plan.get("bag")).get("policy"));
            String bagText = bag ? "Ordinary items, Poké Balls and compatible TMs travel with you. Incompatible TMs and anything that will not fit stay in the departing region for your return." : "Your bag stays in its current region.";
            return "Your game is saved. Travel to " + target.title + "?\n\n"
                    + (fresh ? "This is your first visit. Your party will be deposited in your shared PC, available when you reach a PC in the new region. You will start that region’s story from the beginning." : "You will resume this region’s saved story progress.")
                    + "\n\n" + bagText + " Key items, HMs and field-use unlocks stay tied to each region."
                    + "\n\nYou must reach this region’s ferry before leaving.";
        } catch (IOException stale) {
            // A quote that cannot be read still yields a confirmation, just without region
            // details.
            return "Your game is saved. Confirm the destination before travelling.";
        }
    }
}
