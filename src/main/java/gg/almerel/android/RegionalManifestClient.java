/*
 * Builds a manifest request bound to a save receipt, a new nonce and a SHA digest of the bearer
 * credential, then sends it through a Wire. The reply is accepted only if its envelope echoes
 * every bound field and its digests recompute. fetch checks the Current flag and the joined
 * session both before sending and after the reply, holds an AccountRequestGate ticket across the
 * post, and zeroes the request and any rejected reply bytes. An accepted reply is handed to a
 * Reply, which gives out copies and zeroes its bytes on close. Supplying the optional geography
 * policy switches the expected schema from 1 to 2 and requires a validated geography block.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fetches and verifies the regional manifest bound to a save receipt. */
final class RegionalManifestClient {
  /**
   * Time source for the session validity and gate ownership checks in fetch.
   */
  interface Clock { long now(); }

  /**
   * Transport seam that returns the status and body; the default constructor routes it to ENDPOINT
   * with MAXIMUM as the reply size cap.
   */
  interface Wire {
    KoloHTTPS.Reply post(
      byte[] body, String bearer, AccountRequestGate.Ticket ticket
    ) throws IOException;
  }

  /**
   * Liveness flag that fetch reads before sending and again after the reply; false at either point
   * fails with regional_owner_retired.
   */
  interface Current { boolean current(); }

  static final String ENDPOINT =
    "https://game.example/kolo/v2/regional-manifest";
  /**
   * 128 KiB (131072 bytes), used both as the transport reply cap and as the parse limit in
   * envelope, so an oversized body is refused at either layer.
   */
  static final int MAXIMUM = 128 * 1024;
  /**
   * Only value accepted as a geography policy, and only for receipts whose rom is the Johto ROM.
   */
  static final String GEOGRAPHY_POLICY = "lc-cross-region-mt-silver-v1";

  private final Wire wire;
  private final Clock clock;

  RegionalManifestClient() {
    KoloHTTPS https = new KoloHTTPS();
    wire = (body, bearer, ticket) -> https.post(
      ENDPOINT, body, bearer, ticket, MAXIMUM
    );
    clock = AccountTransport::now;
  }

  RegionalManifestClient(Wire wire, Clock clock) {
    this.wire = wire;
    this.clock = clock;
  }

  /** Request binding that the manifest reply must echo. */
  static final class Binding {
    final ServiceSaveProtocol.Receipt base;
    final long regionRevision;
    final String nonce;
    final String credentialDigest;
    final String geographyPolicy;

    Binding(
      ServiceSaveProtocol.Receipt base, long regionRevision, String nonce, String credentialDigest
    ) throws IOException {
      this(base, regionRevision, nonce, credentialDigest, null);
    }

    /**
     * The geography check runs first and tests base for null itself; with no policy, a null base
     * passes it and is rejected by the second require instead. The nonce is checked by isHex
     * against 32 and the credential digest against 64.
     */
    Binding(
      ServiceSaveProtocol.Receipt base, long regionRevision, String nonce,
      String credentialDigest, String geographyPolicy
    ) throws IOException {
      ServiceSaveProtocol.require(
        geographyPolicy == null
          || GEOGRAPHY_POLICY.equals(geographyPolicy)
            && base != null && AccountProtocol.Region.JOHTO.rom.equals(base.rom)
      );
      this.geographyPolicy = geographyPolicy;
      ServiceSaveProtocol.require(
        base != null && regionRevision > 0
          && ServiceSaveProtocol.isHex(nonce, 32)
          && ServiceSaveProtocol.isHex(credentialDigest, 64)
      );
      this.base = base;
      this.regionRevision = regionRevision;
      this.nonce = nonce;
      this.credentialDigest = credentialDigest;
    }

    byte[] request() throws IOException {
      Map<String, Object> value = AccountProtocol.map(
        "action", "manifest",
        "nonce", nonce,
        "rom", base.rom,
        "campaign", base.campaign,
        "lineage", base.lineage,
        "revision", base.revision,
        "digest", base.digest,
        "region_revision", regionRevision
      );
      // The geography_policy key is added only when a policy is set, so requests without one keep
      // the schema-1 key set.
      if (geographyPolicy != null) value.put("geography_policy", geographyPolicy);
      return ServiceSaveProtocol.json(value);
    }
  }

