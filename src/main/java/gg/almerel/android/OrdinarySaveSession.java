/*
 * Uploads completed game saves to an online save service through a journal that survives crashes.
 * Each completed save is first written to the journal as an intent, then submitted, then
 * acknowledged or reconciled, and recover settles any entry left over from an earlier run. Head
 * receipt, lease, permit and the pending flag are guarded by the instance monitor, while network
 * calls run outside it. Each operation that makes a network call captures the epoch through
 * owner() before the call and checks it again afterward, so a suspend or retire in between, both
 * of which bump the epoch, turns the result into a save_owner_retired failure. Ordinary uploads
 * need a lease obtained by begin for the current head, while enrollment uploads go without one.
 */
package gg.almerel.android;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

final class OrdinarySaveSession {
    private final AccountProtocol.Joined joined;
    private final AccountProtocol.Login login;
    private final OnlineSaveJournal journal;
    private final ServiceSaveClient client;
    private final ServiceSaveClient.Clock clock;
    /**
     * Switched on in the constructor and off in suspend, and passed to every client call.
     */
    private final AccountRequestGate gate = new AccountRequestGate();
    /**
     * Incremented by each suspend, so an epoch captured before a network call no longer matches
     * once the session is suspended.
     */
    private long epoch = 1L;
    /**
     * Cleared by suspend and not set again in this class, so once it is false current() stays
     * false.
     */
    private boolean active = true;
    /**
     * Set only by retire; it makes retainCompleted and adoptNuzlockeAcquisition refuse.
     */
    private boolean retired;
    /**
     * Receipt treated as the accepted server state; it is null until an enrollment or other
     * receipt is adopted.
     */
    private ServiceSaveProtocol.Receipt head;
    /**
     * Completed saves, mailbox saves and permits are only accepted when their generation equals
     * this value.
     */
    private long nativeGeneration;
    /**
     * submitPending takes the enrollment path only while this is true and head is null.
     */
    private boolean fresh;
    /**
     * True while the journal holds an entry not yet finished; acknowledge, reconciled and
     * reconciledAccepted clear it.
     */
    private boolean pending;
    /**
     * Session id from client.begin, used for ordinary uploads and returned by tradeLease; null
     * when no lease is held.
     */
    private String lease;
    /**
     * Installed by begin or retryFenced; live() only holds while it reports current and matches
     * nativeGeneration.
     */
    private LivePermit permit;

    /** Delays after repeated refusals in milliseconds (none for the first, then 30s, 60s, 120s, 180s cap). */
    static long refusalDelayMillis(int consecutiveRefusals) {
        // The shift is capped at 3 to keep the value bounded: 5 refusals give 30_000 << 3 =
        // 240_000, clipped to 180_000, and counts of 1 or less, including negative counts, give 0.
        return consecutiveRefusals <= 1
                ? 0L : Math.min(180_000L, 30_000L << Math.min(consecutiveRefusals - 2, 3));
    }

    private ServiceSaveProtocol.Receipt upload(final ServiceSaveProtocol.Intent intent, final String leaseID,
                                               final ServiceSaveClient.Current current) throws IOException {
        try {
            return client.submit(joined, login, gate, current, intent, leaseID);
        } catch (AccountTransport.Failure failure) {
            // Turns the recovery-required code into Refused so callers can tell a rejected save
            // from other transport failures, which propagate unchanged.
            if ("save_recovery_required".equals(failure.code)) throw new Refused();
            throw failure;
        }
    }

    /** Thrown when the service requires save recovery instead of accepting the upload. */
    static final class Refused extends IOException {
        Refused() { super("The server did not accept this save."); }
    }

    OrdinarySaveSession(File noBackupRoot, AccountProtocol.Joined joined,
                        AccountProtocol.Login login, long nativeGeneration, boolean fresh,
                        ServiceSaveProtocol.Receipt initialHead) throws IOException {
        // Builds a journal under the no-backup root keyed by the save scope, a default client and
        // the transport clock.
        this(joined, login, nativeGeneration, fresh, initialHead,
                new OnlineSaveJournal(noBackupRoot, joined.saveScopeKey()), new ServiceSaveClient(),
                AccountTransport::now);
    }

