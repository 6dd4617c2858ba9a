/*
 * Talks to the region-ferry endpoint through three actions that share one POST path. Quote reads
 * the save's current region head and the destinations with their carry-over plans, travel confirms
 * one destination from that quote, and status looks up an earlier travel by its operation id. Each
 * action builds a schema-1 envelope and hands it to send, which checks the login and profile,
 * encodes the body within the request cap, holds a gate ticket for the call and turns transport
 * and HTTP failures into a Failure. The nested value classes then check each field, and a bad
 * required field rejects the whole reply. A quote must come before travel, since travel takes its
 * destination and source head from it.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * KOLO Region Ferry client.
 *
 * One quote lists the current region head, the passenger manifest (what
 * arrives and what stays behind) and which destinations can be boarded;
 * one travel request then moves the profile. Nothing is cached.
 */
final class RegionFerryClient {
    /**
     * Quote, travel and status all post to this one URL, and the action field in the body tells
     * them apart.
     */
    static final String ENDPOINT = "https://game.example/kolo/v2/region-ferry";
    static final int FRESH_BYTES = 128 * 1024; // a brand-new KOLO service region.
    /**
     * A first-visit travel body carries FRESH_BYTES as Base64, so 131072 bytes become 174764
     * characters, which leaves 5460 bytes of this 180224-byte cap for the rest of the envelope.
     */
    static final int MAX_REQUEST = 176 * 1024;
    static final int MAX_RESPONSE = 256 * 1024;

    /**
     * Shared by every client built with the no-argument constructor, while each instance has its
     * own gate, so begin and finish pair up within one client.
     */
    private static final KoloHTTPS HTTPS = new KoloHTTPS();
    private final AccountRequestGate gate = new AccountRequestGate();
    private final Exchange exchange;

    /**
     * The one seam for the network call, so another transport can be passed to the constructor; it
     * receives the encoded body, the bearer token, the gate ticket and the response cap.
     */
    interface Exchange {
        KoloHTTPS.Reply post(String url, byte[] body, String bearer,
                AccountRequestGate.Ticket ticket, int maximumResponse) throws IOException;
    }

    RegionFerryClient(Exchange exchange) {
        this.exchange = Objects.requireNonNull(exchange);
        // The gate starts active, cancel is the only place here that turns it off, and send asks
        // this same gate for a ticket before each post.
        gate.setActive(true);
    }

    RegionFerryClient() {
        this(HTTPS::post);
    }

    void cancel() {
        gate.setActive(false);
    }

    /** A fresh client operation id for one travel request. */
    static String operationID() {
        return ServiceSaveProtocol.newID();
    }

    /** The ferry's menu: current head, the manifest, what can be boarded. */
    Quote quote(AccountProtocol.Login login, String profile) throws IOException {
        Map<String, Object> result = send(login, AccountProtocol.map(
                "schema", 1, "action", "quote", "profile", profile), "quote", profile);
        return new Quote(profile, result);
    }

    /** One explicit confirmation. {@code fresh} is mandatory exactly when the
     *  quote marked the destination a first visit, and forbidden otherwise. */
    Arrival travel(AccountProtocol.Login login, Quote quote, Destination destination,
            String operation, byte[] fresh) throws IOException {
        // Checked before any network work: the operation must be 32 hex characters, and the
        // destination must be one of this quote's own objects (Destination has no equals, so
        // contains compares references). Fresh must be exactly FRESH_BYTES on a first visit and
        // null otherwise, so a 1000-byte array fails here.
        AccountProtocol.require(ServiceSaveProtocol.isHex(operation, 32)
                && quote.destinations.contains(destination)
                && (destination.firstVisit
                        ? fresh != null && fresh.length == FRESH_BYTES
                        : fresh == null));
        // Both heads go back exactly as the quote reported them, and destination_head is null on a
        // first visit because Destination requires head to be null then.
        Map<String, Object> request = AccountProtocol.map(
                "schema", 1, "action", "travel", "profile", quote.profile,
                "destination", destination.region.wire, "operation", operation,
                "source", quote.source.value(),
                "destination_head", destination.head == null
                        ? null : destination.head.value(),
                "fresh", fresh != null ? Base64.getEncoder().encodeToString(fresh) : null);
        Arrival arrival = new Arrival(send(login, request, "travel", quote.profile));
        // The arrival must land in the chosen region with the first-visit flag the quote promised,
        // or the reply is rejected even though the server accepted it.
        AccountProtocol.require(arrival.region == destination.region
                && arrival.firstVisit == destination.firstVisit);
        return arrival;
    }

