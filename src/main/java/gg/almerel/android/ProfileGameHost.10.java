package gg.almerel.android;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileGameHost {
    interface Listener {
        void status(String text);
        void presentation(boolean connected, boolean playable, boolean visible);
        void trade(AndroidTradeSession.View view);
        default void followerTalk(AndroidFollowerTalk view) {}
        default void chat(PresenceSession.ChatView view) {}
        default void battleChallenge(String peer) {}
        default void instruction(String text) {}
        default void socialExchange(AndroidSocialExchangeOverlay.State state) {}
        default void ferry(AndroidFerryPresentation presentation) {}
        void home(boolean completed);
    }
    volatile AccountProtocol.Joined joined;
    volatile long generation;
    private final Handler worker;
    private final ProfileSurfaceOutput output;
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    final AtomicInteger keys = new AtomicInteger();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile AccountProtocol.Login login;
    private volatile PresenceSession presence;
    private volatile OrdinarySaveSession saves;
    private volatile AndroidTradeSession.View tradeView;
    private volatile AndroidFollowerTalk followerTalkView;
    private volatile PresenceSession.ChatView chatView;
    private volatile AndroidSocialExchangeOverlay.State socialExchangeView;
    private volatile FerryHold ferry;
    private int tradeJobs;
    private ProfileNuzlockeOwner nuzlocke;
    private boolean nuzlockeBusy;
    private boolean nuzlockeFailed;
    private boolean nuzlockeEnded;
    private boolean nuzlockeColdQuarantine;
    private volatile boolean foreground;
    private volatile boolean parked;
    private volatile boolean ferryDepartureFence;
    private boolean socialExchangeFence;
    private volatile boolean renewalHold;
    private volatile boolean renewalPrepared;
    private volatile boolean lastConnected;
    private volatile boolean lastPlayable;
    private volatile boolean lastVisible;
    private volatile ServiceSaveProtocol.Receipt head;
    private OrdinarySaveSession.Recovery recovery;
    private CompletableFuture<Void> renewalBarrier;
    private Exception retentionFailure;
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private volatile boolean closed;
    private boolean prepared;
    private int jobs;
    private long owner;

    private boolean clockRunning;

    private boolean freeInput;
    private boolean menuOpen;
    private boolean battleHolding;
    private boolean chatOpen;
    private boolean hasDisplayedAdventure;
    private boolean needsBinding = true;
    private final Runnable tick = this::runTick;
    private boolean homeRequested;
    private boolean homeAfterSave;
    private long homeFrame;
    private boolean homeSaveCompleted;
    private long retryAt;
    private volatile String lastStatus = "Opening this Game Profile…";
    private long statusExpiresAt;
    private long diagnosticAt;
    private long diagnosticFrame;
    private int diagnosticPhase = -2;
    private final LiquidCrystalBoundaryNotice lcBoundaryNotice = new LiquidCrystalBoundaryNotice();
    private final LiquidCrystalBoundaryNotice lcSilverWingNotice = new LiquidCrystalBoundaryNotice();
    private ProfileTradeCoordinator tradeCoordinator;
    private RegionalPolicyHost regionalPolicyHost;

    private void pumpRegionalPolicy() throws IOException {
        // && binds tighter than ||, so a pending cold entry skips this pass only while its arrival
        // is not required to finish.
        if (!regionalRequired() || owner == 0 || head == null || lcColdEntryPending() && !lcArrivalMustFinish()) return;
        // The host is rebuilt whenever owner or generation changes, so policy state from an
        // earlier runtime is never reused. It is built before the job gate below.
        if (regionalPolicyHost == null || !regionalPolicyHost.matches(owner, generation)) {
            regionalPolicyHost = new RegionalPolicyHost(owner, generation, RegionalPolicyHost.nativePort());
        }
        if (jobs != 0 || needsBinding || recovery != null
                || saves == null || !saves.admitted()
                || tradeNative.owned() || tradeVisible()) return;
        int state = KoloProfileNative.state(owner, generation);
        if (regionalPolicyHost.refreshOwned()) {
            holdRegionalInput();
            if (state == 2 || state == 4) {
                int frames = regionalPolicyHost.advanceRefresh(System.nanoTime());
                if (frames > 0) output.frame(owner, generation, System.nanoTime());
            }
            // State is read again because advancing the refresh can move the native runtime out of
            // state 1.
            if (KoloProfileNative.state(owner, generation) != 1) return;
            regionalPolicyHost.settled();
        }
        if (KoloProfileNative.state(owner, generation) != 1) return;
        // When the manifest is not ready for this head, it is fetched and the pass ends. The next
        // tick retries.
        if (!regionalPolicyHost.ready(head)) {
            fetchRegionalManifest();
            return;
        }
        Map<String, Object> metadata = nativeStatus();
        long revision = number(metadata, "regional_inventory_revision");
        // This exception reaches the catch in pumpOwned, which either holds the profile or fails
        // the nuzlocke run.
        if (lcBoundaryRequired()
                && !Boolean.TRUE.equals(metadata.get("lc_boundary_active"))) {
            throw new IOException(
                    "This region’s boundary binding needs recovery. Current progress is retained.");
        }
        if (lcBoundaryRequired() && metadata.containsKey("lc_boundary_blocked")
                && lcBoundaryNotice.observe(owner, generation,
                number(metadata, "lc_boundary_blocked"),
                Boolean.TRUE.equals(metadata.get("lc_boundary_active")),
                Boolean.TRUE.equals(metadata.get("save_ready")),
                SystemClock.elapsedRealtime())) {
            // Owner and generation are captured so a notice that reaches the UI thread after the
            // profile changed is dropped. Foreground, closed and parked are re-read there for the
            // same reason.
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
        // Inventory is validated only at a save-ready point. Status is read again after input is
        // held, so the frame and revision passed in are current.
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
     * The sync and publish steps run in finally, so the UI reflects the latest state even when a
     * pump step throws.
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

    private void pumpOwned() {
        // Only one tick is ever queued. Any return before the end of this method, including those
        // inside the try, leaves no tick scheduled, so ticking stops until pump is called again.
        worker.removeCallbacks(tick);
        // While a ferry departs, queued keys are dropped and input is withdrawn. The native clock
        // is paused only if it was running with a bound owner, but output is always paused.
        if (ferryDepartureFence) {
            keys.set(0); freeInput = false;
            if (clockRunning && owner != 0) KoloProfileNative.pause(owner, generation, System.nanoTime());
            clockRunning = false; output.pause(); return;
        }
        // The renewal barrier completes only once preparation is done and no io or trade jobs
        // remain. A recorded retention failure completes it exceptionally instead. The isDone
        // check keeps it from completing twice.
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
            // Admission is withdrawn before the pause, and the mailbox is retained only on the
            // first expired tick, since clockRunning gates it. The status is repeated every tick.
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
            // Native trade ownership is released only when ordinary play is allowed and no trade
            // is visible, delivering or pending. A failed release is only reported.
            if (!socialExchangeFence && tradeCoordinator != null
                    && tradeCoordinator.ordinaryPlayAllowed()
                    && !tradeVisible() && tradeNative.owned()
                    && !tradeNative.delivery() && !tradeNative.pending()) {
                tradeNative.release().whenComplete((v, error) -> {
                    if (error != null) status("The saved trade preparation is retained. Reconnect to finish recovery.");
                });
            }
            if (jobs == 0 && now >= retryAt) {
                if (owner != 0 && KoloProfileNative.state(owner, generation) == 3
                        && deliveryMailbox())
                    retainTradeDelivery(currentMailbox());
                // A terminal state whose recovery is not proven safe stops the clock without a
                // native pause and returns, which also ends the tick loop.
                if (owner != 0 && KoloProfileNative.state(owner, generation) == 5
                        && !TerminalSaveRecovery.safe(nativeStatus(), generation, head)) {
                    clockRunning = false; freeInput = false; output.pause();
                    status("The game stopped before progress could be safely restored. Its current data is retained.");
                    return;
                }
                // Only one authority step runs per tick, in this priority order: binding, terminal
                // recovery, fenced recovery, save completion, then opening a new ordinary session.
                if (needsBinding) bindAuthority();
                else if (owner != 0 && KoloProfileNative.state(owner, generation) == 5
                        && !tradeNative.owned()) recoverTerminal();
                else if (recovery != null && recovery.state == OrdinarySaveSession.Recovery.State.FENCED) {
                    PresenceSession.Permit permit = presence.permit();
                    if (permit != null) settleFenced(permit);
                } else if (owner != 0 && KoloProfileNative.state(owner, generation) == 3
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
                        // Session and head are captured so the callback compares against the
                        // receipt the session actually began on, even if the fields change
                        // meanwhile.
                        ServiceSaveProtocol.Receipt base = head;
                        io(() -> { session.begin(base, permit); return true; }, ignored -> {
                            // Once a session begins on the same base, the acknowledged mailbox and
                            // cold-loaded receipt are no longer needed.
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
                // Native admit is called only on a change. Revoking admission also pauses clock
                // and output and retains the mailbox.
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
                boolean controlledEntry = state == 0 && recovery == null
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
                // Even when some path allows advancing, an open menu, a battle hold or state 5
                // stops the clock. State 3 also stops it unless its save plays.
                boolean advance = (controlledEntry || tradeAdvance || ordinaryAdvance
                        || baselineNeutral) && !menuOpen && !battleHolding
                        && !(state == 3
                        && !KoloProfileNative.savePlays(owner, generation))
                        && state != 5;
                // resume can fail. Then clockRunning stays false, output is not resumed, and the
                // next tick tries again.
                if (advance && !clockRunning) {
                    clockRunning = KoloProfileNative.resume(owner, generation, System.nanoTime());
                    if (clockRunning) output.resume();
                } else if (!advance && clockRunning) {
                    clockRunning = false;
                    // While native trade owns the runtime, only output is paused. The native pause
                    // is skipped.
                    if (!tradeNative.owned()) KoloProfileNative.pause(owner, generation, System.nanoTime());
                    output.pause(); retainMailbox();
                }
                // Going home takes two phases. First a save is requested at state 1 once no save
                // is playing, and the frame is recorded. Then the session ends only after that
                // save completes and no write has started. If 180 frames pass without completion
                // (for example from frame 1000 to 1180), home(false) is reported.
                if (homeRequested && jobs == 0) {
                    Map<String, Object> s = nativeStatus();
                    if (homeAfterSave) {
                        if (savePlay() || state != 1) return;
                        homeAfterSave = false; homeFrame = number(s, "frame");
                        KoloProfileNative.requestSave(owner, generation);
                    }
                    if (homeSaveCompleted && state == 1
                            && !Boolean.TRUE.equals(s.get("write_started"))) {
                        clockRunning = false;
                        KoloProfileNative.pause(owner, generation, System.nanoTime());
                        OrdinarySaveSession session = saves;
                        io(() -> { if (nuzlocke != null) nuzlocke.cleanClose(); session.end(); return true; }, ignored -> home(true));
                        return;
                    }
                    if (state == 1
                            && number(s, "frame") - homeFrame >= 180
                            && !homeSaveCompleted) {
                        home(false); return;
                    }
                }
            }
        } catch (IOException | RuntimeException | LinkageError error) {
            // Nuzlocke profiles fail instead of holding. A LinkageError is wrapped in an
            // IOException because hold only accepts an Exception.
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
                        == 0 ? 1 : Math.max(1,
                        (KoloProfileNative.delay(owner, generation, System.nanoTime()) + 999_999) / 1_000_000)
                        : 100);
    }

    private void publishPresentation() {
        publishChat();
        int phase = owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
        // This is latched, so visibility stays true after the adventure has been shown once,
        // whatever the later phase.
        if (phase == 1) hasDisplayedAdventure = true;
        boolean connected = !closed && !parked && foreground && !renewalHold
                && joined.valid(login, AccountTransport.now())
                && presence != null && presence.permit() != null;
        boolean playable = connected && !nuzlockeFailed && !nuzlockeEnded
                && !nuzlockeBusy && !nuzlockeColdQuarantine
                && regionalGameplayReady()
                && !ferryDepartureFence && freeInput && ferry == null && !menuOpen && !battleHolding
                && !chatOpen && !ferryVisible() && followerTalkView == null && !tradeVisible() && !tradeNative.owned()
                && tradeOrdinaryAllowed()
                && (phase == 1 || KoloProfileNative.savePlays(owner, generation));
        boolean visible = !closed && hasDisplayedAdventure;
        // During phase 2, an empty or "saved" status is replaced so a save in progress is always
        // announced.
        if (phase == 2 && (lastStatus.isEmpty()
                || lastStatus.equals("Game saved and synchronized.")))
            status("Saving your game…");
        if (statusExpiresAt != 0 && SystemClock.elapsedRealtime() >= statusExpiresAt)
            status("");
        // Connection and startup messages are cleared as soon as play becomes possible.
        if (playable && (lastStatus.equals("Starting your new adventure…")
                || lastStatus.equals("Continuing your saved adventure…")
                || lastStatus.equals("Connecting to the game server…")
                || lastStatus.equals("Connecting and recovering your saved progress…")))
            status("");
        // Listener calls are posted only when one of the three flags changes. The posted code
        // reads the fields when it runs, so it delivers the latest values, not those at posting
        // time.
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
        // In debug builds a diagnostic is logged on each phase change and at least every 5 s. For
        // example, 300 frames over 5000 ms gives 60.0 frames per second. The initial phase of -2
        // forces a first log. Failures leave diagnosticAt unchanged, so the next call tries again.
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
}
