/*
 * Sends each ferry departure request over HTTPS with a login's bearer token, admitted through an
 * AccountRequestGate ticket, and wraps a 200 reply as a response. A begin is first checked against
 * the locally read ROM for its intended region. The gate is active from construction until stop,
 * and each send finishes its ticket and zeroes the reply body whatever the outcome.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;

/** Sends ferry departure requests with the bearer of a valid login, checking the ROM before a begin. */
final class FerryDepartureClient implements FerryDepartureCoordinator.Transport {
  private static final KoloHTTPS HTTPS = new KoloHTTPS();

  interface ROMs {
    byte[] read(AccountProtocol.Region region) throws IOException;
  }

  private final AccountRequestGate gate = new AccountRequestGate();
  private final FerrySourceTransport.Exchange exchange;
  private final ROMs roms;

  FerryDepartureClient(final ROMs roms) {
    this(HTTPS::post, roms);
  }

  FerryDepartureClient(final FerrySourceTransport.Exchange exchange, final ROMs roms) {
    this.exchange = exchange;
    this.roms = roms;
    gate.setActive(true);
  }

  void stop() {
    gate.setActive(false);
  }

  @Override
  public FerryDepartureProtocol.Response send(
      final FerryDepartureProtocol.Request request, final AccountProtocol.Login login)
      throws IOException {
    // The login must be valid now and belong to the same account as the request.
    AccountProtocol.require(
        login.valid(AccountTransport.now()) && request.account.equals(login.account));
    if (request.action.equals("begin")) {
      final AccountProtocol.Region local = FerryDepartureProtocol.intent(
          AccountJson.object(request.body().get("intent")), request.profile);
      // The ROM bytes serve only the destination check and are overwritten with zeros afterwards,
      // whether the check passes or throws.
      byte[] rom = roms.read(local);
      try {
        FerryDepartureProtocol.destination(rom, local);
      } finally {
        if (rom != null) Arrays.fill(rom, (byte) 0);
      }
    }
    final AccountRequestGate.Ticket ticket =
        gate.begin(login.fingerprint(), login.expires, AccountTransport.now());
    KoloHTTPS.Reply reply = null;
    try {
      reply = exchange.post(
          "https://game.example/kolo/v2/ferry",
          request.bytes(),
          login.bearer(),
          ticket,
          FerryDepartureProtocol.responseLimit(request));
      // Ownership of the ticket is checked again after the network round trip, before the status
      // is examined.
      AccountProtocol.require(gate.owns(ticket, AccountTransport.now()));
      if (reply.status != 200) {
        // Status 401 maps to credential_rejected, and every other status except 200 maps to
        // ferry_unavailable.
        throw new AccountTransport.Failure(
            reply.status == 401 ? "credential_rejected" : "ferry_unavailable");
      }
      return new FerryDepartureProtocol.Response(request, reply.body);
    } finally {
      // Runs on success and on failure, so the reply body is always zeroed and the ticket always
      // finished.
      if (reply != null) Arrays.fill(reply.body, (byte) 0);
      gate.finish(ticket);
    }
  }
}