    OrdinarySaveSession(AccountProtocol.Joined joined, AccountProtocol.Login login, long nativeGeneration,
                        boolean fresh, ServiceSaveProtocol.Receipt initialHead, OnlineSaveJournal journal,
                        ServiceSaveClient client, ServiceSaveClient.Clock clock) throws IOException {
        // A retained enrollment entry for the same scope counts as prior state, which lets a
        // nonzero generation start without a head.
        OnlineSaveJournal.Entry retained = journal.load(); boolean sameEnrollment = retained != null &&
                retained.intent.enrollment() && retained.intent.scopeKey.equals(joined.saveScopeKey());
        // Login valid now, generation not negative, a fresh session with no head and a fresh
        // profile, and a nonzero generation backed by fresh, a head or that enrollment; e.g.
        // generation 3, not fresh, no head and an empty journal fails.
        ServiceSaveProtocol.require(joined.valid(login, clock.now()) && nativeGeneration >= 0L &&
                (!fresh || initialHead == null && joined.profile.fresh()) &&
                (nativeGeneration == 0L || fresh || initialHead != null || sameEnrollment));
        if (initialHead != null) initialHead.bind(joined);
        this.joined = joined; this.login = login; this.nativeGeneration = nativeGeneration;
        this.fresh = fresh; this.head = initialHead; this.journal = journal; this.client = client;
        // pending reflects whether an unfinished entry survived from a previous run, which blocks
        // admitted and freshIntroAllowed until it is settled.
        this.clock = clock; this.pending = retained != null; gate.setActive(true);
    }

    private synchronized long owner() throws IOException {
        if (!current(epoch)) throw new AccountTransport.Failure("save_owner_retired"); return epoch;
    }

    private synchronized boolean current(long expectedEpoch) {
        // Checking login validity against the clock means an expired login stops work just as
        // suspend does.
        return active && epoch == expectedEpoch && joined.valid(login, clock.now());
    }

    private synchronized boolean live(long expectedEpoch) {
        return current(expectedEpoch) && permit != null && permit.generation() == nativeGeneration &&
                permit.current();
    }

    interface LivePermit { boolean current(); long generation(); }

    void suspend() {
        // The epoch bump invalidates every captured epoch; the gate is switched off only after the
        // monitor is released.
        synchronized (this) { active = false; epoch += 1L; lease = null; permit = null; }
        gate.setActive(false);
    }
    /**
     * retired is set before suspend, so the paths that check it also refuse.
     */
    void retire() { synchronized (this) { retired = true; } suspend(); }

    synchronized boolean freshIntroAllowed() {
        return current(epoch) && fresh && !pending && nativeGeneration > 0L;
    }

    synchronized boolean admitted() {
        // Unlike playable, this also requires that no journal entry is pending.
        return live(epoch) && lease != null && head != null && !pending;
    }

    synchronized boolean playable() { return live(epoch) && lease != null && head != null; }
    synchronized ServiceSaveProtocol.Receipt head() { return head; }
    synchronized String tradeLease(ServiceSaveProtocol.Receipt pinned) throws IOException {
        // Returns the lease only to a caller pinned to the exact current head; otherwise null.
        return admitted() && pinned != null && head.same(pinned) ? lease : null;
    }

    /**
     * Result of recover: NONE when the journal is empty, ACCEPTED with the saved result, or FENCED
     * with the intent the service aborted.
     */
    static final class Recovery {
        enum State { NONE, ACCEPTED, FENCED }
        final State state;
        final AcceptedSave accepted;
        final ServiceSaveProtocol.Intent fenced;
        private Recovery(State state, AcceptedSave accepted, ServiceSaveProtocol.Intent fenced) {
            this.state = state; this.accepted = accepted; this.fenced = fenced;
        }
    }