    /** Asks the server for the outcome of one earlier travel operation. */
    Arrival status(AccountProtocol.Login login, String profile, String operation)
            throws IOException {
        // Status takes no quote, so nothing here compares the arrival with an expected
        // destination.
        AccountProtocol.require(ServiceSaveProtocol.isHex(operation, 32));
        return new Arrival(send(login, AccountProtocol.map(
                "schema", 1, "action", "status", "profile", profile,
                "operation", operation), "status", profile));
    }

    private Map<String, Object> send(AccountProtocol.Login login,
            Map<String, Object> envelope, String action, String profile) throws IOException {
        // A login that is missing or no longer valid fails with the same code as an HTTP 401,
        // before the profile is checked or a ticket is taken.
        if (login == null || !login.valid(AccountTransport.now()))
            throw new Failure(401, "credential_rejected", false);
        AccountProtocol.require(AccountProtocol.identifier(profile));
        byte[] body = AccountJson.encode(envelope, MAX_REQUEST);
        AccountRequestGate.Ticket ticket;
        try {
            // An IOException from begin becomes busy with status 0, and no post is made.
            ticket = gate.begin("region-ferry", login.expires, AccountTransport.now());
        } catch (IOException busy) {
            throw new Failure(0, "busy", false);
        }
        KoloHTTPS.Reply reply;
        try {
            reply = exchange.post(ENDPOINT, body, login.bearer(), ticket, MAX_RESPONSE);
        } catch (AccountTransport.Failure failure) {
            // Only the timed_out and invalid_response transport codes pass through, and any other
            // transport code becomes network.
            throw new Failure(0, "timed_out".equals(failure.code) ? "timed_out"
                    : "invalid_response".equals(failure.code) ? "invalid_response" : "network", false);
        } catch (IOException network) {
            // TLS/socket detail stops here: only the "network" code reaches
            // a label.
            throw new Failure(0, "network", false);
        } finally {
            // Runs whether the post returns or throws: the encoded body, which may hold the Base64
            // fresh save, is zeroed and the ticket is handed back to the gate.
            Arrays.fill(body, (byte) 0);
            gate.finish(ticket);
        }
        // A 401 skips body parsing, so the trainer is sent to sign in again.
        if (reply.status == 401)
            throw new Failure(401, "credential_rejected", false);
        if (reply.status != 200) {
            // The default code when the body gives no usable error, for example http_503; an error
            // string longer than 600 characters is also ignored.
            String refusal = "http_" + reply.status;
            try {
                // The error body is parsed with 4096 where the success path passes 64 * 1024, and
                // any parse failure or non-object body keeps the default.
                Object message = AccountJson.object(
                        AccountJson.parse(reply.body, MAX_RESPONSE, 4096)).get("error");
                if (message instanceof String error && error.length() <= 600) refusal = error;
            } catch (IOException | RuntimeException ignored) {
                // An unreadable refusal is just a refusal.
            }
            // Deliberate refusals carry a reason for the trainer after this prefix.
            String prefix = "region_ferry_refused: ";
            // For example, a 409 whose error is "region_ferry_refused: Box is full" becomes
            // Failure(409, "Box is full", true), and message() shows that reason as it is.
            if (refusal.startsWith(prefix))
                throw new Failure(reply.status, clean(refusal.substring(prefix.length())), true);
            // Other codes are cut to 120 characters, since message() may quote them in its default
            // sentence.
            if (refusal.length() > 120) refusal = refusal.substring(0, 120);
            throw new Failure(reply.status, clean(refusal), false);
        }
        try {
            Map<String, Object> root = AccountJson.object(
                    AccountJson.parse(reply.body, MAX_RESPONSE, 64 * 1024));
            // The schema must be the Long 1 from the parser, and action and profile must echo this
            // request, so a reply for another profile is rejected.
            AccountProtocol.require(Long.valueOf(1L).equals(root.get("schema"))
                    && action.equals(root.get("action")) && profile.equals(root.get("profile")));
            return AccountJson.object(root.get("result"));
        } catch (IOException | RuntimeException malformed) {
            // A body that is not JSON, lacks a result object or fails the echo check becomes
            // invalid_response with status 200; later checks in Quote or Arrival are not caught
            // here.
            throw new Failure(200, "invalid_response", false);
        }
    }

    private static String clean(String text) {
        StringBuilder out = new StringBuilder();
        // Drops control characters instead of rejecting the text, and stops once 600 characters
        // are kept.
        for (int index = 0; index < text.length() && out.length() < 600; index++) {
            char value = text.charAt(index);
            if (!Character.isISOControl(value)) out.append(value);
        }
        // A reason made only of control characters still yields a nonempty code.
        return out.length() == 0 ? "refused" : out.toString();
    }

    private static boolean bool(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        // A missing key or a string such as "true" fails, since there is no default.
        AccountProtocol.require(value instanceof Boolean);
        return (Boolean) value;
    }

