package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ProfileGameHost {
    /**
     * 120 000 ms, or two minutes. It sets both the preparation timeout and each hold's deadline.
     */
    private static final long FERRY_FENCE_MS = 120_000L;
    private volatile FerryHold ferry;
    private volatile AndroidFerryPresentation ferryView;
    private AndroidFerryTicket ferryTicketUI;
    private FerrySourcePreparation.Accepted ferrySettlement;
    private FerrySourcePreparation.Scope ferrySettlementScope;
    private volatile boolean ferryDepartureFence;

    /**
     * One preparation attempt. Callbacks compare this object with the ferry field to tell whether
     * they are stale.
     */
    private final class FerryHold {
        final FerrySourcePreparation.Scope scope;
        final CompletableFuture<FerrySourcePreparation.Prepared> result;
        final FerrySourceTransport transport = new FerrySourceTransport();
        final long deadline = SystemClock.elapsedRealtime() + FERRY_FENCE_MS;
        CompletableFuture<FerrySourcePreparation.Accepted> saving;
        volatile FerryDepartureClient departureClient;
        FerrySourcePreparation.Prepared prepared;
        FerrySourcePreparation.Accepted accepted;
        AccountProtocol.Region destination;
        FerryDepartureCoordinator departure;
        boolean retain;
        FerryHold(FerrySourcePreparation.Scope scope,
                  CompletableFuture<FerrySourcePreparation.Prepared> result) {
            this.scope = scope;
            this.result = result;
        }
    }

    private interface Work<T> { T run() throws Exception; }

    interface Listener {
        void presentation(boolean returnRequested, boolean turbo, boolean menu);
        void status(String message);
        void trade(AndroidTradeSession.View view);
        void home(boolean returned);
        default void instruction(String text) {}
        default void chat(PresenceSession.ChatView view) {}
        default void ferry(AndroidFerryPresentation view) {}
        default void battleChallenge(String challengeToken) {}
        default void followerTalk(AndroidFollowerTalk view) {}
        default void socialExchange(AndroidSocialExchangeOverlay.State state) {}
    }

    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Handler worker;
    private final ExecutorService files =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "kolo-profile-save"));
    private final ProfileCredentialScope credentialScope;
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private long tradeCredentialRevision = 1L;
    private boolean needsBinding = true;

    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    final AtomicInteger keys = new AtomicInteger();
    private volatile OrdinarySaveSession saves;
    private volatile boolean foreground;
    private OrdinarySaveSession.Recovery recovery;
    private volatile PresenceSession presence;
    private ProfileNuzlockeOwner nuzlocke;
    private volatile ServiceSaveProtocol.Receipt head;
    private volatile Listener listener;
    private int jobs;
    private int tradeJobs;
    private long owner;
    volatile long generation;
    private volatile long epoch;
    private volatile boolean closed;
    private volatile boolean parked;
    private volatile boolean renewalHold;
    private boolean homeRequested;
    private boolean menuOpen;
    private boolean chatOpen;
    private boolean prepared;

    void ferryAction(Listener caller, long token, long revision,
                    AndroidFerryPresentation.Action action,
                     AccountProtocol.Region destination) {
        if (listener != caller) return;
        keys.set(0);
        worker.post(() -> {
            AndroidFerryPresentation view = ferryView;
            boolean current;
            try {
                // The action must match the ticket and revision of the view now on screen, so a
                // tap on a view that has since been replaced fails.
                current = ferryClerkEnabled() && view != null &&
                        view.ticket == token && view.revision == revision &&
                        view.allows(action, destination) &&
                        ferryTicketCurrent(view.page == AndroidFerryPresentation.Page.INTERACTION ||
                                view.page == AndroidFerryPresentation.Page.DESTINATIONS);
                ServiceSaveProtocol.require(current);
                switch (action) {
            case TRANSPORT -> publishFerry(
                    AndroidFerryPresentation.Page.DESTINATIONS,
                    ferryTicketUI.region()
                            ? "Choose a region. The next screen shows what travels and what stays before you board."
                            : "Choose a region. Travel is free during testing.", null, true);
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
                // Region tickets skip source preparation entirely and hand the request to the
                // region flow before going home.
                if (ferryTicketUI.region()) {
                    clearFerryView();
                    RegionFerryFlow.request(owningAccount(), profileID(), destination);
                    pump();
                    requestHome(caller);
                    break;
                }
                publishFerry(AndroidFerryPresentation.Page.PREPARING,
                        "Saving and preparing your journey…", destination, false);
                // The native ferry ticket is released before the save starts.
                KoloProfileNative.releaseFerryTicket(owner, generation, token);
                prepareFerryDeparture(caller, destination).whenComplete((response, error) -> {
                    worker.post(() -> {
                        // A result for a ticket that is no longer shown is ignored.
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
                // With no departure coordinator there is nothing to abandon, so the view just
                // closes. Otherwise abandon must succeed first.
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
                // A retry only clears the view when no hold and no departure fence remain.
                if (ferry == null && !ferryDepartureFence) {
                    clearFerryView();
                    briefStatus("Press A beside Ferry Transport to try again.");
                    pump();
                }
            }
                }
            } catch (IOException | RuntimeException e) {
                // A failure leaves the view up while a hold or departure fence is active, so the
                // player is not dropped out during travel.
                if (!ferryDepartureFence && ferry == null) {
                    clearFerryView(); pump();
                }
            }
        });
    }

    /**
     * With admitted false, regional readiness and save admission are not required. This lets the
     * settlement check run outside an admitted session.
     */
    private FerrySourcePreparation.Scope ferryScope(boolean admitted) throws IOException {
        ServiceSaveProtocol.require(
                (!admitted || regionalGameplayReady()) && !closed && !parked && foreground &&
                        !renewalHold && !needsBinding && recovery == null &&
                        owner != 0L && head != null && saves != null && presence != null &&
                        presence.permit() != null && (!admitted || saves.admitted()) &&
                        !savePlay() && !tradeVisible() && !tradeNative.owned() &&
                        tradeOrdinaryAllowed() && !homeRequested);
        Map<String, Object> nativeState = nativeStatus();
        // The native generation and the credential scope must match the joined profile and login.
        // A scope captured across a profile or region-revision change is rejected.
        ServiceSaveProtocol.require(
                number(nativeState, "generation") == generation &&
                        credentialScope.parentAccount.equals(login.account) &&
                        credentialScope.profile.equals(joined.profile.id) &&
                        credentialScope.rom.equals(joined.profile.rom) &&
                        credentialScope.regionRevision == joined.profile.regionRevision);
        return new FerrySourcePreparation.Scope(joined, login, owner, generation, epoch,
                tradeCredentialRevision, presence.connectionRevision(),
                number(nativeState, "frame"), head);
    }

    CompletableFuture<FerrySourcePreparation.Prepared> prepareFerrySource(Listener caller) {
        return prepareFerrySource(caller, false);
    }

    private CompletableFuture<FerrySourcePreparation.Prepared> prepareFerrySource(
            Listener caller, boolean integrateTravel) {
        CompletableFuture<FerrySourcePreparation.Prepared> result = new CompletableFuture<>();
        worker.post(() -> {
            try {
                // Only one hold exists at a time. Preparation also needs no pending jobs, no open
                // menu or chat, native state 1 and a save the native side reports ready.
                ServiceSaveProtocol.require(listener == caller && !ferryDepartureFence &&
                        ferry == null && jobs == 0 && tradeJobs == 0 && !menuOpen && !chatOpen &&
                        KoloProfileNative.state(owner, generation) == 1 &&
                        Boolean.TRUE.equals(nativeStatus().get("save_ready")));
                FerryHold hold = new FerryHold(ferryScope(true), result);
                hold.retain = integrateTravel;
                ferry = hold;
                keys.set(0);
                silenceReader();
                FerrySourcePreparation.prepare(hold.scope, new FerrySourcePreparation.Port() {
                    @Override public FerrySourcePreparation.Scope current() throws IOException {
                        // Every step of the preparation checks again that this hold is still the
                        // installed one and that the caller has not cancelled.
                        ServiceSaveProtocol.require(ferry == hold && !result.isCancelled());
                        return ferryScope(true);
                    }
                    @Override public CompletableFuture<Boolean> capability() {
                        // The login and region are read on the worker before the work moves to the
                        // files thread.
                        AccountProtocol.Login owner = login;
                        AccountProtocol.Region region = joined.profile.region;
                        return ferryIO(hold, () -> {
                            boolean enabled = hold.transport.enabled(owner);
                            if (enabled) java.util.Arrays.fill(new GameFileRequirements(context.getFilesDir())
                                    .regionROM(region), (byte) 0);
                            return enabled;
                        });
                    }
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
                        AccountProtocol.Login owner = login;
                        return ferryIO(hold, () -> hold.transport.register(idempotencyKey, scope,
                                accepted, owner));
                    }
                }).whenComplete((value, error) -> {
                    // Any callback for a hold that was cancelled or replaced is dropped here, so
                    // it cannot publish status or complete a newer attempt.
                    if (ferry != hold) return;
                    hold.transport.cancel();
                    String message;
                    if (error == null) {
                        // A retained hold stays installed so prepareFerryDeparture can pick it up.
                        // It is still covered by the 120 s timeout posted below.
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
                // Fires once, 120 000 ms after preparation starts. It cancels only if this same
                // hold is still installed, including a retained one waiting for departure.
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

    private <T> CompletableFuture<T> ferryIO(FerryHold hold, Work<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        files.execute(() -> {
            T value = null; Exception error = null;
            try {
                // Checked before starting, so no file or network work begins for a hold that has
                // already been replaced or cancelled.
                if (ferry != hold || !foreground) throw new IOException("Ferry owner retired.");
                value = work.run();
            } catch (Exception e) { error = e; }
            T complete = value; Exception failure = error;
            worker.post(() -> {
                // Checked again after the work, on the worker. A hold replaced or a trip to the
                // background while the file thread ran turns even a successful result into "owner
                // retired".
                if (ferry == hold && foreground) {
                    if (failure == null) result.complete(complete);
                    else result.completeExceptionally(failure);
                } else result.completeExceptionally(new IOException("Ferry owner retired."));
            });
        });
        return result;
    }

    private void cancelFerry(Exception error) {
        FerryHold hold = ferry;
        if (hold == null) return;
        // The field is cleared first, so every pending callback sees a mismatched hold and exits.
        // Calling this again with no hold does nothing.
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

    CompletableFuture<FerryDepartureProtocol.Response> prepareFerryDeparture(
            Listener caller, AccountProtocol.Region destination) {
        return prepareFerrySource(caller, true).thenCompose(prepared -> {
            FerryHold hold = ferry;
            // The hold must still hold this exact Prepared object, so a departure is never quoted
            // against a hold that was cancelled and restarted.
            if (hold == null || hold.prepared != prepared)
                return FerrySourcePreparation.failed(new IOException("Ferry owner retired."));
            hold.destination = destination;
            AccountProtocol.Login account = login;
            return ferryIO(hold, () -> {
                FerryDepartureJournal journal = new FerryDepartureJournal(
                        context.getNoBackupFilesDir(),
                        KoloEndpoints.https("https://service.example/kolo/v2/ferry"),
                        account.account, joined.profile.id);
                FerryDepartureClient client = new FerryDepartureClient(region ->
                        new GameFileRequirements(context.getFilesDir()).regionROM(region));
                hold.departureClient = client;
                FerryDepartureCoordinator.Owner ownerApi = new FerryDepartureCoordinator.Owner() {
                    @Override public FerrySourcePreparation.Scope freeze(
                            FerrySourcePreparation.Prepared value) throws IOException {
                        java.util.Arrays.fill(new GameFileRequirements(context.getFilesDir())
                                .regionROM(joined.profile.region), (byte) 0);
                        // Called from the files thread and answered on the worker. It requires
                        // that the hold still holds this Prepared and that no departure fence is
                        // up.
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
                    @Override public void fenceRecovery(String recoveredAccount,
                                                        String profileID)
                            throws IOException { throw new IOException(
                                "Recovery must use the stopped character lobby."); }
                    @Override public void releaseUnsent() throws IOException {
                        ferryOnWorker(() -> {
                            // While the departure fence is up the hold is kept. Otherwise it is
                            // dropped only if it is still the installed one.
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
                // A failed quote releases the hold only if it has not already been replaced.
                if (error != null && ferry == hold)
                    cancelFerry(new IOException("Ferry preparation could not be confirmed."));
            });
        });
    }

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
            // The fence goes up before any departure I/O starts, so that EXIT, RETRY, a new
            // preparation and releaseUnsent are all refused from here on.
            ferryDepartureFence = true; keys.set(0); pump();
            files.execute(() -> {
                FerryDepartureProtocol.Response response = null;
                Exception failure = null; byte[] rom = null;
                try {
                    // The destination ROM bytes are zeroed in the finally below, so they are
                    // cleared even when begin or cleanClose throws.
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
                            KoloEndpoints.https("https://service.example/kolo/v2/ferry"),
                            account.account, joined.profile.id);
                    FerryDepartureJournal.State state = journal.load();
                    // Only a begin that the journal recorded as fenced is handed on, so character
                    // selection can continue that saved operation. A journal that cannot be read
                    // just means no continuation.
                    if (state.begin != null && state.fenced())
                        retainedOperation = state.begin.operation;
                } catch (IOException ignored) { }
                String continuationAccount = account.account;
                String continuationProfile = hold.scope.profile;
                String continuationOperation = retainedOperation;
                FerryDepartureProtocol.Response completed = response;
                Exception error = failure;
                worker.post(() -> {
                    // Whether the departure succeeded or failed, the hold is torn down and the
                    // player is sent home; recovery goes through the saved journal, not this
                    // screen.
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
                    home(true);
                });
            });
        });
        return result;
    }

    CompletableFuture<Void> abandonFerryDeparture(Listener caller) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        worker.post(() -> {
            FerryHold hold = ferry;
            // Abandoning is refused once the departure fence is up; only an unfenced hold with a
            // coordinator can be abandoned.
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

    private <T> T ferryOnWorker(Work<T> action) throws IOException {
        // The bridge posts the action to the worker and waits for it, so a call from the worker
        // itself would wait on its own looper. Callers must be on the files thread, waiting at
        // most 15 000 ms.
        if (Looper.myLooper() == worker.getLooper())
            throw new IOException("Ferry I/O must stay off the native worker.");
        return FerryWorkerBridge.call(worker::post, action::run, 15_000L);
    }

    private boolean ferrySaving() {
        // True only while a save requested for the current hold is still pending.
        return ferry != null && ferry.saving != null && !ferry.saving.isDone();
    }

    private boolean ferrySettlementAllowsAdvance() {
        // Without an accepted settlement the answer is false, and any I/O failure while checking
        // also counts as false.
        if (ferrySettlement == null) return false;
        try {
            return FerrySourceReadiness.settle(ferrySettlementScope, ferryScope(false),
                    ferrySettlement, AccountJson.string(nativeStatus(), "accepted_digest"),
                    KoloProfileNative.state(owner, generation));
        } catch (IOException error) { return false; }
    }
}