  /** Owns the verified reply bytes until closed. */
  static final class Reply implements AutoCloseable {
    /**
     * Set to null by close; bytes() then fails through require.
     */
    private byte[] raw;
    final Binding binding;

    private Reply(Binding binding, byte[] raw) {
      this.binding = binding;
      this.raw = raw;
    }

    byte[] bytes() throws IOException {
      ServiceSaveProtocol.require(raw != null);
      // Returns a clone so callers cannot alter or zero the copy that close later wipes.
      return raw.clone();
    }

    @Override public void close() {
      if (raw != null) Arrays.fill(raw, (byte) 0);
      raw = null;
    }
  }

  Reply fetch(
    AccountProtocol.Joined joined, AccountProtocol.Login login,
    ServiceSaveProtocol.Receipt base, AccountRequestGate gate, Current current
  ) throws IOException {
    // Without a geography policy the reply must be schema 1 with no geography block.
    return fetch(joined, login, base, gate, current, null);
  }

  Reply fetch(
    AccountProtocol.Joined joined, AccountProtocol.Login login,
    ServiceSaveProtocol.Receipt base, AccountRequestGate gate,
    Current current, String geographyPolicy
  ) throws IOException {
    base.bind(joined);
    // Rejects a retired owner or an expired session before any ticket is taken or network work
    // starts.
    if (!current.current() || !joined.valid(login, clock.now())) {
      throw new AccountTransport.Failure("regional_owner_retired");
    }
    Binding binding = new Binding(
      base, joined.profile.regionRevision, ServiceSaveProtocol.newID(),
      SaveBootstrapProtocol.sha(
        joined.bearer().getBytes(StandardCharsets.US_ASCII)
      ), geographyPolicy
    );
    // The ticket lifetime is the earlier of the two expiries; with joined.expires 1000 and
    // login.expires 900, 900 is passed.
    AccountRequestGate.Ticket ticket = gate.begin(
      joined.saveScopeKey(), Math.min(joined.expires, login.expires), clock.now()
    );
    byte[] bodyBytes = binding.request();
    // Stays null until a reply arrives, so the finally block zeroes only bytes that were received
    // and not handed to a Reply.
    byte[] response = null;
    try {
      KoloHTTPS.Reply reply = wire.post(bodyBytes, joined.bearer(), ticket);
      response = reply.body;
      // Checked after the round trip and before the status, so an owner, gate ticket or session
      // that lapsed in flight is reported as retired whatever the server answered.
      if (!current.current() || !gate.owns(ticket, clock.now())
        || !joined.valid(login, clock.now())) {
        throw new AccountTransport.Failure("regional_owner_retired");
      }
      if (reply.status != 200) {
        // Maps 401 to gameplay_rejected, 409 to regional_head_changed, 429 to try_later, and every
        // other non-200 status to regional_unavailable.
        String code = reply.status == 401 ? "gameplay_rejected"
          : reply.status == 409 ? "regional_head_changed"
          : reply.status == 429 ? "try_later" : "regional_unavailable";
        throw new AccountTransport.Failure(code);
      }
      envelope(response, binding);
      Reply result = new Reply(binding, response);
      // Ownership passes to the Reply; clearing the local keeps the finally block from wiping
      // bytes the Reply now holds.
      response = null;
      return result;
    } finally {
      // Runs on success and on every failure inside the try: the request body is zeroed, a
      // received but unaccepted reply is zeroed, and the gate ticket is finished.
      Arrays.fill(bodyBytes, (byte) 0);
      if (response != null) Arrays.fill(response, (byte) 0);
      gate.finish(ticket);
    }
  }

