/*
 * Builds and checks the JSON messages for uploading a save to a service: begin/end of a session,
 * enroll or upload intents, operation and abort requests, and the server replies to each. Every
 * reply is read with an exact key set and strict formats, and every message goes through json,
 * which sorts map keys at every level so that equal content always yields equal bytes. Receipt
 * holds a server-confirmed revision, CompletedSave a local image with its metadata, and Intent
 * ties a CompletedSave to the Receipt it builds on. For uploads, the id returned by session must
 * be passed to Intent.request and to accepted; enrollment passes null instead.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Closed, exact-object service-save wire protocol. */
final class ServiceSaveProtocol {
    /**
     * Upper size limit used in two places: every encoding in json, and the parse of a persisted
     * intent in Intent.restore.
     */
    static final int MAXIMUM = 180_224;

    /**
     * Starts from the base scope and removes account and player, so the request carries rom,
     * campaign and lineage plus the base revision and digest.
     */
    static byte[] begin(Receipt base) throws IOException {
        Map<String, Object> value = base.scope();
        value.remove("account");
        value.remove("player");
        value.putAll(AccountProtocol.map("action", "begin", "revision", base.revision, "digest", base.digest));
        return json(value);
    }

    static byte[] end(String rom, String session) throws IOException {
        // Both ids are checked before encoding, so a malformed rom or session throws rather than
        // being sent.
        require(isHex(rom, 40) && isHex(session, 32));
        return json(AccountProtocol.map("action", "end", "rom", rom, "session", session));
    }

    /**
     * A session is accepted only when the echoed receipt encodes to the same sorted bytes as the
     * caller's base.
     */
    static Session session(byte[] body, Receipt base) throws IOException {
        Map<String, Object> value = object(body, 4096);
        keys(value, "state", "receipt", "session");
        require(text(value, "state").equals("session"));
        Receipt receipt = new Receipt(AccountJson.object(value.get("receipt")));
        require(receipt.same(base));
        return new Session(receipt, hex(value, "session", 32));
    }

    /**
     * A null session selects the reply form without a session key, and the expected state then
     * depends on the intent: "enrolled" for enrollment, "receipt" otherwise. With a session, the
     * state must be "accepted" and the echoed id must match. Intent.accepted then checks the
     * receipt itself before it is returned.
     */
    static Receipt accepted(byte[] body, Intent intent, String session) throws IOException {
        Map<String, Object> value = object(body, 4096);
        if (session == null) {
            keys(value, "state", "receipt");
        } else {
            keys(value, "state", "receipt", "session");
        }
        String state = text(value, "state");
        boolean valid;
        if (session == null) {
            valid = state.equals(intent.enrollment() ? "enrolled" : "receipt");
        } else {
            valid = state.equals("accepted") && session.equals(hex(value, "session", 32));
        }
        require(valid);
        Receipt receipt = new Receipt(AccountJson.object(value.get("receipt")));
        intent.accepted(receipt);
        return receipt;
    }

    /**
     * The reply must name this intent's operation as its target and carry a digest equal to the
     * one recomputed from the intent. The scope is compared as encoded bytes against the base
     * scope.
     */
    static void aborted(byte[] body, Intent intent, String abort) throws IOException {
        Map<String, Object> value = object(body, 4096);
        keys(value, "state", "scope", "operation", "target_operation", "intent_digest");
        require(text(value, "state").equals("aborted")
                && text(value, "target_operation").equals(intent.operation)
                && text(value, "intent_digest").equals(intent.intentDigest()));
        String actual = hex(value, "operation", 32);
        // A null abort accepts any 32-hex operation id; otherwise it must be the abort id that was
        // sent.
        require(abort == null || actual.equals(abort));
        require(Arrays.equals(json(value.get("scope")), json(intent.base.scope())));
    }

