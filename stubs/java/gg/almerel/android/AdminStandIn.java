package gg.almerel.android;

/*
 * Stand-in for the game server's private administration endpoint (/kolo/v3/admin), which is not
 * part of this project and is not rebuilt; ServerStandIn's route() hands it the endpoint's admin
 * actions, on ServerStandIn's lock. It answers from what it keeps in memory:
 * - status: eligible for the accounts put as admins (ServerStandIn.putAdmin, Start's step
 *   admin:<login>), for a character of the signed-in account;
 * - roster: every character ServerStandIn holds, newest first, in pages of up to 100 (the cursor
 *   is the last profile id of a page), with its banned and muted marks;
 * - ban, unban, mute, unmute of a whole account or one character, with a reason and an audit
 *   number; an operation id is applied once, and a repeat gets the first answer again. A banned
 *   account can't sign in (its sign-ins end), a banned character can't join (ServerStandIn asks
 *   banned()), and a muted one is offered no chat channel (PresenceStandIn.offerChat asks
 *   muted(), now and whenever it connects). Banning the actor's own character is refused
 *   (cannot_ban_self);
 * - announce, with an optional shutdown countdown (a second countdown while one runs is refused
 *   with maintenance_active), and announce_cancel: the text reaches the clients connected over
 *   presence as the system chat row the client reads ("t":"chat", player "kolo", "system",
 *   "shutdown_at");
 * - audit: the private audit log, newest first.
 * putLostAdminReplies(n) makes the next n moderation replies get lost after the change is
 * applied (a 504, as from a gateway), so the client holds an unconfirmed result.
 */

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdminStandIn {
    private static final List<String> CAPABILITIES =
            List.of("roster", "audit", "ban", "unban", "mute", "unmute", "announce");
    /** The actions answered here; the endpoint's other actions (encounter gifts) are not. */
    static final Set<String> ACTIONS = Set.of("status", "roster", "ban", "unban", "mute", "unmute",
            "announce", "announce_cancel", "audit");

    private final ServerStandIn server;
    private final Set<String> admins = new HashSet<>();
    /** Account and profile ids (both random hex) that are banned or muted. */
    private final Set<String> banned = new HashSet<>(), muted = new HashSet<>();
    private final List<Map<String, Object>> audit = new ArrayList<>();
    private final Map<String, Map<String, Object>> operations = new HashMap<>();
    private long shutdownAt;
    private int lost;

    AdminStandIn(ServerStandIn server) { this.server = server; }

    void putAdmin(String account) { admins.add(account); }

    void putLostReplies(int count) { lost = count; }

    boolean banned(String account, String profile) { return banned.contains(account) || banned.contains(profile); }

    boolean muted(String account, String profile) { return muted.contains(account) || muted.contains(profile); }

    Map<String, Object> answer(Map<String, Object> request, String bearer) throws Exception {
        ServerStandIn.Account account = server.signedIn(bearer);
        String action = text(request, "action");
        ServerStandIn.Character actor = server.characters.get(String.valueOf(request.get("actor_profile")));
        if (!Long.valueOf(1).equals(request.get("v"))) throw new ServerStandIn.Refusal(400, "invalid_request");
        if (actor == null || !actor.account.equals(account.id))
            throw new ServerStandIn.Refusal(403, "profile_not_owned");
        boolean admin = admins.contains(account.id);
        if (action.equals("status")) {
            Map<String, Object> out = ServerStandIn.map("v", 1, "state", "admin_status",
                    "actor_profile", actor.id, "eligible", admin);
            if (admin) {
                out.put("role", "admin");
                out.put("capabilities", CAPABILITIES);
                out.put("native_capabilities", List.of());
            }
            return out;
        }
        if (!admin) throw new ServerStandIn.Refusal(403, "admin_required");
        switch (action) {
            case "roster": return roster(text(request, "after"), number(request, "limit"));
            case "audit": {
                long after = number(request, "after"), limit = number(request, "limit");
                if (after < 0 || limit < 1 || limit > 50) throw new ServerStandIn.Refusal(400, "invalid_request");
                List<Object> events = new ArrayList<>();
                for (int i = audit.size() - 1; i >= 0 && events.size() < limit; i--)
                    if ((Long) audit.get(i).get("id") > after) events.add(audit.get(i));
                return ServerStandIn.map("v", 1, "state", "admin_audit", "events", events);
            }
            default: break;
        }
        String operation = text(request, "operation");
        if (!operation.matches("[0-9a-f]{32}")) throw new ServerStandIn.Refusal(400, "invalid_request");
        Map<String, Object> done = operations.get(operation);
        if (done != null) {
            if (!action.equals(done.get("action"))) throw new ServerStandIn.Refusal(409, "operation_conflict");
            return done;
        }
        boolean announcement = action.startsWith("announce");
        done = announcement ? announce(action, request, operation) : moderate(action, request, operation, actor);
        operations.put(operation, done);
        if (!announcement && lost > 0) {
            lost--;
            throw new ServerStandIn.Refusal(504, "unavailable");
        }
        return done;
    }

    private Map<String, Object> roster(String after, long limit) throws ServerStandIn.Refusal {
        if (limit < 1 || limit > 100) throw new ServerStandIn.Refusal(400, "invalid_request");
        List<ServerStandIn.Character> all = new ArrayList<>(server.characters.values());
        Collections.reverse(all);
        int from = all.stream().map(c -> c.id).toList().indexOf(after) + 1;
        if (from == 0 && !after.isEmpty()) throw new ServerStandIn.Refusal(400, "invalid_request");
        List<Object> players = new ArrayList<>();
        for (ServerStandIn.Character c : all.subList(from, (int) Math.min(all.size(), from + limit)))
            players.add(ServerStandIn.map("profile", c.id, "account", c.account, "name", c.username,
                    "region", c.region.wire, "rom", c.region.rom,
                    "role", admins.contains(c.account) ? "admin" : "player",
                    "banned", banned(c.account, c.id), "muted", muted(c.account, c.id)));
        return ServerStandIn.map("v", 1, "state", "admin_roster", "players", players,
                "next", from + limit < all.size() ? all.get((int) (from + limit - 1)).id : null);
    }

    private Map<String, Object> moderate(String action, Map<String, Object> request, String operation,
                                         ServerStandIn.Character actor) throws ServerStandIn.Refusal {
        if (!List.of("ban", "unban", "mute", "unmute").contains(action))
            throw new ServerStandIn.Refusal(400, "unsupported_action");
        String kind = text(request, "target_kind"), target = text(request, "target_id");
        String reason = checked(text(request, "reason"));
        boolean whole = kind.equals("account");
        if (!whole && !kind.equals("profile")) throw new ServerStandIn.Refusal(400, "invalid_request");
        List<ServerStandIn.Character> affected = new ArrayList<>();
        for (ServerStandIn.Character c : server.characters.values())
            if (whole ? c.account.equals(target) : c.id.equals(target)) affected.add(c);
        if (affected.isEmpty()) throw new ServerStandIn.Refusal(404, "target_not_found");
        if (action.equals("ban") && affected.contains(actor)) throw new ServerStandIn.Refusal(409, "cannot_ban_self");
        Set<String> marks = action.endsWith("ban") ? banned : muted;
        boolean active = !action.startsWith("un");
        List<String> ids = new ArrayList<>();
        for (ServerStandIn.Character c : affected) ids.add(c.id);
        if (active) marks.add(target);
        else {
            marks.remove(target);
            marks.removeAll(ids);
        }
        if (action.endsWith("mute")) for (String profile : ids) server.presence.offerChat(profile);
        if (action.equals("ban")) {
            // Their sign-ins (a whole account) or their joins (the characters) end now.
            if (whole) server.logins.values().removeIf(session -> session.account().equals(target));
            server.joins.values().removeIf(join -> ids.contains(join.profile()));
        }
        long id = record(action + " " + (whole ? "account of " : "") + affected.get(0).username, reason);
        return ServerStandIn.map("v", 1, "state", "admin_changed", "operation", operation, "action", action,
                "target_kind", kind, "target_id", target, "audit_id", id, "active", active,
                "affected_profiles", ids);
    }

    private Map<String, Object> announce(String action, Map<String, Object> request, String operation)
            throws ServerStandIn.Refusal {
        long id;
        if (action.equals("announce_cancel")) {
            shutdownAt = 0;
            id = record(action, "Maintenance countdown cancelled.");
        } else {
            String text = checked(text(request, "text"));
            Object shutdown = request.get("shutdown_in");
            if (shutdown != null && !(shutdown instanceof Long seconds && seconds >= 60 && seconds <= 3600))
                throw new ServerStandIn.Refusal(400, "invalid_request");
            if (shutdown != null && shutdownAt > now()) throw new ServerStandIn.Refusal(409, "maintenance_active");
            if (shutdown != null) shutdownAt = now() + (Long) shutdown;
            id = record(action, text);
            server.presence.announce(text, shutdown == null ? 0 : shutdownAt);
        }
        return ServerStandIn.map("v", 1, "state", "admin_announced", "operation", operation, "action", action,
                "audit_id", id);
    }

    private long record(String action, String reason) {
        long id = audit.size() + 1;
        audit.add(ServerStandIn.map("id", id, "at", now(), "action", action, "reason", reason));
        return id;
    }

    /** Non-blank, 1–280 code points, no control character. */
    private static String checked(String text) throws ServerStandIn.Refusal {
        if (text.isBlank() || text.codePointCount(0, text.length()) > 280
                || text.codePoints().anyMatch(c -> c < 32 || c == 0x7f))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        return text;
    }

    private static String text(Map<String, Object> request, String key) throws ServerStandIn.Refusal {
        if (!(request.get(key) instanceof String value)) throw new ServerStandIn.Refusal(400, "invalid_request");
        return value;
    }

    private static long number(Map<String, Object> request, String key) throws ServerStandIn.Refusal {
        if (!(request.get(key) instanceof Long value)) throw new ServerStandIn.Refusal(400, "invalid_request");
        return value;
    }

    private static long now() { return Instant.now().getEpochSecond(); }
}
