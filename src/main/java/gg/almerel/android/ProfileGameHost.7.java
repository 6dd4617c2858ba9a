package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one native profile handle per generation; zero means none. Save files are written on a
 * single file thread, results return through the worker handler, and listener calls run on the
 * main looper.
 */
final class ProfileGameHost {
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    private boolean battleHolding;
    private CompletableFuture<Boolean> battlePreparing;
    private boolean chatOpen;
    private boolean clockRunning;
    private volatile boolean closed;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private volatile AndroidTradeSession.Scope currentTradeScope;
    private volatile FerryHold ferry;
    private volatile boolean ferryDepartureFence;
    private FerrySourcePreparation.Accepted ferrySettlement;
    private FerrySourcePreparation.Scope ferrySettlementScope;
    private volatile boolean foreground;
    private boolean freeInput;
    private volatile ServiceSaveProtocol.Receipt head;
    private boolean homeAfterSave;
    private boolean homeRequested;
    private boolean homeSaveCompleted;
    private byte[] initialImage;
    private byte[] initialROM;
    private int jobs;
    private boolean lcColdEntryArmed;
    private volatile Listener listener;
    private boolean menuOpen;
    private ProfileNuzlockeOwner nuzlocke;
    private boolean nuzlockeColdQuarantine;
    private boolean nuzlockeQuarantine;
    private String nuzlockeReconciledDigest;
    private long owner;
    private volatile boolean parked;
    private volatile PresenceSession presence;
    private OrdinarySaveSession.Recovery recovery;
    private volatile boolean renewalHold;
    private Exception retentionFailure;
    private int saveJobs;
    private int saveRefusals;
    private volatile OrdinarySaveSession saves;
    private AndroidSocialExchangeController socialExchange;
    private boolean socialExchangeFence;
    private long tradeConnection;
    private ProfileTradeCoordinator tradeCoordinator;
    private AndroidTradeSession.Scope tradeOwnerScope;
    private long tradePollAt;
    private PresenceSession tradePresence;
    private boolean tradeRetirement;
    private AndroidTradeSession tradeSession;
    private volatile AndroidTradeSession.View tradeView;
    /**
     * Cleared whenever trade input or a page change could leave a key latched.
     */
    final AtomicInteger keys = new AtomicInteger();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService files = Executors.newSingleThreadExecutor(r -> new Thread(r, "kolo-profile-save"));
    private final TradeHost tradeHost = new TradeHost();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private long tradeCredentialRevision = 1L;
    private long tradePresenceRevision = -1L;
    private boolean needsBinding = true;
    private final Context context;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;
    private final Handler worker;
    private final ProfileSurfaceOutput output;

    interface Listener {
        default void instruction(String text) {}
        void status(String text);
        void home(boolean landed);
        void presentation(boolean pause, boolean movementFence, boolean socialFilter);

        default void ferry(AndroidFerryPresentation state) {}

        default void socialExchange(AndroidSocialExchangeOverlay.State state) {}

        default void battleChallenge(String peer) {}

        void trade(AndroidTradeSession.View state);

        default void chat(PresenceSession.ChatView state) {}

        default void followerTalk(AndroidFollowerTalk state) {}
    }