    static void ended(byte[] body, String rom, String session) throws IOException {
        Map<String, Object> value = object(body, 4096);
        keys(value, "state", "rom", "session");
        require(text(value, "state").equals("ended") && text(value, "rom").equals(rom)
                && text(value, "session").equals(session));
    }

    /**
     * A validated server receipt. The wire key "transaction" is stored as operation.
     */
    static final class Receipt {
        final String account;
        final String player;
        final String rom;
        final String campaign;
        final String lineage;
        final long revision;
        final String digest;
        final String operation;
        final long counter;
        final String purpose;
        final String trade;
        final long baseRevision;
        final String baseDigest;
        private final Map<String, Object> fields;

        Receipt(Map<String, Object> value) throws IOException {
            keys(value, "account", "player", "rom", "campaign", "lineage", "revision",
                    "digest", "counter", "transaction", "purpose", "trade", "base_revision", "base_digest");
            account = text(value, "account");
            player = text(value, "player");
            // The identifier rules live in AccountProtocol; both ids must pass them.
            require(AccountProtocol.identifier(account) && AccountProtocol.identifier(player));
            rom = hex(value, "rom", 40);
            campaign = hex(value, "campaign", 32);
            lineage = hex(value, "lineage", 8);
            digest = hex(value, "digest", 64);
            operation = hex(value, "transaction", 32);
            // revision starts at 1, counter must fit an unsigned 32-bit value (0 to 4294967295),
            // and base_revision may be 0 only for enrollment, as checked below.
            revision = number(value, "revision", 1, Long.MAX_VALUE);
            counter = number(value, "counter", 0, 0xffff_ffffL);
            baseRevision = number(value, "base_revision", 0, Long.MAX_VALUE);
            purpose = text(value, "purpose");
            trade = optionalHex(value, "trade", 32);
            baseDigest = optionalHex(value, "base_digest", 64);
            // Enrollment is always revision 1 with no base and no trade. Every other purpose must
            // follow its base by exactly one, for example base 7 gives revision 8. The bound below
            // Long.MAX_VALUE keeps baseRevision + 1 from overflowing. A trade id is present
            // exactly when the purpose is trade-delivery.
            if (purpose.equals("enrollment")) {
                require(revision == 1 && baseRevision == 0 && baseDigest == null && trade == null);
            } else {
                require(purpose.equals("online-checkpoint") || purpose.equals("trade-delivery")
                        || purpose.equals("ferry-arrival") || purpose.equals("social-delivery"));
                require(baseRevision >= 1 && baseRevision < Long.MAX_VALUE && revision == baseRevision + 1
                        && baseDigest != null && purpose.equals("trade-delivery") == (trade != null));
            }
            // The validated map is kept as a sorted, read-only copy, so bytes() and same() work
            // from exactly what was received.
            fields = Collections.unmodifiableMap(new TreeMap<>(value));
        }

        static Receipt read(byte[] body) throws IOException {
            return new Receipt(object(body, 4096));
        }

        byte[] bytes() throws IOException {
            return json(fields);
        }

        Map<String, Object> fields() {
            return fields;
        }

        Map<String, Object> scope() {
            return AccountProtocol.map("account", account, "player", player, "rom", rom,
                    "campaign", campaign, "lineage", lineage);
        }

        /**
         * Throws unless this receipt belongs to the joined account, profile id and rom.
         */
        void bind(AccountProtocol.Joined joined) throws IOException {
            require(account.equals(joined.authorityAccount) && player.equals(joined.profile.id)
                    && rom.equals(joined.profile.rom));
        }

        /**
         * Compares the canonical encodings, so every field counts, including a null trade or
         * base_digest.
         */
        boolean same(Receipt value) throws IOException {
            return value != null && Arrays.equals(bytes(), value.bytes());
        }

        /**
         * Keeps ids and digests out of logs and string concatenation.
         */
        @Override public String toString() {
            return "SaveReceipt(<private>)";
        }
    }

