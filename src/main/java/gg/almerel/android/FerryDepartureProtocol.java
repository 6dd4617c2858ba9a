/*
 * Builds, checks and matches the JSON messages of a ferry departure: quotes, context lookups,
 * begins, cancels and status queries. Every Request passes through one private constructor, which
 * checks the fields for its action and keeps only the sorted-key canonical bytes. body() parses
 * those bytes again on each call. A Response is parsed under a size limit that depends on the
 * action, must echo the request's envelope, and then has its result checked for that action.
 * boundToBegin, boundToAnchor and cancels tie a later status or cancel to the begin request or the
 * recovery anchor it belongs to, comparing operations, transfers and SHA-256 digests of canonical
 * intents.
 */
package gg.almerel.android;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class FerryDepartureProtocol {
    /**
     * Byte cap for canonical encodings and for parsing every response except quotes. Quote
     * responses get the larger MAX_QUOTE cap.
     */
    static final int MAX = 16384;
    static final int MAX_QUOTE = 524288;

    static int responseLimit(Request request) { return request.action.equals("quote") ? MAX_QUOTE : MAX; }
    /**
     * Quote responses go through their own quote parser. All other actions use the general parser
     * with the MAX cap.
     */
    private static Object responseJSON(Request request, byte[] bytes) throws IOException {
        return request.action.equals("quote")
                ? AccountJson.parseFerryQuote(bytes) : AccountJson.parse(bytes, MAX, 4096);
    }
    /**
     * Sorting keys before encoding means two maps with the same entries in different insertion
     * orders give identical bytes. Digest comparisons and the byte-equality checks in restore and
     * boundToBegin rely on this.
     */
    static byte[] canonical(Object value) throws IOException { return AccountJson.encode(sorted(value), MAX); }
    /**
     * Rebuilds each map as a TreeMap in natural string order and each list element by element,
     * recursing into both; scalars come back as they are. Example: {"b":1,"a":[{"d":2,"c":3}]}
     * becomes {"a":[{"c":3,"d":2}],"b":1}.
     */
    private static Object sorted(Object value) throws IOException {
        if (value instanceof Map) { Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, Object> item : AccountJson.object(value).entrySet())
                map.put(item.getKey(), sorted(item.getValue())); return map; }
        if (value instanceof List) { List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(sorted(item)); return list; }
        return value;
    }
    /**
     * Returns the SHA-256 as 64 lowercase hex characters. Every Java platform must provide
     * SHA-256, so its absence is treated as an assertion failure rather than an I/O error.
     */
    static String digest(byte[] value) { try { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (NoSuchAlgorithmException error) { throw new AssertionError(error); } }
    private static String hex(byte[] value) { StringBuilder out = new StringBuilder();
        // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather than a
        // sign-extended value. Locale.ROOT keeps the digits ASCII.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString(); }
    /**
     * The ROM must be between 192 and 33,554,432 bytes, and its SHA-1 in lowercase hex must equal
     * the destination region's rom value. Short-circuiting keeps a null ROM away from the hash
     * call.
     */
    static void destination(byte[] rom, AccountProtocol.Region destination) throws IOException {
        try { AccountProtocol.require(rom != null && rom.length >= 192 && rom.length <= 33_554_432
                && hex(MessageDigest.getInstance("SHA-1").digest(rom))
                .equals(destination.rom)); }
        catch (NoSuchAlgorithmException error) { throw new IOException("Hashing unavailable."); }
    }
    /**
     * Checks the intent's key set and resolves both regions. The profile must match, source and
     * destination must differ, and region_revision must be at least 1. Returns the destination
     * region, which callers use for its rom value.
     */
    static AccountProtocol.Region intent(Map<String, Object> intent, String profile) throws IOException {
        ServiceSaveProtocol.keys(intent, "profile", "source_region", "destination", "region_revision",
                "source", "target", "policy");
        AccountProtocol.Region source = AccountProtocol.Region.read(AccountJson.string(intent, "source_region"));
        AccountProtocol.Region destination = AccountProtocol.Region.read(AccountJson.string(intent, "destination"));
        AccountProtocol.require(profile.equals(intent.get("profile"))
                && source != destination && AccountProtocol.identifier(AccountJson.string(intent, "policy")));
        ServiceSaveProtocol.number(intent, "region_revision", 1, Long.MAX_VALUE);
        head(AccountJson.object(intent.get("source")), source);
        // The target head is optional: a missing or null target skips its check, while the source
        // head is always checked.
        if (intent.get("target") != null) head(AccountJson.object(intent.get("target")), destination);
        return destination;
    }
    /**
     * A save head must name the same rom as its region. campaign, lineage and digest must be hex
     * of the lengths passed (32, 8, 64), revision at least 1, and counter within the unsigned
     * 32-bit range 0..0xffffffff.
     */
    private static void head(Map<String, Object> value, AccountProtocol.Region region) throws IOException {
        ServiceSaveProtocol.keys(value, "rom", "campaign", "lineage", "revision", "counter", "digest");
        AccountProtocol.require(region.rom.equals(value.get("rom")));
        ServiceSaveProtocol.hex(value, "campaign", 32); ServiceSaveProtocol.hex(value, "lineage", 8);
        ServiceSaveProtocol.hex(value, "digest", 64);
        ServiceSaveProtocol.number(value, "revision", 1, Long.MAX_VALUE);
        ServiceSaveProtocol.number(value, "counter", 0, 0xffff_ffffL);
    }
    /**
     * The response's request must come from the same account and profile as the begin. A status
     * request must select the begin's operation. A cancel must satisfy cancels, and any other
     * action must be byte-identical to the begin, which includes its nonce.
     */
    static void boundToBegin(Response response, Request begin) throws IOException {
        AccountProtocol.require(begin.action.equals("begin") && response.request.account.equals(begin.account)
                && response.request.profile.equals(begin.profile)); Map<String, Object> result = response.result();
        Map<String, Object> intent = AccountJson.object(begin.body().get("intent"));
        if (response.request.action.equals("status")) {
            Map<String, Object> selector = AccountJson.object(response.request.body().get("selector"));
            AccountProtocol.require(begin.operation.equals(selector.get("operation")));
            // Cancel-kind status results carry no region fields, so the regions and revision are
            // compared with the intent only for plain status results.
            if (!result.containsKey("kind")) AccountProtocol.require(result.get("source_region")
                    .equals(intent.get("source_region")) && result.get("destination").equals(intent.get("destination"))
                    && result.get("region_revision").equals(intent.get("region_revision")));
        } else {
            AccountProtocol.require(response.request.action.equals("cancel")
                    ? cancels(response.request, begin) : Arrays.equals(response.request.bytes(), begin.bytes()));
        }
    }
    /**
     * The anchor's account, profile and transfer must match the response. A cancel is checked by
     * the anchor and must report state "cancelled". Otherwise the response must be a status
     * selected by the anchor's transfer. Its request and response bytes are then re-read as
     * destination-protocol messages for the anchor's status check.
     */
    static void boundToAnchor(Response response, FerryRecoveryAnchor anchor) throws IOException {
        AccountProtocol.require(response.request.account.equals(anchor.account)
                && response.request.profile.equals(anchor.profile) && anchor.transfer.equals(response.transfer));
        if (response.request.action.equals("cancel")) { anchor.validateCancel(response.request);
                AccountProtocol.require("cancelled".equals(response.state)); }
        else { AccountProtocol.require(response.request.action.equals("status"));
                Map<String, Object> selector = AccountJson.object(response.request.body().get("selector"));
                AccountProtocol.require(anchor.transfer.equals(selector.get("transfer")));
                FerryDestinationProtocol.Request request =
                        FerryDestinationProtocol.Request.restore(response.request.bytes());
                anchor.validateStatus(new FerryDestinationProtocol.Response(request, response.bytes())); }
    }
    /**
     * The cancel's intent_digest must equal the SHA-256 of the begin's canonical intent. Because
     * canonical sorts keys, the key order of the begin's intent does not affect the match.
     */
    static boolean cancels(Request cancel, Request begin) throws IOException {
        return cancel.action.equals("cancel") && begin.action.equals("begin")
                && cancel.account.equals(begin.account) && cancel.profile.equals(begin.profile)
                && begin.operation.equals(cancel.body().get("target_operation"))
                && digest(canonical(begin.body().get("intent")))
                           .equals(cancel.body().get("intent_digest"));
    }

    /**
     * Immutable request holding only the canonical bytes. bytes() hands out a copy, so callers
     * cannot change the stored wire.
     */
    static final class Request {
        final String account, profile, action, nonce, operation; private final byte[] wire;
        private Request(Map<String, Object> body) throws IOException {
            account = AccountJson.string(body, "account"); profile = AccountJson.string(body, "profile");
            action = AccountJson.string(body, "action"); nonce = AccountJson.string(body, "nonce");
            // Only begin and cancel carry an operation. For other actions validate's exact key-set
            // check rejects one, so the field stays null.
            operation = body.containsKey("operation") ? AccountJson.string(body, "operation") : null;
            // Validation runs before encoding, so an invalid body is never turned into wire bytes.
            validate(body); wire = canonical(body); }
        Map<String, Object> body() throws IOException { return AccountJson.object(AccountJson.parse(wire)); }
        byte[] bytes() { return wire.clone(); }
        /**
         * Begin is excluded here and goes through begin, which also checks the ROM. The protocol
         * fields are put after the caller's fields, so they replace any caller entries with the
         * same names. Each call gets a new nonce from newID.
         */
        static Request query(String account, String profile, String action, Map<String, Object> fields)
                throws IOException { AccountProtocol.require(action.equals("quote") || action.equals("status")
                        || action.equals("context") || action.equals("cancel"));
                Map<String, Object> body = new TreeMap<>(fields);
                body.putAll(AccountProtocol.map("schema", 1L, "account", account, "profile", profile,
                        "action", action, "nonce", ServiceSaveProtocol.newID()));
                return new Request(body); }
        /**
         * Checks the intent against the profile and the ROM hash against the destination before
         * building the request. The constructor then checks the intent a second time.
         */
        static Request begin(String account, String profile, Map<String, Object> intent, byte[] rom)
                throws IOException { AccountProtocol.Region destination = intent(intent, profile);
                destination(rom, destination); return generatedBegin(account, profile, intent); }
        private static Request generatedBegin(String account, String profile, Map<String, Object> intent)
                throws IOException { return new Request(AccountProtocol.map("schema", 1L, "account", account,
                        "profile", profile, "action", "begin", "nonce", ServiceSaveProtocol.newID(),
                        "operation", ServiceSaveProtocol.newID(), "intent", intent,
                        "destination_rom", intent(intent, profile).rom)); }
        /**
         * After rebuilding, the input must equal its canonical re-encoding. Bytes whose keys are
         * out of sorted order, or that encode differently in any other way, are therefore rejected
         * even if their content is valid.
         */
        static Request restore(byte[] bytes) throws IOException {
            Request value = new Request(AccountJson.object(AccountJson.parse(bytes, MAX, 4096)));
            AccountProtocol.require(Arrays.equals(bytes, value.wire)); return value; }
        /**
         * Starts from the five envelope fields and adds the fields for the action. The body's keys
         * must then equal this set exactly, so a missing or extra field fails, and an unknown
         * action is rejected outright. schema must be exactly 1.
         */
        private void validate(Map<String, Object> body) throws IOException {
            Set<String> fields = new HashSet<>(Arrays.asList("schema", "account", "profile", "action", "nonce"));
            switch (action) {
                case "quote": fields.add("destination");
                    AccountProtocol.Region.read(AccountJson.string(body, "destination")); break;
                case "context": fields.add("transfer"); ServiceSaveProtocol.hex(body, "transfer", 32); break;
                // The intent's destination region must name the same rom as destination_rom, tying
                // the declared ROM to the intent.
                case "begin": fields.addAll(Arrays.asList("operation", "intent", "destination_rom"));
                    AccountProtocol.require(ServiceSaveProtocol.isHex(operation, 32)
                            && intent(AccountJson.object(body.get("intent")), profile)
                                .rom.equals(body.get("destination_rom"))); break;
                case "cancel": fields.addAll(Arrays.asList("operation", "target_operation", "intent_digest"));
                    AccountProtocol.require(ServiceSaveProtocol.isHex(operation, 32));
                    ServiceSaveProtocol.hex(body, "target_operation", 32);
                    ServiceSaveProtocol.hex(body, "intent_digest", 64); break;
                // The selector must hold exactly one key, either operation or transfer, and its
                // value must be hex of length 32.
                case "status": fields.add("selector"); Map<String, Object> selector =
                        AccountJson.object(body.get("selector"));
                    AccountProtocol.require(selector.size() == 1 && (selector.containsKey("operation")
                            || selector.containsKey("transfer")) && ServiceSaveProtocol.isHex(AccountJson.string(
                                    selector, selector.containsKey("operation") ? "operation" : "transfer"), 32)); break;
                default: throw AccountProtocol.invalid(); }
            AccountProtocol.require(body.keySet().equals(fields) && AccountProtocol.identifier(account)
                    && AccountProtocol.identifier(profile) && ServiceSaveProtocol.isHex(nonce, 32)
                    && ServiceSaveProtocol.number(body, "schema", 1, 1) == 1); }
        /**
         * Keeps account, profile and nonce values out of logs and string concatenations.
         */
        @Override public String toString() { return "FerryDepartureRequest(<private>)"; } }

    /**
     * A response whose envelope must echo the request's schema, account, profile, action and
     * nonce. The raw bytes are kept, and result() parses them again on each call. state and
     * transfer are copied from the result and are null when it lacks them.
     */
    static final class Response {
        final Request request; private final byte[] raw; final String state, transfer;
        Response(Request request, byte[] bytes) throws IOException {
            Map<String, Object> object = AccountJson.object(responseJSON(request, bytes));
            ServiceSaveProtocol.keys(object, "schema", "account", "profile", "action", "nonce", "result");
            AccountProtocol.require(ServiceSaveProtocol.number(object, "schema", 1, 1) == 1
                    && request.account.equals(object.get("account")) && request.profile.equals(object.get("profile"))
                    && request.action.equals(object.get("action")) && request.nonce.equals(object.get("nonce")));
            Map<String, Object> result = AccountJson.object(object.get("result"));
            // The result is checked before the raw bytes are stored, so a Response never exists
            // for an unchecked result.
            this.request = request; validate(result, request); raw = bytes.clone();
            state = (String) result.get("state"); transfer = (String) result.get("transfer"); }
        byte[] bytes() { return raw.clone(); }
        Map<String, Object> result() throws IOException {
            return AccountJson.object(AccountJson.object(responseJSON(request, raw)).get("result")); }
        /**
         * Each branch sets ok and may also reject earlier through require. For quotes, the
         * returned intent's destination must match the requested destination, intent_digest must
         * be the SHA-256 of the canonical intent, and the plan's fare must be exactly 0.
         */
        private static void validate(Map<String, Object> result, Request request) throws IOException {
            Map<String, Object> body = request.body(); boolean ok;
            if (request.action.equals("quote")) {
                ServiceSaveProtocol.keys(result, "intent", "intent_digest", "plan");
                Map<String, Object> intent = AccountJson.object(result.get("intent"));
                ok = FerryDepartureProtocol.intent(intent, request.profile).wire
                        .equals(body.get("destination"))
                        && digest(canonical(intent)).equals(result.get("intent_digest"))
                        && ServiceSaveProtocol.number(AccountJson.object(result.get("plan")), "fare", 0, 0) == 0;
            } else if (request.action.equals("context")) {
                ServiceSaveProtocol.keys(result, "transfer", "begin_operation", "intent", "intent_digest",
                        "candidate_digest", "native_identity_digest");
                AccountProtocol.require(body.get("transfer").equals(ServiceSaveProtocol.hex(result, "transfer", 32)));
                ServiceSaveProtocol.hex(result, "begin_operation", 32);
                ServiceSaveProtocol.hex(result, "native_identity_digest", 64);
                Map<String, Object> intent = AccountJson.object(result.get("intent"));
                FerryDepartureProtocol.intent(intent, request.profile);
                AccountProtocol.require(digest(canonical(intent))
                        .equals(ServiceSaveProtocol.hex(result, "intent_digest", 64)));
                String candidate = ServiceSaveProtocol.optionalHex(result, "candidate_digest", 64);
                ok = (intent.get("target") == null) == (candidate == null);
            } else {
                // Begin, cancel and status land here; the state must be either pending or
                // cancelled.
                String state = AccountJson.string(result, "state");
                AccountProtocol.require(state.equals("pending") || state.equals("cancelled"));
                if ("cancel".equals(result.get("kind"))) {
                    ServiceSaveProtocol.keys(result, "kind", "operation", "transfer", "target_operation", "state");
                    AccountProtocol.require(state.equals("cancelled"));
                    ServiceSaveProtocol.hex(result, "operation", 32);
                    ServiceSaveProtocol.hex(result, "target_operation", 32);
                    if (result.get("transfer") != null) ServiceSaveProtocol.hex(result, "transfer", 32);
                    // The expected target operation comes from where each action names it: a
                    // begin's own operation, a cancel's target_operation, or the status selector's
                    // operation.
                    String expected = request.action.equals("begin") ? request.operation
                            : request.action.equals("cancel") ? AccountJson.string(body, "target_operation")
                            : AccountJson.string(AccountJson.object(body.get("selector")), "operation");
                    // A cancel also requires the result's operation to echo the cancel's own
                    // operation.
                    ok = expected.equals(result.get("target_operation"))
                            && (!request.action.equals("cancel") || request.operation.equals(result.get("operation")));
                } else {
                    // A cancel must always get a cancel-kind result, so reaching this branch with
                    // a cancel fails.
                    AccountProtocol.require(!request.action.equals("cancel"));
                    ServiceSaveProtocol.hex(result, "transfer", 32);
                    if (request.action.equals("begin")) {
                        ServiceSaveProtocol.keys(result, "kind", "operation", "transfer", "state", "phase");
                        ok = state.equals("pending") && "begin".equals(result.get("kind"))
                                && request.operation.equals(result.get("operation"))
                                && Arrays.asList("awaiting_initialization", "awaiting_arrival_validation")
                                .contains(result.get("phase"));
                    } else {
                        AccountProtocol.require(request.action.equals("status"));
                        ServiceSaveProtocol.keys(result, "transfer", "state", "source_region", "destination",
                                "region_revision", "phase", "fare", "arrival_available");
                        AccountProtocol.require(AccountProtocol.Region.read(
                                AccountJson.string(result, "source_region"))
                                != AccountProtocol.Region.read(AccountJson.string(result, "destination"))
                                && ServiceSaveProtocol.number(result, "region_revision", 1, Long.MAX_VALUE) > 0);
                        // Status results must show a fare of 0 and arrival_available exactly
                        // false, not just a falsy value.
                        ok = ServiceSaveProtocol.number(result, "fare", 0, 0) == 0
                                && Boolean.FALSE.equals(result.get("arrival_available"))
                                && Arrays.asList("awaiting_initialization", "awaiting_arrival_validation", "cancelled")
                                .contains(result.get("phase"));
                        // State and phase must agree. Pending with phase "cancelled" fails, and so
                        // does cancelled with phase "awaiting_initialization".
                        AccountProtocol.require(state.equals("cancelled") == "cancelled".equals(result.get("phase")));
                        Map<String, Object> selector = AccountJson.object(body.get("selector"));
                        if (selector.containsKey("transfer")) AccountProtocol.require(
                                selector.get("transfer").equals(result.get("transfer")));
                    }
                }
            }
            AccountProtocol.require(ok);
        }
        @Override public String toString() { return "FerryDepartureResponse(<private>)"; } }
}
