/*
 * Holds a ferry arrival proven by two exchanges: a context call and a status call that reported
 * arrived. From the status result it derives the destination region, its revision and a save
 * receipt. The bind methods then check that a begin request, a recovery anchor, a joined profile
 * or a save bootstrap agrees with that proof, throwing through AccountProtocol.require otherwise.
 * bytes and read turn the record into a canonical map of Base64 exchanges and back. read passes
 * the decoded exchanges through the same constructor, so a stored record gets the same checks as a
 * new one.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

/** Ferry arrival evidence: the context and terminal status exchanges and whether arrival was admitted. */
final class FerryArrivalRecord {
  final FerryDestinationProtocol.Response context;
  final FerryDestinationProtocol.Response terminal;
  final boolean admitted;
  final AccountProtocol.Region region;
  final long regionRevision;
  final ServiceSaveProtocol.Receipt receipt;

  FerryArrivalRecord(
      final FerryDestinationProtocol.Response context,
      final FerryDestinationProtocol.Response terminal,
      final boolean admitted)
      throws IOException {
    // Accepts only a context exchange paired with a status exchange whose state is arrived.
    // FerryDestinationProtocol.bind runs before any field is assigned.
    AccountProtocol.require(context.request.action.equals("context")
        && terminal.request.action.equals("status")
        && "arrived".equals(terminal.state));
    FerryDestinationProtocol.bind(terminal, context);
    this.context = context;
    this.terminal = terminal;
    this.admitted = admitted;
    final Map<String, Object> r = terminal.result();
    region = AccountProtocol.Region.read(AccountJson.string(r, "region"));
    regionRevision = ServiceSaveProtocol.number(r, "region_revision", 2, Long.MAX_VALUE);
    // The receipt is checked against the terminal request's profile, the region just read and the
    // label ferry-arrival.
    receipt = FerryDestinationProtocol.receipt(
        AccountJson.object(r.get("receipt")), terminal.request.profile, region, "ferry-arrival");
  }

  /**
   * A begin belongs to this arrival only when all of these hold: its account and profile match the
   * context request, its operation equals the context result's begin_operation, and its intent
   * equals the context result's intent.
   */
  void bindBegin(final FerryDepartureProtocol.Request begin) throws IOException {
    AccountProtocol.require(begin != null
        && begin.account.equals(context.request.account)
        && begin.profile.equals(context.request.profile)
        && begin.operation.equals(context.result().get("begin_operation"))
        && begin.body().get("intent").equals(context.result().get("intent")));
  }

  /**
   * The anchor must carry the same account, profile and context result. The terminal status is
   * then passed to the anchor for its own check.
   */
  void bindAnchor(final FerryRecoveryAnchor anchor) throws IOException {
    AccountProtocol.require(anchor != null
        && anchor.account.equals(context.request.account)
        && anchor.profile.equals(context.request.profile)
        && anchor.context.result().equals(context.result()));
    anchor.validateStatus(terminal);
  }

  /**
   * The joined profile must be valid for this login at the current time, and its authority
   * account, region, region revision, campaign, counter and save revision must all match the
   * receipt. Objects.equals treats two nulls as equal, and a fresh profile is refused.
   */
  void bindJoin(final AccountProtocol.Joined joined, final AccountProtocol.Login login)
      throws IOException {
    AccountProtocol.require(joined.valid(login, AccountTransport.now())
        && login.account.equals(context.request.account)
        && joined.profile.id.equals(context.request.profile)
        && joined.authorityAccount.equals(receipt.account)
        && joined.profile.region == region
        && joined.profile.regionRevision == regionRevision
        && Objects.equals(joined.profile.campaign, receipt.campaign)
        && Objects.equals(joined.profile.counter, receipt.counter)
        && Objects.equals(joined.profile.saveRevision, receipt.revision)
        && !joined.profile.fresh());
  }

  void bindBootstrap(
      final AccountProtocol.Joined joined,
      final AccountProtocol.Login login,
      final SaveBootstrapProtocol.Result result)
      throws IOException {
    // The join checks run first, so a bootstrap is never compared against a profile that failed
    // them.
    bindJoin(joined, login);
    // The bootstrap needs a snapshot, must not be in TRADE_RECOVERY or AWAITING_INTRO, and must
    // use the joined profile's save scope. Its receipt and the SHA of its image must also match
    // this record's receipt.
    AccountProtocol.require(result != null
        && result.snapshot != null
        && result.state != SaveBootstrapProtocol.State.TRADE_RECOVERY
        && result.state != SaveBootstrapProtocol.State.AWAITING_INTRO
        && result.snapshot.scope.equals(joined.saveScopeKey())
        && receipt.same(ServiceSaveProtocol.Receipt.read(result.snapshot.receipt()))
        && receipt.digest.equals(SaveBootstrapProtocol.sha(result.snapshot.image())));
  }

  byte[] bytes() throws IOException {
    // Stores the raw request and response bytes rather than parsed fields, so read can rebuild and
    // revalidate both exchanges.
    return FerryDestinationProtocol.canonical(AccountProtocol.map(
        "context_request", Base64.getEncoder().encodeToString(context.request.bytes()),
        "context_response", Base64.getEncoder().encodeToString(context.bytes()),
        "terminal_request", Base64.getEncoder().encodeToString(terminal.request.bytes()),
        "terminal_response", Base64.getEncoder().encodeToString(terminal.bytes()),
        "admitted", admitted));
  }

  static FerryArrivalRecord read(final byte[] bytes) throws IOException {
    final Map<String, Object> b = ServiceSaveProtocol.object(bytes, 65_536);
    ServiceSaveProtocol.keys(b, "context_request", "context_response", "terminal_request",
        "terminal_response", "admitted");
    // admitted must be a real Boolean, not a string or a number, before the cast below.
    AccountProtocol.require(b.get("admitted") instanceof Boolean);
    try {
      return new FerryArrivalRecord(
          new FerryDestinationProtocol.Response(
              FerryDestinationProtocol.Request.restore(
                  Base64.getDecoder().decode(AccountJson.string(b, "context_request"))),
              Base64.getDecoder().decode(AccountJson.string(b, "context_response"))),
          new FerryDestinationProtocol.Response(
              FerryDestinationProtocol.Request.restore(
                  Base64.getDecoder().decode(AccountJson.string(b, "terminal_request"))),
              Base64.getDecoder().decode(AccountJson.string(b, "terminal_response"))),
          (Boolean) b.get("admitted"));
    } catch (final IllegalArgumentException malformed) {
      // Base64 decoding throws IllegalArgumentException on malformed text, which is reported as
      // the protocol's generic invalid failure.
      throw AccountProtocol.invalid();
    }
  }
}
