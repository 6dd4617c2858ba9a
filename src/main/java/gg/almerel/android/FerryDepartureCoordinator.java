/*
 * Coordinates one ferry departure for the journal's account and profile. quote freezes the owner
 * on a prepared source, sends a quote request and checks that the returned intent and shared plan
 * match that source; begin then writes the begin request to the journal before sending it. Once
 * the journal is fenced, quote and begin are refused and only recover and cancel proceed, each
 * handing the profile to the owner for recovery. The held, prepared and quote fields carry state
 * between calls, so quote must come before begin, and abandon releases the owner only while no
 * departure has been recorded.
 */
package gg.almerel.android;

import static gg.almerel.android.AccountJson.object;
import static gg.almerel.android.AccountProtocol.map;
import static gg.almerel.android.AccountProtocol.require;
import static gg.almerel.android.FerryDepartureProtocol.canonical;

import gg.almerel.android.AccountProtocol.Login;
import gg.almerel.android.AccountProtocol.Region;
import gg.almerel.android.FerryDepartureProtocol.Request;
import gg.almerel.android.FerryDepartureProtocol.Response;
import gg.almerel.android.FerrySourcePreparation.Prepared;
import gg.almerel.android.FerrySourcePreparation.Scope;
import java.io.IOException;
import java.util.Map;

final class FerryDepartureCoordinator {
    /**
     * freeze pins a source and returns the scope it produced; current is re-read after each step
     * so validate can compare it with the prepared source.
     */
    interface Owner {
        Scope current() throws IOException;
        Scope freeze(Prepared value) throws IOException;
        void releaseUnsent() throws IOException;
        void fenceRecovery(String account,String profile) throws IOException;
    }
    interface Transport { Response send(Request request,Login login) throws IOException; }

    private final FerryDepartureJournal journal;
    private final Transport transport;
    private final Owner owner;
    private Prepared prepared;
    private Response quote;
    /**
     * Set while the owner is frozen by this coordinator; cleared only by abandon.
     */
    private boolean held;
    /**
     * Once set, abandon throws instead of releasing the owner.
     */
    private boolean departureRecorded;

    FerryDepartureCoordinator(FerryDepartureJournal journal,Transport transport,Owner owner) {
        this.journal=journal; this.transport=transport; this.owner=owner;
    }

    synchronized Response quote(Prepared source,Region destination,Login login) throws IOException {
        // Refuses a second hold, a fenced journal, a source from another account or profile, and a
        // login other than the session the source was prepared under.
        require(!journal.load().fenced() && !held && source.scope.account.equals(journal.account) && source.scope.profile.equals(journal.profile) && login.fingerprint().equals(source.scope.accountSession));
        // Set before freezing so the catch's abandon releases the owner and validate can read
        // prepared.
        held=true; prepared=source;
        try {
            validate(owner.freeze(source));
            Request request=Request.query(journal.account,journal.profile,"quote",map("destination",destination.wire));
            // The scope is checked again after the round trip so a change during the send is not
            // accepted.
            Response response=transport.send(request,login); validate(owner.current());
            Map<String,Object> intent=object(response.result().get("intent"));
            // Revisions compare as Long objects, so a region revision of 7 matches only if the
            // parsed intent value is also a Long 7.
            require(FerrySourcePreparation.head(source.accepted.receipt).equals(intent.get("source")) && Long.valueOf(source.scope.regionRevision).equals(intent.get("region_revision")));
            Map<String,Object> pc=object(object(response.result().get("plan")).get("shared_pc"));
            require(Long.valueOf(source.pcRevision).equals(pc.get("revision")) && source.pcDigest.equals(pc.get("digest")));
            quote=response; return response;
        } catch(IOException|RuntimeException e) { abandon(); throw e; }
    }

    synchronized Response begin(byte[] destinationROM,Login login) throws IOException {
        require(held && prepared!=null && quote!=null && !journal.load().fenced() && login.fingerprint().equals(prepared.scope.accountSession)); validate(owner.current());
        Request request=Request.begin(journal.account,journal.profile,object(quote.result().get("intent")),destinationROM);
        // The flag is set before the journal write, so abandon refuses to release even if that
        // write or the following validation throws.
        departureRecorded=true; journal.prepareBegin(request,quote); validate(owner.current()); return sendRecorded(request,login);
    }

    synchronized Response recover(Login login,boolean retryExact) throws IOException {
        FerryDepartureJournal.State state=journal.load(); require(state.fenced()); owner.fenceRecovery(journal.account,journal.profile); held=true; departureRecorded=true;
        // With retryExact and a stored retry, the journaled request is resent unchanged; otherwise
        // a status query selects by the anchor's transfer if one is recorded, else by the
        // operation.
        Request request=retryExact && state.retry()!=null ? state.retry() : Request.query(journal.account,journal.profile,"status",map("selector",state.anchor==null?map("operation",state.operation()):map("transfer",state.anchor.transfer)));
        return sendRecorded(request,login);
    }

    synchronized Response cancel(Login login) throws IOException {
        FerryDepartureJournal.State state=journal.load(); require(state.fenced()); owner.fenceRecovery(journal.account,journal.profile); held=true; departureRecorded=true;
        Request request=state.cancel;
        // A journaled cancel is resent as is, so repeated calls reuse one operation ID; a new one
        // gets a fresh ID and the intent's canonical digest and is journaled before sending.
        if (request==null) {
            request=Request.query(journal.account,journal.profile,"cancel",map("operation",ServiceSaveProtocol.newID(),"target_operation",state.operation(),"intent_digest",FerryDepartureProtocol.digest(canonical(state.intent()))));
            journal.prepare(request);
        }
        return sendRecorded(request,login);
    }

    private Response sendRecorded(Request request,Login login) throws IOException {
        // Every response from begin, recover and cancel is passed to journal.accept before being
        // returned.
        require(journal.account.equals(login.account)); Response response=transport.send(request,login); journal.accept(response); return response;
    }

    synchronized void abandon() throws IOException {
        if (departureRecorded || journal.load().fenced()) throw new IOException("Departure recovery must finish before leaving this profile.");
        // With nothing held this does nothing, so a repeated call is harmless.
        if (held) { owner.releaseUnsent(); held=false; prepared=null; quote=null; }
    }

    // The owner's current scope must still match the prepared source's owner, accepted receipt and settled frame.
    private void validate(Scope current) throws IOException {
        require(prepared!=null && prepared.scope.sameOwner(current) && current.base.same(prepared.accepted.receipt) && current.frame==prepared.accepted.settledFrame);
    }
}
