/*
 * Builds and checks the save bootstrap messages: the request body, the campaign status reply, the
 * snapshot download, and a snapshot taken from a verified trade recovery. Each reply must have
 * exactly the expected keys and match the joined account, player and rom. A mismatch with the
 * local profile's campaign, revision, counter or freshness is reported as profile_changed rather
 * than as a format error. Images are canonical base64 of exactly IMAGE_BYTES bytes whose SHA-256
 * must equal the receipt digest, and they end up in a Snapshot that holds private copies.
 */
package gg.almerel.android;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

final class SaveBootstrapProtocol {
    static final String ENDPOINT = "https://game.example/kolo/v2/save";
    static final int IMAGE_BYTES = 1024 * 128;
    /**
     * Padded base64 length of the image: (131072 + 2) / 3 gives 43691 groups, and 4 × 43691 =
     * 174764 characters.
     */
    static final int BASE64_BYTES = 4 * ((IMAGE_BYTES + 2) / 3);
    static final int MAXIMUM = 180224;

    enum State { AWAITING_INTRO, CANDIDATE, TRADE_RECOVERY }

    /**
     * Holds one candidate: the scope from the join, selected receipt fields, the receipt
     * re-encoded to bytes, and a private image copy. Its accessors return clones, so callers may
     * wipe what they get.
     */
    static final class Snapshot {
        final String scope;
        final String campaign;
        final String digest;
        final long revision;
        final long counter;
        private final byte[] receipt;
        private final byte[] image;

        private Snapshot(
            AccountProtocol.Joined joined,
            Map<String, Object> receipt,
            byte[] image
        ) throws IOException {
            scope = joined.saveScopeKey();
            campaign = AccountJson.string(receipt, "campaign");
            digest = AccountJson.string(receipt, "digest");
            revision = AccountJson.integer(receipt, "revision", false);
            counter = AccountJson.integer(receipt, "counter", false);
            this.receipt = AccountJson.encode(receipt);
            this.image = image.clone();
        }

        byte[] image() { return image.clone(); }
        byte[] receipt() { return receipt.clone(); }
        /**
         * Hex SHA-256 of the encoded receipt; the candidate store uses it as the directory name.
         */
        String identity() { return sha(receipt); }

        /**
         * Returns fixed text so that string conversion never shows the candidate's fields.
         */
        @Override public String toString() { return "SaveCandidate(<private>)"; }
    }

    static final class Result {
        final State state;
        final Snapshot snapshot;
        private Result(State state, Snapshot snapshot) {
            this.state = state;
            this.snapshot = snapshot;
        }
        static Result candidate(Snapshot snapshot) {
            return new Result(State.CANDIDATE, snapshot);
        }
        static Result fresh() { return new Result(State.AWAITING_INTRO, null); }
    }

    static byte[] request(boolean download, AccountProtocol.Joined joined)
            throws IOException {
        return AccountJson.encode(AccountProtocol.map(
            "action", download ? "download" : "campaign_status",
            "rom", joined.profile.rom
        ));
    }

    static boolean status(byte[] body, AccountProtocol.Joined joined)
            throws IOException {
        Map<String, Object> o = AccountJson.object(AccountJson.parse(body, 4096, 4096));
        keys(o, "state", "player", "rom", "enrolled", "account");
        require(
            "campaign_status".equals(AccountJson.string(o, "state"))
                && joined.profile.id.equals(AccountJson.string(o, "player"))
                && joined.profile.rom.equals(AccountJson.string(o, "rom"))
                && o.get("enrolled") instanceof Boolean
        );
        boolean enrolled = (Boolean) o.get("enrolled");
        String account = AccountJson.nullableString(o, "account");
        // A null account is allowed only when not enrolled; otherwise it must be the joined
        // authority account.
        require(account == null ? !enrolled : account.equals(joined.authorityAccount));
        // Enrollment must be the opposite of freshness: enrolled with a fresh profile, or not
        // enrolled with an existing profile, means the profile changed.
        if (enrolled == joined.profile.fresh()) {
            throw new AccountTransport.Failure("profile_changed");
        }
        return enrolled;
    }

