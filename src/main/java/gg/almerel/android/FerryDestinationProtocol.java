/*
 * Checks both directions of the ferry destination exchange: building or restoring a request,
 * parsing the service reply to it, and tying a later reply to an earlier context reply. `Request`
 * validates an envelope and an action-specific key set, then stores its canonical bytes.
 * `Response` parses reply bytes, requires the envelope to echo the request's account, profile,
 * action and nonce, and requires the result to name the same transfer. It then passes the result
 * to `validate`, which checks it according to the request's action. `bind` compares a response
 * with a previously accepted `context` response, so it needs that `context` call to have succeeded
 * first.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

final class FerryDestinationProtocol {
  /**
   * Size cap of 176 × 1024 = 180224 bytes, passed to every `ServiceSaveProtocol.object` parse of
   * request and reply bytes in this file.
   */
  static final int MAX = 176 * 1024;

  /**
   * Serializes through `ServiceSaveProtocol.json`; `Request` compares restored bytes against this
   * output, so requests must round-trip to exactly these bytes.
   */
  static byte[] canonical(Object value) throws IOException {
    return ServiceSaveProtocol.json(value);
  }

  /**
   * An initialization reference must hold exactly `operation` and `digest`, checked with `hex` at
   * 32 and 64 respectively; this is used for the `arrive` request field and for the
   * `initialization` returned alongside a baseline.
   */
  static void initialization(Map<String, Object> value) throws IOException {
    ServiceSaveProtocol.keys(value, "operation", "digest");
    ServiceSaveProtocol.hex(value, "operation", 32);
    ServiceSaveProtocol.hex(value, "digest", 64);
  }

  /**
   * Accepts only a staging record that is still waiting for the native intro, with native
   * execution unverified and arrival unavailable. It is used both for `stage` replies and for the
   * initialization embedded in a pending `status` reply.
   */
  static void stageResult(Map<String, Object> value) throws IOException {
    ServiceSaveProtocol.keys(
        value,
        "kind",
        "operation",
        "transfer",
        "sequence",
        "digest",
        "phase",
        "policy",
        "counter",
        "starter_species",
        "starter_story_markers",
        "native_execution_verified",
        "arrival_available");
    AccountProtocol.require(
        "initialization".equals(value.get("kind"))
            && "awaiting_verified_native_intro".equals(value.get("phase"))
            && AccountProtocol.identifier(AccountJson.string(value, "policy"))
            && Boolean.FALSE.equals(value.get("native_execution_verified"))
            && Boolean.FALSE.equals(value.get("arrival_available"))
            && value.get("starter_story_markers") instanceof Boolean);
    ServiceSaveProtocol.hex(value, "operation", 32);
    ServiceSaveProtocol.hex(value, "transfer", 32);
    ServiceSaveProtocol.hex(value, "digest", 64);
    ServiceSaveProtocol.number(value, "sequence", 1, Long.MAX_VALUE);
    // `counter` must fit in an unsigned 32-bit range, from 0 to 4294967295, while `sequence`
    // starts at 1.
    ServiceSaveProtocol.number(value, "counter", 0, 4294967295L);
    // `starter_species` may be absent or null, which skips the check; otherwise it must lie within
    // 1 to 386.
    if (value.get("starter_species") != null) {
      ServiceSaveProtocol.number(value, "starter_species", 1, 386);
    }
  }

  /**
   * Requires a receipt whose scope names the given player and the expected region's rom, whose
   * purpose equals `kind`, and whose trade is null. It returns the receipt with its scope
   * flattened into the top level.
   */
  static ServiceSaveProtocol.Receipt receipt(
      Map<String, Object> value,
      String player,
      AccountProtocol.Region expected,
      String kind)
      throws IOException {
    ServiceSaveProtocol.keys(
        value, "scope", "transaction", "purpose", "trade", "base_revision", "base_digest", "revision", "digest", "counter");
    Map<String, Object> scope = AccountJson.object(value.get("scope"));
    ServiceSaveProtocol.keys(scope, "account", "player", "rom", "campaign", "lineage");
    AccountProtocol.require(
        player.equals(scope.get("player"))
            && expected.rom.equals(scope.get("rom"))
            && kind.equals(value.get("purpose"))
            && value.get("trade") == null);
    // The scope keys and the receipt's other keys are disjoint, so flattening loses nothing. For
    // example, {"revision":2,"scope":{"player":"p"}} becomes {"player":"p","revision":2}.
    Map<String, Object> flat = new TreeMap<>(value);
    flat.remove("scope");
    flat.putAll(scope);
    return new ServiceSaveProtocol.Receipt(flat);
  }

  private static void validate(Request request, Map<String, Object> result) throws IOException {
    Map<String, Object> object = request.body();
    String action = request.action;
    // A `context` result is not checked here. The envelope is rebuilt from this request's fields,
    // and both it and the request bytes are handed to the departure protocol's parser; any
    // `IOException` that parser throws propagates.
    if (action.equals("context")) {
      FerryDepartureProtocol.Request ancestor =
          FerryDepartureProtocol.Request.restore(request.bytes());
      new FerryDepartureProtocol.Response(
          ancestor,
          canonical(
              AccountProtocol.map(
                  "schema",
                  1L,
                  "account",
                  request.account,
                  "profile",
                  request.profile,
                  "action",
                  action,
                  "nonce",
                  request.nonce,
                  "result",
                  result)));
      return;
    }
    // The image in the result must hash to the digest it claims. For `download`, that digest must
    // also equal the one the request asked for, while `first_candidate` skips this second check.
    if (action.equals("download") || action.equals("first_candidate")) {
      ServiceSaveProtocol.keys(result, "transfer", "digest", "image");
      byte[] image = ServiceSaveProtocol.decodeImage(AccountJson.string(result, "image"));
      AccountProtocol.require(
          FerryDepartureProtocol.digest(image).equals(ServiceSaveProtocol.hex(result, "digest", 64))
              && (!action.equals("download") || object.get("digest").equals(result.get("digest"))));
      return;
    }
    // The staged digest must equal the hash of the image this request uploaded, and the operation
    // must be the one the request generated.
    if (action.equals("stage")) {
      stageResult(result);
      AccountProtocol.require(
          request.operation.equals(result.get("operation"))
              && FerryDepartureProtocol.digest(ServiceSaveProtocol.decodeImage(AccountJson.string(object, "image")))
                  .equals(result.get("digest")));
      return;
    }
    // Any other action's result must carry one of three states; the code after this point handles
    // `arrive` and `status`.
    String state = AccountJson.string(result, "state");
    AccountProtocol.require(Arrays.asList("pending", "arrived", "cancelled").contains(state));
    if (state.equals("arrived")) {
      Set<String> keys =
          new HashSet<>(
              Arrays.asList(
                  "kind",
                  "operation",
                  "transfer",
                  "state",
                  "profile",
                  "region",
                  "region_revision",
                  "fare",
                  "receipt"));
      // Both optional keys are added if either one is present, so the exact key comparison below
      // forces `initialization` and `baseline` to appear together or not at all.
      if (result.containsKey("initialization") || result.containsKey("baseline")) {
        keys.addAll(Arrays.asList("initialization", "baseline"));
      }
      AccountProtocol.require(
          keys.equals(result.keySet())
              && "arrival".equals(result.get("kind"))
              && request.profile.equals(result.get("profile")));
      ServiceSaveProtocol.hex(result, "operation", 32);
      // An arrival's region revision is at least 2, and its `fare` must be exactly 0.
      ServiceSaveProtocol.number(result, "region_revision", 2, Long.MAX_VALUE);
      ServiceSaveProtocol.number(result, "fare", 0, 0);
      AccountProtocol.Region region =
          AccountProtocol.Region.read(AccountJson.string(result, "region"));
      ServiceSaveProtocol.Receipt actual =
          receipt(
              AccountJson.object(result.get("receipt")),
              request.profile,
              region,
              "ferry-arrival");
      // For `arrive`, the reply must echo the request's operation and initialization, and the
      // receipt's digest must equal the hash of the uploaded image; the only other action allowed
      // to see an arrival is `status`.
      AccountProtocol.require(
          action.equals("arrive")
              ? request.operation.equals(result.get("operation"))
                  && Objects.equals(object.get("initialization"), result.get("initialization"))
                  && FerryDepartureProtocol.digest(ServiceSaveProtocol.decodeImage(AccountJson.string(object, "image")))
                      .equals(actual.digest)
              : action.equals("status"));
      // A baseline must be an enrollment receipt at revision 1, and the arrival receipt must be
      // revision 2 built on that baseline's digest, with the same scope; revisions 1 and 2 pass,
      // while 1 and 3 fail.
      if (result.containsKey("baseline")) {
        initialization(AccountJson.object(result.get("initialization")));
        ServiceSaveProtocol.Receipt baseline =
            receipt(AccountJson.object(result.get("baseline")), request.profile, region, "enrollment");
        AccountProtocol.require(
            baseline.revision == 1
                && actual.revision == 2
                && baseline.digest.equals(actual.baseDigest)
                && baseline.scope().equals(actual.scope()));
      }
      return;
    }
    // States other than arrived are accepted only from `status`.
    AccountProtocol.require(action.equals("status"));
    // A cancel record has its own fixed keys and must report the `cancelled` state.
    if ("cancel".equals(result.get("kind"))) {
      ServiceSaveProtocol.keys(result, "kind", "operation", "transfer", "target_operation", "state");
      AccountProtocol.require(state.equals("cancelled"));
      ServiceSaveProtocol.hex(result, "operation", 32);
      ServiceSaveProtocol.hex(result, "target_operation", 32);
      return;
    }
    Set<String> keys =
        new HashSet<>(
            Arrays.asList(
                "transfer",
                "state",
                "source_region",
                "destination",
                "region_revision",
                "phase",
                "fare",
                "arrival_available"));
    // An embedded staging record is allowed only while the transfer is pending, and it must name
    // the transfer the request selected.
    if (result.containsKey("initialization")) {
      keys.add("initialization");
      Map<String, Object> initialization = AccountJson.object(result.get("initialization"));
      stageResult(initialization);
      AccountProtocol.require(request.transfer.equals(initialization.get("transfer")) && state.equals("pending"));
    }
    // The source and destination regions must differ, and the state must be `cancelled` exactly
    // when the phase is `cancelled`; a pending state with a cancelled phase fails.
    AccountProtocol.require(
        keys.equals(result.keySet())
            && AccountProtocol.Region.read(AccountJson.string(result, "source_region"))
                != AccountProtocol.Region.read(AccountJson.string(result, "destination"))
            && Boolean.FALSE.equals(result.get("arrival_available"))
            && Arrays
                .asList(
                    "awaiting_initialization",
                    "awaiting_arrival_validation",
                    "awaiting_verified_native_intro",
                    "cancelled")
                .contains(result.get("phase"))
            && state.equals("cancelled") == "cancelled".equals(result.get("phase")));
    // Here the revision may be 1, whereas an arrival requires at least 2.
    ServiceSaveProtocol.number(result, "region_revision", 1, Long.MAX_VALUE);
    ServiceSaveProtocol.number(result, "fare", 0, 0);
  }

  /**
   * Both responses must come from the same account, profile and transfer, and the reference
   * response must come from a `context` request. Its `intent` supplies the expected regions and
   * revision.
   */
  static void bind(Response response, Response context) throws IOException {
    AccountProtocol.require(
        context.request.action.equals("context")
            && response.request.account.equals(context.request.account)
            && response.request.profile.equals(context.request.profile)
            && response.request.transfer.equals(context.request.transfer));
    Map<String, Object> selected = context.result();
    Map<String, Object> intent = AccountJson.object(selected.get("intent"));
    Map<String, Object> actual = response.result();
    if ("arrived".equals(response.state)) {
      // The arrival revision must be exactly the intent's revision plus one, so an intent at 4
      // requires 5. Capping the intent at Long.MAX_VALUE - 1 keeps the addition from overflowing.
      AccountProtocol.require(
          actual.get("region").equals(intent.get("destination"))
              && ServiceSaveProtocol.number(actual, "region_revision", 2, Long.MAX_VALUE)
                  == ServiceSaveProtocol.number(intent, "region_revision", 1, Long.MAX_VALUE - 1) + 1);
    } else if (response.request.action.equals("status")) {
      // A cancel must target the context's `begin_operation`; any other status must report the
      // same regions and revision as the intent.
      boolean consistent =
          "cancel".equals(actual.get("kind"))
              ? selected.get("begin_operation").equals(actual.get("target_operation"))
              : actual.get("source_region").equals(intent.get("source_region"))
                  && actual.get("destination").equals(intent.get("destination"))
                  && actual.get("region_revision").equals(intent.get("region_revision"));
      AccountProtocol.require(consistent);
    }
  }

  static final class Request {
    final String account;
    final String profile;
    final String action;
    final String nonce;
    final String operation;
    final String transfer;
    private final byte[] wire;

    /**
     * Each instance holds a validated request together with its canonical bytes. Which keys are
     * allowed depends on the action, and the final key set must match exactly.
     */
    private Request(Map<String, Object> object) throws IOException {
      account = AccountJson.string(object, "account");
      profile = AccountJson.string(object, "profile");
      action = AccountJson.string(object, "action");
      nonce = ServiceSaveProtocol.hex(object, "nonce", 32);
      // `operation` is optional here, but the `stage` and `arrive` cases below add it to the
      // required keys.
      operation = object.containsKey("operation") ? ServiceSaveProtocol.hex(object, "operation", 32) : null;
      AccountProtocol.require(
          AccountProtocol.identifier(account)
              && AccountProtocol.identifier(profile)
              && ServiceSaveProtocol.number(object, "schema", 1, 1) == 1);
      Set<String> keys = new HashSet<>(Arrays.asList("schema", "account", "profile", "action", "nonce"));
      // `status` names its transfer inside a `selector` object that has no other key; every other
      // action carries `transfer` at the top level.
      if (action.equals("status")) {
        keys.add("selector");
        Map<String, Object> selector = AccountJson.object(object.get("selector"));
        ServiceSaveProtocol.keys(selector, "transfer");
        transfer = ServiceSaveProtocol.hex(selector, "transfer", 32);
      } else {
        keys.add("transfer");
        transfer = ServiceSaveProtocol.hex(object, "transfer", 32);
        switch (action) {
          case "context":
            break;
          case "download":
            keys.addAll(Arrays.asList("kind", "digest"));
            AccountProtocol.require(
                Arrays.asList("source", "target", "candidate", "arrival").contains(object.get("kind")));
            ServiceSaveProtocol.hex(object, "digest", 64);
            break;
          case "first_candidate":
            keys.addAll(Arrays.asList("initialization_operation", "initialization_digest"));
            ServiceSaveProtocol.hex(object, "initialization_operation", 32);
            ServiceSaveProtocol.hex(object, "initialization_digest", 64);
            break;
          case "stage":
            keys.addAll(Arrays.asList("operation", "image", "base_digest"));
            // The decoded image is discarded; the call exists so that an undecodable image fails
            // here.
            ServiceSaveProtocol.decodeImage(AccountJson.string(object, "image"));
            // `base_digest` must be present as a key because of the exact key check, but its value
            // must be null.
            AccountProtocol.require(object.get("base_digest") == null);
            break;
          case "arrive":
            keys.addAll(Arrays.asList("operation", "image", "initialization"));
            ServiceSaveProtocol.decodeImage(AccountJson.string(object, "image"));
            // A null `initialization` is allowed and skips the nested check.
            if (object.get("initialization") != null) {
              initialization(AccountJson.object(object.get("initialization")));
            }
            break;
          default:
            throw AccountProtocol.invalid();
        }
      }
      AccountProtocol.require(keys.equals(object.keySet()));
      wire = canonical(object);
    }

    /**
     * Fields from `body` are copied first, so the envelope fields written afterward override any
     * body keys with the same names. Each call draws a fresh nonce, and `stage` and `arrive` also
     * draw a new operation ID.
     */
    static Request make(
        String account,
        String profile,
        String action,
        String transfer,
        Map<String, Object> body)
        throws IOException {
      Map<String, Object> object = new TreeMap<>(body);
      object.putAll(
          AccountProtocol.map(
              "schema", 1L, "account", account, "profile", profile, "action", action, "nonce", ServiceSaveProtocol.newID()));
      if (action.equals("status")) {
        object.put("selector", AccountProtocol.map("transfer", transfer));
      } else {
        object.put("transfer", transfer);
      }
      if (action.equals("stage") || action.equals("arrive")) {
        object.put("operation", ServiceSaveProtocol.newID());
      }
      return new Request(object);
    }

    /**
     * Bytes are accepted only if re-serializing the parsed request reproduces them byte for byte.
     */
    static Request restore(byte[] value) throws IOException {
      Request request = new Request(ServiceSaveProtocol.object(value, MAX));
      AccountProtocol.require(Arrays.equals(value, request.wire));
      return request;
    }

    /**
     * Parses the stored bytes again, so each call returns a separate map.
     */
    Map<String, Object> body() throws IOException {
      return ServiceSaveProtocol.object(wire, MAX);
    }

    /**
     * Returns a copy, so callers cannot change the stored wire bytes.
     */
    byte[] bytes() {
      return wire.clone();
    }

    @Override
    public String toString() {
      return "FerryDestinationRequest(<private>)";
    }
  }

  static final class Response {
    final Request request;
    final String state;
    private final byte[] wire;

    /**
     * The envelope and transfer are checked before `validate` runs, and the bytes are copied only
     * after every check passes. `state` is null for results that have no state key, such as
     * `stage` or `download` replies.
     */
    Response(Request expected, byte[] value) throws IOException {
      Map<String, Object> object = ServiceSaveProtocol.object(value, MAX);
      ServiceSaveProtocol.keys(object, "schema", "account", "profile", "action", "nonce", "result");
      AccountProtocol.require(
          ServiceSaveProtocol.number(object, "schema", 1, 1) == 1
              && expected.account.equals(object.get("account"))
              && expected.profile.equals(object.get("profile"))
              && expected.action.equals(object.get("action"))
              && expected.nonce.equals(object.get("nonce")));
      Map<String, Object> result = AccountJson.object(object.get("result"));
      AccountProtocol.require(expected.transfer.equals(result.get("transfer")));
      request = expected;
      validate(expected, result);
      wire = value.clone();
      state = (String) result.get("state");
    }

    byte[] bytes() {
      return wire.clone();
    }

    /**
     * Rebuilt from the stored bytes on every call rather than cached.
     */
    Map<String, Object> result() throws IOException {
      return AccountJson.object(ServiceSaveProtocol.object(wire, MAX).get("result"));
    }

    byte[] image() throws IOException {
      return ServiceSaveProtocol.decodeImage(AccountJson.string(result(), "image"));
    }

    @Override
    public String toString() {
      return "FerryDestinationResponse(<private>)";
    }
  }
}
