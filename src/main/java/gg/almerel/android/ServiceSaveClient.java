/*
 * Posts save-service requests (begin, submit, resolve, end) under a joined session. Each request
 * passes through request, which checks that the owner is still current and the credentials valid,
 * holds an AccountRequestGate ticket, posts, and checks ownership again. It turns non-200 statuses
 * into typed failures and zeroes the outgoing bytes. The public methods check that the intent or
 * receipt belongs to the joined profile, then parse the reply with ServiceSaveProtocol.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;

final class ServiceSaveClient {
    interface Clock { long now(); }
    interface Current { boolean current(); }
    interface Wire { KoloHTTPS.Reply post(byte[] request, String authorization,
                                          AccountRequestGate.Ticket ticket) throws IOException; }
    /**
     * Thrown for HTTP 404.
     */
    static final class Missing extends IOException {
        Missing() { super("Operation not recorded; a durable fence is still required."); } }

    private final Wire wire; private final Clock clock;
    ServiceSaveClient() {
        KoloHTTPS https = new KoloHTTPS();
        wire = (request, authorization, ticket) -> https.post(
                "https://game.example/kolo/v2/save", request, authorization, ticket, 4096);
        clock = AccountTransport::now;
    }
    /**
     * Takes the wire and clock as given, without null checks.
     */
    ServiceSaveClient(Wire wire, Clock clock) { this.wire = wire; this.clock = clock; }

    /**
     * Takes ownership of raw, which is zeroed when the call ends whether it succeeds or fails. The
     * reply body is returned as is, so the caller must clear it.
     */
    private byte[] request(AccountProtocol.Joined joined, AccountProtocol.Login login, AccountRequestGate gate,
                           Current current, byte[] raw) throws IOException {
        if (!current.current() || !joined.valid(login, clock.now()))
            throw new AccountTransport.Failure("save_owner_retired");
        String scope = joined.saveScopeKey();
        // The ticket lapses at the earlier of the session's expiry and the login's.
        AccountRequestGate.Ticket ticket = gate.begin(scope, Math.min(joined.expires, login.expires), clock.now());
        try {
            KoloHTTPS.Reply reply = wire.post(raw, joined.bearer(), ticket);
            // Checked again after the post, because the owner, the ticket or the credentials may
            // have lapsed while the request was in flight.
            if (!current.current() || !gate.owns(ticket, clock.now()) || !joined.valid(login, clock.now())) {
                Arrays.fill(reply.body, (byte) 0);
                throw new AccountTransport.Failure("save_owner_retired");
            }
            if (reply.status != 200) {
                Arrays.fill(reply.body, (byte) 0);
                // 429 means try_later, 404 throws Missing, 409 means save_recovery_required, 403
                // means profile_changed, 401 means gameplay_rejected, and any other status means
                // service_unavailable.
                throw reply.status == 429 ? new AccountTransport.Failure("try_later")
                        : reply.status == 404 ? new Missing()
                        : reply.status == 409 ? new AccountTransport.Failure("save_recovery_required")
                        : reply.status == 403 ? new AccountTransport.Failure("profile_changed")
                        : reply.status == 401 ? new AccountTransport.Failure("gameplay_rejected")
                        : new AccountTransport.Failure("service_unavailable");
            }
            return reply.body;
        } finally { Arrays.fill(raw, (byte) 0); gate.finish(ticket); }
    }

    ServiceSaveProtocol.Session begin(AccountProtocol.Joined joined, AccountProtocol.Login login,
                                      AccountRequestGate gate, Current current,
                                      ServiceSaveProtocol.Receipt base) throws IOException {
        // The base receipt must be bound to this joined profile before the begin request is built
        // from it.
        base.bind(joined);
        byte[] raw = request(joined, login, gate, current, ServiceSaveProtocol.begin(base));
        try { return ServiceSaveProtocol.session(raw, base); }
        finally { Arrays.fill(raw, (byte) 0); } }

    ServiceSaveProtocol.Receipt submit(AccountProtocol.Joined joined, AccountProtocol.Login login,
                                       AccountRequestGate gate, Current current,
                                       ServiceSaveProtocol.Intent intent, String sessionID) throws IOException {
        bind(intent, joined);
        byte[] raw = request(joined, login, gate, current, intent.request(sessionID));
        try { return ServiceSaveProtocol.accepted(raw, intent, sessionID); }
        finally { Arrays.fill(raw, (byte) 0); } }

    /**
     * Returns the raw reply body without parsing or zeroing it, so clearing it is left to the
     * caller.
     */
    byte[] resolve(AccountProtocol.Joined joined, AccountProtocol.Login login,
                   AccountRequestGate gate, Current current,
                   ServiceSaveProtocol.Intent intent, String abort) throws IOException {
        bind(intent, joined);
        return request(joined, login, gate, current, intent.operationRequest(abort));
    }

    void end(AccountProtocol.Joined joined, AccountProtocol.Login login, AccountRequestGate gate,
             Current current, String sessionID) throws IOException {
        byte[] raw = request(joined, login, gate, current,
                ServiceSaveProtocol.end(joined.profile.rom, sessionID));
        try { ServiceSaveProtocol.ended(raw, joined.profile.rom, sessionID); }
        finally { Arrays.fill(raw, (byte) 0); } }

    /**
     * The intent's scope, account, player and rom must all match the joined session before
     * anything is sent.
     */
    private static void bind(ServiceSaveProtocol.Intent intent,
                             AccountProtocol.Joined joined) throws IOException {
        ServiceSaveProtocol.require(intent.scopeKey.equals(joined.saveScopeKey())
                && intent.account.equals(joined.authorityAccount)
                && intent.player.equals(joined.profile.id) && intent.rom.equals(joined.profile.rom));
    }
}
