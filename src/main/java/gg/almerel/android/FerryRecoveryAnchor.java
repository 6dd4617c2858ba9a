/*
 * Packs the context reply and latest status reply of one ferry transfer, each with its request,
 * into a size-limited JSON record, and can rebuild and check such a record. The constructor
 * validates the pair and fixes the encoded bytes once. restore decodes the four Base64 fields,
 * reruns the constructor and insists that the re-encoding equals the input byte for byte. The kept
 * context then gates later steps: validateStatus binds new status replies to it, validateMutation
 * admits only stage or arrive requests for the same transfer, and validateCancel admits a cancel
 * only if it names the context's begin operation and intent digest.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

final class FerryRecoveryAnchor {
    /**
     * A cap of 65536 bytes applies to the encoded record and to each Base64 field read back in
     * unbase64.
     */
    static final int MAX_BYTES = 64 * 1024;

    final String account;
    final String profile;
    final String transfer;
    final String beginOperation;
    final FerryDestinationProtocol.Response context;
    final FerryDestinationProtocol.Response status;

    private final byte[] encoded;

    FerryRecoveryAnchor(
            String account,
            String profile,
            FerryDestinationProtocol.Response context,
            FerryDestinationProtocol.Response status) throws IOException {
        // The context reply must answer a "context" request for this very account and profile, or
        // require rejects it before any field is set.
        AccountProtocol.require(AccountProtocol.identifier(account)
                && AccountProtocol.identifier(profile)
                && context != null
                && status != null
                && "context".equals(context.request.action)
                && account.equals(context.request.account)
                && profile.equals(context.request.profile));

        this.account = account;
        this.profile = profile;
        this.context = context;
        this.status = status;
        transfer = context.request.transfer;
        // The begin operation is read from the context result as 32 hex characters; a cancel's
        // target_operation must later equal it.
        beginOperation = ServiceSaveProtocol.hex(
                context.result(),
                "begin_operation",
                32);

        // The status is checked only after the fields are set, because validateStatus binds it
        // against this.context.
        validateStatus(status);

        // Each request and reply is stored as Base64 of its bytes, with version fixed at 1, and
        // restore expects exactly these five keys.
        Map<String, Object> map =
                AccountProtocol.map(
                        "version",
                        Long.valueOf(1),
                        "context_request",
                        base64(context.request.bytes()),
                        "context_response",
                        base64(context.bytes()),
                        "status_request",
                        base64(status.request.bytes()),
                        "status_response",
                        base64(status.bytes()));

        encoded = ServiceSaveProtocol.json(map);
        // The limit is enforced after encoding, so a record over 65536 bytes is refused here
        // rather than stored.
        AccountProtocol.require(encoded.length <= MAX_BYTES);
    }

    static FerryRecoveryAnchor restore(
            String account,
            String profile,
            byte[] bytes) throws IOException {
        Map<String, Object> root =
                ServiceSaveProtocol.object(bytes, MAX_BYTES);
        ServiceSaveProtocol.keys(
                root,
                "version",
                "context_request",
                "context_response",
                "status_request",
                "status_response");

        // Only version 1 is accepted, since the allowed range is 1 to 1.
        ServiceSaveProtocol.number(root, "version", 1, 1);
        FerryDestinationProtocol.Request contextRequest =
                FerryDestinationProtocol.Request.restore(
                        unbase64(root, "context_request"));
        FerryDestinationProtocol.Request statusRequest =
                FerryDestinationProtocol.Request.restore(
                        unbase64(root, "status_request"));

        // Rebuilding through the constructor reruns every check from first creation, including the
        // status binding and the size limit.
        FerryRecoveryAnchor anchor =
                new FerryRecoveryAnchor(
                        account,
                        profile,
                        new FerryDestinationProtocol.Response(
                                contextRequest,
                                unbase64(root, "context_response")),
                        new FerryDestinationProtocol.Response(
                                statusRequest,
                                unbase64(root, "status_response")));
        // Comparing the input with the fresh encoding rejects any record whose JSON layout, key
        // order or Base64 form differs from what this class writes, so an anchor has exactly one
        // byte form.
        AccountProtocol.require(Arrays.equals(
                bytes,
                anchor.encoded));

        return anchor;
    }

    byte[] bytes() {
        // A copy is returned so callers cannot alter the bytes that sameOriginalReplies compares.
        return encoded.clone();
    }

    Map<String, Object> intent() throws IOException {
        return AccountJson.object(
                context.result().get("intent"));
    }

    /**
     * Once the status is arrived or cancelled, validateMutation and validateCancel both fail.
     */
    boolean terminal() {
        return "arrived".equals(status.state)
                || "cancelled".equals(status.state);
    }

    /**
     * Two anchors match only if account, profile and the whole encoded record agree, so both
     * requests and both replies must be byte-identical.
     */
    boolean sameOriginalReplies(FerryRecoveryAnchor other) {
        return other != null
                && account.equals(other.account)
                && profile.equals(other.profile)
                && Arrays.equals(encoded, other.encoded);
    }

    void validateStatus(FerryDestinationProtocol.Response response)
            throws IOException {
        AccountProtocol.require(response != null
                && "status".equals(response.request.action));
        FerryDestinationProtocol.bind(response, context);
    }

    void validateMutation(FerryDestinationProtocol.Request request)
            throws IOException {
        // A mutation needs a non-terminal status and a stage or arrive request for the same
        // account, profile and transfer.
        AccountProtocol.require(!terminal()
                && request != null
                && account.equals(request.account)
                && profile.equals(request.profile)
                && transfer.equals(request.transfer)
                && ("stage".equals(request.action)
                        || "arrive".equals(request.action)));
    }

    void validateCancel(FerryDepartureProtocol.Request request)
            throws IOException {
        AccountProtocol.require(!terminal()
                && request != null
                && "cancel".equals(request.action)
                && account.equals(request.account)
                && profile.equals(request.profile));

        Map<String, Object> body = request.body();
        // The cancel body must target this transfer's begin operation and repeat the intent digest
        // from the context result.
        AccountProtocol.require(
                beginOperation.equals(body.get("target_operation"))
                        && context.result().get("intent_digest")
                        .equals(body.get("intent_digest")));
    }

    @Override
    public String toString() {
        // Keeps account, profile and reply contents out of logs and string concatenation.
        return "FerryRecoveryAnchor(<private>)";
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] unbase64(
            Map<String, Object> object,
            String key) throws IOException {
        String encodedValue = AccountJson.string(object, key);
        // Empty strings, and strings longer than 65536 characters, are refused before decoding.
        AccountProtocol.require(!encodedValue.isEmpty()
                && encodedValue.length() <= MAX_BYTES);

        try {
            byte[] decoded = Base64.getDecoder().decode(encodedValue);
            // The round trip rejects non-canonical Base64. For example, "AA" decodes to one zero
            // byte, but that byte re-encodes as "AA==", so the field is refused; "AB==" decodes to
            // the same byte and is refused for the same reason.
            AccountProtocol.require(
                    base64(decoded).equals(encodedValue));
            return decoded;
        } catch (IllegalArgumentException error) {
            // Malformed Base64 surfaces as the protocol's invalid error instead of
            // IllegalArgumentException.
            throw AccountProtocol.invalid();
        }
    }
}