    private long createNative(byte[] rom, byte[] image, String sha256, String digest, String lineage,
                              long counter, long generation) throws IOException {
        if (joined.profile.nuzlocke) {
            // Nuzlocke creation requires rules for this generation, with a seed, matching this
            // ROM, and no owner already live.
            ServiceSaveProtocol.require(nuzlocke != null && nuzlocke.generation == generation && nuzlocke.seed != null
                    && nuzlocke.rom.equals(sha256) && owner == 0L);
            long created = KoloProfileNative.createNuzlocke(rom, image, sha256, digest, lineage, counter,
                    generation, ferryClerkEnabled(), nuzlocke.seed);
            // Zero means creation failed and nothing was allocated, so there is nothing to
            // destroy.
            if (created == 0L) return 0L;
            // Every later failure destroys the new handle before throwing, so a partly configured
            // owner never leaks.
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
        // Load needs a live ROM buffer and no owner, and the buffer is wiped below, so a second
        // load without a new ROM fails here.
        ServiceSaveProtocol.require(owner == 0L && initialROM != null);
        // Nuzlocke state must sit at the receipt's revision; a cold start without a receipt
        // expects revision 0.
        ServiceSaveProtocol.require(!joined.profile.nuzlocke
                || nuzlocke != null && nuzlocke.revision == (receipt == null ? 0L : receipt.revision));
        long created = createNative(initialROM, image, joined.profile.rom,
                receipt == null ? null : receipt.digest, receipt == null ? null : receipt.lineage,
                receipt == null ? -1L : receipt.counter, generation);
        if (created == 0L) throw new IOException("Native saved game validation failed.");
        // No receipt means a new character: the image must be empty and the profile fresh, or the
        // half-made owner is destroyed.
        if (receipt == null) {
            lcColdEntryArmed = true;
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
        // Head and the cold-load receipt match until the first acknowledgement clears the latter.
        coldLoadedReceipt = receipt;
        clockRunning = false; freeInput = false;
        status(receipt == null ? "Starting your new adventure…" : "Continuing your saved adventure…");
    }

    private void settleFenced(PresenceSession.Permit current) throws IOException {
        OrdinarySaveSession session = saves;
        OrdinarySaveSession.Recovery fenced = recovery;
        ServiceSaveProtocol.Receipt base = head;
        if (owner != 0L) {
            ServiceSaveProtocol.CompletedSave mailbox = currentMailbox();
            // A live owner must still hold the fenced save byte for byte, image and metadata, or
            // settling it could acknowledge a different save.
            ServiceSaveProtocol.require(mailbox != null
                    && Arrays.equals(mailbox.image(), fenced.fenced.completed.image())
                    && Arrays.equals(ServiceSaveProtocol.json(mailbox.metadata()),
                    ServiceSaveProtocol.json(fenced.fenced.completed.metadata())));
        }
        // Session, recovery and head are captured before the async call, so later changes to those
        // fields do not alter the retry. The recovery is assumed present.
        io(() -> session.retryFenced(fenced, base, current), accepted -> {
            if (owner == 0L) {
                byte[] image = accepted.intent.completed.image();
                // With no owner yet, the accepted image becomes the cold load and is wiped even if
                // loading throws.
                try { load(image, accepted.receipt); }
                finally { Arrays.fill(image, (byte) 0); }
                io(() -> { session.reconciledAccepted(accepted, accepted.receipt); return true; }, ignored -> {
                    // Cold-load markers are dropped only after the session has recorded the
                    // reconciliation.
                    coldLoadedReceipt = null;
                    recovery = null;
                    saveRefusals = 0;
                });
            } else acknowledge(accepted, currentMailbox());
        });
    }

    private void acknowledge(OrdinarySaveSession.AcceptedSave accepted, ServiceSaveProtocol.CompletedSave mailbox)
            throws IOException {
        ServiceSaveProtocol.require(mailbox != null && mailbox.generation == generation
                && mailbox.frame == accepted.frame && mailbox.digest.equals(accepted.digest));
        if (joined.profile.nuzlocke && !accepted.digest.equals(nuzlockeReconciledDigest)) {
            ServiceSaveProtocol.require(nuzlocke != null && !nuzlockeQuarantine);
            ProfileNuzlockeOwner rules = nuzlocke;
            // Acceptance is recorded by the rules owner first. Pending catches are cleared and the
            // digest remembered only after it succeeds, then the whole acknowledge is repeated.
            nuzlockeIO(() -> { rules.accepted(accepted.receipt); return true; }, ignored -> {
                // The rules owner may have been replaced while the IO ran; acting on a stale one
                // must fail rather than clear catches for the wrong run.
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
            ferrySettlementScope = ferry.scope;
            ferrySettlement = new FerrySourcePreparation.Accepted(
                    accepted.receipt, accepted.generation, accepted.frame);
            ferrySettlementScope.accepted(ferrySettlement);
        }
        // Head advances before the session persists the acknowledgement; the completion below
        // clears recovery and refusal state.
        head = accepted.receipt;
        coldLoadedReceipt = null;
        OrdinarySaveSession session = saves;
        io(true, () -> { session.acknowledge(accepted); return true; }, ignored -> {
            saveRefusals = 0;
            acknowledgedMailbox = null;
            nuzlockeReconciledDigest = null;
            recovery = null;
            homeSaveCompleted = homeRequested && !homeAfterSave;
            // Hold is set and keys dropped before the waiter is released, so the battle starts
            // with no latched input.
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
    private ServiceSaveProtocol.CompletedSave currentMailbox() throws IOException {
        // No owner, or a native state other than 3, means there is no mailbox to prove; this
        // returns null rather than failing.
        if (owner == 0 || KoloProfileNative.state(owner, generation) != 3) return null;
        byte[] metadata = KoloProfileNative.saveMetadata(owner, generation);
        byte[] image = KoloProfileNative.copySave(owner, generation);
        if (metadata == null || image == null) throw new IOException("Native SAVE proof is unavailable.");
        try { return new ServiceSaveProtocol.CompletedSave(metadata, image); }
        finally { Arrays.fill(image, (byte) 0); Arrays.fill(metadata, (byte) 0); }
    }

    private void retainMailbox() {
        try {
            ServiceSaveProtocol.CompletedSave mailbox = currentMailbox();
            // A mailbox meant for a trade delivery goes to the trade path and never to ordinary
            // retention.
            if (mailbox != null && deliveryMailbox()) {
                retainTradeDelivery(mailbox);
                return;
            }
            OrdinarySaveSession session = saves;
            if (mailbox == null || session == null) return;
            // The job count rises before submission and falls on the worker thread. Until then
            // jobs and saveJobs differ, which keeps ordinaryAdmitted false.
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
                    // Pump runs whether retention failed or not; the failure is only remembered.
                    pump();
                });
            });
        } catch (IOException failure) {
            retentionFailure = failure;
            status("The native SAVE is still held in memory. Keep Kolo open to recover.");
        }
    }

    private Map<String, Object> nativeStatus() throws IOException {
        byte[] metadata = KoloProfileNative.statusMetadata(owner, generation);
        if (metadata == null) throw new IOException("Native owner is unavailable.");
        return ServiceSaveProtocol.object(metadata, 4096);
    }

    private static long number(Map<String, Object> map, String name) throws IOException {
        return ServiceSaveProtocol.number(map, name, 0, Long.MAX_VALUE);
    }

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

    private boolean controlledSavePhase() {
        // Without an owner the state is -1, so the native save-play query is never reached.
        int state = owner == 0 ? -1 : KoloProfileNative.state(owner, generation);
        return (state == 2 || state == 4) && !KoloProfileNative.savePlays(owner, generation);
    }

    private boolean savePlay() {
        return saveJobs > 0 || owner != 0 && KoloProfileNative.savePlays(owner, generation);
    }

    private boolean ordinaryAdmitted() {
        // jobs == saveJobs admits play only when every outstanding job is a save job.
        return saves != null && !needsBinding && recovery == null && jobs == saveJobs
                && (saves.admitted() || saves.freshIntroAllowed() || (savePlay() && saves.playable()));
    }

    private boolean tradeVisible() {
        // The social-exchange fence counts as visible even when no trade page is shown.
        return socialExchangeFence || tradeView != null && tradeView.page != AndroidTradeSession.Page.CLOSED;
    }

    private boolean tradeOrdinaryAllowed() {
        // Before the first head exists, both clauses allow ordinary play.
        return !socialExchangeFence && (joined.profile.nuzlocke
                || joined.profile.region == AccountProtocol.Region.HOENN
                || socialExchange != null && socialExchange.checked()
                || head == null)
                && (head == null || joined.profile.region == AccountProtocol.Region.HOENN
                || tradeCoordinator != null && tradeCoordinator.ordinaryPlayAllowed());
    }

    private AndroidTradeSession.Scope tradeScope() {
        AndroidTradeSession.Scope scope = currentTradeScope;
        // The cached scope stays usable only while every condition that built it still holds,
        // including the same presence revision and credential revision.
        return scope != null && ferry == null && !ferryDepartureFence
                && !closed && !parked && foreground && !renewalHold && head != null
                && presence != null && presence == tradePresence
                && presence.connectionRevision() == tradePresenceRevision
                && presence.permit() != null && joined.valid(login, AccountTransport.now())
                && scope.generation == generation && scope.credentialRevision == tradeCredentialRevision
                ? scope : null;
    }

    private AndroidTradeSession.Scope refreshTradeScope() {
        if (closed || parked || !foreground || renewalHold || head == null || presence == null
                || presence.permit() == null || !joined.valid(login, AccountTransport.now())) {
            return null;
        }
        long revision = presence.connectionRevision();
        // The connection counter moves only when the presence object or its revision changes. A
        // reconnect therefore yields an unequal scope, and syncTrade rebuilds the session.
        if (tradePresence != presence || tradePresenceRevision != revision) {
            tradePresence = presence;
            tradePresenceRevision = revision;
            ++tradeConnection;
        }
        // Fields are joined with NUL separators so adjacent values cannot run together; a change
        // in any of them changes the binding and the scope.
        String binding = AccountProtocol.hash("https://service.example/kolo/v3/account\0"
                + joined.authorityAccount + "\0" + joined.profile.id + "\0"
                + login.account + "\0" + login.fingerprint() + "\0"
                + AccountProtocol.hash(joined.bearer()));
        return new AndroidTradeSession.Scope(joined.authorityAccount, joined.profile.id,
                joined.profile.rom, head.campaign, binding, tradeCredentialRevision,
                joined.profile.regionRevision, generation, tradeConnection);
    }

    private void publishTrade(AndroidTradeSession.View view) {
        tradeView = view;
        // Keys latched by the previous page cannot be carried into the next game frame.
        keys.set(0);
        silenceReader();
        ui.post(() -> { Listener current = listener; if (current != null) current.trade(view); });
        worker.post(this::pump);
    }

    private void retireTradePresentation() {
        // Invalidating or publishing can call back into retirement; re-entrant calls return at
        // once.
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

    private void syncTrade() {
        // During a ferry the cached scope is left untouched rather than cleared.
        if (ferry != null || ferryDepartureFence) return;
        AndroidTradeSession.Scope current = refreshTradeScope();
        currentTradeScope = current;
        if (current == null) { if (tradeSession != null) retireTradePresentation(); return; }
        // Hoenn keeps the scope for tradeScope() but never builds a trade session here.
        if (joined.profile.region == AccountProtocol.Region.HOENN) return;
        if (!current.equals(tradeOwnerScope)) {
            retireTradePresentation();
            tradeOwnerScope = current;
            tradeCoordinator = new ProfileTradeCoordinator(tradeHost, context.getNoBackupFilesDir());
            // The publish callback reads tradeSession when it runs, so after retirement it
            // publishes null.
            tradeSession = new AndroidTradeSession(tradeCoordinator, () -> AccountTransport.now() * 1000L,
                    () -> publishTrade(tradeSession == null ? null : tradeSession.view()),
                    joined.profile.nuzlocke);
            tradeCoordinator.attachSession(tradeSession);
            // A zero poll time makes the next throttle check tick at once.
            tradePollAt = 0;
        }
        if (socialExchange == null && !joined.profile.nuzlocke)
            socialExchange = new AndroidSocialExchangeController(
                    new SocialExchangeHost(), context.getNoBackupFilesDir());
        long elapsed = SystemClock.elapsedRealtime();
        // Ticks are throttled to one per second of elapsed realtime, which wall-clock changes
        // cannot move.
        if (elapsed - tradePollAt >= 1000L) {
            tradePollAt = elapsed;
            if (socialExchange != null) socialExchange.tick();
            if (!socialExchangeFence) tradeCoordinator.tick();
        }
    }

    void tradeAction(Listener current, AndroidTradeSession.ActionStamp stamp,
                     AndroidTradePresentation.Action action) {
        if (listener != current) return;
        keys.set(0);
        worker.post(() -> {
            // Everything is checked again on the worker, because listener, ferry and session may
            // have changed since the post.
            if (listener != current || !(regionalGameplayReady() || tradeNative.owned())
                    || ferry != null || ferryDepartureFence || tradeSession == null) return;
            if (action == AndroidTradePresentation.Action.BATTLE && tradeSession.matches(stamp)
                    && tradeSession.view().page == AndroidTradeSession.Page.INTERACTION) {
                // The peer id is read before exit, while the interaction page still holds it.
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

    void startCrossRegionTrade(Listener current, String peerId) {
        if (listener != current) return;
        keys.set(0);
        worker.post(() -> {
            try {
                PresenceProtocol.Peer peer = null;
                // Every gate is checked again on the worker; failing any one is reported the same
                // as a departed peer.
                if (listener == current && owner != 0 && !closed && !parked && foreground && !menuOpen
                        && !chatOpen && !homeRequested && ferry == null && !ferryDepartureFence
                        && !nuzlockeColdQuarantine && !joined.profile.nuzlocke && tradeSession != null
                        && !tradeVisible() && !tradeNative.owned() && tradeOrdinaryAllowed()
                        && regionalGameplayReady() && freeInput && jobs == 0
                        && presence != null && presence.permit() != null
                        && KoloProfileNative.state(owner, generation) == 1) {
                    peer = CrossRegionTrade.find(presence.allPeers(), joined.profile.rom, peerId);
                }
                if (peer == null) { status("That player is no longer available to trade."); return; }
                if (tradeSession.open(new AndroidTradeSession.Peer(
                        peer.id, peer.name, false))) tradeSession.trade();
            } catch (RuntimeException ignored) {}
            pump();
        });
    }

}
