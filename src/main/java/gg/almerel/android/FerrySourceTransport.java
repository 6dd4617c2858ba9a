/*
 * Sends the ferry capability query and the identity and PC registration requests over HTTPS, and
 * checks each JSON reply against the request that caused it. Every request passes through send.
 * send requires a valid login and takes a ticket from an AccountRequestGate keyed by the login's
 * fingerprint. It also requires that the gate still owns the ticket once the reply arrives.
 * register serves the asynchronous preparation flow with a Scope, while registerCurrentPC performs
 * the same register_pc exchange for a joined origin and checks regional currency before and after
 * the call.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

final class FerrySourceTransport {
    static final String ENDPOINT =
            "https://game.example/kolo/v2/ferry";

    /**
     * One HTTPS client is shared by all instances.
     */
    private static final KoloHTTPS HTTPS = new KoloHTTPS();

    private final AccountRequestGate gate =
            new AccountRequestGate();
    private final Exchange exchange;

    FerrySourceTransport(Exchange newExchange) {
        exchange = newExchange;
        // The gate starts active, and cancel is the only method here that turns it off.
        gate.setActive(true);
    }

    FerrySourceTransport() {
        this(HTTPS::post);
    }

    void cancel() {
        gate.setActive(false);
    }

    /**
     * The capability query is sent to the account endpoint with no bearer. It returns true only
     * for mode "enabled"; "off" and "recovery" both give false, and any other mode fails.
     */
    boolean enabled(
            AccountProtocol.Login owner) throws IOException {
        Map<String, Object> response = send(
                "https://game.example/kolo/v3/account",
                AccountProtocol.map(
                        "action",
                        "ferry_capabilities"),
                null,
                owner);
        ServiceSaveProtocol.keys(
                response,
                "state",
                "mode",
                "regions");
        AccountProtocol.require(
                "ferry_capabilities".equals(
                        response.get("state"))
                        && Arrays.asList(
                                "off",
                                "recovery",
                                "enabled").contains(
                                        response.get("mode")));
        Map<String, Object> regions =
                AccountJson.object(response.get("regions"));
        // The region table must have at least three entries and pass Region.validTable.
        AccountProtocol.require(regions.size() >= 3
                && AccountProtocol.Region.validTable(regions));
        return "enabled".equals(response.get("mode"));
    }

    Map<String, Object> register(
            String action,
            FerrySourcePreparation.Scope scope,
            FerrySourcePreparation.Accepted accepted,
            AccountProtocol.Login owner) throws IOException {
        // Only the two register actions are allowed, and the login must be the scope's account and
        // session.
        AccountProtocol.require(
                Arrays.asList(
                        "register_identity",
                        "register_pc").contains(action)
                        && owner.account.equals(scope.account)
                        && owner.fingerprint().equals(
                                scope.accountSession));
        // The save is checked against the scope again before sending, so a receipt that no longer
        // succeeds the base is never sent.
        scope.accepted(accepted);
        // Each request gets a fresh nonce, and the reply must echo it.
        String nonce = ServiceSaveProtocol.newID();
        Map<String, Object> request =
                AccountProtocol.map(
                        "schema",
                        Integer.valueOf(1),
                        "account",
                        scope.account,
                        "profile",
                        scope.profile,
                        "nonce",
                        nonce,
                        "action",
                        action,
                        "expected",
                        FerrySourcePreparation.head(
                                accepted.receipt),
                        "region_revision",
                        Long.valueOf(scope.regionRevision));
        Map<String, Object> response = send(
                ENDPOINT,
                request,
                owner.bearer(),
                owner);
        ServiceSaveProtocol.keys(
                response,
                "schema",
                "account",
                "profile",
                "nonce",
                "action",
                "result");
        // The schema must be 1, and account, profile, nonce and action must echo the request.
        AccountProtocol.require(
                ServiceSaveProtocol.number(
                        response,
                        "schema",
                        1,
                        1) == 1
                        && scope.account.equals(
                                response.get("account"))
                        && scope.profile.equals(
                                response.get("profile"))
                        && nonce.equals(response.get("nonce"))
                        && action.equals(response.get("action")));
        Map<String, Object> result =
                AccountJson.object(response.get("result"));
        // An identity reply must be exactly {"state": "registered"}; a PC reply goes through
        // validatePC with the same scope and save.
        if (action.equals("register_identity")) {
            AccountProtocol.require(result.equals(
                    AccountProtocol.map("state", "registered")));
        } else {
            FerrySourcePreparation.validatePC(
                    scope,
                    accepted,
                    result);
        }
        return result;
    }

    /**
     * Registers the PC for a save bound to a joined origin without building a Scope; the reply
     * checks mirror validatePC but use the origin's profile and region revision.
     */
    void registerCurrentPC(
            AccountProtocol.Joined origin,
            AccountProtocol.Login owner,
            ServiceSaveProtocol.Receipt accepted,
            RegionalManifestClient.Current currency)
            throws IOException {
        accepted.bind(origin);
        // Currency and the origin's validity are required before sending.
        AccountProtocol.require(
                currency.current()
                        && origin.valid(
                                owner,
                                AccountTransport.now()));
        String nonce = ServiceSaveProtocol.newID();
        Map<String, Object> request =
                AccountProtocol.map(
                        "schema",
                        Integer.valueOf(1),
                        "account",
                        owner.account,
                        "profile",
                        origin.profile.id,
                        "nonce",
                        nonce,
                        "action",
                        "register_pc",
                        "expected",
                        FerrySourcePreparation.head(accepted),
                        "region_revision",
                        Long.valueOf(
                                origin.profile.regionRevision));
        Map<String, Object> response = send(
                ENDPOINT,
                request,
                owner.bearer(),
                owner);
        // They are required again after the round trip, so a manifest or login that lapsed while
        // waiting discards the reply.
        AccountProtocol.require(
                currency.current()
                        && origin.valid(
                                owner,
                                AccountTransport.now()));
        ServiceSaveProtocol.keys(
                response,
                "schema",
                "account",
                "profile",
                "nonce",
                "action",
                "result");
        AccountProtocol.require(
                ServiceSaveProtocol.number(
                        response,
                        "schema",
                        1,
                        1) == 1
                        && owner.account.equals(
                                response.get("account"))
                        && origin.profile.id.equals(
                                response.get("profile"))
                        && nonce.equals(response.get("nonce"))
                        && "register_pc".equals(
                                response.get("action")));
        Map<String, Object> pc =
                AccountJson.object(response.get("result"));
        ServiceSaveProtocol.keys(
                pc,
                "profile",
                "revision",
                "digest",
                "capacity",
                "occupied",
                "projection",
                "region_revision");
        // Capacity must be exactly 420, occupied must lie in 0..420, and the projection must equal
        // head of the receipt.
        boolean valid =
                origin.profile.id.equals(pc.get("profile"))
                        && ServiceSaveProtocol.number(
                                pc,
                                "region_revision",
                                1,
                                Long.MAX_VALUE)
                                == origin.profile.regionRevision
                        && ServiceSaveProtocol.number(
                                pc,
                                "capacity",
                                420,
                                420) == 420
                        && ServiceSaveProtocol.number(
                                pc,
                                "occupied",
                                0,
                                420) >= 0
                        && AccountJson.object(
                                pc.get("projection")).equals(
                                        FerrySourcePreparation.head(
                                                accepted));
        AccountProtocol.require(valid);
        ServiceSaveProtocol.number(
                pc,
                "revision",
                1,
                Long.MAX_VALUE);
        ServiceSaveProtocol.hex(pc, "digest", 64);
    }

    private Map<String, Object> send(
            String endpoint,
            Map<String, Object> request,
            String bearer,
            AccountProtocol.Login owner) throws IOException {
        // The login must be valid at send time; the ticket is then issued for its fingerprint and
        // expiry.
        AccountProtocol.require(
                owner.valid(AccountTransport.now()));
        AccountRequestGate.Ticket ticket =
                gate.begin(
                        owner.fingerprint(),
                        owner.expires,
                        AccountTransport.now());
        KoloHTTPS.Reply reply = null;
        try {
            // Replies are capped at 16384 bytes through the exchange's maximum.
            reply = exchange.post(
                    endpoint,
                    AccountJson.encode(request),
                    bearer,
                    ticket,
                    16 * 1024);
            // If the gate no longer owns the ticket, the reply is discarded, even when its status
            // is 200.
            AccountProtocol.require(
                    gate.owns(ticket, AccountTransport.now()));
            // A 401 maps to credential_rejected, and every other non-200 status maps to
            // ferry_unavailable.
            if (reply.status != 200) {
                throw new AccountTransport.Failure(
                        reply.status == 401
                                ? "credential_rejected"
                                : "ferry_unavailable");
            }
            return AccountJson.object(
                    AccountJson.parse(reply.body));
        } finally {
            // The body is zero-filled whether parsing succeeded or failed, so its raw bytes do not
            // outlive the call; finish releases the ticket in every case.
            if (reply != null) {
                Arrays.fill(reply.body, (byte) 0);
            }
            gate.finish(ticket);
        }
    }

    /**
     * The HTTPS post step; the no-argument constructor binds it to KoloHTTPS.post, and another
     * implementation can be passed to the other constructor.
     */
    interface Exchange {
        KoloHTTPS.Reply post(
                String endpoint,
                byte[] body,
                String bearer,
                AccountRequestGate.Ticket ticket,
                int maximum) throws IOException;
    }
}
