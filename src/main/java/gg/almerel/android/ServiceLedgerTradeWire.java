/*
 * Wraps a native ledger codec for trade requests. prepare sends a canonical descriptor and gets a
 * Prepared request. validate sends that request's descriptor with a server response and gets a
 * Verified reply. lookup rebuilds a mutation's descriptor as an operation query. Each call builds
 * a JSON envelope, passes it to the codec, zeroes both buffers and then checks the parsed result
 * against the joined account and player. The result must have an exact set of keys, and any
 * mismatch throws one IOException message.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class ServiceLedgerTradeWire {
    interface Native { byte[] process(byte[] request) throws IOException; }
    /**
     * The codec's prepared request. The digests it reports are checked against the descriptor and
     * body it returns.
     */
    static final class Prepared {
        final String account, player, action, operation, requestDigest, descriptorDigest; final boolean mutation, requiresSession;
        private final byte[] descriptor, body; private final Map<String, Object> scope; final String scopeKey;
        private Prepared(Map<String,Object> value, AccountProtocol.Joined joined) throws IOException {
            // An extra or missing key is rejected. "operation" and "scope" must be present even
            // when null.
            keys(value, "account", "player", "descriptor_digest", "request_digest", "descriptor", "body", "action", "requires_session", "mutation", "operation", "scope");
            account = AccountJson.string(value, "account"); player = AccountJson.string(value, "player"); action = AccountJson.string(value, "action");
            operation = AccountJson.nullableString(value, "operation"); requestDigest = AccountJson.string(value, "request_digest"); descriptorDigest = AccountJson.string(value, "descriptor_digest");
            mutation = flag(value, "mutation"); requiresSession = flag(value, "requires_session"); descriptor = ServiceSaveProtocol.json(AccountJson.object(value.get("descriptor"))); body = ServiceSaveProtocol.json(AccountJson.object(value.get("body")));
            // The request must belong to this account and player, and request_digest and
            // descriptor_digest must be the SHA digests of the body and descriptor held here.
            require(account.equals(joined.authorityAccount) && player.equals(joined.profile.id) && requestDigest.equals(SaveBootstrapProtocol.sha(body)) && descriptorDigest.equals(SaveBootstrapProtocol.sha(descriptor)));
            // An operation is 32 hex characters or null, and a mutation must always carry one.
            require(operation == null || ServiceSaveProtocol.isHex(operation, 32)); require(!mutation || operation != null);
            // The scope is optional. When present it is copied into a sorted, read-only map and
            // must name this account, player and rom.
            scope = value.get("scope") == null ? null : Collections.unmodifiableMap(new TreeMap<String,Object>(AccountJson.object(value.get("scope"))));
            if (scope != null) require(account.equals(scope.get("account")) && player.equals(scope.get("player")) && joined.profile.rom.equals(scope.get("rom")));
            scopeKey = joined.saveScopeKey(); }
        /**
         * body() and descriptor() return copies of the arrays, and scope() returns a new TreeMap
         * each time.
         */
        byte[] body() { return body.clone(); } byte[] descriptor() { return descriptor.clone(); } Map<String,Object> scope() { return scope == null ? null : new TreeMap<String, Object>(scope); }
        @Override public String toString() { return "LedgerTradeRequest(<redacted>)"; } }
    /**
     * The codec's check of a server response against a Prepared request. It ties the reply to that
     * request by account, player and both digests.
     */
    static final class Verified {
        final Prepared requested; final String state, operation, kind; final boolean terminal; private final byte[] response;
        private Verified(Prepared requested, Map<String,Object> value) throws IOException {
            keys(value, "account", "player", "descriptor_digest", "request_digest", "response", "state", "terminal", "operation", "kind");
            this.requested = requested; require(requested.account.equals(value.get("account")) && requested.player.equals(value.get("player")) && requested.descriptorDigest.equals(value.get("descriptor_digest")) && requested.requestDigest.equals(value.get("request_digest")));
            state = AccountJson.string(value, "state"); operation = AccountJson.nullableString(value, "operation"); kind = AccountJson.nullableString(value, "kind"); terminal = flag(value, "terminal");
            // A reply is terminal exactly when it has both an operation and a kind. For example,
            // an operation with a null kind must have terminal 0.
            response = ServiceSaveProtocol.json(AccountJson.object(value.get("response"))); require(terminal == (operation != null && kind != null)); }
        /**
         * fields() parses the stored response again on every call, with a 176 KiB cap.
         */
        byte[] response() { return response.clone(); } Map<String,Object> fields() throws IOException { return ServiceSaveProtocol.object(response, 176 * 1024); }
        @Override public String toString() { return "LedgerTradeReply(<redacted>)"; } }
    ServiceLedgerTradeWire() { this(KoloTradeWireNative::process); }
    final Native nativeCodec;
    ServiceLedgerTradeWire(Native nativeCodec) { this.nativeCodec = Objects.requireNonNull(nativeCodec); }

    /**
     * Needs a canonical descriptor, checked by parsing it and writing it back. The codec must then
     * return that same descriptor unchanged.
     */
    Prepared prepare(AccountProtocol.Joined joined, long credentialRevision, byte[] descriptor) throws IOException {
        Map<String,Object> packet = ServiceSaveProtocol.object(descriptor, 176 * 1024); require(Arrays.equals(ServiceSaveProtocol.json(packet), descriptor));
        Prepared prepared = new Prepared(call(joined, credentialRevision, "prepare", descriptor, null), joined);
        require(Arrays.equals(prepared.descriptor, descriptor)); return prepared; }
    Verified validate(AccountProtocol.Joined joined, long credentialRevision, Prepared requested, byte[] response) throws IOException {
        require(requested.scopeKey.equals(joined.saveScopeKey()) && requested.account.equals(joined.authorityAccount) && requested.player.equals(joined.profile.id));
        // The response is parsed and written back canonically before being sent, so equivalent
        // JSON inputs reach the codec as the same bytes.
        byte[] canonical = ServiceSaveProtocol.json(ServiceSaveProtocol.object(response, 176 * 1024));
        return new Verified(requested, call(joined, credentialRevision, "validate", requested.descriptor, canonical)); }
    /**
     * Only allowed for mutation requests. It copies the descriptor, sets "kind" to "operation" and
     * runs the result through prepare.
     */
    Prepared lookup(AccountProtocol.Joined joined, long credentialRevision, Prepared mutation) throws IOException {
        require(mutation.mutation); Map<String,Object> packet = ServiceSaveProtocol.object(mutation.descriptor, 176 * 1024); packet.put("kind", "operation");
        return prepare(joined, credentialRevision, ServiceSaveProtocol.json(packet)); }

    /**
     * Only a non-negative credential revision is accepted. Output that is empty or over 512 KiB is
     * refused before parsing.
     */
    private Map<String,Object> call(AccountProtocol.Joined joined, long credentialRevision, String method, byte[] descriptor, byte[] response) throws IOException {
        require(credentialRevision >= 0); byte[] request = envelope(joined.authorityAccount, joined.profile.id, credentialRevision, method, descriptor, response); byte[] out = null;
        try { out = nativeCodec.process(request); require(out != null && out.length > 0 && out.length <= 512 * 1024);
            return AccountJson.object(AccountJson.parse(out, 512 * 1024, 174764)); }
        finally { Arrays.fill(request, (byte) 0); if (out != null) Arrays.fill(out, (byte) 0); } }
    /**
     * Keys are written in sorted order, and the raw descriptor and response bytes go in as values.
     * "response" is left out when it is null, as it is for prepare.
     */
    private static byte[] envelope(String account, String player, long credentialRevision, String method, byte[] descriptor, byte[] response) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(); put(data, "{\"account\":"); data.write(AccountJson.encode(account));
        put(data, ",\"credential_revision\":" + credentialRevision + ",\"descriptor\":"); data.write(descriptor); put(data, ",\"method\":"); data.write(AccountJson.encode(method));
        put(data, ",\"player\":"); data.write(AccountJson.encode(player));
        if (response != null) { put(data, ",\"response\":"); data.write(response); } put(data, "}"); require(data.size() <= 512 * 1024); return data.toByteArray(); }
    private static void put(ByteArrayOutputStream data, String text) throws IOException { data.write(text.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Accepts only the integers 0 and 1, so a value of 2 throws instead of counting as true.
     */
    private static boolean flag(Map<String,Object> value, String key) throws IOException { long number = AccountJson.integer(value, key, false); require(number == 0 || number == 1); return number == 1; }
    /**
     * The key set must equal the given names exactly, and order in the map does not matter.
     */
    static void keys(Map<String,Object> value, String... names) throws IOException { require(value.keySet().equals(new HashSet<String>(Arrays.asList(names)))); }
    static void require(boolean condition) throws IOException { if (!condition) throw new IOException("Trade data needs recovery."); }
}