    /** A server-authored line: bounded, printable, nonblank. */
    private static String label(Object raw) throws IOException {
        // Unlike clean, this rejects the whole reply instead of stripping bad characters, and it
        // tests control characters per code point.
        AccountProtocol.require(raw instanceof String value
                && !value.trim().isEmpty() && value.length() <= 600
                && value.codePoints().noneMatch(Character::isISOControl));
        return (String) raw;
    }

    private static List<String> labels(Object raw, int maximum) throws IOException {
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> list)
            for (Object value : list)
                if (out.size() < maximum) out.add(label(value));
        return Collections.unmodifiableList(out);
    }

    static final class Quote {
        final String profile;
        final AccountProtocol.Region region;
        final String display;
        final String port;
        final boolean atPort;
        final String blocked;
        final Head source;
        final List<Destination> destinations;

        Quote(String profile, Map<String, Object> data) throws IOException {
            AccountProtocol.require("quote".equals(data.get("state")));
            this.profile = profile;
            region = AccountProtocol.Region.read(AccountJson.string(data, "region"));
            AccountProtocol.require(region.test());
            display = label(data.get("display"));
            port = label(data.get("port"));
            atPort = bool(data, "at_port");
            blocked = data.get("blocked") instanceof String
                    ? label(data.get("blocked")) : null;
            // The blocked key must be present: null means nothing blocks boarding and a string is
            // the reason. Any other type fails, because blocked stays null while the raw value
            // does not.
            AccountProtocol.require(data.containsKey("blocked")
                    && (data.get("blocked") == null || blocked != null));
            source = Head.read(data.get("source"));
            AccountProtocol.require(source != null
                    && data.get("destinations") instanceof List<?>);
            List<Destination> built = new ArrayList<>();
            for (Object value : (List<?>) data.get("destinations")) {
                Destination leg = new Destination(AccountJson.object(value));
                // A leg back to the current region, or a ninth leg, rejects the whole quote
                // instead of being dropped.
                AccountProtocol.require(leg.region != region && built.size() < 8);
                built.add(leg);
            }
            destinations = Collections.unmodifiableList(built);
        }

        // True when a leg can actually be confirmed from where the save stands.
        boolean boardable(Destination leg) {
            return atPort && blocked == null && leg.canTravel;
        }
    }

    static final class Destination {
        final AccountProtocol.Region region;
        final String display;
        final String port;
        final boolean firstVisit;
        final boolean canTravel;
        final Head head;
        final String refusal;
        final Plan plan;

        Destination(Map<String, Object> data) throws IOException {
            region = AccountProtocol.Region.read(AccountJson.string(data, "region"));
            AccountProtocol.require(region.test());
            display = label(data.get("display"));
            port = label(data.get("port"));
            firstVisit = bool(data, "first_visit");
            canTravel = bool(data, "can_travel");
            head = Head.read(data.get("head"));
            // A first visit is exactly the case with no head, so travel can rely on head being
            // null then and set otherwise.
            AccountProtocol.require(firstVisit == (head == null));
            // A refusal or plan of the wrong type is dropped without error, unlike the required
            // fields above.
            refusal = data.get("refusal") instanceof String
                    ? label(data.get("refusal")) : null;
            plan = data.get("plan") instanceof Map
                    ? new Plan(AccountJson.object(data.get("plan"))) : null;
        }
    }

    static final class Head {
        final long revision;
        final String digest;

        Head(long revision, String digest) throws IOException {
            // Rejects a revision of 0 or below and any digest that is not 64 hex characters.
            AccountProtocol.require(revision > 0 && ServiceSaveProtocol.isHex(digest, 64));
            this.revision = revision;
            this.digest = digest;
        }

        static Head read(Object raw) throws IOException {
            if (raw == null) return null;
            Map<String, Object> value = AccountJson.object(raw);
            return new Head(AccountJson.integer(value, "revision", false),
                    AccountJson.string(value, "digest"));
        }

        /**
         * Builds the same revision and digest pair that read accepts, and travel sends it back to
         * the server.
         */
        Map<String, Object> value() {
            return AccountProtocol.map("revision", revision, "digest", digest);
        }
    }

    /** What the trip carries over and what stays behind. */
    static final class Plan {
        final List<Pokemon> pokemon = new ArrayList<>();
        final List<Item> carried = new ArrayList<>();
        final List<Item> stay = new ArrayList<>();
        final long money;
        final String pc;
        final String pokedex;

        Plan(Map<String, Object> data) throws IOException {
            // Each list keeps its first entries up to a cap, 6 party members and 128 items on each
            // side, and skips the rest; a missing section leaves its list empty.
            Object party = data.get("pokemon");
            if (party instanceof List<?> list)
                for (Object value : list)
                    if (pokemon.size() < 6)
                        pokemon.add(new Pokemon(AccountJson.object(value)));
            Object items = data.get("items");
            if (items instanceof Map<?, ?>) {
                Map<String, Object> map = AccountJson.object(items);
                if (map.get("carried") instanceof List<?> list)
                    for (Object value : list)
                        if (carried.size() < 128)
                            carried.add(new Item(AccountJson.object(value), "arrives_as"));
                if (map.get("stay") instanceof List<?> list)
                    for (Object value : list)
                        if (stay.size() < 128)
                            stay.add(new Item(AccountJson.object(value), "reason"));
            }
            // Money that is missing or not a Long reads as 0.
            money = data.get("money") instanceof Long value ? value : 0;
            pc = data.get("pc") instanceof String ? label(data.get("pc")) : null;
            pokedex = data.get("pokedex") instanceof String
                    ? label(data.get("pokedex")) : null;
        }
    }

    static final class Pokemon {
        final String species;
        final String arrivesAs;
        final long level;
        final boolean egg;
        final boolean shiny;
        final List<String> notes;

        Pokemon(Map<String, Object> data) throws IOException {
            species = label(data.get("species"));
            // Without arrives_as, the entry arrives unchanged, so its species is reused.
            arrivesAs = data.get("arrives_as") instanceof String
                    ? label(data.get("arrives_as")) : species;
            level = data.get("level") instanceof Long value ? value : 0;
            // Only a literal true sets these flags, and a missing or non-boolean value reads as
            // false.
            egg = Boolean.TRUE.equals(data.get("egg"));
            shiny = Boolean.TRUE.equals(data.get("shiny"));
            notes = labels(data.get("notes"), 32);
        }
    }

    static final class Item {
        final String item;
        final long quantity;
        final String detail;

        Item(Map<String, Object> data, String detailKey) throws IOException {
            item = label(data.get("item"));
            quantity = data.get("quantity") instanceof Long value ? value : 0;
            detail = data.get(detailKey) instanceof String
                    ? label(data.get(detailKey)) : null;
        }

        String line() {
            // For item "Rope" with quantity 3 this gives "Rope ×3", and a missing quantity shows
            // ×0.
            return item + " \u00d7" + quantity;
        }
    }

    static final class Arrival {
        final AccountProtocol.Region region;
        final long regionRevision;
        final boolean firstVisit;

        Arrival(Map<String, Object> data) throws IOException {
            // Both travel and status replies are read here, and each must report the arrived
            // state.
            AccountProtocol.require("arrived".equals(data.get("state")));
            region = AccountProtocol.Region.read(AccountJson.string(data, "region"));
            // A required integer, and the check below demands more than 1, so even a first arrival
            // reports at least 2.
            regionRevision = AccountJson.integer(data, "region_revision", false);
            firstVisit = bool(data, "first_visit");
            // An arrival must advance the region revision and carry a receipt.
            AccountProtocol.require(regionRevision > 1 && data.get("receipt") instanceof Map);
        }
    }

    // Thrown with `refused == true` when the server rejected the action
    // deliberately: the server's error text is the reason, addressed to
    // the trainer. Every other code is a transport or server fault and
    // maps through the code below into a fixed sentence.
    static final class Failure extends IOException {
        /**
         * Holds the HTTP status, or 0 when no reply was read: busy, network, timed_out or a
         * transport invalid_response.
         */
        final int status;
        final String code;
        final boolean refused;

        Failure(int status, String code, boolean refused) {
            // The exception text is fixed, so the trainer-facing sentence comes only from
            // message() and not from getMessage().
            super("Region ferry request failed.");
            this.status = status;
            this.code = code;
            this.refused = refused;
        }

        /**
         * Refused failures show the server's cleaned reason, while all others map by code, and an
         * unknown code such as http_503 gets the generic sentence with the code in brackets.
         */
        String message() {
            if (refused) return code;
            return switch (code) {
                case "reach_region_ferry" -> "Board at your region's harbor: "
                        + "stand next to the ferry attendant and save first.";
                case "save_changed_requote", "destination_changed_requote"
                        -> "Your save changed. Open the ferry again.";
                case "trade_recovery_required" -> "Finish your trade first.";
                case "battle_in_progress" -> "Finish your battle first.";
                case "fresh_save_required"
                        -> "The new region could not be prepared. Try again.";
                case "credential_rejected" -> "Sign in again to take the ferry.";
                // Send creates both with status 0, before any HTTP status exists.
                case "network", "timed_out"
                        -> "The ferry office could not be reached. Check your connection and try again.";
                case "invalid_response", "invalid_request"
                        -> "The ferry is not available right now.";
                default -> "The ferry is not available right now (" + code + ").";
            };
        }
    }
}