    Recovery recover() throws IOException {
        // The epoch is captured once, so every journal write below fails instead of running if a
        // suspend happens during the network calls.
        long captured = owner(); OnlineSaveJournal.Entry entry = journal.load();
        if (entry == null) return new Recovery(Recovery.State.NONE, null, null);
        ServiceSaveProtocol.Intent intent = entry.intent;
        ServiceSaveProtocol.require(intent.scopeKey.equals(joined.saveScopeKey()));
        ServiceSaveProtocol.Receipt saved;
        if (intent.enrollment()) {
            // Enrollment intents are resubmitted without a lease, and the returned receipt becomes
            // the result.
            saved = client.submit(joined, login, gate, () -> current(captured), intent, null);
        } else {
            // abort starts from any token already in the journal, so the outcome check below sees
            // it even when the first resolve succeeds.
            byte[] body = null; String abort = entry.abort;
            try {
                body = client.resolve(joined, login, gate, () -> current(captured), intent, null);
            } catch (ServiceSaveClient.Missing missing) {
                // When the service reports Missing, an abort token is journaled under the lock
                // first, and the resolve is retried with it.
                synchronized (OrdinarySaveSession.this) { requireCurrent(captured);
                    abort = journal.prepareAbort(intent); }
                body = client.resolve(joined, login, gate, () -> current(captured), intent, abort);
            }
            try {
                Map<String, Object> object = ServiceSaveProtocol.object(body, 4096);
                // Any state other than receipt is checked as an abort of this intent and
                // journaled, which yields FENCED.
                if (!"receipt".equals(ServiceSaveProtocol.text(object, "state"))) {
                    ServiceSaveProtocol.aborted(body, intent, abort);
                    synchronized (OrdinarySaveSession.this) {
                        requireCurrent(captured);
                        journal.aborted(intent, body);
                    }
                    return new Recovery(Recovery.State.FENCED, null, intent);
                }
                saved = ServiceSaveProtocol.accepted(body, intent, null);
            } finally {
                // The response bytes are zeroed whether parsing succeeds or throws.
                if (body != null) Arrays.fill(body, (byte) 0);
            }
        }
        synchronized (OrdinarySaveSession.this) {
            requireCurrent(captured);
            journal.accepted(intent, saved);
            // The lease and permit are dropped, so begin is needed again; pending stays set until
            // acknowledge or a reconcile method runs.
            lease = null; permit = null;
            return new Recovery(Recovery.State.ACCEPTED, new AcceptedSave(intent, saved), null);
        }
    }

    void begin(ServiceSaveProtocol.Receipt admittedHead, LivePermit generationPermit) throws IOException {
        long captured = owner(); admittedHead.bind(joined);
        synchronized (this) {
            requireCurrent(captured);
            // Refused while any journal entry exists, so recover must settle it first.
            ServiceSaveProtocol.require(journal.load() == null && nativeGeneration > 0L &&
                    generationPermit != null && generationPermit.generation() == nativeGeneration &&
                    generationPermit.current());
            // The permit is set before the call because the live predicate given to client.begin
            // requires it.
            permit = generationPermit; lease = null;
        }
        ServiceSaveProtocol.Session admitted =
                client.begin(joined, login, gate, () -> live(captured), admittedHead);
        synchronized (this) {
            // A suspend or a stale permit during the call discards the granted session.
            if (!live(captured)) throw new AccountTransport.Failure("save_owner_retired");
            head = admitted.receipt; lease = admitted.id; fresh = false;
        }
    }

    synchronized void adoptNuzlockeAcquisition(ServiceSaveProtocol.Receipt accepted, byte[] loadedImage)
            throws IOException {
        requireCurrent(epoch); accepted.bind(joined);
        // The image must be 131072 bytes hashing to the digest. Without a head, it must be an
        // enrollment of a fresh profile; otherwise it equals head or is its direct successor, e.g.
        // head revision 4 with counter 0xffff_ffff needs revision 5, head's digest as base and
        // counter 0, since the counter wraps at 32 bits.
        ServiceSaveProtocol.require(joined.profile.nuzlocke && !retired && !pending &&
                journal.load() == null && nativeGeneration > 0L && loadedImage != null &&
                loadedImage.length == 131072 &&
                SaveBootstrapProtocol.sha(loadedImage).equals(accepted.digest) &&
                accepted.trade == null && (head == null
                        ? fresh && joined.profile.fresh() && accepted.purpose.equals("enrollment")
                        : head.same(accepted) || accepted.purpose.equals("online-checkpoint") &&
                        accepted.campaign.equals(head.campaign) && accepted.lineage.equals(head.lineage) &&
                        accepted.baseRevision == head.revision && accepted.baseDigest.equals(head.digest) &&
                        accepted.revision == head.revision + 1L &&
                        accepted.counter == ((head.counter + 1L) & 0xffff_ffffL)));
        // Clearing lease and permit means begin is needed before further ordinary uploads.
        head = accepted; fresh = false; lease = null; permit = null;
    }

