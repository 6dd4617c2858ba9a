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
    interface Listener {
        void status(String text);

        default void instruction(String text) {
        }

        default void chat(PresenceSession.ChatView view) {
        }

        default void followerTalk(AndroidFollowerTalk talk) {
        }

        default void battleChallenge(String peer) {
        }

        void home(boolean visible);

        void trade(AndroidTradeSession.View view);

        default void socialExchange(AndroidSocialExchangeOverlay.State state) {
        }

        default void ferry(AndroidFerryPresentation presentation) {
        }

        void presentation(boolean freeLook, boolean world, boolean interactive);
    }

    private final Context context;
    private final Handler worker;
    private final ProfileSurfaceOutput output;
    /**
     * A single background thread, so file work runs off the worker, one task at a time, in
     * submission order.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor(worker -> new Thread(worker, "kolo-profile-save"));
    private volatile Listener listener;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;
    private volatile long epoch;
    private volatile PresenceSession presence;
    private volatile FerryHold ferry;
    private volatile ServiceSaveProtocol.Receipt head;
    private ProfileTradeCoordinator tradeCoordinator;
    private volatile OrdinarySaveSession saves;
    private AndroidTradeSession tradeSession;
    private boolean nuzlockeColdQuarantine;
    private boolean needsBinding = true;
    private long owner;
    private long worldScope;
    private boolean worldRemote;

    private boolean worldFailed;
    private boolean worldActive;
    private PresenceSession worldPresence;
    private byte[] worldRoster;
    private boolean freeInput;
    private boolean chatOpen;
    private boolean menuOpen;
    private boolean homeRequested;

    private boolean clockRunning;
    private int jobs;
    private int tradeJobs;
    private String retainedDelivery;
    private long retryAt;
    private Exception retentionFailure;
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    final AtomicInteger keys = new AtomicInteger();
    private OkHttpPresenceSocket presenceSocket;
    private AndroidSocialExchangeController socialExchange;
    private OrdinarySaveSession.Recovery recovery;
    private ProfileTradeCoordinator.Baseline heldNativeBaseline;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private boolean hasDisplayedAdventure;
    private volatile boolean ferryDepartureFence;

    void openSocialExchange(Listener value, AndroidTradeSession.ActionStamp stamp) {
        if (listener != value)
            return;
        worker.post(() -> {
            // The listener is checked again on the worker, since it may have changed before the
            // post ran. The stamp must match the current trade view, so a stale action is ignored.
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
            // The trade is hidden before the social exchange opens on the same peer.
            tradeSession.hideForSocial();
            socialExchange.open(peer);
            pump();
        });
    }

    void validationSocialOpen(
            Listener value,
            String peerName
    ) {
        // This runs only in debug builds pointed at validation endpoints.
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
            // This goes through openSocialExchange, which posts again, so the exchange opens on a
            // later worker turn.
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
        // Held keys are cleared on the calling thread before posting, even if the worker then
        // drops the action.
        keys.set(0);
        worker.post(() -> {
            // Trade choices are accepted only while gameplay is ready or the trade owns the native
            // instance, and never during a ferry or its departure fence.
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
            String participant,
            boolean value2
    ) {
        if (listener != value)
            return;
        // Held keys are cleared on the calling thread before posting, even if the worker then
        // drops the action.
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
                    participant,
                    value2,
                    tradeSession);
            pump();
        });
    }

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
                            1;
            // configureInteraction is called even when not eligible, so the native side is told
            // interaction is off. The packet is read only when configuration succeeded and
            // eligible is true.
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
            // The packet is parsed with a 4096 limit, and only the listed keys are accepted.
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
            // Generation and scope must match the current instance, and picture must be positive.
            // Otherwise a packet from an earlier world could open a trade.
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
            // The first peer whose id matches opens the trade. No match opens nothing.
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

    private boolean deliveryMailbox() throws IOException {
        // True only when a native instance exists and it reports its trade mailbox as "delivery".
        return owner != 0L &&
                "delivery".equals(
                        nativeStatus().get("trade_mailbox"));
    }

    private void retainTradeDelivery(
            ServiceSaveProtocol.CompletedSave mailbox
    ) throws IOException {
        ServiceSaveProtocol.require(
                tradeCoordinator != null);
        // A mailbox with generation 7, frame 3 and digest d gives "7:3:d". The same mailbox is
        // skipped while it is still retained.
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
                                // Clearing the identity lets the same mailbox be retained again,
                                // no sooner than one second later.
                                retainedDelivery = null;
                                retryAt = SystemClock.elapsedRealtime() + 1_000L;
                                retentionFailure = new IOException("Trade SAVE retention failed.", error);
                                status("The trade SAVE is kept in memory. Keep Kolo open and retry.");
                            }
                            pump();
                        }));
    }

    /**
     * Returns a future that has already failed with the given error.
     */
    private static <T> CompletableFuture<T> failedTrade(Exception error) {
        CompletableFuture<T> future =
                new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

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
        // These values are read on the worker before any asynchronous step. The completion
        // compares them against the live fields.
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
            // On the delivery path, a present mailbox must match the held baseline, the receipt
            // digest and, when given, the image byte for byte; it is then completed natively. With
            // no mailbox, a receipt that is already head and already accepted only needs a
            // release. Both returns hand back tradeNative's future, not this one.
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
            // A cold restore is allowed only when the running game has no unsaved progress and no
            // save write started. Any other restore must be a trade delivery, because the old
            // native instance is destroyed on success.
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
            // A supplied image must be exactly 131072 bytes and hash to the receipt digest.
            // Without one, the image is downloaded later and checked against the receipt there.
            if (image != null) {
                ServiceSaveProtocol.require(
                        image.length ==
                                131072 &&
                                SaveBootstrapProtocol
                                        .sha(image)
                                        .equals(
                                                receipt.digest));
            }
            // Input, clock, native emulation and output are all paused before the file work, so
            // the game does not advance past the state being replaced.
            keys.set(0);
            clockRunning = false;
            freeInput = false;
            KoloProfileNative.pause(
                    owner,
                    generation,
                    System.nanoTime());
            output.pause();
            // Cloned so that the later zero-fill wipes this copy, not the caller's array.
            byte[] supplied =
                    image == null
                            ? null
                            : image.clone();
            // Counts in-flight trade work. It is decremented in the posted completion, whatever
            // the outcome.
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
                        // The gate is active only for the download. The download also gets a check
                        // that the trade scope is still the current one.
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
                    // A missing follower pack is tolerated, but a ROM failure fails the whole
                    // restore.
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
                byte[] image2 = restored;
                byte[] rom2 = rom;
                byte[] art = followerArt;
                Exception error = failure;
                worker.post(() -> {
                    tradeJobs--;
                    long created = 0L;
                    long nextGeneration = 0L;
                    try {
                        // File-thread failures are rethrown here, so the future always completes
                        // on the worker.
                        if (error != null)
                            throw error;
                        // Everything captured before the file work must still hold: the same trade
                        // scope, native owner and generation. If any of them changed while the
                        // file thread ran, the restored image is dropped instead of replacing a
                        // newer instance.
                        ServiceSaveProtocol.require(
                                tradeScope.equals(
                                        tradeScope()) &&
                                        owner == oldOwner &&
                                        generation ==
                                                oldGeneration);
                        // Draw a random non-negative generation that is never zero and never equal
                        // to the old one, so the new instance is always told apart from the
                        // instance it replaces.
                        do {
                            nextGeneration =
                                    new SecureRandom().nextLong() &
                                            Long.MAX_VALUE;
                        } while (nextGeneration == 0L ||
                                nextGeneration ==
                                        oldGeneration);
                        created =
                                createNative(
                                        rom2,
                                        image2,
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
                        // The old session's saves, presence and socket are shut down before the
                        // old native instance is destroyed.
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
                        // Ownership of the new instance now sits in owner. Clearing created stops
                        // the finally block from destroying it; until this point any failure
                        // destroys the half-built instance.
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
                        // Bumping worldScope makes interaction packets still tagged with the old
                        // scope fail the scope check in syncInteraction.
                        worldScope++;
                        hasDisplayedAdventure =
                                false;
                        future.complete(null);
                    } catch (Exception | LinkageError error2) {
                        future.completeExceptionally(error2);
                    } finally {
                        if (created != 0L)
                            KoloProfileNative.destroy(
                                    created,
                                    nextGeneration);
                        // Buffers are zeroed whether the restore succeeded or failed, and pump
                        // runs after every outcome.
                        if (image2 != null)
                            Arrays.fill(image2, (byte) 0);
                        if (rom2 != null)
                            Arrays.fill(rom2, (byte) 0);
                        if (art != null)
                            Arrays.fill(art, (byte) 0);
                        pump();
                    }
                });
            });
        } catch (Exception error) {
            // Failed checks before the file work end up here, so this method never throws.
            future.completeExceptionally(error);
        }
        return future;
    }

}