    static final class Session {
        final Receipt receipt;
        final String id;

        Session(Receipt receipt, String id) {
            this.receipt = receipt;
            this.id = id;
        }
    }

    /**
     * A pending enrollment (no base) or upload (with a base receipt), built either from a joined
     * profile or from a persisted record.
     */
    static final class Intent {
        final Receipt base;
        final String scopeKey;
        final String account;
        final String player;
        final String rom;
        final CompletedSave completed;
        final String operation;

        Intent(AccountProtocol.Joined joined, Receipt base, CompletedSave completed, String operation)
                throws IOException {
            this(base, joined.saveScopeKey(), joined.authorityAccount, joined.profile.id,
                    joined.profile.rom, completed, operation);
            // Enrollment without a base is allowed only for a fresh profile; otherwise the base
            // must bind to the joined identity.
            if (base == null) {
                require(joined.profile.fresh());
            } else {
                base.bind(joined);
            }
        }

        private Intent(Receipt base, String scopeKey, String account, String player, String rom,
                CompletedSave completed, String operation) throws IOException {
            require(isHex(scopeKey, 64) && AccountProtocol.identifier(account)
                    && AccountProtocol.identifier(player) && isHex(rom, 40) && isHex(operation, 32)
                    && completed.rom.equals(rom));
            // The scope key must equal the hash of account, player and rom, with NUL separators
            // marking where each field ends.
            require(scopeKey.equals(AccountProtocol.hash(account + "\0" + player + "\0" + rom)));
            // An upload must extend its base: the same identity and lineage, a new operation id,
            // and previous digest and lineage equal to the base's. The revision bound leaves room
            // for base.revision + 1.
            if (base != null) {
                require(base.revision < Long.MAX_VALUE && !base.operation.equals(operation)
                        && base.account.equals(account) && base.player.equals(player)
                        && base.rom.equals(rom) && base.lineage.equals(completed.lineage));
                require(base.digest.equals(completed.previousDigest)
                        && base.lineage.equals(completed.previousLineage));
            }
            this.base = base;
            this.scopeKey = scopeKey;
            this.account = account;
            this.player = player;
            this.rom = rom;
            this.completed = completed;
            this.operation = operation;
        }

        boolean enrollment() {
            return base == null;
        }

        /**
         * This map is the hashed intent, so any key added here changes intentDigest and the
         * persisted bytes. An enrollment carries account, player and rom. An upload uses the base
         * scope plus the base revision and digest, with purpose fixed to online-checkpoint and
         * trade null.
         */
        Map<String, Object> canonical() throws IOException {
            Map<String, Object> value = enrollment()
                    ? AccountProtocol.map("account", account, "player", player, "rom", rom)
                    : base.scope();
            value.putAll(AccountProtocol.map(
                    "action", enrollment() ? "enroll" : "upload",
                    "operation", operation,
                    "image", Base64.getEncoder().encodeToString(completed.image())));
            if (!enrollment()) {
                value.putAll(AccountProtocol.map(
                        "revision", base.revision,
                        "digest", base.digest,
                        "purpose", "online-checkpoint",
                        "trade", null));
            }
            return value;
        }

        String intentDigest() throws IOException {
            return SaveBootstrapProtocol.sha(json(canonical()));
        }

        /**
         * account and player are left out of what is sent. Only uploads need and carry a session,
         * and it must be 32 hex characters; for enrollment the argument is ignored.
         */
        byte[] request(String session) throws IOException {
            Map<String, Object> value = canonical();
            value.remove("account");
            value.remove("player");
            if (!enrollment()) {
                require(isHex(session, 32));
                value.put("session", session);
            }
            return json(value);
        }

        /**
         * Schema 1 record: scope key, base receipt fields or null, the canonical body and the
         * native save metadata. restore reads this exact layout.
         */
        byte[] persist() throws IOException {
            return json(AccountProtocol.map("schema", 1L, "scope", scopeKey,
                    "base", base == null ? null : base.fields(), "body", canonical(),
                    "native", completed.metadata()));
        }