    synchronized ServiceSaveProtocol.Intent retainCompleted(
            ServiceSaveProtocol.CompletedSave completed) throws IOException {
        ServiceSaveProtocol.require(!retired && completed.generation == nativeGeneration &&
                nativeGeneration > 0L);
        OnlineSaveJournal.Entry retained = journal.load();
        // An existing entry must hold byte-identical metadata JSON and image, so a repeated call
        // returns the same intent instead of creating a second one.
        if (retained != null) {
            ServiceSaveProtocol.require(Arrays.equals(
                            ServiceSaveProtocol.json(retained.intent.completed.metadata()),
                            ServiceSaveProtocol.json(completed.metadata())) &&
                    Arrays.equals(retained.intent.completed.image(), completed.image()));
            pending = true; return retained.intent;
        }
        // The intent is based on the current head, which is null for enrollment, and is journaled
        // before pending is set, so it remains recoverable if the upload never happens.
        ServiceSaveProtocol.Intent intent =
                new ServiceSaveProtocol.Intent(joined, head, completed, ServiceSaveProtocol.newID());
        journal.prepare(intent); pending = true; return intent;
    }

    AcceptedSave complete(ServiceSaveProtocol.CompletedSave completed) throws IOException {
        // If the upload fails, the journal entry remains for submitPending or recover.
        return submitPending(retainCompleted(completed));
    }

    AcceptedSave submitPending(final ServiceSaveProtocol.Intent intent) throws IOException {
        long captured = owner(); final String ownerLease; synchronized (OrdinarySaveSession.this) {
            requireCurrent(captured); OnlineSaveJournal.Entry log = journal.load();
            // Only an intent whose persisted form matches the journal and that has no recorded
            // accepted, abort or aborted outcome may be submitted.
            ServiceSaveProtocol.require(log != null && Arrays.equals(log.intent.persist(), intent.persist()) &&
                    log.accepted == null && log.abort == null && log.aborted == null);
            // Enrollment goes without a lease and needs only current ownership; ordinary uploads
            // need a live lease on the head the intent was based on.
            if (intent.enrollment()) {
                ServiceSaveProtocol.require(fresh && head == null && joined.profile.fresh()); ownerLease = null;
            } else {
                ServiceSaveProtocol.require(head != null && head.same(intent.base) && live(captured) &&
                        lease != null); ownerLease = lease;
            }
        }
        ServiceSaveProtocol.Receipt accepted = upload(intent, ownerLease, () ->
                ownerLease == null ? current(captured) : live(captured));
        synchronized (OrdinarySaveSession.this) {
            // If the session lost ownership during the upload, the journal is left untouched, so
            // the entry can still be recovered later.
            requireCurrent(captured); if (ownerLease != null && !live(captured))
                throw new AccountTransport.Failure("save_owner_retired");
            // pending stays true here; acknowledge finishes the entry.
            journal.accepted(intent, accepted); head = accepted; fresh = false;
            return new AcceptedSave(intent, accepted);
        }
    }

    synchronized AcceptedSave adoptRecoveredMailbox(Recovery recovery,
            ServiceSaveProtocol.CompletedSave mailbox) throws IOException {
        requireCurrent(epoch);
        ServiceSaveProtocol.require(recovery.state == Recovery.State.ACCEPTED &&
                recovery.accepted != null && mailbox.generation == nativeGeneration);
        AcceptedSave accepted = recovery.accepted;
        // The recovered save must match the mailbox contents byte for byte.
        ServiceSaveProtocol.require(Arrays.equals(
                        ServiceSaveProtocol.json(accepted.intent.completed.metadata()),
                        ServiceSaveProtocol.json(mailbox.metadata())) &&
                Arrays.equals(accepted.intent.completed.image(), mailbox.image()));
        // head must be either the recovered save's base or already its receipt; with no head, only
        // an enrollment may be adopted.
        if (head != null) ServiceSaveProtocol.require(head.same(accepted.intent.base) ||
                head.same(accepted.receipt));
        else ServiceSaveProtocol.require(accepted.intent.enrollment());
        head = accepted.receipt; fresh = false; lease = null; permit = null;
        return accepted;
    }

    synchronized void acknowledge(AcceptedSave accepted) throws IOException {
        requireCurrent(epoch);
        // Only the save that is now head can be acknowledged; finishing it clears pending.
        ServiceSaveProtocol.require(accepted.generation == nativeGeneration && head != null &&
                head.same(accepted.receipt));
        journal.finishAccepted(accepted.intent, accepted.receipt); pending = false;
    }

