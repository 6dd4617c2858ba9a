package gg.almerel.android;

/*
 * Stand-in for the game server's Nuzlocke rules, which are not part of this project and are not
 * rebuilt; ServerStandIn routes to it. It answers /kolo/v3/nuzlocke's open_session,
 * close_session and event (the leaderboard stays in ServerStandIn) for the joined or recovery
 * credential, and the account's recovery join for an ended run. Per character it keeps the run's
 * dead list (4 bytes per death: the event's sequence, big-endian) and its end: an event of kind 3
 * is a faint, a permanent death, and kind 4 the run's end; other kinds (an encounter, 2) change
 * neither. The Nuzlocke state action is answered by the community stand-in. A recovery join hands
 * the ended run's final synchronization to the device, and so does closing the ended run's
 * session after its final save: the run's recovery is then no longer pending on the server.
 */

import static gg.almerel.android.ServerStandIn.map;
import static gg.almerel.android.ServerStandIn.text;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class NuzlockeStandIn {
    private static final long RECOVERY_SECONDS = 900;
    /** Event kinds the native stand-in raises (its header names the keys); an encounter is 2. */
    private static final long FAINT = 3, RUN_END = 4;
    private final ServerStandIn server;
    /** Per character: its dead list and whether a session is open. */
    private final Map<String, ByteArrayOutputStream> dead = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();

    NuzlockeStandIn(ServerStandIn server) { this.server = server; }

    Map<String, Object> recoveryJoin(ServerStandIn.Character character, ServerStandIn.Account account, String login,
                                     long loginExpires) throws Exception {
        if (!character.ended) throw new ServerStandIn.Refusal(409, "nuzlocke_recovery_unavailable");
        String token = server.token();
        long expires = Math.min(ServerStandIn.now() + RECOVERY_SECONDS, loginExpires);
        server.joins.put(token, new ServerStandIn.Join(character.id, login, expires));
        character.recoveryPending = false;
        return map("state", "joined", "profile", server.profile(character, false), "service", map(
                "player", character.id, "name", character.username, "rom", character.region.rom,
                "region", character.region.wire, "region_revision", character.regionRevision,
                "account", account.id, "token", token, "expires_at", expires));
    }

    Map<String, Object> rules(Map<String, Object> request, String bearer) throws Exception {
        ServerStandIn.Join join = bearer == null ? null : server.joins.get(bearer);
        if (join == null || join.expires() <= ServerStandIn.now())
            throw new ServerStandIn.Refusal(401, "credential_rejected", true);
        ServerStandIn.Character c = server.characters.get(join.profile());
        if (c == null || !c.nuzlocke || ServerStandIn.number(request, "v") != 1)
            throw new ServerStandIn.Refusal(400, "invalid_request");
        ByteArrayOutputStream list = dead.computeIfAbsent(c.id, id -> new ByteArrayOutputStream());
        switch (text(request, "action")) {
            case "open_session":
                if (c.ended) throw new ServerStandIn.Refusal(409, "run_ended");
                open.put(c.id, true);
                return map("state", "session_open", "profile", c.id, "dead", encode(list));
            case "close_session":
                // An ended run closes its session only once its final save is settled.
                if (c.ended) c.recoveryPending = false;
                open.remove(c.id);
                return map("state", "session_closed", "profile", c.id);
            case "event": {
                Map<String, Object> event = ServerStandIn.Json.object(request.get("event"));
                long sequence = ServerStandIn.number(event, "sequence");
                long kind = ServerStandIn.number(event, "kind");
                if (c.ended || !open.containsKey(c.id)) throw new ServerStandIn.Refusal(409, "run_ended");
                boolean death = kind == FAINT;
                if (death) {
                    for (int shift = 24; shift >= 0; shift -= 8) list.write((int) (sequence >>> shift));
                    c.deaths++;
                }
                if (kind == RUN_END) {
                    c.ended = true;
                    c.recoveryPending = true;
                }
                return map("sequence", sequence, "death", death, "ended", c.ended, "permission", 0,
                        "dead", encode(list));
            }
            default: throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
    }

    private static String encode(ByteArrayOutputStream list) {
        return Base64.getEncoder().encodeToString(list.toByteArray());
    }
}
