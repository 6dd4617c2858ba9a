package gg.almerel.android;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ProfileGameHost {
    private static final long FERRY_START_TIMEOUT_MS = 120_000L;

    private final ProfileCredentialScope credentialScope;
    private volatile ServiceSaveProtocol.Receipt head;
    final AtomicInteger keys = new AtomicInteger();
    private final AccountRequestGate terminalGate = new AccountRequestGate();
    private final HandlerThread thread = new HandlerThread("kolo-profile-native", Process.THREAD_PRIORITY_DISPLAY);
    private final Handler worker;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService files = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "kolo-profile-save"));
    private final ExecutorService encounters = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "kolo-encounter-delivery"));
    private final AccountRequestGate encounterGate = new AccountRequestGate();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private long tradeCredentialRevision = 1;
    private final ProfileSurfaceOutput output;
    private final KoloShellTone tone = KoloShellTone.next(
            KoloShellTone.fallback(), new SecureRandom());
    private volatile Listener listener;

    private volatile OrdinarySaveSession saves;
    private OrdinarySaveSession.Recovery recovery;
    private volatile PresenceSession presence;
    private OkHttpPresenceSocket presenceSocket;
    private volatile PresenceSession.ChatView chatView;
    private volatile boolean parked;
    private volatile boolean closed;
    private volatile boolean foreground;
    private volatile long epoch;
    private volatile FerryHold ferry;
    private volatile boolean ferryDepartureFence;
    private volatile AndroidFerryPresentation ferryView;
    private volatile AndroidSocialExchangeOverlay.State socialExchangeView;
    private volatile boolean lastConnected;
    private volatile boolean lastPlayable;
    private volatile boolean lastVisible;
    private volatile String lastStatus = "Opening this Game Profile…";
    private int tradeJobs;
    private volatile AndroidTradeSession.View tradeView;

    private CompletableFuture<Boolean> battlePreparing;
    private boolean battleHolding;
    private ProfileNuzlockeOwner nuzlocke;
    private final AccountRequestGate regionalGate = new AccountRequestGate();
    private boolean nuzlockeBusy;
    private boolean nuzlockeRecovering;
    private boolean nuzlockeEnded;
    private boolean nuzlockeFailed;
    private boolean nuzlockeColdQuarantine;
    private CompletableFuture<Void> renewalBarrier;
    private boolean encounterGateActive;
    private boolean lcColdEntryReloading;
    private volatile boolean renewalHold;
    private volatile boolean renewalPrepared;
    private Exception retentionFailure;
    private boolean needsBinding = true;
    private boolean menuOpen;
    private boolean freeInput;
    private boolean clockRunning;
    private boolean homeRequested;
    private boolean homeAfterSave;
    private boolean homeSaveCompleted;
    private long regionalRetryAt;
    private long homeFrame;
    private long owner;
    private int jobs;
    private int saveRefusals;
    private long retryAt;
    private int failures;
    private long statusExpiresAt;
    /**
     * One Runnable instance so removeCallbacks(tick) matches every posted tick.
     */
    private final Runnable tick = this::runTick;

    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;

    private interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Holds one ferry preparation; its deadline is fixed at construction, 120 000 ms after it was
     * created.
     */
    private final class FerryHold {
        final FerrySourcePreparation.Scope scope;
        final CompletableFuture<FerrySourcePreparation.Prepared> result;
        final FerrySourceTransport transport = new FerrySourceTransport();
        final long deadline = SystemClock.elapsedRealtime() + FERRY_START_TIMEOUT_MS;
        FerrySourcePreparation.Prepared prepared;
        CompletableFuture<FerrySourcePreparation.Accepted> saving;
        FerrySourcePreparation.Accepted accepted;
        FerryDepartureCoordinator departure;
        volatile FerryDepartureClient departureClient;
        AccountProtocol.Region destination;
        boolean retain;
        FerryHold(FerrySourcePreparation.Scope scope,
                  CompletableFuture<FerrySourcePreparation.Prepared> result) {
            this.scope = scope;
            this.result = result;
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
     * Ownership requires credentials that match the scope and head receipt, and a host that is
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
     * Ferry departure takes precedence: once the fence is set, renewal always fails and the caller
     * is sent to the character lobby instead.
     */
    synchronized CompletableFuture<Void> prepareCredentialRenewal() {
        if (ferryDepartureFence) {
            return FerrySourcePreparation.failed(new IOException(
                    "Use the character lobby to recover this ferry journey."));
        }
        // Concurrent callers share one pending or finished barrier; only a barrier that failed is
        // replaced by a fresh attempt.
        if (renewalBarrier != null && !renewalBarrier.isCompletedExceptionally()) {
            return renewalBarrier;
        }
        lcColdEntryReloading = false;
        renewalPrepared = false;
        renewalHold = true;
        regionalGate.setActive(false);
        CompletableFuture<Void> barrier = new CompletableFuture<>();
        renewalBarrier = barrier;
        // Network traffic is stopped on the calling thread, before the worker runs, so no request
        // leaves under the credentials being renewed.
        FerryHold held = ferry;
        stopFerryNetwork(held);
        terminalGate.setActive(false);
        // Held input is cleared so no key reaches the game while credentials change.
        keys.set(0);
        OrdinarySaveSession active = saves;
        if (active != null) active.suspend();
        PresenceSession previousPresence = presence;
        if (previousPresence != null) previousPresence.stop();
        worker.post(() -> {
            try {
                // The host may have closed or parked between posting and running; the failure then
                // goes to the barrier.
                ServiceSaveProtocol.require(!closed && !parked);
                // Bumping the epoch makes responses to requests sent before renewal arrive stale.
                epoch += 1;
                retireTradePresentation();
                silenceReader();
                retentionFailure = null;
                clockRunning = false;
                freeInput = false;
                output.pause();
                // Nuzlocke runs pause through their own owner and skip the native background save;
                // the barrier fails if the run has ended meanwhile.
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
                    KoloProfileNative.admit(owner, generation, false);
                    // Unless the fence is set or the native state is 5, a background save must
                    // succeed, or renewal fails rather than reconnect with unsaved progress.
                    if (!ferryDepartureFence
                            && KoloProfileNative.state(owner, generation) != 5
                            && !KoloProfileNative.backgroundSave(
                                    owner, generation, System.nanoTime())) {
                        throw new IOException(
                                "Native SAVE recovery is required before reconnection.");
                    }
                    retainMailbox();
                }
                tradeNative.suspended();
                tradeNative.poll();
                // The barrier is not completed here; this path only marks renewal as prepared and
                // wakes the pump.
                renewalPrepared = true;
                pump();
            } catch (IOException | RuntimeException | LinkageError prepareFailure) {
                barrier.completeExceptionally(prepareFailure);
            }
        });
        return barrier;
    }

    CompletableFuture<Void> replaceCredentials(AccountProtocol.Joined candidate,
                                               AccountProtocol.Login freshLogin) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        worker.post(() -> {
            try {
                // Credentials are checked against the scope first, so a candidate for another
                // account or profile fails before any state is touched.
                credentialScope.joined(candidate, freshLogin, head,
                        AccountTransport.now());
                // Swapping is only allowed after a successful prepare barrier, with no save or
                // trade jobs in flight.
                ServiceSaveProtocol.require(!closed && !parked && renewalHold
                        && renewalBarrier != null && renewalBarrier.isDone()
                        && !renewalBarrier.isCompletedExceptionally()
                        && jobs == 0 && tradeJobs == 0);
                // Sessions bound to the old login are retired before joined and login change, so
                // none of them acts under the new credentials.
                closeReader();
                if (saves != null) saves.retire();
                if (presence != null) presence.stop();
                if (presenceSocket != null) {
                    presenceSocket.close();
                    presenceSocket = null;
                }
                joined = candidate;
                login = freshLogin;
                // Bumping the trade revision and the epoch makes earlier trade work and responses
                // identify as stale.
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
                    // Nuzlocke renewal runs as Nuzlocke I/O; its check refuses work once the host
                    // closes, parks, or receives other credentials or another native generation.
                    nuzlockeIO(() -> {
                        rules.renew(candidate, freshLogin,
                                (profileID, generationID) -> !closed && !parked
                                        && joined == candidate && login == freshLogin
                                        && generation == generationID
                                        && profileID.equals(candidate.profile.id));
                        return true;
                    }, ignored -> {
                        // The hold is released only if the same run owner and generation are still
                        // current when the I/O completes.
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

    CompletableFuture<Void> retireAfterServerReset(String retiredAccount, String retiredProfile) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            // The reset is checked on the calling thread to fail fast, then again on the worker,
            // where it takes effect in order with other work.
            credentialScope.reset(retiredAccount, retiredProfile);
        } catch (IOException invalid) {
            result.completeExceptionally(invalid);
            return result;
        }
        // Input and saving stop at once; the worker then closes the game.
        renewalHold = true;
        keys.set(0);
        OrdinarySaveSession current = saves;
        if (current != null) current.suspend();
        worker.post(() -> {
            try {
                credentialScope.reset(retiredAccount, retiredProfile);
                ServiceSaveProtocol.require(!closed && !parked);
                epoch++;
                // Marking the run failed stops further Nuzlocke synchronization for the retired
                // profile.
                nuzlockeFailed = true;
                clockRunning = false;
                freeInput = false;
                // A renewal still waiting on its barrier is failed, so its caller does not wait
                // forever.
                if (renewalBarrier != null && !renewalBarrier.isDone()) {
                    renewalBarrier.completeExceptionally(new IOException("Profile was reset."));
                }
                // home(true) tears the whole host down.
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
     * A newly bound listener receives the last known state straight away instead of waiting for
     * the next change.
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
     * Only the current listener may detach; it is first treated as backgrounded so network work
     * and the native game pause.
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
     * A normal status clears any expiry left by a brief one.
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
     * The expiry is set after status() because status() resets it; a status posted at 10 000 ms
     * expires at 12 000 ms.
     */
    private void briefStatus(String value) {
        status(value);
        statusExpiresAt = SystemClock.elapsedRealtime() + 2_000L;
    }

    /**
     * Network gates close on the calling thread so traffic stops before the posted worker teardown
     * runs.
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
                // The same tick instance is always posted, which lets removeCallbacks cancel every
                // pending tick.
                worker.removeCallbacks(tick);
                clockRunning = false;
                freeInput = false;
                output.pause();
                if (owner != 0) {
                    KoloProfileNative.admit(owner, generation, false);
                    if (joined.profile.nuzlocke) {
                        pauseNuzlocke(() -> {});
                    } else {
                        // Unless the fence is set or the native state is 5, a failed background
                        // save leaves a warning and the game is kept open.
                        if (!ferryDepartureFence
                                && KoloProfileNative.state(owner, generation) != 5
                                && !KoloProfileNative.backgroundSave(owner, generation,
                                        System.nanoTime())) {
                            status("A native SAVE still needs recovery. Keep this game open.");
                        }
                        retainMailbox();
                    }
                }
                tradeNative.suspended();
                tradeNative.poll();
                needsBinding = true;
            } else {
                needsBinding = true;
                menuOpen = false;
                pump();
            }
        });
    }

    CompletableFuture<Boolean> prepareBattle(Listener value) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        keys.set(0);
        worker.post(() -> {
            // A battle already held by an earlier preparation reports success again without
            // another save.
            if (battleHolding) {
                result.complete(true);
                return;
            }
            try {
                // Battle preparation needs a foreground, admitted, save-ready game with no trade,
                // ferry, recovery, home request or other preparation pending.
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
                // After 60 s the request fails, but only if this same future is still the pending
                // one, so a finished or replaced preparation is untouched.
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

    void requestHome(Listener value) {
        if (listener != value) return;
        keys.set(0);
        worker.post(() -> {
            // Leaving is refused while Nuzlocke jobs run or the run failed or ended, while a ferry
            // is in progress, and while a trade is open, in that order.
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
            // Without a native game there is nothing to save, so the host closes at once.
            if (owner == 0) {
                home(true);
                return;
            }
            // Leaving only closes the game once a save can be made first.
            if (!joined.valid(login, AccountTransport.now())
                    || saves == null
                    || !(saves.admitted() || saves.freshIntroAllowed()
                    || (savePlay() && saves.playable())) || KoloProfileNative.state(
                            owner, generation) == 5) {
                home(false);
                return;
            }
            // When the game saves during play, the pump performs the save; otherwise the current
            // frame is recorded and a native save is requested.
            homeRequested = true;
            menuOpen = false;
            homeSaveCompleted = false;
            homeAfterSave = savePlay();
            if (homeAfterSave) {
                status("Saving your game before leaving…");
                pump();
                return;
            }
            try {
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
     * With saved false only a status is shown and the game keeps running; with saved true the host
     * closes for good and cannot be reused.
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
            // Both flags are set so every posted task that checks closed or parked returns early.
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
            // Closing the Nuzlocke owner is queued before files.shutdown(), so the close still
            // runs after shutdown while later submissions are refused.
            if (retired != null) files.execute(retired::close);
            files.shutdown();
            // quitSafely lets messages already due run before the worker thread ends.
            thread.quitSafely();
        }
    }

    /**
     * Clears keys, stops the clock and pauses output and the native game, so a failed or busy run
     * cannot advance.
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
     * Only exception class names, a known set of failure codes and the top three frames are
     * logged; messages are never included.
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

    private void failNuzlocke() {
        nuzlockeFailed = true;
        holdNuzlockeInput();
        status(nuzlockeEnded
                ? "Finishing this Nuzlocke run’s saved progress…"
                : "Recovering Nuzlocke progress…");
        // Recovery is posted once; while one is running, further failures only update the status.
        if (!nuzlockeRecovering && nuzlocke != null && owner != 0) {
            worker.post(this::recoverNuzlocke);
        }
    }

    interface Listener {
        void status(String value);

        void presentation(boolean connected, boolean playing, boolean fullscreen);

        void trade(AndroidTradeSession.View value);

        default void socialExchange(AndroidSocialExchangeOverlay.State value) {}

        default void chat(PresenceSession.ChatView value) {
        }

        default void ferry(AndroidFerryPresentation value) {
        }

        default void followerTalk(AndroidFollowerTalk value) {
        }

        default void battleChallenge(String challengingTrainer) {
        }

        default void instruction(String value) {
        }

        void home(boolean confirmed);
    }
}
