/*
 * Sends trade ledger requests prepared by ServiceLedgerTradeWire and returns the verified replies.
 * There are three uses: read-only queries, mutations journaled before and after sending, and
 * resolving a journaled pending mutation through a lookup. Each request is bound to the joined
 * owner and checked against the Current hook and login validity before sending, after the reply
 * and after validation. It runs under a gate ticket that is finished on every exit once begun.
 * HTTP failures become Missing, Refused or coded Failure exceptions.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

final class ServiceLedgerTradeClient {
    interface Wire {
        KoloHTTPS.Reply post(
            byte[] body,
            String bearer,
            String campaign,
            AccountRequestGate.Ticket ticket
        ) throws IOException;
    }

    interface Clock { long seconds(); }
    /**
     * Tells whether the caller still wants the result. acceptedHead supplies the accepted receipt
     * used when a fresh profile has no campaign yet; it defaults to null, which makes such session
     * requests fail in bind.
     */
    interface Current {
        boolean current();
        default ServiceSaveProtocol.Receipt acceptedHead() { return null; }
    }

    static final String ENDPOINT = "https://game.example/kolo/v3/trade";
    /**
     * Carries the server's refusal text from a 409 reply.
     */
    static final class Refused extends IOException {
        final String reason;
        Refused(String reason) {
            super("Trade not possible.");
            this.reason = reason;
        }
    }
    /**
     * Thrown for a 404 reply to any request.
     */
    static final class Missing extends IOException {
        Missing() { super("Trade operation is not recorded; recovery is still required."); }
    }

    private final ServiceLedgerTradeWire codec;
    private final Wire http;
    private final Clock clock;

    ServiceLedgerTradeClient(ServiceLedgerTradeWire codec) {
        this(codec, new LedgerTradeHTTPS()::post, AccountTransport::now);
    }

    ServiceLedgerTradeClient(
        ServiceLedgerTradeWire codec,
        Wire http,
        Clock clock
    ) {
        this.codec = codec;
        this.http = http;
        this.clock = clock;
    }

    ServiceLedgerTradeWire.Verified query(
        AccountProtocol.Joined owner,
        AccountProtocol.Login login,
        long credentialRevision,
        AccountRequestGate gate,
        Current current,
        ServiceLedgerTradeWire.Prepared prepared,
        String campaign
    ) throws IOException {
        // query never touches the journal, so only non-mutating requests are accepted.
        ServiceLedgerTradeWire.require(!prepared.mutation);
        return request(owner, login, credentialRevision, gate, current, prepared, campaign);
    }

    ServiceLedgerTradeWire.Verified mutate(
        AccountProtocol.Joined owner,
        AccountProtocol.Login login,
        long credentialRevision,
        AccountRequestGate gate,
        Current current,
        LedgerTradeJournal journal,
        ServiceLedgerTradeWire.Prepared prepared,
        String campaign
    ) throws IOException {
        bind(owner, login, current, prepared, campaign);
        ServiceLedgerTradeWire.require(prepared.mutation);
        // The journal entry is prepared before sending and recorded only after a verified reply;
        // if request throws, record is not reached.
        journal.prepare(prepared);
        ServiceLedgerTradeWire.Verified result = request(
            owner, login, credentialRevision, gate, current, prepared, campaign
        );
        journal.record(prepared, result);
        // Checked again after recording, so a result recorded for a retired owner is still not
        // returned.
        if (!current.current() || !owner.valid(login, clock.seconds())) {
            throw retired();
        }
        return result;
    }

    ServiceLedgerTradeWire.Verified resolve(
        AccountProtocol.Joined owner,
        AccountProtocol.Login login,
        long credentialRevision,
        AccountRequestGate gate,
        Current current,
        LedgerTradeJournal journal,
        ServiceLedgerTradeWire.Prepared original
    ) throws IOException {
        // Only a mutation the journal still has pending can be resolved. The lookup is sent with a
        // null campaign, so bind requires that it not need a session. Its result is recorded under
        // the original mutation.
        journal.requirePending(original);
        ServiceLedgerTradeWire.Prepared lookup = codec.lookup(
            owner, credentialRevision, original
        );
        ServiceLedgerTradeWire.Verified result = request(
            owner, login, credentialRevision, gate, current, lookup, null
        );
        journal.record(original, result);
        if (!current.current() || !owner.valid(login, clock.seconds())) {
            throw retired();
        }
        return result;
    }

    private ServiceLedgerTradeWire.Verified request(
        AccountProtocol.Joined owner,
        AccountProtocol.Login login,
        long credentialRevision,
        AccountRequestGate gate,
        Current current,
        ServiceLedgerTradeWire.Prepared prepared,
        String campaign
    ) throws IOException {
        bind(owner, login, current, prepared, campaign);
        // The ticket is tied to the save scope and expires at the earlier of the join expiry and
        // the login expiry.
        AccountRequestGate.Ticket ticket = gate.begin(
            owner.saveScopeKey(), Math.min(owner.expires, login.expires), clock.seconds()
        );
        byte[] request = prepared.body();
        try {
            KoloHTTPS.Reply reply = http.post(request, owner.bearer(), campaign, ticket);
            try {
                // Ownership is rechecked before the status is read, so even an error reply for a
                // retired owner surfaces as trade_owner_retired.
                if (!current.current() || !gate.owns(ticket, clock.seconds())
                        || !owner.valid(login, clock.seconds())) {
                    throw retired();
                }
                if (reply.status != 200) {
                    if (reply.status == 404) throw new Missing();
                    if (reply.status == 401) {
                        throw new AccountTransport.Failure("gameplay_rejected");
                    }
                    if (reply.status == 403) {
                        throw new AccountTransport.Failure("profile_changed");
                    }
                    // A 409 with refusal text is an ordinary refusal; a 409 without it means the
                    // trade needs recovery.
                    if (reply.status == 409 && reply.refusal != null) {
                        throw new Refused(reply.refusal);
                    }
                    if (reply.status == 409) {
                        throw new AccountTransport.Failure("trade_recovery_required");
                    }
                    if (reply.status == 429) {
                        throw new AccountTransport.Failure("try_later");
                    }
                    throw new AccountTransport.Failure("service_unavailable");
                }
                ServiceLedgerTradeWire.Verified verified = codec.validate(
                    owner, credentialRevision, prepared, reply.body
                );
                if (!current.current() || !gate.owns(ticket, clock.seconds())
                        || !owner.valid(login, clock.seconds())) {
                    throw retired();
                }
                return verified;
            } finally {
                Arrays.fill(reply.body, (byte) 0);
            }
        } finally {
            // Runs even when post throws, so the request copy is wiped and the ticket released on
            // every path after begin.
            Arrays.fill(request, (byte) 0);
            gate.finish(ticket);
        }
    }

    private void bind(
        AccountProtocol.Joined owner,
        AccountProtocol.Login login,
        Current current,
        ServiceLedgerTradeWire.Prepared prepared,
        String campaign
    ) throws IOException {
        if (!current.current() || !owner.valid(login, clock.seconds())) {
            throw retired();
        }
        ServiceLedgerTradeWire.require(
            prepared.scopeKey.equals(owner.saveScopeKey())
                && prepared.account.equals(owner.authorityAccount)
                && prepared.player.equals(owner.profile.id)
        );
        // A campaign is passed exactly when the request needs a session, and it must then be 32
        // hex digits.
        ServiceLedgerTradeWire.require(
            prepared.requiresSession == (campaign != null)
                && (campaign == null || ServiceSaveProtocol.isHex(campaign, 32))
        );
        if (prepared.requiresSession) {
            Map<String, Object> scope = prepared.scope();
            ServiceLedgerTradeWire.require(scope != null);
            String activeCampaign = owner.profile.campaign;
            // A fresh profile has no campaign yet, so the campaign comes from the accepted head
            // receipt, whose lineage must match the request scope.
            if (activeCampaign == null) {
                ServiceSaveProtocol.Receipt head = current.acceptedHead();
                ServiceLedgerTradeWire.require(
                    owner.profile.fresh() && head != null && current.current()
                );
                head.bind(owner);
                ServiceLedgerTradeWire.require(
                    head.lineage.equals(scope.get("lineage"))
                );
                activeCampaign = head.campaign;
            }
            // The scope's campaign must be the active one, taken from the profile or from the
            // head.
            ServiceLedgerTradeWire.require(
                activeCampaign.equals(scope.get("campaign"))
            );
        }
    }

    private static IOException retired() {
        return new AccountTransport.Failure("trade_owner_retired");
    }
}
