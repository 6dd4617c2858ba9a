package gg.almerel.android;

/*
 * Stand-in for the game server's trade ledger (/kolo/v3/trade), part of the server stand-in
 * (ServerStandIn routes the endpoint here), which is not part of this project and is not rebuilt.
 * It keeps preparations, requests, trades and the terminal reply of each mutation in memory, and
 * answers the descriptors the native trade wire sends as the request body.
 *
 * The other player is played here: a character the stand-in holds as present has a saved game,
 * makes itself ready at once, answers a request sent to it on the local player's second "work"
 * poll after it (it accepts, or, when told to decline, the reserve is refused with the bodiless
 * 409 and its X-Kolo-Trade-Refusal reason), can ask for a trade itself, and its side of a trade
 * is delivered and collected here: its save moves to the successor with the traded record.
 *
 * Party layout (shared with the native stand-in, stubs/native/kolo_trade.c): the party is bytes
 * [0, 600) of the 131072-byte save image, six 100-byte slots, packed from slot 0. A slot holds a
 * creature when its species (u16 LE at +0) is 1..9999 and its level (u8 at +2) is 1..100; +4..+19
 * is its name (ASCII, NUL-padded); +20 (u16 LE) the species it becomes when traded, 0 for none;
 * +22 (u16 LE) the move it would learn then; +24..+31 its four moves. Presence shows the party as
 * "species:level" rows. A quote gives the 100 bytes of the chosen slots; a debt adds to its
 * documented fields the slot this side gives ("slot"), the record it receives ("incoming") and,
 * for a negotiated trade evolution, "move_choices" in its "evolution".
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class TradeStandIn {
    static final String POLICY = "gen3-trade-evolution-v1";

    /** The server's saves: heads and images of characters, and who is played here. */
    interface Saves {
        Map<String, Object> head(String profile);
        byte[] image(String profile);
        /** Accepts a trade delivery as the character's new head. */
        void deliver(String profile, Map<String, Object> receipt, byte[] image);
        /** The character's region wire name, or null for an unknown character. */
        String region(String profile);
        String name(String profile);
        /** Present characters are the ones this stand-in plays. */
        boolean present(String profile);
    }

    /** A bodiless 409 carrying X-Kolo-Trade-Refusal. */
    static final class Refused extends IOException {
        Refused(String reason) { super(reason); }
    }

    private static final class Prep {
        final String id;
        final Map<String, Object> from, to;
        Map<String, Object> fromReady, toReady;
        String state = "preparing";
        int slot = -1, peerSlot = -1;
        Prep(String id, Map<String, Object> from, Map<String, Object> to) { this.id = id; this.from = from; this.to = to; }
        Map<String, Object> json() {
            return ServerStandIn.map("preparation", id, "state", state, "from", from, "to", to,
                    "from_ready", fromReady, "to_ready", toReady);
        }
    }

    private static final class Request {
        final String id;
        final Prep prep;
        final byte[] fromGiven, toGiven;
        final long expires;
        final boolean evolution;
        final List<Object> fromChoices;
        final Map<String, Object> translation;
        int polls;
        Request(String id, Prep prep, byte[] fromGiven, byte[] toGiven, long expires, boolean evolution,
                List<Object> fromChoices, Map<String, Object> translation) {
            this.id = id; this.prep = prep; this.fromGiven = fromGiven; this.toGiven = toGiven; this.expires = expires;
            this.evolution = evolution; this.fromChoices = fromChoices; this.translation = translation;
        }
        String from() { return (String) prep.fromReady.get("player"); }
        String to() { return (String) prep.toReady.get("player"); }
        Map<String, Object> json() {
            Map<String, Object> out = ServerStandIn.map("request", id, "from", prep.fromReady, "to", prep.toReady,
                    "from_given", b64(fromGiven), "to_given", b64(toGiven), "expires", expires);
            if (evolution) out.put("evolution_policy", POLICY);
            if (translation != null) out.put("translation", translation);
            return out;
        }
    }

    /** One side of a trade: its debt, and what it delivered. */
    private static final class Side {
        final String trade, player;
        final Map<String, Object> debt;
        String stage = "committed", lease;
        Map<String, Object> receipt;
        byte[] image;
        Side(String trade, String player, Map<String, Object> debt) { this.trade = trade; this.player = player; this.debt = debt; }
    }

    private final Saves saves;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Prep> preps = new LinkedHashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final List<Side> sides = new ArrayList<>();
    private final Map<String, Map<String, Object>> operations = new HashMap<>();
    /** Present characters that decline the requests sent to them. */
    private final List<String> declining = new ArrayList<>();
    private int outages;

    TradeStandIn(Saves saves) { this.saves = saves; }

    // ---------------------------------------------------------------- data steps

    /** The present character declines (true) or accepts (false) the requests sent to it. */
    void putAnswer(String profile, boolean decline) {
        declining.remove(profile);
        if (decline) declining.add(profile);
    }

    /** The next count trade requests find the service unavailable (503), as in an outage. */
    void putOutage(int count) { outages = count; }

    /** The present character asks the given player for a trade: its slot for theirs. */
    void putRequest(String peer, String target, int peerSlot, int targetSlot) {
        Prep prep = new Prep(hex(16), saves.head(peer), saves.head(target));
        prep.fromReady = prep.from;
        prep.slot = peerSlot;
        prep.peerSlot = targetSlot;
        preps.put(prep.id, prep);
    }

    // ---------------------------------------------------------------- party layout

    /** A save image with the party written: rows "species:level:name[:becomes:move]". */
    static byte[] withParty(byte[] image, String... rows) {
        byte[] out = image.clone();
        Arrays.fill(out, 0, 600, (byte) 0);
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i].split(":");
            int at = i * 100;
            u16(out, at, Integer.parseInt(row[0]));
            out[at + 2] = (byte) Integer.parseInt(row[1]);
            byte[] name = row[2].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, out, at + 4, Math.min(16, name.length));
            if (row.length > 3) u16(out, at + 20, Integer.parseInt(row[3]));
            if (row.length > 4) u16(out, at + 22, Integer.parseInt(row[4]));
            for (int m = 0; m < 4; m++) u16(out, at + 24 + 2 * m, 1 + m);
        }
        return out;
    }

    /** The party as presence shows it: "species:level" per filled slot. */
    static List<String> party(byte[] image) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 6 && image != null && filled(image, i); i++)
            out.add(u16(image, i * 100) + ":" + (image[i * 100 + 2] & 0xff));
        return out;
    }

    private static boolean filled(byte[] image, int slot) {
        int species = u16(image, slot * 100), level = image[slot * 100 + 2] & 0xff;
        return species >= 1 && species <= 9999 && level >= 1 && level <= 100;
    }

    private static int u16(byte[] bytes, int at) { return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8; }

    private static void u16(byte[] bytes, int at, int value) { bytes[at] = (byte) value; bytes[at + 1] = (byte) (value >> 8); }

    // ---------------------------------------------------------------- the endpoint

    /** Answers one descriptor from the joined player me, with its save-session header. */
    Map<String, Object> answer(String me, Map<String, Object> d, String session) throws IOException {
        if (outages > 0) {
            outages--;
            throw new ServerStandIn.Refusal(503, "service_unavailable");
        }
        String kind = text(d, "kind");
        if (kind.equals("operation")) {
            Map<String, Object> recorded = operations.get(text(d, "operation"));
            if (recorded == null) throw new ServerStandIn.Refusal(404, "not_found");
            return recorded;
        }
        if (kind.equals("mutation")) {
            String operation = text(d, "operation");
            Map<String, Object> recorded = operations.get(operation);
            if (recorded != null) return recorded;
            if (d.get("scope") != null && (session == null || !session.matches("[0-9a-f]{32}")))
                throw new IOException("save_session_required");
            Map<String, Object> reply = mutate(me, text(d, "action"), d, session);
            reply.put("operation", operation);
            reply.put("kind", text(d, "action"));
            operations.put(operation, reply);
            return reply;
        }
        switch (kind) {
            case "work": return ServerStandIn.map("state", "ok", "work", work(me));
            case "preparation": {
                Prep open = null;
                for (Prep prep : preps.values())
                    if (involves(prep, me) && (prep.state.equals("preparing") || prep.state.equals("ready"))) open = prep;
                return ServerStandIn.map("state", "ok", "preparation", open == null ? null : open.json());
            }
            case "inspect_preparation": {
                Prep prep = prep(me, text(d, "preparation"));
                peerAsks(prep);
                return ServerStandIn.map("state", "ok", "preparation", prep.json());
            }
            case "prepare": return ServerStandIn.map("state", "ok", "preparation", prepare(me, d).json());
            case "ready": {
                Map<String, Object> given = object(d, "preparation");
                Prep prep = prep(me, text(given, "preparation"));
                Map<String, Object> receipt = object(d, "receipt");
                if (!prep.state.equals("preparing") && !prep.state.equals("ready")) return ServerStandIn.map("state", "ok", "preparation", prep.json());
                if (!same(receipt, saves.head(me))) throw new Refused("Your game changed; save again");
                if (me.equals(prep.from.get("player"))) prep.fromReady = receipt; else prep.toReady = receipt;
                if (prep.fromReady != null && prep.toReady != null) prep.state = "ready";
                peerAsks(prep);
                return ServerStandIn.map("state", "ok", "preparation", prep.json());
            }
            case "cancel_preparation": {
                Prep prep = prep(me, text(d, "preparation"));
                if (!prep.state.equals("consumed")) prep.state = "cancelled";
                return ServerStandIn.map("state", "ok", "preparation", prep.json());
            }
            case "quote": return quote(me, d);
            case "recover": {
                Side side = side(me, text(d, "trade"));
                boolean delivered = side.receipt != null;
                return ServerStandIn.map("state", "ok", "stage", delivered ? "delivered" : "committed",
                        "receipt", delivered ? side.receipt : side.debt.get("baseline"),
                        "image", b64(delivered ? side.image : saves.image(me)), "debt", side.debt);
            }
            case "begin_recovery": {
                Side side = side(me, text(object(d, "debt"), "trade"));
                side.lease = hex(16);
                return ServerStandIn.map("state", "ok", "session", side.lease);
            }
            default: throw new IOException("unknown_kind");
        }
    }

    private Object work(String me) throws IOException {
        for (Side side : sides)
            if (side.player.equals(me) && !side.stage.equals("collected"))
                return ServerStandIn.map("kind", "debt", "debt", side.debt);
        for (Request request : new ArrayList<>(requests.values())) {
            boolean outgoing = request.from().equals(me);
            if (!outgoing && !request.to().equals(me)) continue;
            // The other player answers a request sent to it on the second poll after it.
            if (outgoing && saves.present(request.to()) && ++request.polls >= 2) {
                requests.remove(request.id);
                Side mine = trade(request, null);
                return ServerStandIn.map("kind", "debt", "debt", mine.debt);
            }
            return ServerStandIn.map("kind", "request", "direction", outgoing ? "outgoing" : "incoming",
                    "request", request.json());
        }
        return null;
    }

    private Prep prepare(String me, Map<String, Object> d) throws IOException {
        String peer = text(d, "peer");
        Map<String, Object> baseline = object(d, "baseline");
        if (!same(baseline, saves.head(me))) throw new Refused("Your game changed; save again");
        if (peer.equals(me) || saves.head(peer) == null) throw new Refused("That player has no saved game");
        for (Side side : sides)
            if (side.player.equals(peer) && !side.stage.equals("collected")) throw new Refused("That player is busy trading");
        Prep prep = new Prep(text(d, "preparation"), baseline, saves.head(peer));
        // The other player played here saves and is ready at once.
        if (saves.present(peer)) prep.toReady = prep.to;
        preps.put(prep.id, prep);
        return prep;
    }

    private Map<String, Object> quote(String me, Map<String, Object> d) throws IOException {
        Prep prep = prep(me, text(d, "preparation"));
        if (!prep.state.equals("ready") || !me.equals(prep.from.get("player"))) throw new Refused("The trade is not ready");
        String peer = (String) prep.toReady.get("player");
        int slot = (int) number(d, "slot"), peerSlot = (int) number(d, "peer_slot");
        byte[] mine = saves.image(me), theirs = saves.image(peer);
        if (slot >= party(mine).size() || peerSlot >= party(theirs).size()) throw new Refused("That Pokémon is no longer in the party");
        prep.slot = slot;
        prep.peerSlot = peerSlot;
        Map<String, Object> out = ServerStandIn.map("state", "ok", "preparation", prep.id, "slot", (long) slot,
                "peer_slot", (long) peerSlot, "given", b64(slice(mine, slot)), "incoming", b64(slice(theirs, peerSlot)),
                "peer", ServerStandIn.map("player", peer));
        Map<String, Object> translation = translation(peer, me);
        if (translation != null) out.put("translation", translation);
        return out;
    }

    /** A record crossing regions is translated; the stand-in's records need no change. */
    private Map<String, Object> translation(String from, String to) {
        String source = saves.region(from), target = saves.region(to);
        return source.equals(target) ? null
                : ServerStandIn.map("from_region", source, "to_region", target, "notes", new ArrayList<>());
    }

    /** A present character whose preparation is ready asks for its trade. */
    private void peerAsks(Prep prep) {
        String peer = (String) prep.from.get("player");
        if (!prep.state.equals("ready") || !saves.present(peer) || prep.slot < 0) return;
        String target = (String) prep.to.get("player");
        prep.state = "consumed";
        byte[] given = slice(saves.image(peer), prep.slot), wanted = slice(saves.image(target), prep.peerSlot);
        boolean evolution = evolves(given) && ProfileTradeCoordinator.negotiatesEvolution((String) prep.to.get("rom"));
        Request request = new Request(hex(16), prep, given, wanted, now() + 600, evolution, new ArrayList<>(),
                translation(peer, target));
        requests.put(request.id, request);
    }

    private Map<String, Object> mutate(String me, String action, Map<String, Object> d, String session)
            throws IOException {
        Map<String, Object> context = object(object(d, "intent"), "context");
        switch (action) {
            case "reserve": {
                Map<String, Object> quote = object(context, "quote");
                Prep prep = prep(me, text(quote, "preparation"));
                if (!prep.state.equals("ready")) throw new Refused("The trade is no longer prepared");
                String peer = (String) prep.toReady.get("player");
                if (declining.contains(peer)) {
                    prep.state = "cancelled";
                    throw new Refused(saves.name(peer) + " declined the trade");
                }
                prep.state = "consumed";
                byte[] given = slice(saves.image(me), prep.slot), wanted = slice(saves.image(peer), prep.peerSlot);
                Request request = new Request(hex(16), prep, given, wanted, now() + 600,
                        POLICY.equals(d.get("evolution_policy")), list(d.get("move_choices")), translation(peer, me));
                requests.put(request.id, request);
                return ServerStandIn.map("state", "reserved", "request", request.json());
            }
            case "accept": {
                Request request = requests.get(text(object(context, "request"), "request"));
                if (request == null || !request.to().equals(me)) throw new Refused("The request has ended");
                if (request.expires < now()) throw new Refused("The request expired");
                requests.remove(request.id);
                Side mine = trade(request, POLICY.equals(d.get("evolution_policy")) ? list(d.get("move_choices")) : null);
                return ServerStandIn.map("state", "accepted", "debt", mine.debt);
            }
            case "cancel": {
                Request request = requests.get(text(object(context, "request"), "request"));
                if (request != null && (request.from().equals(me) || request.to().equals(me))) requests.remove(request.id);
                return ServerStandIn.map("state", "cancelled");
            }
            case "abort": return ServerStandIn.map("state", "aborted");
            case "deliver": {
                Side side = side(me, text(object(context, "debt"), "trade"));
                if (side.lease == null || !side.lease.equals(session)) throw new IOException("recovery_lease_required");
                if (side.receipt == null) {
                    byte[] image = Base64.getDecoder().decode(text(d, "image"));
                    if (image.length != 131072) throw new IOException("invalid_image");
                    side.image = image;
                    side.receipt = successor(object(side.debt, "baseline"), image, side.trade);
                    side.stage = "delivered";
                    saves.deliver(me, side.receipt, image);
                }
                return ServerStandIn.map("state", "delivered", "reference", side.trade, "receipt", side.receipt);
            }
            case "collect": {
                Side side = side(me, text(object(context, "debt"), "trade"));
                if (side.receipt == null || !same(side.receipt, object(d, "receipt"))) throw new Refused("Nothing to collect");
                side.stage = "collected";
                return ServerStandIn.map("state", "collected", "reference", side.trade, "receipt", side.receipt);
            }
            default: throw new IOException("unknown_action");
        }
    }

    /**
     * Commits a request: both sides owe the exchange. The side played here is delivered and
     * collected at once; the other side's debt is returned. The asker's move choices came with the
     * reserve, the answerer's with the accept (null: no evolution negotiated).
     */
    private Side trade(Request request, List<Object> answerChoices) throws IOException {
        String id = hex(16);
        Side from = new Side(id, request.from(), debt(id, request.prep.fromReady, request.to(), request.prep.slot,
                request.toGiven, request.evolution ? request.fromChoices : null));
        Side to = new Side(id, request.to(), debt(id, request.prep.toReady, request.from(), request.prep.peerSlot,
                request.fromGiven, answerChoices));
        sides.add(from);
        sides.add(to);
        for (Side side : List.of(from, to)) {
            if (!saves.present(side.player)) continue;
            byte[] image = saves.image(side.player).clone();
            int slot = (int) (long) (Long) side.debt.get("slot");
            System.arraycopy(Base64.getDecoder().decode((String) side.debt.get("incoming")), 0, image, slot * 100, 100);
            if (side.debt.get("evolution") instanceof Map<?, ?> evolution) {
                u16(image, slot * 100, (int) (long) (Long) evolution.get("to_species"));
                Arrays.fill(image, slot * 100 + 20, slot * 100 + 24, (byte) 0);
            }
            side.image = image;
            side.receipt = successor(object(side.debt, "baseline"), image, id);
            side.stage = "collected";
            saves.deliver(side.player, side.receipt, image);
        }
        return saves.present(from.player) ? to : from;
    }

    private Map<String, Object> debt(String trade, Map<String, Object> baseline, String peer, int slot, byte[] incoming,
                                     List<Object> choices) {
        Map<String, Object> debt = ServerStandIn.map("trade", trade, "baseline", baseline,
                "peer", ServerStandIn.map("player", peer), "slot", (long) slot, "incoming", b64(incoming));
        if (choices != null && evolves(incoming))
            debt.put("evolution", ServerStandIn.map("policy", POLICY, "from_species", (long) u16(incoming, 0),
                    "to_species", (long) u16(incoming, 20), "move_choices", choices));
        return debt;
    }

    private static boolean evolves(byte[] record) { return u16(record, 20) != 0; }

    /** The trade-delivery receipt that follows the baseline with this image. */
    private Map<String, Object> successor(Map<String, Object> base, byte[] image, String trade) {
        Map<String, Object> out = new TreeMap<>(base);
        out.put("revision", ((Number) base.get("revision")).longValue() + 1);
        out.put("base_revision", base.get("revision"));
        out.put("base_digest", base.get("digest"));
        out.put("counter", (((Number) base.get("counter")).longValue() + 1) & 0xffff_ffffL);
        out.put("digest", sha(image));
        out.put("transaction", hex(16));
        out.put("purpose", "trade-delivery");
        out.put("trade", trade);
        return out;
    }

    // ---------------------------------------------------------------- small helpers

    /** A gifts-and-items offer made on the player's ready preparation consumes it. */
    void consumeSocial(String me, String id) throws IOException {
        Prep prep = prep(me, id);
        if (!prep.state.equals("ready")) throw new ServerStandIn.Refusal(409, "The other player is not ready. Try again.");
        prep.state = "consumed";
    }

    private Prep prep(String me, String id) throws IOException {
        Prep prep = preps.get(id);
        if (prep == null || !involves(prep, me)) throw new ServerStandIn.Refusal(404, "not_found");
        return prep;
    }

    private Side side(String me, String trade) throws IOException {
        for (Side side : sides) if (side.player.equals(me) && side.trade.equals(trade)) return side;
        throw new ServerStandIn.Refusal(404, "not_found");
    }

    /** Receipts are the same when their canonical JSON is. */
    private static boolean same(Map<String, Object> left, Map<String, Object> right) {
        return left != null && right != null
                && ServerStandIn.Json.encode(new TreeMap<>(left)).equals(ServerStandIn.Json.encode(new TreeMap<>(right)));
    }

    private static boolean involves(Prep prep, String me) {
        return me.equals(prep.from.get("player")) || me.equals(prep.to.get("player"));
    }

    private static byte[] slice(byte[] image, int slot) { return Arrays.copyOfRange(image, slot * 100, slot * 100 + 100); }

    private static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) { return value instanceof List ? (List<Object>) value : new ArrayList<>(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> d, String key) throws IOException {
        if (!(d.get(key) instanceof Map)) throw new IOException("invalid_request");
        return (Map<String, Object>) d.get(key);
    }

    private static String text(Map<String, Object> d, String key) throws IOException {
        if (!(d.get(key) instanceof String value)) throw new IOException("invalid_request");
        return value;
    }

    private static long number(Map<String, Object> d, String key) throws IOException {
        if (!(d.get(key) instanceof Long value) || value < 0 || value > 5) throw new IOException("invalid_request");
        return value;
    }

    private static long now() { return Instant.now().getEpochSecond(); }

    static String sha(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
