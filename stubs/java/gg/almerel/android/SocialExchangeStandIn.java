package gg.almerel.android;

/*
 * Stand-in for the game server's gifts and items service (/kolo/v1/social-exchange), which is not
 * part of this project and is not rebuilt; ServerStandIn routes to it. It keeps exchanges in
 * memory and plays the other player itself, since only one game host runs per process:
 *  - Inventories are read from each character's held save: the party under the stand-in party
 *    layout (TradeStandIn, stubs/native/kolo_trade.c: six packed 100-byte slots at offset 0), and
 *    a bag of 32 four-byte entries at offset 600: u16 LE item id 1..376 and u16 LE quantity
 *    1..999, any other entry free. Ids 289..346 are the TMs (TM01..TM58); withBag writes a bag.
 *  - An offer's two results are the two held saves with the creature and items moved; each
 *    side's result_sha256 names its own. The review and plan_digest (SHA-256 of the review in
 *    the client's canonical encoding) cover both.
 *  - An offer to another character is answered by that character on the proposer's next poll:
 *    it accepts, or declines or leaves it open where putExchangeAnswer says so. putGift makes a
 *    character offer a gift or an exchange to the player, who answers from the app.
 *  - On acceptance the other player's save moves at once (the server saves it as its device
 *    would); the player's moves when the app delivers a candidate equal to its result but for
 *    the native save stamp (the last 24 bytes), with the counter read from that stamp.
 *  - putExchangeOutage makes the service answer 503 without a body, as when it can't be reached.
 */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialExchangeStandIn {
    static final int PARTY = 0, SLOT = 100, BAG = 600, ENTRIES = 32, STAMP = 24, IMAGE = 131072;

    private static final class Exchange {
        final String id, operation;
        final String[] sides;                 // profiles: 0 left (the proposer), 1 right
        final Map<String, Object>[] offers;   // what each side gives: {slot, items}
        final String[] stage = {"offered", "offered"};
        final byte[][] targets = new byte[2][];
        final Map<String, Object>[] receipts;
        Map<String, Object> review;
        String digest;
        @SuppressWarnings("unchecked")
        Exchange(String id, String operation, String left, String right, Map<String, Object> give,
                 Map<String, Object> want) {
            this.id = id; this.operation = operation; sides = new String[] {left, right};
            offers = new Map[] {give, want};
            receipts = new Map[2];
        }
    }

    private final ServerStandIn server;
    private final Map<String, Exchange> exchanges = new LinkedHashMap<>();
    private final Map<String, String> answers = new HashMap<>();
    boolean outage;

    SocialExchangeStandIn(ServerStandIn server) { this.server = server; }

    /** The character answers offers with "accept" (the default) or "decline", or leaves them ("wait"). */
    void putExchangeAnswer(String profile, String answer) {
        synchronized (server) { answers.put(profile, answer); }
    }

    /** The service can't be reached (503, no body) while on. */
    void putExchangeOutage(boolean on) {
        synchronized (server) { outage = on; }
    }

    /**
     * The first character offers the player its party slot (or null) and items (id, quantity
     * pairs), asking for the player's slot in return when want is not null.
     */
    void putGift(String from, String to, Integer slot, Integer want, int... items) throws Exception {
        synchronized (server) {
            List<Object> given = new ArrayList<>();
            for (int i = 0; i < items.length; i += 2)
                given.add(ServerStandIn.map("item", (long) items[i], "quantity", (long) items[i + 1]));
            offer(server.character(from), server.character(to), server.hex(16),
                    ServerStandIn.map("slot", slot == null ? null : (long) slot, "items", given),
                    ServerStandIn.map("slot", want == null ? null : (long) want, "items", List.of()));
        }
    }

    Map<String, Object> answer(Map<String, Object> request, ServerStandIn.Character me) throws Exception {
        String action = ServerStandIn.text(request, "action");
        if (ServerStandIn.number(request, "schema") != 1 || !me.id.equals(request.get("profile")))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        Map<String, Object> out = ServerStandIn.map("schema", 1, "action", action, "profile", me.id);
        switch (action) {
            case "inventory": {
                ServerStandIn.Character peer = server.character(ServerStandIn.text(request, "peer"));
                out.put("result", ServerStandIn.map("self", inventory(me), "peer", inventory(peer)));
                return out;
            }
            case "work": {
                Exchange open = null;
                for (Exchange e : exchanges.values()) {
                    int side = side(e, me);
                    if (side >= 0 && !done(e.stage[side])) open = e;
                }
                if (open != null) answerFor(open, me);
                out.put("result", ServerStandIn.map("exchanges", open == null ? List.of() : List.of(view(open, me))));
                return out;
            }
            case "propose": {
                String operation = ServerStandIn.text(request, "operation");
                for (Exchange e : exchanges.values())
                    if (e.sides[0].equals(me.id) && e.operation.equals(operation)) return with(out, e, me);
                ServerStandIn.Character peer = server.character(ServerStandIn.text(request, "peer"));
                server.consumeSocialPreparation(me, ServerStandIn.text(request, "preparation"));
                return with(out, offer(me, peer, operation, ServerStandIn.Json.object(request.get("left")),
                        ServerStandIn.Json.object(request.get("right"))), me);
            }
            default: break;
        }
        Exchange e = exchanges.get(ServerStandIn.text(request, "exchange"));
        int side = e == null ? -1 : side(e, me);
        if (side < 0) throw new ServerStandIn.Refusal(404, "This exchange is no longer available.");
        switch (action) {
            case "recover":
                answerFor(e, me);
                return with(out, e, me);
            case "accept":
                if (side == 1 && e.stage[1].equals("offered")) {
                    if (!e.digest.equals(request.get("plan_digest")))
                        throw new ServerStandIn.Refusal(409, "The offer changed. Review it again.");
                    commit(e);
                }
                return with(out, e, me);
            case "cancel":
                if (e.stage[side].equals("offered")) Arrays.fill(e.stage, "cancelled");
                return with(out, e, me);
            case "deliver": {
                if (e.stage[side].equals("committed")) {
                    byte[] candidate = Base64.getDecoder().decode(ServerStandIn.text(request, "candidate"));
                    byte[] target = e.targets[side];
                    if (candidate.length != IMAGE || !Arrays.equals(candidate, 0, IMAGE - STAMP, target, 0, IMAGE - STAMP))
                        throw new ServerStandIn.Refusal(409, "The delivered save does not match the exchange.");
                    e.receipts[side] = server.moveSave(me, candidate, "social-delivery");
                    e.stage[side] = "delivered";
                }
                return with(out, e, me);
            }
            case "collect":
                if (e.stage[side].equals("delivered")) e.stage[side] = "complete";
                return with(out, e, me);
            default: throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
    }

    private static boolean done(String stage) {
        return stage.equals("complete") || stage.equals("cancelled") || stage.equals("expired");
    }

    private static int side(Exchange e, ServerStandIn.Character me) {
        return e.sides[0].equals(me.id) ? 0 : e.sides[1].equals(me.id) ? 1 : -1;
    }

    /** The other player, played here, answers the player's offer. */
    private void answerFor(Exchange e, ServerStandIn.Character me) throws Exception {
        if (e.sides[0].equals(me.id) && e.stage[0].equals("offered") && !"wait".equals(answers.get(e.sides[1]))) {
            if ("decline".equals(answers.get(e.sides[1]))) Arrays.fill(e.stage, "cancelled");
            else commit(e);
        }
    }

    /** Both sides are committed to their results; the side played here saves its own at once. */
    private void commit(Exchange e) throws Exception {
        Arrays.fill(e.stage, "committed");
        for (int side = 0; side < 2; side++) {
            ServerStandIn.Character c = server.character(e.sides[side]);
            if (server.played(c)) continue;
            byte[] moved = e.targets[side].clone();
            e.receipts[side] = server.moveSave(c, moved, "social-delivery");
            e.stage[side] = "complete";
        }
    }

    private Exchange offer(ServerStandIn.Character left, ServerStandIn.Character right, String operation,
                           Map<String, Object> give, Map<String, Object> want) throws Exception {
        byte[] a = server.image(left), b = server.image(right);
        if (a == null || b == null) throw new ServerStandIn.Refusal(409, "Both players need a saved game.");
        if (left.id.equals(right.id)) throw new ServerStandIn.Refusal(400, "invalid_request");
        boolean items = !((List<?>) give.get("items")).isEmpty() || !((List<?>) want.get("items")).isEmpty();
        if (items && left.region != right.region)
            throw new ServerStandIn.Refusal(409, "Items can only be exchanged in the same game.");
        Exchange e = new Exchange(server.hex(16), operation, left.id, right.id, give, want);
        byte[][] results = {a.clone(), b.clone()};
        Map<String, Object>[] received = move(results, 0, 1, give);
        Map<String, Object>[] returned = move(results, 1, 0, want);
        e.targets[0] = results[0];
        e.targets[1] = results[1];
        ServerStandIn.Character[] sides = {left, right};
        List<Object> participants = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            Map<String, Object>[] incoming = side == 0 ? returned : received;
            Map<String, Object> p = ServerStandIn.map("profile", sides[side].id, "name", sides[side].username,
                    "rom", sides[side].region.rom, "campaign", sides[side].campaign,
                    "result_sha256", SaveBootstrapProtocol.sha(e.targets[side]));
            if (incoming[0] != null) p.put("incoming_pokemon", incoming[0]);
            if (!((List<?>) incoming[1].get("items")).isEmpty()) p.put("incoming_items", incoming[1].get("items"));
            participants.add(p);
        }
        e.review = ServerStandIn.map("policy", "kolo-social-exchange-v1", "participants", participants);
        e.digest = SaveBootstrapProtocol.sha(SocialExchangeProtocol.encode(e.review));
        exchanges.put(e.id, e);
        return e;
    }

    /** Moves one side's offer from save `from` to save `to`; returns the creature and items moved. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] move(byte[][] saves, int from, int to, Map<String, Object> offer)
            throws ServerStandIn.Refusal {
        byte[] source = saves[from], target = saves[to];
        Map<String, Object> creature = null;
        if (offer.get("slot") != null) {
            int slot = (int) ServerStandIn.number(offer, "slot");
            if (slot < 0 || slot >= count(source))
                throw new ServerStandIn.Refusal(409, "That Pokémon is no longer in the party.");
            int free = count(target);
            if (free == 6) throw new ServerStandIn.Refusal(409, "The receiving party is full.");
            System.arraycopy(source, PARTY + slot * SLOT, target, PARTY + free * SLOT, SLOT);
            // The party stays packed: the slots after it move up.
            System.arraycopy(source, PARTY + (slot + 1) * SLOT, source, PARTY + slot * SLOT, (5 - slot) * SLOT);
            Arrays.fill(source, PARTY + 5 * SLOT, PARTY + 6 * SLOT, (byte) 0);
            creature = ServerStandIn.map("nickname", name(target, PARTY + free * SLOT),
                    "species_name", "Pokémon #" + u16(target, PARTY + free * SLOT),
                    "level", (long) (target[PARTY + free * SLOT + 2] & 0xff), "shiny", false);
        }
        List<Object> moved = new ArrayList<>();
        for (Object raw : (List<?>) offer.get("items")) {
            Map<String, Object> item = (Map<String, Object>) raw;
            int id = (int) ServerStandIn.number(item, "item"), quantity = (int) ServerStandIn.number(item, "quantity");
            int held = entry(source, id, false);
            if (held < 0 || quantity < 1 || u16(source, held + 2) < quantity)
                throw new ServerStandIn.Refusal(409, "Those items are no longer in the bag.");
            int into = entry(target, id, true);
            if (into < 0) throw new ServerStandIn.Refusal(409, "The receiving bag is full.");
            put16(source, held + 2, u16(source, held + 2) - quantity);
            if (u16(source, held + 2) == 0) put16(source, held, 0);
            int before = held(target, into) ? u16(target, into + 2) : 0;
            put16(target, into, id);
            put16(target, into + 2, Math.min(999, before + quantity));
            moved.add(ServerStandIn.map("name", itemName(id), "quantity", (long) quantity));
        }
        return new Map[] {creature, ServerStandIn.map("items", moved)};
    }

    /** The bag entry holding the item, or (when free is set) the first free one; -1 if none. */
    private static int entry(byte[] save, int id, boolean free) {
        int empty = -1;
        for (int i = 0; i < ENTRIES; i++) {
            int at = BAG + i * 4;
            if (held(save, at) && u16(save, at) == id) return at;
            if (empty < 0 && !held(save, at)) empty = at;
        }
        return free ? empty : -1;
    }

    private static boolean held(byte[] save, int at) {
        return u16(save, at) >= 1 && u16(save, at) <= 376 && u16(save, at + 2) >= 1 && u16(save, at + 2) <= 999;
    }

    /** A save image with the bag written from (item id, quantity) pairs. */
    static byte[] withBag(byte[] image, int... items) {
        byte[] out = image.clone();
        Arrays.fill(out, BAG, BAG + ENTRIES * 4, (byte) 0);
        for (int i = 0; i < items.length; i += 2) {
            put16(out, BAG + i * 2, items[i]);
            put16(out, BAG + i * 2 + 2, items[i + 1]);
        }
        return out;
    }

    private static int count(byte[] save) {
        return TradeStandIn.party(save).size();
    }

    private Map<String, Object> inventory(ServerStandIn.Character c) {
        byte[] save = server.image(c);
        List<Object> pokemon = new ArrayList<>(), items = new ArrayList<>();
        for (int slot = 0; save != null && slot < count(save); slot++) {
            int at = PARTY + slot * SLOT;
            pokemon.add(ServerStandIn.map("slot", (long) slot, "name", name(save, at),
                    "level", (long) (save[at + 2] & 0xff), "detail", "Pokémon #" + u16(save, at)));
        }
        for (int i = 0; save != null && i < ENTRIES; i++) {
            int at = BAG + i * 4;
            if (held(save, at))
                items.add(ServerStandIn.map("id", (long) u16(save, at), "name", itemName(u16(save, at)),
                        "quantity", (long) u16(save, at + 2)));
        }
        return ServerStandIn.map("profile", c.id, "name", c.username, "rom", c.region.rom,
                "pokemon", pokemon, "items", items);
    }

    private Map<String, Object> with(Map<String, Object> out, Exchange e, ServerStandIn.Character me) {
        out.put("result", view(e, me));
        return out;
    }

    private Map<String, Object> view(Exchange e, ServerStandIn.Character me) {
        int side = side(e, me);
        Map<String, Object> out = ServerStandIn.map("exchange", e.id, "stage", e.stage[side],
                "side", side == 0 ? "left" : "right", "review", e.review, "plan_digest", e.digest,
                "peer", ServerStandIn.map("name", server.characters.get(e.sides[side ^ 1]).username));
        if (e.stage[side].equals("committed")) out.put("target", Base64.getEncoder().encodeToString(e.targets[side]));
        if (e.receipts[side] != null) out.put("receipt", e.receipts[side]);
        return out;
    }

    static String name(byte[] save, int at) {
        StringBuilder out = new StringBuilder();
        for (int i = 4; i < 20 && save[at + i] >= 0x20 && save[at + i] < 0x7f; i++) out.append((char) save[at + i]);
        return out.length() == 0 ? "Pokémon #" + u16(save, at) : out.toString();
    }

    private static String itemName(int id) {
        return id >= 289 && id <= 346 ? String.format("TM%02d", id - 288) : "Item " + id;
    }

    static int u16(byte[] save, int at) { return (save[at] & 0xff) | (save[at + 1] & 0xff) << 8; }

    static void put16(byte[] save, int at, int value) { save[at] = (byte) value; save[at + 1] = (byte) (value >> 8); }
}
