package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ProfileGameHost {
    private final Context context;
    private final Handler worker;
    private final ProfileSurfaceOutput output;
    private final ExecutorService files = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "kolo-profile-save"));
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private final AccountRequestGate regionalGate = new AccountRequestGate();
    private final RegionalManifestClient regionalClient = new RegionalManifestClient();
    final AtomicInteger keys = new AtomicInteger();
    final FerryArrivalRecord ferryArrival;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;
    private long owner;
    private RegionalPolicyHost regionalPolicyHost;
    boolean hasRegionalTravelHistory;
    private boolean regionalRequest;
    private long regionalRetryAt;
    private volatile long epoch;

    private String retainedDelivery;
    private boolean worldRemote, worldActive, worldFailed;
    private PresenceSession worldPresence;
    private byte[] worldRoster;
    private long worldScope;
    private volatile boolean foreground, parked, closed;
    private volatile boolean renewalHold;
    private boolean clockRunning;
    private boolean freeInput;
    private boolean needsBinding = true;
    private boolean hasDisplayedAdventure;
    private volatile ServiceSaveProtocol.Receipt head;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    private OrdinarySaveSession.Recovery recovery;
    private volatile OrdinarySaveSession saves;
    private volatile PresenceSession presence;
    private OkHttpPresenceSocket presenceSocket;
    private AndroidTradeSession tradeSession;
    private int jobs;
    private int tradeJobs;
    private boolean socialExchangeFence;
    private boolean lcColdEntryArmed;
    private boolean ferryArrivalRulesInstalled;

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
            // Already loaded and accepted by the native side, so nothing is reloaded.
            if (head != null && head.same(receipt)
                    && receipt.digest.equals(nativeStatus().get("accepted_digest")))
                return CompletableFuture.completedFuture(null);
            Map<String, Object> value = nativeStatus();
            // Cold means the native side has neither unsaved progress nor a write in flight.
            boolean cold = !Boolean.TRUE.equals(value.get("unsaved_progress"))
                    && !Boolean.TRUE.equals(value.get("write_started"));
            // A restore needs either the trade native owned with no delivery pending, or a cold
            // instance.
            ServiceSaveProtocol.require((tradeNative.owned() && !tradeNative.delivery()) || cold);
            // The receipt must extend the current head exactly: same campaign and lineage, based
            // on head's revision and digest.
            ServiceSaveProtocol.require(head != null && (receipt.campaign.equals(head.campaign)
                    && receipt.lineage.equals(head.lineage)
                    && receipt.baseRevision == head.revision
                    && receipt.baseDigest.equals(head.digest)));
            // A supplied image must be exactly 131072 bytes and hash to the receipt digest.
            if (exact != null) ServiceSaveProtocol.require(exact.length == 131072
                    && SaveBootstrapProtocol.sha(exact).equals(receipt.digest));

            // Input, clock and emulation stop before the off-thread load so no frames advance
            // against the state about to be replaced.
            keys.set(0);
            clockRunning = false;
            freeInput = false;
            KoloProfileNative.pause(owner, generation, System.nanoTime());
            output.pause();
            // Copied so the zeroing in the finally block never touches the caller's array.
            byte[] supplied = exact == null ? null : exact.clone();
            // Counted until the worker callback runs, whether the load succeeds or fails.
            tradeJobs++;
            files.execute(() -> {
                byte[] image = supplied;
                byte[] rom = null, art = null;
                Exception failure = null;
                try {
                    if (image == null) {
                        // A private gate, active only for this download.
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
                    // Follower art is optional; an IOException leaves it null and the restore
                    // continues.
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
                        // Any change to trade scope, owner or generation while the files thread
                        // ran makes this restore stale, so it fails instead of replacing a
                        // different instance.
                        ServiceSaveProtocol.require(scope.equals(tradeScope()) && owner == oldOwner
                                && generation == oldGeneration);
                        // Fresh non-zero generation, distinct from the one being replaced.
                        do { next = new SecureRandom().nextLong() & Long.MAX_VALUE; }
                        while (next == 0 || next == oldGeneration);
                        created = createNative(source, loaded, selected.profile.rom,
                                receipt.digest, receipt.lineage, receipt.counter, next);
                        ServiceSaveProtocol.require(created != 0);
                        // The new instance must report the new generation, the receipt digest and
                        // phase 0 before the old one is destroyed.
                        Map<String, Object> nativeValue = ServiceSaveProtocol.object(
                                KoloProfileNative.statusMetadata(created, next),
                                4096);
                        ServiceSaveProtocol.require(number(nativeValue, "generation") == next
                                && receipt.digest.equals(nativeValue.get("accepted_digest"))
                                && number(nativeValue, "phase") == 0);
                        if (pack != null)
                            KoloProfileNative.setFollowerArt(created, next, pack);
                        // Old sessions are torn down only after the new instance passed its
                        // checks, so any failure above leaves the running game untouched.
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
                        // Cleared once adopted so the finally block does not destroy the instance
                        // that is now owned.
                        created = 0;
                        tradeNative.reset();
                        output.generation(next);
                        // Bumping epoch makes regionalReplyCurrent reject any regional reply
                        // captured against the replaced instance.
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
                        // Reached with a non-zero handle only when creation succeeded but a later
                        // check or step threw; the half-built instance is discarded.
                        if (created != 0) KoloProfileNative.destroy(created, next);
                        // Buffers are zeroed on every path, success or failure; loaded is the
                        // clone or the downloaded copy, never the caller's array.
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

    private boolean lcBoundaryRequired() {
        return "7acf9d4c14b570a375402cb4dd2619f910a8a45b".equals(joined.profile.rom);
    }

    private boolean regionalRequired() {
        return lcBoundaryRequired() || hasRegionalTravelHistory
                || ferryArrival != null
                || (joined.profile.regionRevision > 1L
                && !joined.profile.region.test());
    }

    private boolean lcColdEntryPending() {
        return lcBoundaryRequired() && head != null && !lcColdEntryArmed;
    }

    private boolean lcArrivalMustFinish() {
        return lcColdEntryPending() && ferryArrival != null && !ferryArrivalRulesInstalled;
    }

    private boolean regionalGameplayReady() {
        if (lcColdEntryPending()) return false;
        // Without a regional requirement only the ferry arrival gate applies.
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

    private boolean regionalReplyCurrent(long captured, long nativeOwner,
            long nativeGeneration, AccountProtocol.Joined selected,
            AccountProtocol.Login account, ServiceSaveProtocol.Receipt base) {
        try {
            // A reply applies only while foreground, not parked, closed or held, and when epoch,
            // native handle, account, login and head all match the captured values.
            return !closed && !parked && foreground && !renewalHold
                    && epoch == captured && owner == nativeOwner && generation == nativeGeneration
                    && joined == selected && login == account && head != null && head.same(base)
                    && selected.valid(account, AccountTransport.now());
        } catch (IOException invalid) { return false; }
    }

    private void fetchRegionalManifest() throws IOException {
        // One request at a time, none while other jobs run, and none before the retry delay ends.
        if (regionalRequest || jobs != 0
                || SystemClock.elapsedRealtime() < regionalRetryAt) return;
        // Input is held for the whole request so play cannot continue under rules that may be
        // replaced.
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
                // The PC registration runs before the manifest fetch and is always cancelled
                // afterwards.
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
                // Cleared even for stale replies so a later fetch is not blocked.
                jobs--;
                regionalRequest = false;
                try {
                    // A stale reply is dropped without setting a retry delay.
                    if (!regionalReplyCurrent(captured, nativeOwner, nativeGeneration, selected, account, base)) return;
                    if (error != null) throw error;
                    ServiceSaveProtocol.require(KoloProfileNative.state(owner, generation) == 1);
                    // Paused again right before reading metadata so the frame passed to install
                    // does not move.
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
                    // Failures back off 3 seconds; fetchRegionalManifest returns early until then.
                    regionalRetryAt = SystemClock.elapsedRealtime() + 3_000L;
                    status("Region rules could not be confirmed yet. Your game is kept open for retry.");
                } finally {
                    // The reply is closed on every path, including stale and failed ones.
                    if (returned != null) returned.close();
                    pump();
                }
            });
        });
    }

}
