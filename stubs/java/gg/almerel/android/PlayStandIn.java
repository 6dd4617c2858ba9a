package gg.almerel.android;

/*
 * Stand-in for the game server's in-game play services, which are not part of this project and
 * are not rebuilt; part of ServerStandIn, which routes to it:
 *  - /kolo/v2/regional-manifest: the region's rules for the character's current save, bound to
 *    the save head, the request's nonce and the joined token with the digests the client checks.
 *    This stand-in's regions hold no encounter inventory, so `pc` is null and `holdings` empty.
 *    Classic Johto's request may name the geography policy (only there): schema 2 then adds
 *    `geography`, where a champion holds eight badges of its region, Kanto's counted when the
 *    character last left Kanto, whose save receipt it names (null without a Kanto save).
 *  - /kolo/v3/admin encounter_poll, encounter_claim and encounter_revalidate: a gift granted to a
 *    character (ServerStandIn.putGift) is offered until it is claimed; a claim and each
 *    revalidation authorize it for at most 300 s, never past the gift's own expiry.
 *  - /kolo/v1/audio/speech: audio made from the text it gets, with no speech synthesized: a plain
 *    MPEG-1 Layer III stream of silent frames (mono, 44.1 kHz, 128 kbit/s), one 26 ms frame for
 *    each 26 ms the text would take at 35 ms a character, at least three.
 */

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlayStandIn {
    private static final int FRAME_BYTES = 417;

    private static final class Gift {
        final String id;
        final long entropy, expires;
        String operation;
        Gift(String id, long entropy, long expires) { this.id = id; this.entropy = entropy; this.expires = expires; }
    }

    private final ServerStandIn server;
    private final Map<String, Gift> gifts = new HashMap<>();
    private final List<Map<String, Object>> authorized = new ArrayList<>();
    private final List<String> spoken = new ArrayList<>();
    private long audits;

    PlayStandIn(ServerStandIn server) { this.server = server; }

    static boolean handlesAdmin(Object action) { return String.valueOf(action).startsWith("encounter_"); }

    /** The character is granted one gift for its next wild encounter, offered for the next hour. */
    void putGift(String profile) {
        gifts.put(profile, new Gift(server.hex(16), Long.parseLong(server.hex(4), 16), ServerStandIn.now() + 3_600));
    }

    /** The texts read aloud so far, oldest first. */
    List<String> spoken() { return new ArrayList<>(spoken); }

    /** The claims and revalidations authorized so far, oldest first. */
    List<Map<String, Object>> authorized() { return new ArrayList<>(authorized); }

    // ---------------------------------------------------------------- regional manifest

    Map<String, Object> manifest(Map<String, Object> request, String bearer) throws Exception {
        ServerStandIn.Character character = server.playing(bearer);
        Object policy = request.get("geography_policy");
        if (!"manifest".equals(request.get("action")) || request.containsKey("geography_policy")
                && !(RegionalManifestClient.GEOGRAPHY_POLICY.equals(policy) && character.region == AccountProtocol.Region.JOHTO))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        Map<String, Object> head = server.saves.head(character);
        for (String key : new String[] {"rom", "campaign", "lineage", "revision", "digest"})
            if (head == null || !head.get(key).equals(request.get(key))) throw new ServerStandIn.Refusal(409, "regional_head_changed");
        if (ServerStandIn.number(request, "region_revision") != character.regionRevision)
            throw new ServerStandIn.Refusal(409, "regional_head_changed");
        List<Object> holdings = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>(ServerStandIn.map("schema", policy == null ? 1 : 2, "state", "regional_manifest",
                "nonce", ServerStandIn.text(request, "nonce"),
                "credential_digest", SaveBootstrapProtocol.sha(bearer.getBytes(StandardCharsets.US_ASCII)),
                "account", head.get("account"), "profile", head.get("player"), "rom", character.region.rom,
                "region", character.region.wire, "region_revision", character.regionRevision, "receipt", head,
                "pc", null, "holdings", holdings,
                "inventory_digest", SaveBootstrapProtocol.sha(ServiceSaveProtocol.json(holdings))));
        if (policy != null) {
            // A champion holds all eight of a region's badges; Kanto's count is the one the character
            // had when it last left Kanto, whose save the ferry keeps.
            Object[] kanto = server.ferry.visited(character, AccountProtocol.Region.KANTO);
            boolean johto = character.badges >= 8, champion = kanto != null && (Integer) kanto[2] >= 8;
            out.put("geography", ServerStandIn.map("policy", policy, "johto_champion", johto,
                    "kanto_champion", champion, "allow_mt_silver", johto && champion,
                    "kanto_receipt", kanto == null ? null : kanto[0]));
        }
        out.put("manifest_digest", SaveBootstrapProtocol.sha(ServiceSaveProtocol.json(out)));
        return out;
    }

    // ---------------------------------------------------------------- encounter gifts

    Map<String, Object> encounter(Map<String, Object> request, ServerStandIn.Account account) throws Exception {
        if (ServerStandIn.number(request, "v") != 1) throw new ServerStandIn.Refusal(400, "invalid_request");
        String actor = ServerStandIn.text(request, "actor_profile");
        ServerStandIn.Character character = server.owned(account, ServerStandIn.map("profile", actor));
        Gift gift = gifts.get(actor);
        long now = ServerStandIn.now();
        if (gift != null && gift.expires <= now) gifts.remove(actor);
        if ("encounter_poll".equals(request.get("action"))) {
            boolean offered = gift != null && gift.expires > now && gift.operation == null;
            return ServerStandIn.map("v", 1, "state", "encounter_gift", "actor_profile", actor,
                    "gift", offered ? ServerStandIn.map("id", gift.id, "target_profile", actor,
                            "personality_entropy", gift.entropy, "expires_at", gift.expires) : null);
        }
        String action = ServerStandIn.text(request, "action");
        if (!action.equals("encounter_claim") && !action.equals("encounter_revalidate"))
            throw new ServerStandIn.Refusal(400, "unsupported_action");
        String operation = ServerStandIn.text(request, "operation");
        long entropy = ServerStandIn.number(request, "personality_entropy");
        String digest = SaveBootstrapProtocol.sha(("kolo-wild-v1\n0\n0\n1\n" + entropy).getBytes(StandardCharsets.UTF_8));
        // A claim takes an offered gift; a revalidation renews the claim under its operation.
        if (gift == null || gift.expires <= now || !gift.id.equals(request.get("gift_id"))
                || (action.equals("encounter_claim") ? gift.operation != null : !operation.equals(gift.operation))
                || !operation.matches("[0-9a-f]{32}") || !"next_wild_encounter".equals(request.get("purpose"))
                || !character.region.rom.equals(request.get("rom")) || ServerStandIn.number(request, "generation") < 1
                || !digest.equals(request.get("request_sha256")) || ServerStandIn.number(request, "species") != 0
                || ServerStandIn.number(request, "level") != 0 || !Boolean.TRUE.equals(request.get("shiny"))
                || entropy != gift.entropy)
            throw new ServerStandIn.Refusal(409, "encounter_unavailable");
        gift.operation = operation;
        Map<String, Object> out = new LinkedHashMap<>(request);
        out.put("state", "admin_native_authorized");
        out.put("audit_id", ++audits);
        out.put("expires_at", Math.min(gift.expires, now + 300));
        authorized.add(out);
        return out;
    }

    // ---------------------------------------------------------------- speech

    byte[] speech(Map<String, Object> request, String bearer) throws Exception {
        server.playing(bearer);
        String input = ServerStandIn.text(request, "input");
        if (!"mp3".equals(request.get("response_format")) || !ReaderSpeechProtocol.validText(input, 1000))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        spoken.add(input);
        long frames = Math.max(3, (input.codePointCount(0, input.length()) * 35L + 25) / 26);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long i = 0; i < frames; i++) {
            // Sync, MPEG-1 Layer III without CRC, 128 kbit/s, 44.1 kHz, mono; zero side information
            // and main data decode as silence.
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90; frame[3] = (byte) 0xc0;
            out.write(frame);
        }
        return out.toByteArray();
    }
}