        /**
         * The record is rebuilt through the private constructor and then re-encoded. It is
         * accepted only if persist() reproduces the input byte for byte, so reordered, extra or
         * altered content fails.
         */
        static Intent restore(byte[] body) throws IOException {
            Map<String, Object> root = object(body, MAXIMUM);
            keys(root, "schema", "scope", "base", "body", "native");
            require(number(root, "schema", 1, 1) == 1);
            Map<String, Object> payload = AccountJson.object(root.get("body"));
            byte[] image = decodeImage(text(payload, "image"));
            // CompletedSave keeps its own copy of the image, so the decoded buffer is zeroed here
            // whether restore returns or throws.
            try {
                CompletedSave completed = new CompletedSave(json(root.get("native")), image);
                Receipt storedBase = root.get("base") == null
                        ? null : new Receipt(AccountJson.object(root.get("base")));
                Intent restored = new Intent(storedBase, hex(root, "scope", 64),
                        text(payload, "account"), text(payload, "player"), hex(payload, "rom", 40),
                        completed, hex(payload, "operation", 32));
                require(Arrays.equals(restored.persist(), body));
                return restored;
            } finally {
                Arrays.fill(image, (byte) 0);
            }
        }

        /**
         * The receipt must match this intent's identity and operation and the completed save's
         * digest, counter and lineage, with no trade. An enrollment must come back as
         * "enrollment". An upload must come back as an online checkpoint in the base campaign at
         * base.revision + 1, naming the base revision and digest.
         */
        void accepted(Receipt receipt) throws IOException {
            require(receipt.account.equals(account) && receipt.player.equals(player)
                    && receipt.rom.equals(rom) && receipt.operation.equals(operation)
                    && receipt.digest.equals(completed.digest) && receipt.counter == completed.counter
                    && receipt.lineage.equals(completed.lineage) && receipt.trade == null);
            if (enrollment()) {
                require(receipt.purpose.equals("enrollment"));
            } else {
                require(receipt.purpose.equals("online-checkpoint")
                        && receipt.campaign.equals(base.campaign)
                        && receipt.revision == base.revision + 1
                        && receipt.baseRevision == base.revision
                        && receipt.baseDigest.equals(base.digest));
            }
        }

        /**
         * Only for uploads. A null abort asks about this intent's operation. Otherwise it requests
         * an abort under a new 32-hex id that differs from both the intent's and the base's
         * operation ids, naming this intent as target_operation.
         */
        byte[] operationRequest(String abort) throws IOException {
            require(!enrollment());
            Map<String, Object> value = base.scope();
            value.remove("account");
            value.remove("player");
            value.put("intent_digest", intentDigest());
            if (abort == null) {
                value.putAll(AccountProtocol.map("action", "operation", "operation", operation));
            } else {
                require(isHex(abort, 32) && !abort.equals(operation) && !abort.equals(base.operation));
                value.putAll(AccountProtocol.map("action", "abort", "operation", abort,
                        "target_operation", operation));
            }
            return json(value);
        }
    }

    /**
     * Metadata for a finished local save, plus its image.
     */
    static final class CompletedSave {
        final long generation;
        final long frame;
        final long counter;
        final String rom;
        final String lineage;
        final String digest;
        final String previousDigest;
        final String previousLineage;
        private final byte[] image;

