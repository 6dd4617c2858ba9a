/*
 * Builds the JSON bodies for private administration requests and checks each server reply before
 * the app uses it. A caller makes a Request through one of its factories, sends bytes(), then
 * passes the reply body and the same Request to decode. The action stored in that Request picks
 * which reply class parses the body, and each class checks the reply against the Request's fields.
 * Any check that fails throws one generic IOException from require, so a reply is either fully
 * accepted or fully rejected.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class AdminProtocol {

    static final String ENDPOINT = "https://game.example/kolo/v3/admin";
    /**
     * Actions accepted by Request.change; decode sends every action it does not name to Changed.
     */
    static final Set<String> MODERATION = new HashSet<>(Arrays.asList("ban", "unban", "mute", "unmute"));

    /**
     * Which admin features the server grants this actor; an ineligible status always has an empty
     * capability set.
     */
    static final class Status {
        final boolean eligible;
        final Set<String> capabilities;

        Status(Map<String, Object> object, Request request) throws IOException {
            // The reply must echo the actor that asked, so a status meant for another profile is
            // rejected.
            require("admin_status".equals(string(object, "state"))
                && request.actor.equals(string(object, "actor_profile")));
            eligible = bool(object, "eligible");
            if (!eligible) {
                // An ineligible reply must not carry any role or capability fields, or it is
                // rejected.
                require(!object.containsKey("role")
                    && !object.containsKey("capabilities")
                    && !object.containsKey("native_capabilities"));
                capabilities = Collections.emptySet();
                return;
            }
            require("admin".equals(string(object, "role")));
            capabilities = Collections.unmodifiableSet(
                new HashSet<>(strings(object, "capabilities", 32)));
            // The native list is not stored, but it must still parse as up to 32 short strings or
            // the whole status is rejected.
            strings(object, "native_capabilities", 32);
        }
    }

    /**
     * One roster entry; any failed field check rejects the whole roster page.
     */
    static final class Player {
        final String profile, account, name, region;
        final boolean banned, muted;

        Player(Map<String, Object> object) throws IOException {
            profile = string(object, "profile");
            account = string(object, "account");
            name = string(object, "name");
            region = string(object, "region");
            banned = bool(object, "banned");
            muted = bool(object, "muted");
            // The reply's rom value must equal the one AccountProtocol.Region derives from the
            // player's region, so mismatched pairs fail.
            require(id(profile) && id(account) && text(name, 24)
                && Arrays.asList("admin", "player").contains(string(object, "role"))
                && AccountProtocol.Region.read(region).rom.equals(string(object, "rom")));
        }
    }

    /**
     * One page of players plus the cursor to pass as after when asking for the next page.
     */
    static final class Roster {
        final List<Player> players;
        final String next;

        Roster(Map<String, Object> object, Request request) throws IOException {
            require("admin_roster".equals(string(object, "state")));
            // The page may hold no more entries than the limit the Request asked for (100 for
            // roster).
            List<?> raw = list(object, "players", request.limit);
            List<Player> out = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (Object value : raw) {
                Player player = new Player(AccountJson.object(value));
                // A profile that appears twice in one page rejects the page instead of being
                // dropped.
                require(ids.add(player.profile));
                out.add(player);
            }
            players = Collections.unmodifiableList(out);
            next = nullable(object, "next");
            // A null next means there are no more pages.
            require(next == null || id(next));
        }
    }

    /**
     * Audit events turned into display strings of the form "#id · action" with the reason on the
     * next line.
     */
    static final class Audit {
        final List<String> lines;

        Audit(Map<String, Object> object, Request request) throws IOException {
            require("admin_audit".equals(string(object, "state")));
            List<String> out = new ArrayList<>();
            for (Object value : list(object, "events", request.limit)) {
                Map<String, Object> event = AccountJson.object(value);
                String reason = string(event, "reason"), action = string(event, "action");
                long id = number(event, "id"), at = number(event, "at");
                // Both id and at must be positive, but only id appears in the output lines.
                require(id > 0 && at > 0 && text(reason, 280) && text(action, 64));
                out.add("#" + id + " · " + action + "\n" + reason);
            }
            lines = Collections.unmodifiableList(out);
        }
    }

    /**
     * Confirms a ban, unban, mute or unmute by checking the reply against every field of the
     * Request.
     */
    static final class Changed {
        final String action;
        final long audit;

        Changed(Map<String, Object> object, Request request) throws IOException {
            action = string(object, "action");
            audit = number(object, "audit_id");
            require("admin_changed".equals(string(object, "state"))
                && request.operation.equals(string(object, "operation"))
                && request.action.equals(action)
                && request.targetKind.equals(string(object, "target_kind"))
                && request.targetID.equals(string(object, "target_id"))
                && audit > 0);
            // The active flag must match the action: true after ban or mute, false after unban or
            // unmute.
            require(bool(object, "active") == Arrays.asList("ban", "mute").contains(action));
            List<String> affected = strings(object, "affected_profiles", 1000);
            // At least one and at most 1000 profiles, all distinct, each a valid identifier.
            require(!affected.isEmpty() && new HashSet<>(affected).size() == affected.size());
            for (String profile : affected) require(id(profile));
        }
    }

    /**
     * Confirms an announce or announce_cancel by checking its operation id and action.
     */
    static final class Announced {
        final String action;
        final long audit;

        Announced(Map<String, Object> object, Request request) throws IOException {
            action = string(object, "action");
            audit = number(object, "audit_id");
            require("admin_announced".equals(string(object, "state"))
                && request.operation.equals(string(object, "operation"))
                && request.action.equals(action)
                && audit > 0);
        }
    }

    /**
     * Built only through the static factories; the constructor checks the actor and encodes the
     * body once.
     */
    final static class Request {
        final String actor, action, operation, targetKind, targetID;
        final int limit;
        /**
         * Kept private and handed out only as copies by bytes(), so callers cannot change what is
         * sent.
         */
        private final byte[] body;

        private Request(String actor, String action, String operation, String targetKind,
                        String targetID, int limit, Map<String, Object> payload) throws IOException {
            require(id(actor));
            this.actor = actor;
            this.action = action;
            this.operation = operation;
            this.targetKind = targetKind;
            this.targetID = targetID;
            this.limit = limit;
            // A LinkedHashMap keeps v, action and actor_profile first, followed by the payload
            // fields in the order given.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("v", 1L);
            out.put("action", action);
            out.put("actor_profile", actor);
            out.putAll(payload);
            body = AccountJson.encode(out);
        }

        static Request status(String actor) throws IOException {
            return new Request(actor, "status", null, null, null, 0, Collections.emptyMap());
        }

        static Request roster(String actor, String after) throws IOException {
            // An empty string is accepted as "first page", the same as null.
            require(after == null || after.isEmpty() || id(after));
            return new Request(actor, "roster", null, null, null, 100,
                map("after", after == null ? "" : after, "limit", 100L));
        }

        static Request audit(String actor) throws IOException {
            return new Request(actor, "audit", null, null, null, 50,
                map("after", 0L, "limit", 50L));
        }

        static Request change(String actor, String action, String kind, String target, String reason) throws IOException {
            require(MODERATION.contains(action) && Arrays.asList("account", "profile").contains(kind)
                && id(target) && text(reason, 280));
            // A new random 32-character hex operation id; Changed and Announced accept a reply
            // only if it echoes this id.
            String op = UUID.randomUUID().toString().replace("-", "");
            return new Request(actor, action, op, kind, target, 0,
                map("operation", op, "target_kind", kind, "target_id", target, "reason", reason));
        }

        static Request announce(String actor, String text, int shutdownSeconds) throws IOException {
            // The shutdown delay is either 0 for no countdown or 60 to 3600 seconds; for example,
            // 30 is rejected and 600 is accepted.
            require(ChatProtocol.checkedText(text) != null && text(text, 280)
                && (shutdownSeconds == 0 || shutdownSeconds >= 60 && shutdownSeconds <= 3600));
            String op = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> fields = shutdownSeconds == 0
                ? map("operation", op, "text", text)
                : map("operation", op, "text", text, "shutdown_in", (long) shutdownSeconds);
            return new Request(actor, "announce", op, null, null, 0, fields);
        }

        static Request announceCancel(String actor) throws IOException {
            String operation = UUID.randomUUID().toString().replace("-", "");
            return new Request(actor, "announce_cancel", operation, null, null, 0,
                map("operation", operation));
        }

        byte[] bytes() { return body.clone(); }

        @Override
        public String toString() { return "AdminRequest(<private>)"; }
    }

    /**
     * Handles only replies with a version of 1, and picks the reply class from the action the
     * Request was made for.
     */
    static Object decode(byte[] body, Request request) throws IOException {
        Map<String, Object> object = AccountJson.object(AccountJson.parse(body, 65536, 4096));
        require(number(object, "v") == 1);
        switch (request.action) {
            case "status": return new Status(object, request);
            case "roster": return new Roster(object, request);
            case "audit": return new Audit(object, request);
            case "announce":
            case "announce_cancel": return new Announced(object, request);
            default: return new Changed(object, request);
        }
    }

    /**
     * Takes keys and values in turns, so callers must pass an even count with a String in each key
     * slot.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    private static List<?> list(Map<String, Object> object, String key, int max) throws IOException {
        Object value = object.get(key);
        require(value instanceof List && ((List<?>) value).size() <= max);
        return (List<?>) value;
    }

    private static List<String> strings(Map<String, Object> object, String key, int max) throws IOException {
        List<String> out = new ArrayList<>();
        for (Object value : list(object, key, max)) {
            require(value instanceof String && text((String) value, 128));
            out.add((String) value);
        }
        return out;
    }

    private static boolean bool(Map<String, Object> object, String key) throws IOException {
        require(object.get(key) instanceof Boolean);
        return (Boolean) object.get(key);
    }

    private static long number(Map<String, Object> object, String key) throws IOException {
        return AccountJson.integer(object, key, false);
    }

    private static String string(Map<String, Object> object, String key) throws IOException {
        return AccountJson.string(object, key);
    }

    private static String nullable(Map<String, Object> object, String key) throws IOException {
        return AccountJson.nullableString(object, key);
    }

    private static boolean id(String value) { return AccountProtocol.identifier(value); }

    /**
     * Rejects null, blank and over-long text and any control character; length is counted in code
     * points, so an emoji counts as 1, and a tab (9) or DEL (0x7F) fails.
     */
    private static boolean text(String value, int max) {
        return value != null && !value.trim().isEmpty()
            && value.codePointCount(0, value.length()) <= max
            && value.codePoints().noneMatch(point -> point < 32 || point == 0x7F);
    }

    private static void require(boolean value) throws IOException {
        if (!value) throw new IOException("Invalid private administration metadata.");
    }
}
