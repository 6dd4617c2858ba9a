package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ProfileGameHost {
    private final Handler worker;
    private final ExecutorService files =
            Executors.newSingleThreadExecutor(task -> new Thread(task, "kolo-profile-save"));
    final AtomicInteger keys = new AtomicInteger();
    private boolean clockRunning;
    private volatile boolean closed;
    private ServiceSaveProtocol.Receipt coldLoadedReceipt;
    private volatile long epoch;
    private int failures;
    private volatile boolean foreground;
    private boolean freeInput;
    private volatile ServiceSaveProtocol.Receipt head;
    private boolean homeRequested;
    private int jobs;
    private boolean lcColdEntryReloading;
    private ProfileNuzlockeOwner nuzlocke;
    private boolean nuzlockeBusy;
    private boolean nuzlockeColdQuarantine;
    private boolean nuzlockeEnded;
    private boolean nuzlockeFailed;
    private boolean nuzlockePausing;
    private boolean nuzlockeQuarantine;
    private boolean nuzlockeRecovering;
    private long owner;
    private volatile boolean parked;
    private OrdinarySaveSession.Recovery recovery;
    private long retryAt;
    private int saveJobs;
    private int saveRefusals;
    private volatile OrdinarySaveSession saves;
    private final AccountRequestGate terminalGate = new AccountRequestGate();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);
    private final AccountRequestGate regionalGate = new AccountRequestGate();
    private boolean needsBinding = true;
    private final Context context;
    volatile AccountProtocol.Joined joined;
    private volatile AccountProtocol.Login login;
    volatile long generation;
    private final ProfileSurfaceOutput output;

    private interface Work<T> { T run() throws Exception; }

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
            // rom is always zeroed; art is zeroed only when it is present.
            snapshot.close();
            Arrays.fill(rom, (byte) 0);
            if (art != null) Arrays.fill(art, (byte) 0);
        }
    }

    interface Reply<T> { void apply(T value) throws Exception; }

    private static final class Binding {
        final OrdinarySaveSession session;
        final OrdinarySaveSession.Recovery recovery;

        Binding(OrdinarySaveSession session, OrdinarySaveSession.Recovery recovery) {
            this.session = session;
            this.recovery = recovery;
        }
    }

    private void recoverNuzlocke() {
        // Recovery waits for a loaded kernel, no job in flight, and no other recovery already
        // started.
        if (nuzlockeRecovering || nuzlocke == null || owner == 0
                || closed || parked || jobs != 0) return;
        nuzlockeRecovering = true;
        ProfileNuzlockeOwner owner = nuzlocke;
        long kernel = this.owner, gen = generation;
        AccountProtocol.Joined selected = joined;
        AccountProtocol.Login account = login;
        // On failure the flag is cleared so a later pump can try again; the progress stays on
        // disk.
        Runnable fail = () -> { nuzlockeRecovering = false;
            status("Nuzlocke progress is retained. Reconnect to finish recovery."); };
        nuzlockeIO(owner::recoveryRecord, record -> {
            ServiceSaveProtocol.require(this.owner == kernel && generation == gen);
            Map<String, Object> checkpoint = AccountJson.object(record.get("checkpoint"));
            Map<String, Object> candidate = record.get("candidate") == null
                    ? null : AccountJson.object(record.get("candidate"));
            Map<String, Object> native_;
            // A saved candidate already carries its native projection; without one, it is rebuilt
            // from the checkpoint and the dead list.
            if (candidate != null) {
                native_ = AccountJson.object(candidate.get("native"));
            } else {
                byte[] raw = KoloProfileNative.recoverNuzlockeCheckpoint(this.owner, generation,
                        AccountJson.encodeNuzlockeCommand(checkpoint), owner.state.dead);
                ServiceSaveProtocol.require(raw != null);
                native_ = AccountJson.object(AccountJson.parseNuzlockeNative(raw));
            }
            nuzlockeIO(() -> {
                NuzlockeSaveRecovery save = new NuzlockeSaveRecovery(selected, account, () -> !closed
                        && !parked && joined == selected && login == account && generation == gen);
                NuzlockeSaveRecovery.Intent intent = save.prepare(record, native_);
                // The projection is sealed only when it was rebuilt here; a candidate was sealed
                // earlier.
                if (candidate == null) {
                    owner.projected(native_);
                    owner.sealRecovery(native_, intent);
                }
                ServiceSaveProtocol.Receipt accepted = save.submit(intent);
                owner.recovered(accepted);
                return accepted;
            }, accepted -> {
                // The owner must have closed cleanly before the accepted receipt becomes the head.
                ServiceSaveProtocol.require(this.owner == kernel && generation == gen && owner.cleanlyClosed);
                nuzlockeRecovering = false; nuzlockeFailed = false; head = accepted;
                home(true);
            }, fail);
        }, fail);
    }

    private <T> void nuzlockeIO(Work<T> work, Reply<T> reply) { nuzlockeIO(work, reply, () -> {}); }

    /**
     * Generation, join and login are captured now; if any of them changes before the work
     * finishes, the reply and fail callbacks are skipped, and an unused ProfileNuzlockeOwner is
     * closed back on the files thread.
     */
    private <T> void nuzlockeIO(Work<T> work, Reply<T> reply, Runnable fail) {
        long selectedGeneration = generation; AccountProtocol.Joined selected = joined;
        AccountProtocol.Login account = login; holdNuzlockeInput(); nuzlockeBusy = true; jobs++;
        files.execute(() -> {
            T value = null; Exception error = null;
            try { value = work.run(); } catch (Exception caught) { error = caught; }
            T result = value; Exception failure = error;
            worker.post(() -> {
                // Any finished job clears nuzlockeBusy, even while another nuzlocke job is still
                // queued; jobs remains the count of all in-flight work.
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

    private void pauseNuzlocke(Runnable next) {
        holdNuzlockeInput();
        // Only one pause drains at a time; a second request polls every 25 ms until the first has
        // finished.
        if (nuzlockePausing) { worker.postDelayed(() -> pauseNuzlocke(next), 25); return; }
        // The drain is bounded by 20 s and by 64 steps, each step being one acknowledged event or
        // one flush-and-save round; next always runs once one of those limits or a stop condition
        // is reached.
        nuzlockePausing = true; long deadline = SystemClock.elapsedRealtime() + 20_000;
        Runnable complete = () -> { nuzlockePausing = false; retainMailbox(); next.run(); pump(); };
        drainNuzlockePause(deadline, 64, complete);
    }

    private void drainNuzlockePause(long deadline, int remaining, Runnable next) {
        if (closed || parked || owner == 0 || nuzlocke == null || nuzlockeEnded || nuzlockeFailed
                || remaining <= 0 || SystemClock.elapsedRealtime() >= deadline) { next.run(); return; }
        // Native state is not read while file work is in flight; the drain waits in 25 ms steps.
        if (nuzlockeBusy || jobs > 0) { worker.postDelayed(() -> drainNuzlockePause(deadline, remaining, next), 25); return; }
        try {
            byte[] encoded = KoloProfileNative.pendingNuzlockeEvent(owner, generation);
            ProfileNuzlockeOwner owner = nuzlocke; long kernel = this.owner;
            if (encoded != null) { Map<String, Object> event = ServiceSaveProtocol.object(encoded, 8192);
                processNuzlockeEvent(encoded, event, owner, decision -> {
                    ServiceSaveProtocol.require(this.owner == kernel && nuzlocke == owner
                            && generation == decision.generation);
                    nuzlockeQuarantine |= decision.death && !NuzlockeProtocol.replacement(owner.rom);
                    if (decision.ended) { nuzlockeEnded = true; failNuzlocke(); next.run(); return; }
                    ServiceSaveProtocol.require(KoloProfileNative.acknowledgeNuzlockeEvent(this.owner, generation,
                            decision.nativeGeneration, decision.sequence, decision.permission, System.nanoTime()));
                    drainNuzlockePause(deadline, remaining - 1, next); }, next); return; }
            // Quarantine runs only at native state 1 with save_ready; otherwise the pause ends
            // without it and the quarantine flag stays set.
            if (nuzlockeQuarantine) { if (KoloProfileNative.state(this.owner, generation) != 1
                    || !Boolean.TRUE.equals(nativeStatus().get("save_ready"))) { next.run(); return; } quarantineNuzlocke(); }
            // The flush is tried only while the join is still valid, and a flush IOException still
            // lets the background save go ahead.
            nuzlockeIO(() -> { try { if (joined.valid(login, AccountTransport.now())) owner.flush(); } catch (IOException ignored) {} return true; },
                    ignored -> { ServiceSaveProtocol.require(this.owner == kernel && nuzlocke == owner);
                    ServiceSaveProtocol.require(KoloProfileNative.backgroundSave(this.owner, generation,
                            System.nanoTime())); holdNuzlockeInput();
                    // The drain ends only when no event is pending and native state is not 2;
                    // otherwise it loops with one fewer step.
                    if (KoloProfileNative.pendingNuzlockeEvent(this.owner, generation) == null
                            && KoloProfileNative.state(this.owner, generation) != 2) next.run();
                    else drainNuzlockePause(deadline, remaining - 1, next); }, next);
        } catch (IOException | RuntimeException caught) { traceNuzlocke("pause", caught); failNuzlocke(); next.run(); }
    }

    private void processNuzlockeEvent(byte[] encoded, Map<String, Object> event,
            ProfileNuzlockeOwner owner, Reply<ProfileNuzlockeOwner.Decision> done, Runnable fail)
            throws IOException {
        Map<String, Object> checkpoint = captureNuzlockeCheckpoint(encoded, event);
        // For kind 1 events on a non-replacement rom, the projected held save is submitted as a
        // recovery save before the rules see the event; if prepareAcquisitions declines, the
        // result is null and the event is processed plainly.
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
                // Adopting the acquisition needs a bound ordinary session with no mailbox pending.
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
        // Returns null for kind 5 events and for replacement roms; callers pass that null on to
        // the owner unchanged.
        if (AccountJson.integer(event, "kind", false) == 5 || NuzlockeProtocol.replacement(joined.profile.rom)) return null;
        byte[] raw = KoloProfileNative.captureNuzlockeCheckpoint(owner, generation, encoded);
        ServiceSaveProtocol.require(raw != null);
        return AccountJson.object(AccountJson.parseNuzlockeNative(raw));
    }

    private void quarantineNuzlocke() throws IOException {
        holdNuzlockeInput();
        byte[] encoded = KoloProfileNative.quarantineNuzlocke(owner, generation, nuzlocke.state.dead);
        ServiceSaveProtocol.require(encoded != null);
        Map<String, Object> result = ServiceSaveProtocol.object(encoded, 4096);
        // The reply must report changed as a boolean and at most 6 moved entries.
        ServiceSaveProtocol.require(result.get("changed") instanceof Boolean && number(result, "moved") <= 6);
        nuzlockeQuarantine = false; nuzlockeColdQuarantine = false;
        // ORed so that an earlier save request is not cleared when this pass changed nothing.
        nuzlocke.saveRequested |= Boolean.TRUE.equals(result.get("changed"));
    }

    private void openNuzlocke() {
        AccountProtocol.Joined selected = joined; AccountProtocol.Login account = login;
        long selectedGeneration = generation;
        // The owner must open at or above the last accepted revision, or 0 when there is none.
        long floor = head == null ? 0 : head.revision;
        nuzlockeIO(() -> {
            // The directory name hashes the account, the authority account and the profile id, so
            // different accounts or profiles never share one state directory; it lives in the
            // no-backup area.
            File root = new File(context.getNoBackupFilesDir(), "nuzlocke/"
                    + AccountProtocol.hash("https://accounts.example/kolo/v3/account\0" + account.account + "\0"
                    + selected.authorityAccount + "\0" + selected.profile.id));
            ProfileNuzlockeOwner value = ProfileNuzlockeOwner.create(root, selected, account,
                    selectedGeneration, (namespace, activeGeneration) -> !closed && !parked
                            && joined == selected && login == account
                            && generation == activeGeneration
                            && namespace.equals(selected.profile.id));
            // If open throws, the new owner is closed before the error reaches the reply path.
            try { value.open(new GameFileRequirements(context.getFilesDir())
                            .regionFile(selected.profile.rom), floor); return value; }
            catch (Exception error) { value.close(); throw error; }
        }, value -> { nuzlocke = value; nuzlockeFailed = false;
            // A run that reopens with dead entries and no pending recovery starts quarantined, and
            // the cold flag records that it began that way.
            nuzlockeQuarantine = !value.recoveryRequired && value.state.dead.length > 0
                    && !NuzlockeProtocol.replacement(value.rom);
            nuzlockeColdQuarantine = nuzlockeQuarantine; });
    }

    /**
     * Returns false while nuzlocke work must hold the rest of the pump back; non-nuzlocke profiles
     * always pass.
     */
    private boolean pumpNuzlocke() throws IOException {
        if (!joined.profile.nuzlocke) return true;
        if (nuzlockePausing) return false;
        if (nuzlockeFailed || nuzlockeEnded) { holdNuzlockeInput(); return false; }
        if (nuzlockeBusy) return false;
        if (nuzlocke == null) { if (jobs == 0) openNuzlocke(); return false; }
        // A recovery left pending while a kernel is loaded cannot be resolved here, so the run is
        // failed.
        if (nuzlocke.recoveryRequired && owner != 0) { failNuzlocke(); return false; }
        if (nuzlocke.cleanlyClosed) {
            holdNuzlockeInput();
            // A cleanly closed run goes home only after the ordinary session has ended.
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
        // A quarantined run that reaches native state 3 is failed instead of being quarantined.
        if (nuzlockeQuarantine && state == 3) { failNuzlocke(); return false; }
        boolean boundary = state == 1 && Boolean.TRUE.equals(nativeStatus().get("save_ready"));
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
     * Work runs on the single "kolo-profile-save" thread, so jobs run one at a time in submission
     * order; the reply and both counters run on the worker handler.
     */
    private <T> void io(boolean saveOrdinaryDisclosure, Work<T> work, Reply<T> reply) {
        final long selected = this.epoch;
        jobs++; if (saveOrdinaryDisclosure) saveJobs++;
        files.execute(() -> {
            T value = null; Exception error = null;
            try { value = work.run(); } catch (Exception caught) { error = caught; }
            final T[] result = ((T[]) new Object[] { value });
            final Exception failure = error;
            worker.post(() -> {
                jobs--; if (saveOrdinaryDisclosure) saveJobs--;
                // A result that arrives after close, an epoch change or leaving the foreground is
                // dropped; a Binding still gets its session suspended so it is not left running
                // unowned.
                if (closed || selected != epoch || !foreground) {
                    if (result[0] instanceof Binding) ((Binding) result[0]).session.suspend();
                } else try {
                    if (failure != null) throw failure;
                    reply.apply(result[0]);
                    // The backoff resets only after a reply completes without throwing.
                    failures = 0;
                    retryAt = 0;
                } catch (Exception recoverable) { if (joined.profile.nuzlocke) failNuzlocke(); else hold(recoverable); }
                // This runs after the reply whether or not it succeeded, so a reply must not keep
                // the rom or art arrays of a TerminalPrepared, which are zeroed here.
                if (result[0] instanceof TerminalPrepared) ((TerminalPrepared) result[0]).close();
                pump();
            });
        });
    }

    private void hold(Exception error) {
        lcColdEntryReloading = false; regionalGate.setActive(false); cancelFerry(error); terminalGate.setActive(false); retireTradePresentation();
        // needsBinding makes the next pump bind a fresh session.
        tradeNative.suspended(); silenceReader(); if (saves != null) saves.suspend(); needsBinding = true;
        clockRunning = false; freeInput = false;
        // The kernel is blocked from input and paused before the mailbox is retained, so nothing
        // new arrives while the session is held.
        if (owner != 0) {
            KoloProfileNative.admit(owner, generation, false);
            KoloProfileNative.pause(owner, generation, System.nanoTime());
            retainMailbox();
        }
        output.pause();
        failures++;
        // failures was just incremented, so the delay is 1000 << min(failures, 5) capped at 30 s:
        // the first hold waits 2 s, then 4, 8 and 16 s, and from the fifth hold on 30 s rather
        // than 32 s.
        retryAt = SystemClock.elapsedRealtime() + Math.min(30_000, 1_000L << Math.min(failures, 5));

        // A refused save retries on its own delay instead of the reconnect backoff.
        long refusedFor = error instanceof OrdinarySaveSession.Refused
                ? OrdinarySaveSession.refusalDelayMillis(++saveRefusals) : 0L;
        if (refusedFor > 0) {
            retryAt = SystemClock.elapsedRealtime() + refusedFor;
            status("Saved on this phone · save sync required. The server did not accept this save; retrying in " + refusedFor / 1000 + " s.");
            return;
        }
        status(joined.valid(login, AccountTransport.now())
                ? "Connecting and recovering your saved progress…"
                : "Server access expired. Your game remains open; sign in again to reconnect this profile.");
    }
}
