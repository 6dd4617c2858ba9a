package gg.almerel.android;

/*
 * Stand-in for the game server's player battle service (/kolo/v3/battle), which is not part of
 * this project and is not rebuilt; ServerStandIn routes to it. It keeps a match table in memory
 * and plays the other player itself, since only one game host runs per process:
 *  - A challenge to another character is answered by that character on the challenger's next
 *    poll: it accepts, or declines where putBattleAnswer says so. putChallenge makes a character
 *    challenge the player, who answers from the app. A battle needs the same game on both sides
 *    and a creature in the party of the player's held save (the party layout of TradeStandIn
 *    and stubs/native/kolo_trade.c).
 *  - The other player's input is no buttons: on each exchange its key stream is extended to as
 *    many frames as the player has sent, so the lockstep never waits on it.
 *  - Reports and the result are checked the way the other device would: from the two key
 *    streams, with the native stand-in's FNV-1a hash over each frame's (slot 0, slot 1) keys
 *    and its rule that the side holding A on more frames wins. A finish that agrees ends the
 *    match and moves both battle records (win +16, loss -16); one that disagrees aborts it.
 * Requests are signed as the client signs them: the account's login token as the bearer.
 */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BattleStandIn {
    private static final int MAX_FRAMES = 108_000, PACKET = 1336, DELAY = 4, REPORT_EVERY = 60, K = 16;

    private static final class Match {
        final String id, sender, recipient, operation;
        final String[] names;
        final byte[][] keys = {new byte[MAX_FRAMES], new byte[MAX_FRAMES]};
        final int[] count = new int[2];
        String state = "offered", result;
        Match(String id, String sender, String recipient, String operation, String[] names) {
            this.id = id; this.sender = sender; this.recipient = recipient; this.operation = operation;
            this.names = names;
        }
    }

    private final ServerStandIn server;
    private final Map<String, Match> matches = new LinkedHashMap<>();
    /** Characters that decline challenges instead of accepting them. */
    private final Map<String, String> answers = new HashMap<>();

    BattleStandIn(ServerStandIn server) { this.server = server; }

    /** The character answers challenges with "accept" (the default) or "decline". */
    void putBattleAnswer(String profile, String answer) {
        synchronized (server) { answers.put(profile, answer); }
    }

    /** The first character challenges the second to a battle. */
    void putChallenge(String from, String to) throws ServerStandIn.Refusal {
        // Made as that player's device sends it; the refusals come when the player accepts.
        synchronized (server) { offer(server.character(from), server.character(to), server.hex(16)); }
    }

    Map<String, Object> answer(Map<String, Object> request, ServerStandIn.Character me) throws Exception {
        String action = ServerStandIn.text(request, "action");
        if (ServerStandIn.number(request, "v") != 2 || !ServerStandIn.text(request, "nonce").matches("[a-f0-9]{32}"))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        Map<String, Object> out = ServerStandIn.map("v", 2, "action", action, "profile", me.id,
                "nonce", request.get("nonce"));
        if (action.equals("poll")) {
            Match latest = null;
            for (Match m : matches.values()) if (me.id.equals(m.sender) || me.id.equals(m.recipient)) latest = m;
            if (latest != null && latest.state.equals("offered") && latest.sender.equals(me.id))
                latest.state = "decline".equals(answers.get(latest.recipient)) ? "declined" : "running";
            out.put("match", latest == null ? null : match(latest, me.id));
            return out;
        }
        if (action.equals("challenge")) {
            String operation = ServerStandIn.text(request, "operation");
            for (Match m : matches.values())
                if (m.sender.equals(me.id) && operation.equals(m.operation)) return with(out, m, me.id);
            ServerStandIn.Character peer = server.character(ServerStandIn.text(request, "peer"));
            if (peer.id.equals(me.id)) throw new ServerStandIn.Refusal(400, "invalid_request");
            playable(me, peer);
            return with(out, offer(me, peer, operation), me.id);
        }
        Match m = matches.get(ServerStandIn.text(request, "match"));
        if (m == null || !me.id.equals(m.sender) && !me.id.equals(m.recipient))
            throw new ServerStandIn.Refusal(404, "battle_not_found");
        int slot = me.id.equals(m.sender) ? 0 : 1;
        switch (action) {
            case "accept":
            case "decline":
                if (slot == 1 && m.state.equals("offered")) {
                    if (action.equals("accept")) playable(me, server.character(m.sender));
                    m.state = action.equals("accept") ? "running" : "declined";
                }
                return with(out, m, me.id);
            case "cancel":
            case "leave":
                if (m.state.equals(action.equals("cancel") ? "offered" : "running")) m.state = "aborted";
                return with(out, m, me.id);
            default: break;
        }
        if (!m.state.equals("running") && !action.equals("exchange") && !action.equals("finish"))
            throw new ServerStandIn.Refusal(409, "battle_not_running");
        switch (action) {
            case "setup": {
                byte[] packet = new byte[PACKET];
                byte[] id = m.id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                System.arraycopy(id, 0, packet, 0, id.length);
                System.arraycopy(server.party(server.character(m.sender)), 0, packet, 32, 600);
                System.arraycopy(server.party(server.character(m.recipient)), 0, packet, 632, 600);
                out.put("rom", me.region.rom);
                out.put("packet", java.util.Base64.getEncoder().encodeToString(packet));
                out.put("input_delay", DELAY);
                out.put("report_every", REPORT_EVERY);
                return with(out, m, me.id);
            }
            case "history": {
                int of = (int) ServerStandIn.number(request, "of"), from = (int) ServerStandIn.number(request, "from");
                if (of != slot || from < 0 || from > m.count[of]) throw new ServerStandIn.Refusal(400, "invalid_request");
                out.put("of", of);
                out.put("from", from);
                out.put("keys", keys(m, of, from, Math.min(m.count[of], from + 600)));
                out.put("total", m.count[of]);
                return with(out, m, me.id);
            }
            case "exchange": {
                int from = (int) ServerStandIn.number(request, "from"), want = (int) ServerStandIn.number(request, "want");
                List<?> sent = (List<?>) request.get("keys");
                if (m.state.equals("running")) {
                    for (int i = 0; i < sent.size(); i++) {
                        int frame = from + i;
                        if (frame == m.count[slot] && frame < MAX_FRAMES) m.keys[slot][m.count[slot]++] = (byte) (long) (Long) sent.get(i);
                    }
                    // The other player, played here, keeps pace pressing nothing.
                    while (m.count[slot ^ 1] < m.count[slot]) m.keys[slot ^ 1][m.count[slot ^ 1]++] = 0;
                }
                int peer = slot ^ 1, start = Math.min(want, m.count[peer]);
                out.put("mine", m.count[slot]);
                out.put("peer", ServerStandIn.map("from", start, "keys", keys(m, peer, start,
                        Math.min(m.count[peer], start + 600)), "total", m.count[peer]));
                return with(out, m, me.id);
            }
            case "report":
            case "finish": {
                int frame = (int) ServerStandIn.number(request, "frame");
                if (frame > Math.min(m.count[0], m.count[1])) throw new ServerStandIn.Refusal(409, "battle_report_ahead");
                long hash = 0xcbf29ce484222325L;
                int[] pressed = new int[2];
                for (int f = 0; f < frame; f++) for (int s = 0; s < 2; s++) {
                    hash = (hash ^ (m.keys[s][f] & 0xff)) * 0x100000001b3L;
                    pressed[s] += m.keys[s][f] & 1;
                }
                boolean agrees = String.format(Locale.ROOT, "%016x", hash).equals(request.get("hash"));
                if (action.equals("finish") && m.state.equals("running")) {
                    String result = pressed[0] == pressed[1] ? "draw" : pressed[0] > pressed[1] ? "0" : "1";
                    agrees &= result.equals(request.get("result"));
                    if (agrees) finish(m, result);
                }
                if (!agrees && m.state.equals("running")) m.state = "aborted";
                return with(out, m, me.id);
            }
            default: throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
    }

    /** The refusals of a challenge, checked again when it is accepted. */
    private void playable(ServerStandIn.Character me, ServerStandIn.Character peer) throws ServerStandIn.Refusal {
        if (!BattleLockstep.GAMES.contains(me.region.rom)) throw new ServerStandIn.Refusal(409, "battle_firered_required");
        if (me.region != peer.region) throw new ServerStandIn.Refusal(409, "battle_same_game_required");
        usable(me);
    }

    private Match offer(ServerStandIn.Character from, ServerStandIn.Character to, String operation) {
        Match m = new Match(server.hex(16), from.id, to.id, operation, new String[] {from.username, to.username});
        matches.put(m.id, m);
        return m;
    }

    /** A party member that can battle: the held save's party (the party layout) is not empty. */
    private void usable(ServerStandIn.Character c) throws ServerStandIn.Refusal {
        if (TradeStandIn.party(server.image(c)).isEmpty()) throw new ServerStandIn.Refusal(409, "battle_usable_party_required");
    }

    private void finish(Match m, String result) {
        m.state = "finished";
        m.result = result;
        ServerStandIn.Character[] sides = {server.characters.get(m.sender), server.characters.get(m.recipient)};
        for (int s = 0; s < 2; s++) {
            ServerStandIn.Character c = sides[s];
            if (c == null) continue;
            if (result.equals("draw")) c.draws++;
            else if (result.equals(Integer.toString(s))) { c.wins++; c.rating += K; }
            else { c.losses++; c.rating = Math.max(100, c.rating - K); }
        }
    }

    private static List<Object> keys(Match m, int slot, int from, int to) {
        List<Object> out = new ArrayList<>();
        for (int f = from; f < to; f++) out.add((long) (m.keys[slot][f] & 0xf3));
        return out;
    }

    private static Map<String, Object> with(Map<String, Object> out, Match m, String profile) {
        out.put("match", match(m, profile));
        return out;
    }

    private static Map<String, Object> match(Match m, String profile) {
        Map<String, Object> out = ServerStandIn.map("id", m.id, "sender", m.sender, "recipient", m.recipient,
                "state", m.state, "slot", profile.equals(m.sender) ? 0 : 1, "names", List.of(m.names[0], m.names[1]));
        if (m.result != null) out.put("result", m.result);
        return out;
    }
}