    static Snapshot snapshot(byte[] body, AccountProtocol.Joined joined)
            throws IOException {
        Map<String, Object> o = AccountJson.object(AccountJson.parse(body, MAXIMUM, BASE64_BYTES));
        keys(o, "state", "receipt", "image");
        require("snapshot".equals(AccountJson.string(o, "state"))
            && !joined.profile.fresh());
        Map<String, Object> r = AccountJson.object(o.get("receipt"));
        keys(r, "account", "player", "rom", "campaign", "lineage", "revision",
            "digest", "counter", "transaction", "purpose", "trade",
            "base_revision", "base_digest");
        require(
            joined.authorityAccount.equals(AccountJson.string(r, "account"))
                && joined.profile.id.equals(AccountJson.string(r, "player"))
                && joined.profile.rom.equals(AccountJson.string(r, "rom"))
        );
        // campaign and transaction must be 32 hex digits, digest 64 and lineage 8; lineage and
        // transaction are only format-checked.
        String campaign = hex(r, "campaign", 32);
        String digest = hex(r, "digest", 64);
        hex(r, "lineage", 8);
        hex(r, "transaction", 32);
        long revision = AccountJson.integer(r, "revision", false);
        long counter = AccountJson.integer(r, "counter", false);
        long base = AccountJson.integer(r, "base_revision", false);
        // counter must fit an unsigned 32-bit range, 0 to 0xffffffff.
        require(revision > 0 && counter >= 0
            && counter <= 0xffff_ffffL && base >= 0);
        if (!campaign.equals(joined.profile.campaign)
                || revision != joined.profile.saveRevision
                || counter != joined.profile.counter) {
            throw new AccountTransport.Failure("profile_changed");
        }
        String purpose = AccountJson.string(r, "purpose");
        String trade = optionalHex(r, "trade", 32);
        String baseDigest = optionalHex(r, "base_digest", 64);
        // enrollment is revision 1 with no base, base digest or trade. The other purposes extend a
        // base by exactly one, so base 4 gives revision 5, and base is kept below Long.MAX_VALUE
        // so that base + 1 cannot overflow. A trade id is present exactly when the purpose is
        // trade-delivery.
        switch (purpose) {
            case "enrollment":
                require(revision == 1 && base == 0
                    && baseDigest == null && trade == null);
                break;
            case "online-checkpoint":
            case "trade-delivery":
            case "ferry-arrival":
            case "social-delivery":
                require(base >= 1 && base < Long.MAX_VALUE
                    && revision == base + 1 && baseDigest != null
                    && purpose.equals("trade-delivery") == (trade != null));
                break;
            default:
                throw AccountProtocol.invalid();
        }
        String encodedImage = AccountJson.string(o, "image");
        // The length is checked before decoding, so a string of the wrong size is never decoded.
        require(encodedImage.length() == BASE64_BYTES);
        byte[] image;
        try {
            image = Base64.getDecoder().decode(encodedImage);
        } catch (IllegalArgumentException invalid) {
            throw AccountProtocol.invalid();
        }
        try {
            // Re-encoding must reproduce the input, which rejects alternate encodings of the same
            // bytes, and the hash ties the image to the receipt's digest.
            require(image.length == IMAGE_BYTES
                && Base64.getEncoder().encodeToString(image).equals(encodedImage)
                && sha(image).equals(digest));
            return new Snapshot(joined, r, image);
        } finally {
            // Snapshot keeps its own clone, so the decoded buffer is wiped on success and on
            // failure alike.
            Arrays.fill(image, (byte) 0);
        }
    }

    /**
     * Turns a verified recovery reply into a TRADE_RECOVERY result. It requires a non-fresh
     * profile outside Region.HOENN, a recover request answered with state recovery, and a request
     * bound to this join's scope, account and player.
     */
    static Result tradeRecovery(
        AccountProtocol.Joined joined,
        ServiceLedgerTradeWire.Verified recovery
    ) throws IOException {
        require(recovery != null
            && !joined.profile.fresh()
            && joined.profile.region != AccountProtocol.Region.HOENN
            && "recover".equals(recovery.requested.action)
            && "recovery".equals(recovery.state));
        require(recovery.requested.scopeKey.equals(joined.saveScopeKey())
            && recovery.requested.account.equals(joined.authorityAccount)
            && recovery.requested.player.equals(joined.profile.id));
        Map<String, Object> fields = recovery.fields();
        ServiceSaveProtocol.Receipt receipt = new ServiceSaveProtocol.Receipt(
            AccountJson.object(fields.get("receipt"))
        );
        // The receipt is bound to the join and must carry the profile's campaign and the same
        // scope as the request before the image is accepted.
        receipt.bind(joined);
        require(receipt.campaign.equals(joined.profile.campaign)
            && receipt.scope().equals(recovery.requested.scope()));
        String encodedImage = AccountJson.string(fields, "image");
        require(encodedImage.length() == BASE64_BYTES);
        byte[] image;
        try {
            image = Base64.getDecoder().decode(encodedImage);
        } catch (IllegalArgumentException invalid) {
            throw AccountProtocol.invalid();
        }
        try {
            require(image.length == IMAGE_BYTES
                && Base64.getEncoder().encodeToString(image).equals(encodedImage)
                && sha(image).equals(receipt.digest));
            return new Result(State.TRADE_RECOVERY, new Snapshot(
                joined, receipt.fields(), image
            ));
        } finally {
            Arrays.fill(image, (byte) 0);
        }
    }

    /**
     * Lowercase hex of SHA-256, always 64 characters; masking with 0xff keeps negative bytes as
     * two digits, so byte -1 gives ff.
     */
    static String sha(byte[] value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    private static String hex(Map<String, Object> o, String key, int size)
            throws IOException {
        String value = AccountJson.string(o, key);
        // For size 32 the pattern is [a-f0-9]{32}; matches needs the whole string to fit, so
        // uppercase letters or other lengths fail.
        require(value.matches("[a-f0-9]{" + size + "}"));
        return value;
    }

    private static String optionalHex(Map<String, Object> o, String key, int size)
            throws IOException {
        // A null value skips the format check and is returned as null.
        String value = AccountJson.nullableString(o, key);
        if (value != null) {
            require(value.matches("[a-f0-9]{" + size + "}"));
        }
        return value;
    }

    private static void keys(Map<String, Object> o, String... expected)
            throws IOException {
        // Missing keys and extra keys both fail, because the key set must equal the expected
        // names.
        require(o.keySet().equals(new HashSet<>(Arrays.asList(expected))));
    }

    private static void require(boolean valid) throws IOException {
        AccountProtocol.require(valid);
    }
}
