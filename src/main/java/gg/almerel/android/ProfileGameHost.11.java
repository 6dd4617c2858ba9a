package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ProfileGameHost {
    interface Reply<T> { void apply(T value) throws Exception; }

    private interface Work<T> { T run() throws Exception; }

    private static final class TerminalPrepared implements AutoCloseable {
        final TerminalSaveRecovery.Snapshot snapshot;
        final byte[] rom;
        final byte[] art;

        TerminalPrepared(TerminalSaveRecovery.Snapshot value, byte[] image, byte[] cover) {
            snapshot = value;
            rom = image;
            art = cover;
        }

        @Override
        public void close() {
            // The snapshot is closed first, then the ROM and cover bytes are zeroed. The cover may
            // be null.
            snapshot.close();
            Arrays.fill(rom, (byte) 0);
            if (art != null) Arrays.fill(art, (byte) 0);
        }
    }

    private final class TradeHost implements ProfileTradeCoordinator.Host, ProfileTradeNativeHost.Access {
        @Override
        public void diagnosticFailure(Throwable failure) {
            // Diagnostics are logged only in debug builds of the validation package or against the
            // validation endpoint.
            if (!BuildConfig.DEBUG || (!context.getPackageName()
                    .equals("gg.almerel.android.foundation.ferrynativevalidation") && !KoloEndpoints.validation())) return;
            StringBuilder value = new StringBuilder(failure.getClass().getSimpleName());
            if (failure instanceof IOException && failure.getMessage() != null) {
                // IOException messages are cut to 160 characters.
                value.append(" (").append(failure.getMessage().length() > 160
                        ? failure.getMessage().substring(0, 160) : failure.getMessage()).append(")");
            }
            if (failure instanceof ProfileTradeCoordinator.NativeRefusal) {
                String reason = ((ProfileTradeCoordinator.NativeRefusal) failure).reason;
                // A refusal reason is appended only when it is 1 to 64 ASCII letters.
                if (reason.matches("[A-Za-z]{1,64}")) value.append(":").append(reason);
            }
            StackTraceElement[] frames = failure.getStackTrace();
            // At most six stack frames are logged.
            for (int i = 0; i < Math.min(6, frames.length); i++) {
                value.append(" ").append(frames[i].getClassName()).append(".")
                        .append(frames[i].getMethodName()).append(":").append(frames[i].getLineNumber());
            }
            Log.i("KoloTradeQA", value.toString());
        }

        @Override
        public void serial(Runnable action) { worker.post(action); }

        @Override
        public void io(Runnable action) {
            // The count rises on the caller's side and falls back on the worker, even if the
            // action throws. Every finished job is followed by a pump.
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

        @Override
        public boolean admitted() {
            // An ordinary save must be admitted, bound, out of recovery and free of save jobs
            // before trade may proceed.
            return saves != null && !needsBinding && recovery == null && jobs == 0 && saves.admitted();
        }

        @Override
        public int phase() {
            // -1 means no native owner. Otherwise it is the native state for this generation.
            return owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
        }

        @Override
        public byte[] status() { return KoloProfileNative.tradeStatus(owner, generation); }

        @Override
        public ProfileTradeCoordinator.Live capture() throws IOException {
            AndroidTradeSession.Scope scope = tradeScope();
            // A scope and a head are both required. The lease is null when there is no save
            // session.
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
            // With no presence session, the list is empty. Otherwise peers are filtered by
            // CrossRegionTrade against this profile's game.
            if (presence == null) return values;
            for (PresenceProtocol.Peer p : CrossRegionTrade.tradePeers(presence.allPeers(), joined.profile.rom)) {
                values.add(new ProfileTradeCoordinator.Nearby(new AndroidTradeSession.Peer(
                        p.id, p.name, p.nuzlocke, p.money), p.position.party, p.position.partyDetails));
            }
            return values;
        }

        @Override
        public CompletableFuture<ProfileTradeCoordinator.Baseline> baseline(String token, boolean successor) {
            // Held keys and the menu are cleared before the native baseline is requested. The
            // result becomes the held baseline that later steps compare by identity.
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
                // A null result keeps the baseline already held.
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
                // The baseline must be the exact instance last stored in heldNativeBaseline and
                // must match the current generation and head. A stale baseline is refused.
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
                // The image is accepted only when it is 131072 bytes and its sha equals the
                // receipt digest. Only then is native recovery asked for a baseline.
                ServiceSaveProtocol.require(owner != 0 && head != null && receipt.same(head)
                        && image.length == 131072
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
            // With no native owner, only the scope, keys and trade host are reset. The clock,
            // output and mailbox are left as they are.
            if (owner != 0) {
                KoloProfileNative.pause(owner, generation, System.nanoTime());
                clockRunning = false;
                output.pause();
                retainMailbox();
            }
        }

        @Override
        public byte[] command(String operation, String token, ServiceSaveProtocol.Receipt receipt,
                ServiceLedgerTradeWire.Verified pending, String digest) throws IOException {
            switch (operation) {
                case "begin":
                    // Beginning a trade requires regional gameplay to be ready.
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
                // Any other operation name is refused with an IOException.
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

        @Override
        public void collected(ServiceSaveProtocol.Receipt receipt) throws IOException {
            receipt.bind(joined);
            // The receipt is bound to the join and must match native's accepted digest before it
            // replaces head.
            ServiceSaveProtocol.require(receipt.digest.equals(nativeStatus().get("accepted_digest")));
            head = receipt;
            coldLoadedReceipt = null;
            acknowledgedMailbox = null;
            recovery = null;
            retainedDelivery = null;
            // The previous session is retired before a new one is opened on the collected receipt.
            // The new session starts bound.
            if (saves != null) saves.retire();
            saves = new OrdinarySaveSession(context.getNoBackupFilesDir(), joined, login, generation, false, receipt);
            needsBinding = false;
        }

        @Override
        public void released() {
            heldNativeBaseline = null;
            clockRunning = false;
            freeInput = false;
            output.pause();
            keys.set(0);
            retainedDelivery = null;
            retryAt = 0;
            // The confirmation appears only when head came from a trade delivery. Otherwise the
            // status is cleared.
            if (head != null && "trade-delivery".equals(head.purpose)) briefStatus("Trade saved and synchronized.");
            else status("");
        }

        @Override
        public void wake() { worker.post(ProfileGameHost.this::pump); }
    }

    private final Context context;
    private final Handler worker;
    private final ProfileSurfaceOutput output;
    private final ExecutorService files = Executors.newSingleThreadExecutor(r -> new Thread(r, "kolo-profile-save"));
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private ProfileTradeCoordinator tradeCoordinator;
    private long tradeCredentialRevision = 1;
    private long lastWorldAt;
    private long owner;
    private boolean clockRunning;
    private boolean freeInput;
    private volatile boolean closed;
    private volatile boolean foreground;
    private volatile boolean followerEnabled;
    private volatile boolean ferryDepartureFence;
    private volatile PresenceSession presence;
    private volatile OrdinarySaveSession saves;
    private volatile ServiceSaveProtocol.Receipt head;
    private volatile AccountProtocol.Login login;
    volatile AccountProtocol.Joined joined;
    volatile long generation;
    private boolean needsBinding = true;
    private OrdinarySaveSession.Recovery recovery;
    private int jobs;
    private AndroidTradeSession.Scope tradeOwnerScope;
    private ProfileTradeCoordinator.Baseline heldNativeBaseline;
    private int tradeJobs;
    private ProfileNuzlockeOwner nuzlocke;
    private boolean nuzlockeBusy;
    private boolean nuzlockeFailed;
    private boolean nuzlockeEnded;
    private boolean nuzlockeColdQuarantine;
    final AtomicInteger keys = new AtomicInteger();
    private boolean menuOpen;
    private boolean chatOpen;
    private boolean homeRequested;
    private boolean battleHolding;
    private CompletableFuture<Boolean> battlePreparing;
    private volatile FerryHold ferry;
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private String retainedDelivery;
    private long retryAt;

    private void runTick() {
        if (closed || !foreground) return;
        // Nuzlocke runs freeze the game while their owner is busy, has failed or has ended. Only
        // pump runs.
        if (joined.profile.nuzlocke && (nuzlockeBusy || nuzlockeFailed || nuzlockeEnded)) {
            pump();
            return;
        }
        // While the ferry departure fence is raised, the game does not step. Only pump runs.
        if (ferryDepartureFence) {
            pump();
            return;
        }
        try {
        if (owner != 0 && clockRunning) {
            // The game runs live under an admitted ordinary save or a controlled trade,
            // or advances its cold entry before either is available.
            boolean ordinary = ordinaryAdmitted() && !tradeNative.delivery();
            // Trade stepping is considered only when no ordinary save is admitted, and it needs
            // the same save gates as admitted() plus native control and a live scope.
            boolean trade = !ordinary && saves != null && !needsBinding && recovery == null && jobs == 0
                    && tradeNative.controlled() && tradeScope() != null;
            // State 0 is the cold entry. It may advance without an ordinary save or a trade, but
            // never during recovery or before binding.
            boolean coldEntry = KoloProfileNative.state(owner, generation) == 0
                    && recovery == null && !needsBinding
                    && (!lcColdEntryPending() || lcArrivalMustFinish()
                    || tradeCoordinator != null && tradeCoordinator.nativeEntryRequiredForRecovery());
            // An expired join stops stepping even when a mode is eligible.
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
            // An intercepted A press returns from the whole method. That tick then skips the game
            // step, the presence publish, tradeNative.poll and pump.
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
            // The game gets no keys while any menu, battle, chat, home, ferry or trade overlay is
            // up, or while the trade host owns the native side.
            int pad = menuOpen || battleHolding || battlePreparing != null
                    || chatOpen || homeRequested || ferry != null || tradeVisible()
                    || tradeNative.owned()
                    ? 0 : NuzlockeColdEntryPolicy.keys(nuzlockeColdQuarantine, keys.get());
            frames = KoloProfileNative.step(owner, generation, System.nanoTime(), pad);
        }
            // A negative frame count means native refused to continue. It is raised as an
            // IOException so the catch below hands it to hold.
            if (frames < 0) throw new IOException("Native game could not continue safely.");
            if (frames > 0) output.frame(owner, generation, System.nanoTime());
        }
        long now = SystemClock.elapsedRealtime();
        // Presence is published at most once every 100 ms of elapsed realtime. While regional
        // gameplay is not ready, the world is sent as null.
        if (owner != 0 && presence != null && now - lastWorldAt >= 100L) {
            lastWorldAt = now;
            byte[] native_world = regionalGameplayReady()
                    ? KoloProfileNative.worldMetadata(owner, generation) : null;
            PresenceProtocol.Position world = native_world == null
                    ? null : PresenceProtocol.Position.nativeWorld(native_world);
            presence.publish(world == null ? null : world.follower(followerEnabled()));
        }
        } catch (IOException | RuntimeException | LinkageError failure) {
            // hold takes an Exception, so a LinkageError, such as a missing native library, is
            // wrapped in an IOException. After any caught failure, tradeNative.poll and pump still
            // run.
            hold(failure instanceof Exception ? (Exception) failure
                    : new IOException("Native runtime unavailable."));
        }
        tradeNative.poll();
        pump();
    }
}