    synchronized void reconciled(Recovery recovery, ServiceSaveProtocol.Receipt downloaded)
            throws IOException {
        requireCurrent(epoch);
        downloaded.bind(joined);
        ServiceSaveProtocol.require(recovery.state == Recovery.State.ACCEPTED &&
                recovery.accepted != null);
        ServiceSaveProtocol.Receipt loggedResult = recovery.accepted.receipt;
        // The download may be newer on the same campaign and lineage: with logged revision 7, a
        // download at 9 passes, one at 7 must be the same receipt, and one at 6 fails.
        ServiceSaveProtocol.require(downloaded.campaign.equals(loggedResult.campaign) &&
                downloaded.lineage.equals(loggedResult.lineage) &&
                downloaded.revision >= loggedResult.revision);
        if (downloaded.revision == loggedResult.revision) {
            ServiceSaveProtocol.require(downloaded.same(loggedResult));
        }
        // The journal is finished with the logged receipt, while head takes the downloaded one.
        journal.finishAccepted(recovery.accepted.intent, loggedResult);
        pending = false; head = downloaded; fresh = false; lease = null; permit = null;
    }

    synchronized void reconciledAccepted(AcceptedSave accepted, ServiceSaveProtocol.Receipt canonical)
            throws IOException {
        requireCurrent(epoch); canonical.bind(joined);
        // canonical must be the same receipt as the accepted save before it becomes head.
        ServiceSaveProtocol.require(canonical.same(accepted.receipt));
        journal.finishAccepted(accepted.intent, accepted.receipt); pending = false; head = canonical;
        fresh = false; lease = null; permit = null;
    }

    AcceptedSave retryFenced(final Recovery recovery,
                             final ServiceSaveProtocol.Receipt authoritative,
                             final LivePermit generationPermit) throws IOException {
        long captured = owner(); ServiceSaveProtocol.Intent old = recovery.fenced;
        // Needs a FENCED recovery whose aborted intent was based on the authoritative receipt.
        ServiceSaveProtocol.require(recovery.state == Recovery.State.FENCED && old != null &&
                old.base.same(authoritative)); authoritative.bind(joined);
        synchronized (OrdinarySaveSession.this) { requireCurrent(captured);
            ServiceSaveProtocol.require(generationPermit != null &&
                    generationPermit.generation() == nativeGeneration && generationPermit.current());
            permit = generationPermit; lease = null; }
        // This lease is used only for the single upload below and is never stored in lease.
        ServiceSaveProtocol.Session leased =
                client.begin(joined, login, gate, () -> live(captured), authoritative);
        // The replacement reuses the aborted intent's completed save under a new id.
        ServiceSaveProtocol.Intent replacement = new ServiceSaveProtocol.Intent(
                joined, authoritative, old.completed, ServiceSaveProtocol.newID());
        synchronized (OrdinarySaveSession.this) {
            if (!live(captured)) throw new AccountTransport.Failure("save_owner_retired");
            // The journal swaps the aborted intent for the replacement only while still live,
            // before the upload starts.
            journal.retryAborted(old, replacement);
        }
        ServiceSaveProtocol.Receipt accepted = upload(replacement, leased.id, () -> live(captured));
        synchronized (OrdinarySaveSession.this) {
            requireCurrent(captured); if (!live(captured))
                throw new AccountTransport.Failure("save_owner_retired");
            // Lease and permit are cleared after acceptance; pending stays set until acknowledge.
            journal.accepted(replacement, accepted); head = accepted; lease = null; permit = null;
            return new AcceptedSave(replacement, accepted);
        }
    }

    void end() throws IOException {
        long captured = owner(); String ownerLease;
        // The lease is detached under the lock so that only one caller ends it, and the service
        // call runs outside the lock.
        synchronized (OrdinarySaveSession.this) { ownerLease = lease; lease = null; permit = null; }
        if (ownerLease != null) client.end(joined, login, gate, () -> current(captured), ownerLease);
    }

    private void requireCurrent(long expected) throws IOException {
        // Check shared by the post-call steps: they fail once the captured epoch is no longer
        // current.
        if (!current(expected)) throw new AccountTransport.Failure("save_owner_retired");
    }

    static final class AcceptedSave {
        final ServiceSaveProtocol.Intent intent;
        final ServiceSaveProtocol.Receipt receipt;
        final long generation;
        final long frame;
        final String digest;
        /**
         * Copies generation, frame and digest from the completed save so acknowledge can compare
         * the generation directly.
         */
        private AcceptedSave(ServiceSaveProtocol.Intent intent, ServiceSaveProtocol.Receipt receipt) {
            this.intent = intent; this.receipt = receipt; generation = intent.completed.generation;
            frame = intent.completed.frame; digest = intent.completed.digest;
        }
    }
}
