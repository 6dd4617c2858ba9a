/*
 * Answers friend and direct-message actions by first resolving the caller's owned character
 * through the server, then changing the in-memory request and friendship sets in a switch, and,
 * for the friend actions, replying with that character's friends, incoming and outgoing requests
 * built by map(). Requests are keyed as "from/to", while friendships and message threads share one
 * key from pair(), which orders the two ids so either side finds the same entry; removing a
 * friendship also drops its thread. A direct message needs an existing friendship, is stored once
 * per sender nonce, and its thread keeps at most 50 rows by dropping the oldest. The Nuzlocke
 * state reply needs version 1 and a Nuzlocke character, and lists the areas put through putArea
 * for it.
 */
package gg.almerel.android;

/*
 * Stand-in for the game server's in-game community services, which are not part of this project
 * and are not rebuilt; part of ServerStandIn, which routes to it. It answers the account
 * endpoint's friend and direct-message actions (friends, friend_request, friend_accept,
 * friend_reject, friend_remove, direct_messages, direct_message) and the Nuzlocke endpoint's
 * `state` (the areas reserved by a character's run, asked with the joined token), from friend
 * requests, friendships, messages and areas kept in memory per character.
 */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CommunityStandIn {
    private static final int MAX_PEOPLE = 100, MAX_MESSAGES = 50;

    private final ServerStandIn server;
    /** Friend requests as "from/to" pairs of profile ids, and friendships as sorted pairs. */
    private final Set<String> requests = new LinkedHashSet<>(), friendships = new LinkedHashSet<>();
    /** Messages per friendship, oldest first; the nonces already applied per sender. */
    private final Map<String, List<Map<String, Object>>> messages = new HashMap<>();
    private final Map<String, Map<String, Object>> sent = new HashMap<>();
    /** The areas each Nuzlocke character's run has reserved, by area key. */
    private final Map<String, Map<String, Map<String, Object>>> areas = new HashMap<>();

    CommunityStandIn(ServerStandIn server) { this.server = server; }

    static boolean handles(String action) {
        return action.startsWith("friend") || action.startsWith("direct_message");
    }

    /** The first character asks the second to be friends. */
    void putFriendRequest(String from, String to) { requests.add(from + "/" + to); }

    /** The two characters are friends; the second has written the given messages to the first. */
    void putFriends(String one, String other, String... texts) {
        friendships.add(pair(one, other));
        for (String text : texts) message(other, one, text);
    }

    /** An area of the character's run, e.g. area:12 caught with species 25. */
    void putArea(String profile, String key, String status, Long species) {
        Map<String, Object> row = ServerStandIn.map("rom", server.characters.get(profile).region.rom, "area_key", key);
        if (status != null) row.put("status", status);
        if (species != null) row.put("species", species);
        areas.computeIfAbsent(profile, ignored -> new LinkedHashMap<>()).put(key, row);
    }

    // ---------------------------------------------------------------- account endpoint actions

    Map<String, Object> account(String action, Map<String, Object> request, ServerStandIn.Account account)
            throws Exception {
        ServerStandIn.Character me = server.owned(account, request);
        String id = me.id;
        switch (action) {
            case "friends": break;
            case "friend_request": {
                String username = ServerStandIn.text(request, "username");
                ServerStandIn.Character other = null;
                for (ServerStandIn.Character c : server.characters.values())
                    if (c.username.equalsIgnoreCase(username)) other = c;
                if (other == null) throw new ServerStandIn.Refusal(404, "friend_not_found");
                if (other.id.equals(id)) throw new ServerStandIn.Refusal(400, "cannot_friend_self");
                if (requests.contains(id + "/" + other.id) || requests.contains(other.id + "/" + id))
                    throw new ServerStandIn.Refusal(409, "friend_request_pending");
                if (friendships.contains(pair(id, other.id))) break;
                if (people(id) >= MAX_PEOPLE || people(other.id) >= MAX_PEOPLE)
                    throw new ServerStandIn.Refusal(409, "friend_limit");
                requests.add(id + "/" + other.id);
                break;
            }
            case "friend_accept": {
                String other = ServerStandIn.text(request, "friend");
                if (!requests.remove(other + "/" + id)) throw new ServerStandIn.Refusal(404, "friend_not_found");
                friendships.add(pair(id, other));
                break;
            }
            case "friend_reject": {
                if (!requests.remove(ServerStandIn.text(request, "friend") + "/" + id))
                    throw new ServerStandIn.Refusal(404, "friend_not_found");
                break;
            }
            case "friend_remove": {
                String other = ServerStandIn.text(request, "friend");
                boolean removed = friendships.remove(pair(id, other)) | requests.remove(id + "/" + other)
                        | requests.remove(other + "/" + id);
                if (!removed) throw new ServerStandIn.Refusal(404, "friend_not_found");
                messages.remove(pair(id, other));
                break;
            }
            case "direct_messages": return thread(id, friend(id, request));
            case "direct_message": {
                String other = friend(id, request);
                String text = ServerStandIn.text(request, "text"), nonce = ServerStandIn.text(request, "nonce");
                if (text.isBlank() || text.codePointCount(0, text.length()) > ChatProtocol.MAX_TEXT
                        || !nonce.matches("[A-Za-z0-9_.-]{1,64}")) throw new ServerStandIn.Refusal(400, "invalid_request");
                // A resent nonce is applied once.
                if (!sent.computeIfAbsent(id, ignored -> new HashMap<>()).containsKey(nonce))
                    sent.get(id).put(nonce, message(id, other, text));
                return thread(id, other);
            }
            default: throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
        return map(id);
    }

    private String friend(String id, Map<String, Object> request) throws Exception {
        String other = ServerStandIn.text(request, "friend");
        if (!friendships.contains(pair(id, other))) throw new ServerStandIn.Refusal(403, "friendship_required");
        return other;
    }

    private Map<String, Object> message(String from, String to, String text) {
        List<Map<String, Object>> thread = messages.computeIfAbsent(pair(from, to), ignored -> new ArrayList<>());
        Map<String, Object> row = ServerStandIn.map("id", server.hex(16), "player", from,
                "name", server.characters.get(from).username, "text", text, "sent_at", ServerStandIn.now());
        thread.add(row);
        if (thread.size() > MAX_MESSAGES) thread.remove(0);
        return row;
    }

    private Map<String, Object> thread(String id, String other) {
        return ServerStandIn.map("state", "direct_messages", "profile", id, "friend", other,
                "messages", new ArrayList<>(messages.getOrDefault(pair(id, other), List.of())));
    }

    private Map<String, Object> map(String id) {
        List<Object> friends = new ArrayList<>(), incoming = new ArrayList<>(), outgoing = new ArrayList<>();
        for (String friendship : friendships) {
            String[] ids = friendship.split("/");
            if (ids[0].equals(id) || ids[1].equals(id)) person(friends, ids[0].equals(id) ? ids[1] : ids[0]);
        }
        for (String request : requests) {
            String[] ids = request.split("/");
            if (ids[1].equals(id)) person(incoming, ids[0]);
            if (ids[0].equals(id)) person(outgoing, ids[1]);
        }
        return ServerStandIn.map("state", "friends", "profile", id, "friends", friends, "incoming", incoming,
                "outgoing", outgoing);
    }

    /** A deleted or moved character leaves the lists. */
    private void person(List<Object> out, String id) {
        ServerStandIn.Character c = server.characters.get(id);
        if (c != null) out.add(ServerStandIn.map("player", c.id, "username", c.username, "region", c.region.wire,
                "online", server.online().contains(c)));
    }

    private int people(String id) {
        int count = 0;
        for (String entry : friendships) if (entry.contains(id)) count++;
        for (String entry : requests) if (entry.contains(id)) count++;
        return count;
    }

    private static String pair(String one, String other) {
        return one.compareTo(other) < 0 ? one + "/" + other : other + "/" + one;
    }

    // ---------------------------------------------------------------- Nuzlocke state

    Map<String, Object> nuzlockeState(Map<String, Object> request, String bearer) throws Exception {
        ServerStandIn.Character me = server.playing(bearer);
        if (ServerStandIn.number(request, "v") != 1 || !me.nuzlocke) throw new ServerStandIn.Refusal(400, "invalid_request");
        return ServerStandIn.map("state", "nuzlocke_state", "profile", me.id, "rom", me.region.rom,
                "areas", new ArrayList<>(areas.getOrDefault(me.id, Map.of()).values()));
    }
}
