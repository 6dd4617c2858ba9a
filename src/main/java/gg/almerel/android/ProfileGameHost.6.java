package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class ProfileGameHost {
    private final Context context;
    private final Handler worker;
    private final ProfileSurfaceOutput output;
    final AtomicInteger keys = new AtomicInteger();
    private final AccountRequestGate terminalGate = new AccountRequestGate();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private long worldConnectionRevision = -1;
    private int diagnosticPhase = -2;

    private volatile OrdinarySaveSession saves;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private ServiceSaveProtocol.CompletedSave acknowledgedMailbox;
    private byte[] initialImage;
    private volatile ServiceSaveProtocol.Receipt head;
    private boolean needsBinding = true;

    private boolean clockRunning;
    private volatile boolean closed;
    private long diagnosticAt;
    private long diagnosticFrame;
    private volatile long epoch;
    private volatile boolean foreground;
    private boolean freeInput;
    private boolean hasDisplayedAdventure;
    private boolean homeAfterSave;
    private boolean homeRequested;
    private boolean homeSaveCompleted;
    private int jobs;
    private boolean lcColdEntryArmed;
    private boolean lcColdEntryReloading;
    private ProfileNuzlockeOwner nuzlocke;
    private long owner;
    private volatile boolean parked;
    private boolean prepared;
    private volatile PresenceSession presence;
    private OkHttpPresenceSocket presenceSocket;
    private OrdinarySaveSession.Recovery recovery;
    private RegionalPolicyHost regionalPolicyHost;
    private volatile boolean renewalHold;
    private Exception retentionFailure;
    private ProfileTradeCoordinator tradeCoordinator;
    private int tradeJobs;
    private boolean worldActive;
    private boolean worldFailed;
    private PresenceSession worldPresence;
    private boolean worldRemote;
    private byte[] worldRoster;
    private long worldScope;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;

    private interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Holds the downloaded snapshot, region ROM and optional follower art for one instance swap.
     * close() releases the snapshot and zeroes both buffers.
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
            if (art != null) {
                Arrays.fill(art, (byte) 0);
            }
        }
    }

    private void bindAuthority() {
        needsBinding = false;
        status("Connecting to the game server…");
        // head and epoch are captured on the calling thread so the background job works against
        // one consistent receipt and can detect a later epoch bump.
        ServiceSaveProtocol.Receipt pinned = head;
        long captured = epoch;
        io(() -> {
            OrdinarySaveSession created = new OrdinarySaveSession(context.getNoBackupFilesDir(),
                    joined, login, generation, pinned == null && joined.profile.fresh(),
                    pinned);
            saves = created;
            // The session is created off the worker, so the owner may have gone to the background
            // or been replaced meanwhile. A stale session is suspended and the binding aborts
            // instead of being installed.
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
            if (owner != 0 && KoloProfileNative.state(owner, generation) == 5) {
                return;
            }
            if (owner == 0) {
                // A fenced recovery loads nothing while no native owner exists.
                if (recovery.state == OrdinarySaveSession.Recovery.State.FENCED) return;
                if (recovery.state == OrdinarySaveSession.Recovery.State.ACCEPTED) {
                    ServiceSaveProtocol.Receipt accepted = recovery.accepted.receipt;
                    // A local head and the service-accepted save must belong to the same campaign
                    // and lineage before either is chosen to load.
                    if (head != null) ServiceSaveProtocol.require(head.campaign.equals(accepted.campaign) &&
                            head.lineage.equals(accepted.lineage));
                    // The newer of the local head and the accepted receipt is loaded. At equal
                    // revisions both must describe the same save.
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
                            // The decoded image is zeroed once load returns, even if load throws.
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
                // With a running native owner, the accepted save is matched to the current
                // mailbox, or else to the last acknowledged one. One of them must exist.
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
    private static final class Binding {
        final OrdinarySaveSession session;
        final OrdinarySaveSession.Recovery recovery;
        Binding(OrdinarySaveSession s, OrdinarySaveSession.Recovery r) {
            session = s; recovery = r;
        }
    }

    /**
     * Replaces a failed native instance with one built from the last accepted save on the service.
     * It is not allowed for nuzlocke profiles or while a trade is owned or visible.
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
        // Input, clock, output and native admission are stopped before the download, so the failed
        // instance makes no more progress while it is replaced.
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
        // The download continues only while the host stays foreground, open, unparked and unheld,
        // and while epoch and account are unchanged.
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
                // Clearing the locals hands ownership to the TerminalPrepared, so the finally
                // block does not close or zero buffers the caller still needs.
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
            // Every captured value is checked again on completion. If the owner, account, head or
            // foreground state changed during the download, the restore is abandoned rather than
            // applied to a different session.
            ServiceSaveProtocol.require(owner == failedOwner && generation == failedGeneration &&
                    joined == selectedJoined && login == selectedLogin &&
                    head.same(acceptedHead) &&
                    TerminalSaveRecovery.safe(nativeStatus(), generation, head) &&
                    foreground && !renewalHold);
            // A fresh non-zero generation that differs from the failed one.
            long next = 0;
            // Masking with Long.MAX_VALUE clears the sign bit, so together with the loop test
            // every accepted value lies in 1..2^63-1.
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
                    // The candidate is recorded before any check can throw, so the finally block
                    // destroys a half-validated native instance. It is set back to 0 only once
                    // owner has taken it over.
                    createdNative = candidate;
                    ServiceSaveProtocol.require(candidate != 0);
                    byte[] native_ = KoloProfileNative.statusMetadata(candidate, next);
                    ServiceSaveProtocol.require(native_ != null);
                    Map<String, Object> status = ServiceSaveProtocol.object(native_, 4_096);
                    ServiceSaveProtocol.require(number(status, "generation") == next &&
                            receipt.digest.equals(status.get("accepted_digest")) &&
                            number(status, "phase") == 0L);
                    if (saves != null) saves.retire();
                    terminalGate.setActive(false);
                    // The failed native instance is destroyed only after the replacement has
                    // reported the expected generation, accepted digest and phase 0. A failure
                    // before this point leaves the old owner in place.
                    KoloProfileNative.destroy(failedOwner, failedGeneration);
                    owner = candidate;
                    createdNative = 0;
                    generation = next;
                    output.generation(generation);
                    // Bumping epoch makes every pending job that captured the old value see a
                    // mismatch. bindAuthority's retirement check and the download continuation
                    // predicates both compare against it.
                    epoch += 1;
                    head = receipt;
                    coldLoadedReceipt = receipt;
                    acknowledgedMailbox = null;
                    recovery = null;
                    // Setting needsBinding again makes a new save session and presence get bound
                    // to the new generation, since bindAuthority clears this flag when it starts.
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
                    // A follower art failure only changes the status text. The restored save stays
                    // in place.
                    if (replacement.art == null || KoloProfileNative.setFollowerArt(
                            owner, generation, replacement.art)) {
                        status("Continuing your saved adventure…");
                    } else {
                        status("Follower artwork could not be opened. Your saved game was restored.");
                    }
                } catch (RuntimeException | LinkageError error) {
                    // Native and runtime failures are turned into an IOException so the io
                    // completion path handles them as a recovery failure.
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
        // A native instance that has run no frames and is still in phase 0 can be armed in place.
        // No reload is needed.
        if (number(status, "frame") == 0 && number(status, "phase") == 0L) {
            armLiquidCrystalColdEntry(owner, generation, head);
            lcColdEntryArmed = true;
            return;
        }
        ServiceSaveProtocol.require(!joined.profile.nuzlocke);
        // A reload is only attempted in phase 1 with no pending mailbox and no save write started.
        // Otherwise the method returns and may be retried later.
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
        // This flag keeps a second reload from starting while the download is in flight. The
        // completion callback clears it first.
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
        io(work, replacement -> {
            lcColdEntryReloading = false;
            ServiceSaveProtocol.require(owner == oldOwner && generation == oldGeneration &&
                    epoch == captured &&
                    joined == selectedJoined && login == selectedLogin &&
                    head.same(base) && !tradeNative.owned() &&
                    !tradeNative.pending() && !tradeVisible() &&
                    tradeCoordinator != null &&
                    tradeCoordinator.ordinaryPlayAllowed() &&
                    KoloProfileNative.state(owner, generation) == 1 &&
                    currentMailbox() == null && !homeRequested);
            // A fresh non-zero generation that differs from the old one.
            long next = 0;
            do next = new SecureRandom().nextLong() &
                    Long.MAX_VALUE;
            while (next == 0 || next == oldGeneration);
            byte[] image = replacement.snapshot.image();
            long createdNative = 0;
            try {
                // The downloaded snapshot must be the exact receipt the reload was based on, not a
                // newer save.
                ServiceSaveProtocol.require(replacement.snapshot.receipt.same(base));
                long candidate = createNative(replacement.rom, image,
                        selectedJoined.profile.rom, base.digest, base.lineage,
                        base.counter, next);
                createdNative = candidate;
                ServiceSaveProtocol.require(candidate != 0);
                // The candidate is armed before the old instance and its trade, reader, save and
                // presence state are torn down. A failed arm leaves the old owner untouched.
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

    private void armLiquidCrystalColdEntry(long nativeOwner, long nativeGeneration,
                                           ServiceSaveProtocol.Receipt base)
            throws IOException {
        // Arming requires the base to still match head, its ROM to match the profile, and the
        // joined session to be valid at the current time.
        ServiceSaveProtocol.require(lcBoundaryRequired() && base.same(head) &&
                base.rom.equals(joined.profile.rom) &&
                joined.valid(login, AccountTransport.now()));
        ServiceSaveProtocol.require(KoloProfileNative.armLiquidCrystalContinue(nativeOwner, nativeGeneration,
                base.account, base.player, base.rom, base.campaign, base.lineage,
                base.revision, base.digest, base.counter,
                joined.profile.regionRevision));
    }

    /**
     * Reconciles a cold-loaded receipt with the service once the native instance confirms it is
     * running that exact save. The receipt and recovery are cleared only after the background step
     * succeeds.
     */
    private void reconcileCold(OrdinarySaveSession.Recovery pinned) throws IOException {
        ServiceSaveProtocol.Receipt loaded = coldLoadedReceipt;
        // The session is captured here so the background step reports to the session that was
        // current at call time.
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

    private void applyMigrationObedience(long target, long targetGeneration)
            throws IOException {
        MigrationObedienceRecord record = joined.profile.migrationObedience;
        // The clear always runs first, so a profile with no record leaves no obedience from an
        // earlier load.
        ServiceSaveProtocol.require(KoloProfileNative.clearMigrationObedience(target, targetGeneration));
        // A failure to set the record is not fatal. Only a status message asks the user to rejoin.
        if (record != null && !KoloProfileNative.setMigrationObedience(
                target, targetGeneration, record.revision, record.scope,
                record.provenance, record.trainer, record.entries)) {
            status("Migration obedience could not be restored. Rejoin to retry.");
        }
    }

}