  /** Require the exact request and save binding before native validation. */
  static void envelope(byte[] bytes, Binding binding) throws IOException {
    Map<String, Object> value = ServiceSaveProtocol.object(bytes, MAXIMUM);
    // The two key sets differ only by geography, which is required exactly when a policy was
    // requested.
    if (binding.geographyPolicy == null) {
      ServiceSaveProtocol.keys(
        value, "schema", "state", "nonce", "credential_digest", "account",
        "profile", "rom", "region", "region_revision", "receipt", "pc",
        "holdings", "inventory_digest", "manifest_digest"
      );
    } else {
      ServiceSaveProtocol.keys(
        value, "schema", "state", "nonce", "credential_digest", "account",
        "profile", "rom", "region", "region_revision", "receipt", "pc",
        "holdings", "inventory_digest", "manifest_digest", "geography"
      );
    }
    // number bounds schema to 1..2, and it must equal 2 exactly when a geography policy was sent.
    long requestedSchema = binding.geographyPolicy == null ? 1L : 2L;
    ServiceSaveProtocol.Receipt base = binding.base;
    ServiceSaveProtocol.require(
      ServiceSaveProtocol.number(value, "schema", 1, 2) == requestedSchema
        && "regional_manifest".equals(value.get("state"))
        && binding.nonce.equals(value.get("nonce"))
        && binding.credentialDigest.equals(value.get("credential_digest"))
        && base.account.equals(value.get("account"))
        && base.player.equals(value.get("profile"))
        && base.rom.equals(value.get("rom"))
        && binding.regionRevision == ServiceSaveProtocol.number(
          value, "region_revision", 1, Long.MAX_VALUE
        )
    );
    // The embedded receipt must be the same save as the one the request was built from.
    ServiceSaveProtocol.require(
      base.same(new ServiceSaveProtocol.Receipt(AccountJson.object(value.get("receipt"))))
    );
    Object holdings = value.get("holdings");
    // holdings must be a list of at most 426 entries, and its JSON hash must equal the 64-hex
    // inventory_digest.
    ServiceSaveProtocol.require(
      holdings instanceof List && ((List<?>) holdings).size() <= 426
        && SaveBootstrapProtocol.sha(ServiceSaveProtocol.json(holdings))
          .equals(ServiceSaveProtocol.hex(value, "inventory_digest", 64))
    );
    if (binding.geographyPolicy != null) {
      Map<String, Object> geography = AccountJson.object(value.get("geography"));
      ServiceSaveProtocol.keys(
        geography, "policy", "johto_champion", "kanto_champion",
        "allow_mt_silver", "kanto_receipt"
      );
      ServiceSaveProtocol.require(
        binding.geographyPolicy.equals(geography.get("policy"))
          && geography.get("johto_champion") instanceof Boolean
          && geography.get("kanto_champion") instanceof Boolean
          && geography.get("allow_mt_silver") instanceof Boolean
      );
      boolean johto = (Boolean)geography.get("johto_champion");
      boolean kanto = (Boolean)geography.get("kanto_champion");
      // allow_mt_silver must equal johto && kanto; for example johto true and kanto false requires
      // allow_mt_silver false.
      ServiceSaveProtocol.require(
        (Boolean)geography.get("allow_mt_silver") == (johto && kanto)
      );
      // A Kanto receipt must belong to the same account and player and name the Kanto ROM; when it
      // is absent, kanto_champion must be false. A receipt may still appear with kanto_champion
      // false.
      if (geography.get("kanto_receipt") != null) {
        ServiceSaveProtocol.Receipt kantoReceipt = new ServiceSaveProtocol.Receipt(
          AccountJson.object(geography.get("kanto_receipt"))
        );
        ServiceSaveProtocol.require(
          kantoReceipt.account.equals(base.account)
            && kantoReceipt.player.equals(base.player)
            && kantoReceipt.rom.equals(AccountProtocol.Region.KANTO.rom)
        );
      } else {
        ServiceSaveProtocol.require(!kanto);
      }
    }
    String digest = ServiceSaveProtocol.hex(value, "manifest_digest", 64);
    // The digest is checked over a copy with manifest_digest removed, leaving the parsed map
    // unchanged.
    Map<String, Object> canonical = new LinkedHashMap<>(value);
    canonical.remove("manifest_digest");
    ServiceSaveProtocol.require(
      digest.equals(SaveBootstrapProtocol.sha(ServiceSaveProtocol.json(canonical)))
    );
  }
}
