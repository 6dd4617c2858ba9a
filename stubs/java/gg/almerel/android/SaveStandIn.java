package gg.almerel.android;

/*
 * Stand-in for the game server's save service (POST /kolo/v2/save), which is not part of this
 * project and is not rebuilt. ServerStandIn routes to it with the character the join token plays.
 * Per character it keeps the head receipt and its 131072-byte image, the save leases it issued
 * and the receipt of every operation it accepted, and answers campaign_status, download, begin,
 * enroll, upload, end and the operation/abort lookups a recovery makes. Each accepted save moves
 * the character's campaign, save counter and revision, so the lobby shows it.
 *
 * The service reads the save counter and lineage a receipt names from the save record the native
 * stand-in stamps into the image's last 24 bytes ("KOLOSTUB", counter u32 LE, lineage u32 LE,
 * frame u64 LE). Replies are checked by the client's own canonical JSON, so receipts hold the
 * values exactly as the client sends and keeps them.
 */

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SaveStandIn {
    private static final int IMAGE = SaveBootstrapProtocol.IMAGE_BYTES;

    private static final class Record {
        Map<String, Object> head;
        byte[] image;
        final Set<String> leases = new HashSet<>();
        final Map<String, Map<String, Object>> operations = new HashMap<>();
        final Set<String> aborted = new HashSet<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Record> records = new HashMap<>();
    /** Characters whose next upload is accepted but whose reply is lost on the way (503). */
    private final Set<String> lostReplies = new HashSet<>();

    /** The character's next upload is accepted, and the reply to it is lost (the gateway answers 503). */
    synchronized void loseNextReply(String profile) { lostReplies.add(profile); }

    /** Answers one request for the playing character; the caller holds the server's lock. */
    Map<String, Object> save(Map<String, Object> request, ServerStandIn.Character c) throws Exception {
        String action = String.valueOf(request.get("action"));
        if (!c.region.rom.equals(request.get("rom"))) throw new ServerStandIn.Refusal(403, "profile_changed");
        Record record = record(c);
        switch (action) {
            case "campaign_status":
                return ServerStandIn.map("state", "campaign_status", "player", c.id, "rom", c.region.rom,
                        "enrolled", c.saved(), "account", c.saved() ? c.account : null);
            case "download":
                if (record == null) throw new ServerStandIn.Refusal(404, "no_saved_game");
                return ServerStandIn.map("state", "snapshot", "receipt", record.head,
                        "image", Base64.getEncoder().encodeToString(record.image));
            case "begin": {
                base(record, request);
                String lease = hex(16);
                record.leases.add(lease);
                return ServerStandIn.map("state", "session", "receipt", record.head, "session", lease);
            }
            case "enroll": {
                String operation = String.valueOf(request.get("operation"));
                Map<String, Object> done = record == null ? null : record.operations.get(operation);
                if (done != null) return ServerStandIn.map("state", "enrolled", "receipt", done);
                if (record != null) throw new ServerStandIn.Refusal(409, "save_recovery_required");
                byte[] image = image(request);
                record = new Record();
                records.put(c.id, record);
                c.campaign = hex(16);
                return ServerStandIn.map("state", "enrolled", "receipt",
                        accept(c, record, image, operation, stamped(image, 12), "enrollment", null));
            }
            case "upload": {
                String operation = String.valueOf(request.get("operation"));
                if (record == null || !record.leases.contains(request.get("session")))
                    throw new ServerStandIn.Refusal(409, "save_recovery_required");
                Map<String, Object> done = record.operations.get(operation);
                if (done == null) {
                    base(record, request);
                    if (record.aborted.contains(operation) || !"online-checkpoint".equals(request.get("purpose"))
                            || request.get("trade") != null) throw new ServerStandIn.Refusal(409, "save_recovery_required");
                    done = accept(c, record, image(request), operation, (String) request.get("lineage"),
                            "online-checkpoint", record.head);
                    synchronized (this) {
                        if (lostReplies.remove(c.id)) throw new ServerStandIn.Refusal(503, "service_unavailable");
                    }
                }
                return ServerStandIn.map("state", "accepted", "receipt", done, "session", request.get("session"));
            }
            case "operation": case "abort": {
                if (record == null) throw new ServerStandIn.Refusal(404, "not_found");
                String target = String.valueOf(request.get(action.equals("abort") ? "target_operation" : "operation"));
                Map<String, Object> done = record.operations.get(target);
                if (done != null) return ServerStandIn.map("state", "receipt", "receipt", done);
                if (action.equals("operation") && !record.aborted.contains(target))
                    throw new ServerStandIn.Refusal(404, "not_found");
                record.aborted.add(target);
                Map<String, Object> scope = ServerStandIn.map("account", c.account, "player", c.id,
                        "rom", c.region.rom, "campaign", request.get("campaign"), "lineage", request.get("lineage"));
                return ServerStandIn.map("state", "aborted", "scope", scope,
                        "operation", request.get("operation"), "target_operation", target,
                        "intent_digest", request.get("intent_digest"));
            }
            case "end":
                if (record == null || !record.leases.remove(request.get("session")))
                    throw new ServerStandIn.Refusal(409, "save_recovery_required");
                return ServerStandIn.map("state", "ended", "rom", c.region.rom, "session", request.get("session"));
            default:
                throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
    }

    /** The character's head receipt; null while it has no saved game. */
    Map<String, Object> head(ServerStandIn.Character c) {
        Record record = record(c);
        return record == null ? null : record.head;
    }

    /**
     * The character's record; a saved game put in by a data step (putProgress) gets a made image
     * and head here, and a new one whenever such a step moved the revision.
     */
    private Record record(ServerStandIn.Character c) {
        Record record = records.get(c.id);
        if (!c.saved()) return null;
        if (record != null && ((Long) record.head.get("revision")) == c.revision) return record;
        record = new Record();
        record.image = new byte[IMAGE];
        random.nextBytes(record.image);
        String lineage = hex(4);
        stamp(record.image, c.counter, lineage);
        boolean first = c.revision == 1;
        record.head = receipt(c, record.image, hex(16), lineage, c.revision, first ? "enrollment" : "online-checkpoint",
                first ? 0 : c.revision - 1, first ? null : hex(32));
        records.put(c.id, record);
        return record;
    }

    /** The request must name the head: campaign, lineage, revision and digest. */
    private static void base(Record record, Map<String, Object> request) throws ServerStandIn.Refusal {
        if (record == null) throw new ServerStandIn.Refusal(409, "save_recovery_required");
        for (String key : new String[] {"campaign", "lineage", "revision", "digest"})
            if (!record.head.get(key).equals(request.get(key))) throw new ServerStandIn.Refusal(409, "save_recovery_required");
    }

    private Map<String, Object> accept(ServerStandIn.Character c, Record record, byte[] image, String operation,
                                       String lineage, String purpose, Map<String, Object> base) throws IOException {
        if (!ServiceSaveProtocol.isHex(operation, 32) || !ServiceSaveProtocol.isHex(lineage, 8))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        long revision = base == null ? 1 : (Long) base.get("revision") + 1;
        Map<String, Object> receipt = receipt(c, image, operation, lineage, revision, purpose,
                revision - 1, base == null ? null : (String) base.get("digest"));
        record.head = receipt;
        record.image = image;
        record.operations.put(operation, receipt);
        c.counter = (Long) receipt.get("counter");
        c.revision = revision;
        return receipt;
    }

    private static Map<String, Object> receipt(ServerStandIn.Character c, byte[] image, String operation, String lineage,
                                               long revision, String purpose, long baseRevision, String baseDigest) {
        return ServerStandIn.map("account", c.account, "player", c.id, "rom", c.region.rom, "campaign", c.campaign,
                "lineage", lineage, "revision", revision, "digest", SaveBootstrapProtocol.sha(image),
                "counter", stamped(image, 8) == null ? 0L : Long.parseLong(stamped(image, 8), 16),
                "transaction", operation, "purpose", purpose, "trade", null,
                "base_revision", baseRevision, "base_digest", baseDigest);
    }

    private static byte[] image(Map<String, Object> request) throws IOException {
        return ServiceSaveProtocol.decodeImage(String.valueOf(request.get("image")));
    }

    /** The u32 at this offset of the native stand-in's save record, as 8 hex digits; null without one. */
    private static String stamped(byte[] image, int offset) {
        int at = IMAGE - 24;
        if (!new String(image, at, 8, java.nio.charset.StandardCharsets.US_ASCII).equals("KOLOSTUB")) return null;
        long value = 0;
        for (int i = 3; i >= 0; i--) value = value << 8 | (image[at + offset + i] & 0xff);
        return String.format(Locale.ROOT, "%08x", value);
    }

    private static void stamp(byte[] image, long counter, String lineage) {
        int at = IMAGE - 24;
        System.arraycopy("KOLOSTUB".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, image, at, 8);
        long value = Long.parseLong(lineage, 16);
        for (int i = 0; i < 4; i++) {
            image[at + 8 + i] = (byte) (counter >>> (8 * i));
            image[at + 12 + i] = (byte) (value >>> (8 * i));
        }
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
