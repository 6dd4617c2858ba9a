/*
 * Sends destination-side ferry requests as an HTTPS POST through a swappable exchange, which
 * defaults to KoloHTTPS.post. An AccountRequestGate issues a ticket for each send and is switched
 * off by stop().
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;

final class FerryDestinationClient implements FerryDestinationCoordinator.Transport {
    private static final KoloHTTPS HTTPS = new KoloHTTPS();
    private final AccountRequestGate gate = new AccountRequestGate();
    private final FerrySourceTransport.Exchange exchange;
    FerryDestinationClient(FerrySourceTransport.Exchange exchange) { this.exchange = exchange; gate.setActive(true); }
    FerryDestinationClient() { this(HTTPS::post); }
    void stop() { gate.setActive(false); }
    /**
     * The login must belong to the request's account and be valid now. A reply is accepted only if
     * the gate still owns the ticket when it arrives. Status 401 maps to credential_rejected and
     * every other non-200 status to ferry_unavailable.
     */
    @Override public FerryDestinationProtocol.Response send(FerryDestinationProtocol.Request request,
            AccountProtocol.Login login) throws IOException {
        AccountProtocol.require(request.account.equals(login.account) && login.valid(AccountTransport.now()));
        AccountRequestGate.Ticket ticket = gate.begin(login.fingerprint(), login.expires, AccountTransport.now());
        KoloHTTPS.Reply reply = null;
        try {
            reply = exchange.post("https://game.example/kolo/v2/ferry", request.bytes(), login.bearer(),
                    ticket, 180224);
            AccountProtocol.require(gate.owns(ticket, AccountTransport.now()));
            if (reply.status != 200) throw new AccountTransport.Failure(
                reply.status == 401 ? "credential_rejected" : "ferry_unavailable");
            return new FerryDestinationProtocol.Response(request, reply.body);
        } finally {
            // Runs on success and failure alike: the reply buffer is zeroed only after the
            // Response has been built from it, and the ticket is always finished.
            if (reply != null) Arrays.fill(reply.body, (byte) 0);
            gate.finish(ticket);
        }
    }
}