        CompletedSave(byte[] metadataBytes, byte[] image) throws IOException {
            Map<String, Object> value = object(metadataBytes, 4096);
            keys(value, "generation", "frame", "rom", "lineage", "counter",
                    "digest", "previous_digest", "previous_lineage");
            generation = number(value, "generation", 1, Long.MAX_VALUE);
            frame = number(value, "frame", 1, Long.MAX_VALUE);
            counter = number(value, "counter", 0, 0xffff_ffffL);
            rom = hex(value, "rom", 40);
            lineage = hex(value, "lineage", 8);
            digest = hex(value, "digest", 64);
            previousDigest = optionalHex(value, "previous_digest", 64);
            previousLineage = optionalHex(value, "previous_lineage", 8);
            // previous_digest and previous_lineage must be both present or both absent. The image
            // must have the fixed size and hash to digest.
            require(previousDigest == null == (previousLineage == null)
                    && image.length == SaveBootstrapProtocol.IMAGE_BYTES && SaveBootstrapProtocol.sha(image).equals(digest));
            // The image is copied on the way in, and image() returns a copy on the way out, so no
            // caller can change the stored bytes.
            this.image = image.clone();
        }

        byte[] image() {
            return image.clone();
        }

        Map<String, Object> metadata() {
            return AccountProtocol.map("generation", generation, "frame", frame, "rom", rom,
                    "lineage", lineage, "counter", counter, "digest", digest,
                    "previous_digest", previousDigest, "previous_lineage", previousLineage);
        }
    }

    static Map<String, Object> object(byte[] body, int maximum) throws IOException {
        return AccountJson.object(AccountJson.parse(body, maximum, Math.min(maximum, SaveBootstrapProtocol.BASE64_BYTES)));
    }

    static byte[] json(Object value) throws IOException {
        return AccountJson.encode(sorted(value), MAXIMUM);
    }

    /**
     * Rebuilds maps as TreeMaps at every depth, so keys encode in sorted order; list order is
     * kept. A non-String map key throws ClassCastException.
     */
    private static Object sorted(Object value) {
        if (value instanceof Map<?, ?>) {
            Map<String, Object> result = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put((String) entry.getKey(), sorted(entry.getValue()));
            }
            return result;
        }
        if (value instanceof List<?>) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(sorted(item));
            }
            return result;
        }
        return value;
    }

    /**
     * The length is checked before decoding. The re-encode comparison rejects any text that
     * decodes to the right bytes but is not the standard encoding of them. Decoder errors become
     * the protocol's invalid error.
     */
    static byte[] decodeImage(String value) throws IOException {
        require(value.length() == SaveBootstrapProtocol.BASE64_BYTES);
        try {
            byte[] decoded = Base64.getDecoder().decode(value);
            require(decoded.length == SaveBootstrapProtocol.IMAGE_BYTES && value.equals(Base64.getEncoder().encodeToString(decoded)));
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw AccountProtocol.invalid();
        }
    }

    /**
     * The key set must match exactly: a missing or extra key fails, and a name repeated in names
     * counts once.
     */
    static void keys(Map<String, Object> value, String... names) throws IOException {
        require(value.keySet().equals(new HashSet<>(Arrays.asList(names))));
    }

    static String text(Map<String, Object> value, String name) throws IOException {
        return AccountJson.string(value, name);
    }

    static String hex(Map<String, Object> value, String name, int length) throws IOException {
        String result = text(value, name);
        require(isHex(result, length));
        return result;
    }

    static String optionalHex(Map<String, Object> value, String name, int length) throws IOException {
        String result = AccountJson.nullableString(value, name);
        require(result == null || isHex(result, length));
        return result;
    }

    /**
     * Lowercase only and exactly length characters; null is false.
     */
    static boolean isHex(String value, int length) {
        return value != null && value.matches("[a-f0-9]{" + length + "}");
    }

    static long number(Map<String, Object> value, String name, long min, long max)
            throws IOException {
        // Reads a non-null integer, then checks the inclusive range [min, max].
        long result = AccountJson.integer(value, name, false);
        require(result >= min && result <= max);
        return result;
    }

    static void require(boolean condition) throws IOException {
        AccountProtocol.require(condition);
    }

    /**
     * 32 lowercase hex characters from a random UUID, the form isHex(value, 32) accepts.
     */
    static String newID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
