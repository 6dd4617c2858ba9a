/*
 * Builds JSON requests for trade-coordinator commands, passes them through a byte-in, byte-out
 * codec, and parses the bytes it returns as a JSON object. The mutation, abort, party and preview
 * calls each assemble a command map and send it through command(joined, revision, input). That
 * method wraps the map with account, player and credential revision, writes it with sorted keys,
 * and zero-fills both byte arrays afterwards. The overloads taking Live only unpack its joined and
 * credentialRevision fields. Request and response are each capped at 524,288 bytes, each leaf
 * value and each descriptor at 180,224, and map nesting at depth 12.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

final class TradeCoordinatorCommands {
    /**
     * A single request-to-response byte transform; the no-argument constructor wires it to
     * KoloTradeCoordinatorNative::process, and the other constructor lets a different
     * implementation be injected.
     */
    interface Native {
        byte[] process(byte[] request) throws IOException;
    }

    private final Native codec;

    TradeCoordinatorCommands() {
        this(KoloTradeCoordinatorNative::process);
    }

    TradeCoordinatorCommands(Native codec) {
        this.codec = Objects.requireNonNull(codec);
    }

    Map<String, Object> command(
            ProfileTradeCoordinator.Live live, Map<String, Object> input) throws IOException {
        return command(live.joined, live.credentialRevision, input);
    }

    Map<String, Object> command(
            AccountProtocol.Joined joined,
            long revision,
            Map<String, Object> inputCommand) throws IOException {
        // A negative revision is rejected before any request bytes are built.
        ServiceLedgerTradeWire.require(revision >= 0);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The outer map is written at depth 0, so the command map sits at depth 1 and its own
        // entries start at depth 2 against the limit of 12.
        append(request, AccountProtocol.map(
                "account", joined.authorityAccount,
                "player", joined.profile.id,
                "credential_revision", revision,
                "command", inputCommand), 0);
        byte[] input = request.toByteArray();
        // Declared outside the try so the finally block can wipe the response even when the size
        // check or parsing fails.
        byte[] output = null;
        try {
            output = codec.process(input);
            // A null or oversized response is rejected before parsing, using the same 524,288-byte
            // cap as the request.
            ServiceLedgerTradeWire.require(
                    output != null && output.length <= 524_288);
            return ServiceSaveProtocol.object(
                    output, 524_288);
        } finally {
            Arrays.fill(input, (byte) 0);
            if (output != null) {
                Arrays.fill(output, (byte) 0);
            }
        }
    }

    Map<String, Object> mutation(
            ProfileTradeCoordinator.Live live, String action,
            ServiceLedgerTradeWire.Verified verified,
            Map<String, Object> identity) throws IOException {
        return mutation(live.joined, live.credentialRevision, action, verified, identity);
    }

    Map<String, Object> mutation(
            AccountProtocol.Joined joined, long revision, String action,
            ServiceLedgerTradeWire.Verified verified,
            Map<String, Object> identity) throws IOException {
        // The verified proof must belong to the same save scope as the joined account, otherwise
        // no command is sent.
        ServiceLedgerTradeWire.require(
                verified.requested.scopeKey.equals(joined.saveScopeKey()));
        // Each mutation gets a fresh operation nonce, and the descriptor bytes are parsed back
        // into an object so they nest inside the proof rather than being sent as bytes.
        Map<String, Object> input = AccountProtocol.map(
                "kind", action,
                "operation", nonce(),
                "proof", AccountProtocol.map(
                        "descriptor", ServiceSaveProtocol.object(
                                verified.requested.descriptor(), 180_224),
                        "response", verified.fields()));
        // Identity entries are merged last, so an identity key such as "kind" or "operation"
        // replaces the value set above.
        input.putAll(identity);
        return command(joined, revision, input);
    }

    Map<String, Object> abort(
            ProfileTradeCoordinator.Live live,
            ServiceLedgerTradeWire.Prepared prepared) throws IOException {
        return abort(live.joined, live.credentialRevision, prepared);
    }

    Map<String, Object> abort(
            AccountProtocol.Joined joined,
            long revision,
            ServiceLedgerTradeWire.Prepared prepared) throws IOException {
        ServiceLedgerTradeWire.require(
                prepared.scopeKey.equals(joined.saveScopeKey()));
        // The abort command carries the original prepared descriptor plus a fresh nonce; the scope
        // check above guards against aborting another save's trade.
        return command(joined, revision, AccountProtocol.map(
                "kind", "abort",
                "operation", nonce(),
                "original", ServiceSaveProtocol.object(
                        prepared.descriptor(), 180_224)));
    }

    List<Map<String, Object>> party(
            ProfileTradeCoordinator.Live live, byte[] finalSave, int count) throws IOException {
        return party(live, finalSave, count, Collections.emptyMap());
    }

    List<Map<String, Object>> party(
            ProfileTradeCoordinator.Live live, byte[] finalSave, int count,
            Map<String, Object> names) throws IOException {
        // The final save is sent as Base64 text, and only the "party" field of the reply is used.
        Object value = command(live, AccountProtocol.map(
                "kind", "party",
                "rom", live.joined.profile.rom,
                "bytes", Base64.getEncoder().encodeToString(finalSave),
                "count", count,
                "names", names)).get("party");
        // The reply must hold exactly count rows; asking for 3 and receiving 2 fails here.
        ServiceLedgerTradeWire.require(value instanceof List
                && ((List<?>) value).size() == count);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object row : (List<?>) value) {
            result.add(AccountJson.object(row));
        }
        return result;
    }

    List<Map<String, Object>> preview(
            ProfileTradeCoordinator.Live live, List<String> party,
            List<String> details, Map<String, Object> names) throws IOException {
        Object value = command(live, AccountProtocol.map(
                "kind", "preview",
                "party", party,
                "details", details,
                "names", names)).get("party");
        // Unlike party, the preview row count is not tied to the request and only has to be at
        // most six.
        ServiceLedgerTradeWire.require(value instanceof List
                && ((List<?>) value).size() <= 6);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object row : (List<?>) value) {
            result.add(AccountJson.object(row));
        }
        return result;
    }

    // Writes the value as JSON with map keys in sorted order.
    private static void append(ByteArrayOutputStream output, Object value, int depth) throws IOException {
        // Depth rises by one per nested map, so deeper structures fail instead of recursing
        // without bound.
        ServiceLedgerTradeWire.require(depth <= 12);
        if (value instanceof Map<?, ?>) {
            // Copying into a TreeMap makes the key order independent of the input map's iteration
            // order; any non-string key is rejected.
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                ServiceLedgerTradeWire.require(entry.getKey() instanceof String);
                sorted.put((String) entry.getKey(), entry.getValue());
            }
            output.write('{');
            boolean first = true;
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                if (!first) {
                    output.write(',');
                }
                first = false;
                output.write(AccountJson.encode(entry.getKey()));
                output.write(':');
                append(output, entry.getValue(), depth + 1);
            }
            output.write('}');
        } else {
            // Non-map values, including lists, are encoded whole by AccountJson.encode with a
            // 180,224 limit and are not sorted by this method.
            output.write(AccountJson.encode(
                    value, 180_224));
        }
        // Checked after every value, so the running request size is bounded as it grows rather
        // than only at the end.
        ServiceLedgerTradeWire.require(
                output.size() <= 524_288);
    }

    static String nonce() {
        // A random UUID with its dashes removed gives 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
