/*
 * Sends Nuzlocke requests for one profile and generation, using either a joined session or a
 * recovery credential. Before each send, bind checks that the client is not retired, that the
 * profile and generation are still current and that the credentials are valid. It checks again
 * after the reply. A recovery credential may only send death events, interrupted encounter endings
 * and state or session calls. Each request holds an AccountRequestGate ticket, and both the
 * request copy and the reply body are zeroed afterwards.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

final class ServiceNuzlockeClient {
    interface Clock { long seconds(); }
    interface Current { boolean current(String profile, long generation); }
    interface Wire { KoloHTTPS.Reply post(byte[] request, String bearer, AccountRequestGate.Ticket ticket) throws IOException; }
    /**
     * code holds the short reason string that callers can branch on.
     */
    static final class Failure extends IOException {
        final String code; Failure(String code) { super("Nuzlocke request: " + code); this.code = code; } }

    private final AccountRequestGate gate = new AccountRequestGate();
    /**
     * Once set it is never cleared, so bind and cancel treat the client as dead for good.
     */
    private volatile boolean retired;
    private final AccountProtocol.Joined joined;
    private final NuzlockeProtocol.RecoveryAuthorization recovery;
    private final AccountProtocol.Login login;
    final long generation; final String profile;
    private final Current current; private final Wire wire; private final Clock clock;

    ServiceNuzlockeClient(AccountProtocol.Joined joined, AccountProtocol.Login login, long generation,
                          Current current) throws IOException {
        this(joined, login, generation, current, new NuzlockeHTTPS()::post, AccountTransport::now);
    }

    ServiceNuzlockeClient(AccountProtocol.Joined joined, AccountProtocol.Login login, long generation,
                          Current current, Wire wire, Clock clock) throws IOException {
        // The constructor fails unless the profile supports Nuzlocke rules, generation is positive
        // and every dependency is non-null.
        AccountProtocol.require(joined != null && joined.profile.supportsNuzlockeRules() && generation > 0
                && current != null && wire != null && clock != null);
        this.joined = joined; recovery = null; this.login = login; this.generation = generation; profile = joined.profile.id;
        this.current = current; this.wire = wire; this.clock = clock; gate.setActive(true); bind();
    }

    /**
     * Recovery mode needs a profile whose run has ended, and it always uses the default HTTPS wire
     * and clock.
     */
    ServiceNuzlockeClient(NuzlockeProtocol.RecoveryAuthorization recovery, AccountProtocol.Login login,
                          long generation, Current current) throws IOException {
        AccountProtocol.require(recovery != null && recovery.profile.runEnded && generation > 0
                && current != null);
        joined = null; this.recovery = recovery; this.login = login; this.generation = generation;
        profile = recovery.profile.id; this.current = current;
        wire = new NuzlockeHTTPS()::post; clock = AccountTransport::now; gate.setActive(true); bind();
    }

    byte[] send(byte[] request) throws IOException {
        // An empty request, or one longer than NuzlockeHTTPS.MAX_REQUEST, is refused after the
        // ownership check.
        bind(); AccountProtocol.require(request != null && request.length > 0
                && request.length <= NuzlockeHTTPS.MAX_REQUEST);
        if (recovery != null) {
            // A recovery credential only carries deaths, interrupted encounters and session/state calls.
            Map<String, Object> value = AccountJson.object(AccountJson.parse(request));
            String action = AccountJson.string(value, "action");
            if (action.equals("event")) {
                Map<String, Object> event = AccountJson.object(value.get("event"));
                String kind = AccountJson.string(event, "kind");
                AccountProtocol.require(kind.equals("death") || (
                    kind.equals("encounter_end") && "interrupted".equals(event.get("outcome"))));
            } else AccountProtocol.require(action.equals("state")
                    || action.equals("open_session") || action.equals("close_session"));
        }
        // A recovery credential has no joined scope, so one is derived by hashing the account,
        // profile id and rom joined with NUL separators.
        String scope = joined != null ? joined.saveScopeKey() : AccountProtocol.hash(recovery.authorityAccount
                + "\0" + profile + "\0" + recovery.profile.rom);
        long expires = joined != null ? joined.expires : recovery.expires;
        // The ticket lapses at the earlier of the credential's expiry and the login's.
        AccountRequestGate.Ticket ticket = gate.begin(scope, Math.min(expires, login.expires), clock.seconds());
        // The wire gets a private copy, so zeroing it later leaves the caller's array untouched.
        byte[] privateRequest = request.clone(); KoloHTTPS.Reply reply = null;
        try {
            reply = wire.post(privateRequest, joined != null ? joined.bearer() : recovery.recoveryBearer(),
                    ticket);
            // Ownership is checked again after the reply arrives, because the client may have been
            // retired or the gate may have moved on while the request was in flight.
            bind(); if (!gate.owns(ticket, clock.seconds())) throw new Failure("staleOwner");
            // Only 200 succeeds. 401 maps to credentialRejected, 409 and 403 to recoveryRequired,
            // and any other status to connectionFailed.
            if (reply.status != 200) throw new Failure(
                    reply.status == 401 ? "credentialRejected"
                    : reply.status == 409 || reply.status == 403 ? "recoveryRequired" : "connectionFailed");
            if (reply.body == null || reply.body.length == 0
                    || reply.body.length > NuzlockeHTTPS.MAX_REPLY) {
                throw new Failure("invalidResponse"); }
            // A copy is returned because the finally block zeroes reply.body.
            return reply.body.clone();
        } finally {
            Arrays.fill(privateRequest, (byte) 0);
            if (reply != null && reply.body != null) Arrays.fill(reply.body, (byte) 0);
            gate.finish(ticket);
        }
    }

    /**
     * Synchronized with retire, so the gate can only be turned back on while the client is not
     * retired.
     */
    synchronized void cancel() { gate.setActive(false); if (!retired) gate.setActive(true); }
    synchronized void retire() { retired = true; gate.setActive(false); }
    private void bind() throws IOException {
        if (retired || !current.current(profile, generation) || ! (joined != null
                ? joined.valid(login, clock.seconds()) : recovery.valid(login, clock.seconds())))
            throw new Failure("staleOwner");
    }
}
