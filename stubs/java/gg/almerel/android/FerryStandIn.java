package gg.almerel.android;

/*
 * Stand-in for the game server's ferry services, which are not part of this project and are not
 * rebuilt; ServerStandIn routes to it. It answers the account endpoint's ferry_capabilities, the
 * ferry (/kolo/v2/ferry: source registration, departure and destination actions) and the region
 * ferry (/kolo/v2/region-ferry) from journeys it keeps in memory. Each reply echoes the envelope
 * the client checks; digests are SHA-256 over the client's canonical JSON. A journey moves its
 * character, whose profile reads travel_pending until it arrives or is cancelled; an arrival or a
 * region-ferry trip moves the character to the destination and raises its region revision.
 */

import static gg.almerel.android.ServerStandIn.map;
import static gg.almerel.android.ServerStandIn.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FerryStandIn {
    private static final String POLICY = "gen3-ferry-v1";

    private final ServerStandIn server;
    /** Accounts whose capabilities announce the replacement regions' catalogue. */
    final Set<String> catalog = new HashSet<>();
    /** Journeys by transfer, and by profile the one not yet arrived or cancelled. */
    private final Map<String, Journey> journeys = new HashMap<>();
    private final Map<String, Journey> pending = new HashMap<>();
    /** Quoted intents by their digest. */
    private final Map<String, Map<String, Object>> quotes = new HashMap<>();
    /** Region-ferry trips by operation, and each character's saves (receipt, image) in the regions it left. */
    private final Map<String, Map<String, Object>> trips = new HashMap<>();
    private final Map<String, Map<AccountProtocol.Region, Object[]>> visited = new HashMap<>();

    private static final class Journey {
        final String transfer, account, profile, begin;
        final Map<String, Object> intent;
        final byte[] source;
        String state = "pending", phase, cancel;
        Map<String, Object> stage, arrival;
        byte[] candidate;
        Journey(String transfer, String account, String profile, String begin, Map<String, Object> intent,
                byte[] source) {
            this.transfer = transfer; this.account = account; this.profile = profile; this.begin = begin;
            this.intent = intent; this.source = source;
            phase = intent.get("target") == null ? "awaiting_initialization" : "awaiting_arrival_validation";
        }
    }

    FerryStandIn(ServerStandIn server) { this.server = server; }

    Map<String, Object> capabilities() {
        Map<String, Object> regions = new LinkedHashMap<>();
        for (AccountProtocol.Region region : AccountProtocol.Region.values()) regions.put(region.wire, region.rom);
        return map("state", "ferry_capabilities", "mode", "enabled", "regions", regions);
    }

    /** A pending journey shows on the profile. */
    void travel(ServerStandIn.Character c, Map<String, Object> profile) {
        Journey journey = pending.get(c.id);
        if (journey == null) return;
        profile.put("state", "travel_pending");
        profile.put("resume_mode", "ferry_recovery");
        profile.put("travel", map("transfer", journey.transfer, "destination", journey.intent.get("destination"),
                "phase", journey.phase.equals("awaiting_initialization") ? journey.phase : "awaiting_arrival_validation"));
    }

    /** Data step: a begun journey of a saved character. */
    String journey(ServerStandIn.Character c, AccountProtocol.Region destination) throws IOException {
        Journey journey = begin(c, intent(c, destination), server.hex(16));
        return journey.transfer;
    }

    // ---------------------------------------------------------------- heads and images

    /** The head of the character's save, as the ferry names it; the save service holds it. */
    Map<String, Object> head(ServerStandIn.Character c) throws IOException {
        return head(server.saves.head(c));
    }

    private static Map<String, Object> head(Map<String, Object> receipt) throws IOException {
        if (receipt == null) throw new ServerStandIn.Refusal(409, "fresh_save_required");
        Map<String, Object> head = new LinkedHashMap<>();
        for (String key : new String[] {"rom", "campaign", "lineage", "revision", "counter", "digest"})
            head.put(key, receipt.get(key));
        return head;
    }

    private Map<String, Object> intent(ServerStandIn.Character c, AccountProtocol.Region destination)
            throws IOException {
        if (destination == c.region) throw new ServerStandIn.Refusal(409, "same_region");
        Object[] save = visited(c, destination);
        Map<String, Object> target = save == null ? null : head(ServerStandIn.Json.object(save[0]));
        return map("profile", c.id, "source_region", c.region.wire, "destination", destination.wire,
                "region_revision", c.regionRevision, "source", head(c), "target", target, "policy", POLICY);
    }

    private Journey begin(ServerStandIn.Character c, Map<String, Object> intent, String operation)
            throws IOException {
        Journey journey = new Journey(server.hex(16), c.account, c.id, operation, intent, server.saves.image(c));
        // A return continues from the save the character left in the destination.
        Object[] save = visited(c, ServerStandIn.region((String) intent.get("destination")));
        if (intent.get("target") != null && save != null) journey.candidate = (byte[]) save[1];
        journeys.put(journey.transfer, journey);
        pending.put(c.id, journey);
        return journey;
    }

    static String digest(Object value) throws IOException {
        return FerryDepartureProtocol.digest(value instanceof byte[] bytes ? bytes
                : FerryDepartureProtocol.canonical(value));
    }

    // ---------------------------------------------------------------- /kolo/v2/ferry

    Map<String, Object> ferry(Map<String, Object> request, ServerStandIn.Account account) throws Exception {
        if (ServerStandIn.number(request, "schema") != 1 || !account.id.equals(request.get("account")))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        ServerStandIn.Character c = server.owned(account, request);
        String action = text(request, "action");
        Object result;
        switch (action) {
            case "register_identity": result = map("state", "registered"); break;
            case "register_pc": result = map("profile", c.id, "revision", 1, "digest", digest(new byte[0]),
                    "capacity", 420, "occupied", 0, "projection", request.get("expected"),
                    "region_revision", c.regionRevision); break;
            case "quote": {
                Map<String, Object> intent = intent(c, ServerStandIn.region(text(request, "destination")));
                quotes.put(digest(intent), intent);
                result = map("intent", intent, "intent_digest", digest(intent), "plan", map("fare", 0,
                        "shared_pc", map("revision", 1, "digest", digest(new byte[0]))));
                break;
            }
            case "begin": {
                String operation = text(request, "operation");
                Journey journey = byOperation(operation);
                if (journey == null) {
                    Map<String, Object> intent = quotes.remove(digest(request.get("intent")));
                    if (intent == null || !intent.equals(request.get("intent")) || !intent.equals(intent(c,
                            ServerStandIn.region(String.valueOf(intent.get("destination"))))))
                        throw new ServerStandIn.Refusal(409, "save_changed_requote");
                    journey = begin(c, intent, operation);
                }
                result = "cancelled".equals(journey.state) ? cancelled(journey) : map("kind", "begin",
                        "operation", operation, "transfer", journey.transfer, "state", "pending",
                        "phase", journey.phase);
                break;
            }
            case "cancel": {
                Journey journey = byOperation(text(request, "target_operation"));
                if (journey == null || !digest(journey.intent).equals(request.get("intent_digest")))
                    throw new ServerStandIn.Refusal(404, "transfer_unavailable");
                if (journey.arrival != null) throw new ServerStandIn.Refusal(409, "transfer_arrived");
                if (journey.cancel == null) {
                    journey.cancel = text(request, "operation");
                    journey.state = journey.phase = "cancelled";
                    pending.remove(journey.profile);
                }
                result = cancelled(journey);
                break;
            }
            case "status": {
                Map<String, Object> selector = ServerStandIn.Json.object(request.get("selector"));
                Journey journey = selector.containsKey("operation") ? byOperation(text(selector, "operation"))
                        : journeys.get(text(selector, "transfer"));
                if (journey == null || !journey.profile.equals(c.id))
                    throw new ServerStandIn.Refusal(404, "transfer_unavailable");
                result = selector.containsKey("operation") && journey.cancel != null ? cancelled(journey)
                        : status(journey);
                break;
            }
            default: result = destination(action, request, c);
        }
        return map("schema", 1, "account", account.id, "profile", c.id, "action", action,
                "nonce", request.get("nonce"), "result", result);
    }

    private Journey byOperation(String operation) {
        for (Journey journey : journeys.values()) if (journey.begin.equals(operation)) return journey;
        return null;
    }

    private static Map<String, Object> cancelled(Journey journey) {
        return map("kind", "cancel", "operation", journey.cancel, "transfer", journey.transfer,
                "target_operation", journey.begin, "state", "cancelled");
    }

    private static Object status(Journey journey) {
        if (journey.arrival != null) return journey.arrival;
        Map<String, Object> out = map("transfer", journey.transfer, "state", journey.state,
                "source_region", journey.intent.get("source_region"), "destination", journey.intent.get("destination"),
                "region_revision", journey.intent.get("region_revision"), "phase", journey.phase,
                "fare", 0, "arrival_available", false);
        if (journey.stage != null && journey.cancel == null) out.put("initialization", journey.stage);
        return out;
    }

    /** The destination's actions on a transfer. */
    private Object destination(String action, Map<String, Object> request, ServerStandIn.Character c)
            throws Exception {
        Journey journey = journeys.get(text(request, "transfer"));
        if (journey == null || !journey.profile.equals(c.id)) throw new ServerStandIn.Refusal(404, "transfer_unavailable");
        switch (action) {
            case "context":
                return map("transfer", journey.transfer, "begin_operation", journey.begin, "intent", journey.intent,
                        "intent_digest", digest(journey.intent), "candidate_digest", journey.intent.get("target") == null
                                ? null : digest(journey.candidate),
                        "native_identity_digest", digest(map("account", journey.account, "profile", journey.profile)));
            case "download": {
                byte[] image = "source".equals(request.get("kind")) ? journey.source
                        : "candidate".equals(request.get("kind")) ? journey.candidate : null;
                if (image == null || !digest(image).equals(request.get("digest")))
                    throw new ServerStandIn.Refusal(404, "image_unavailable");
                return image(journey, image);
            }
            case "stage": {
                if (journey.cancel != null || !"awaiting_initialization".equals(journey.phase))
                    throw new ServerStandIn.Refusal(409, "stage_refused");
                byte[] image = Base64.getDecoder().decode(text(request, "image"));
                journey.candidate = image;
                journey.phase = "awaiting_verified_native_intro";
                journey.stage = map("kind", "initialization", "operation", text(request, "operation"),
                        "transfer", journey.transfer, "sequence", 1, "digest", digest(image),
                        "phase", journey.phase, "policy", POLICY, "counter", 1, "starter_species", null,
                        "starter_story_markers", false, "native_execution_verified", false,
                        "arrival_available", false);
                return journey.stage;
            }
            case "first_candidate": {
                if (journey.stage == null || !journey.stage.get("operation").equals(request.get("initialization_operation")))
                    throw new ServerStandIn.Refusal(409, "stage_missing");
                return image(journey, journey.candidate);
            }
            case "arrive": {
                if (journey.arrival != null) return journey.arrival;
                if (journey.cancel != null) throw new ServerStandIn.Refusal(409, "transfer_cancelled");
                byte[] image = Base64.getDecoder().decode(text(request, "image"));
                arrive(journey, c, text(request, "operation"), image, request.get("initialization"));
                return journey.arrival;
            }
            default: throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
    }

    private static Map<String, Object> image(Journey journey, byte[] image) throws IOException {
        return map("transfer", journey.transfer, "digest", digest(image),
                "image", Base64.getEncoder().encodeToString(image));
    }

    /** The character arrives: it moves to the destination with the uploaded save. */
    private void arrive(Journey journey, ServerStandIn.Character c, String operation, byte[] image,
                        Object initialization) throws IOException {
        AccountProtocol.Region destination = ServerStandIn.region(String.valueOf(journey.intent.get("destination")));
        leave(c);
        @SuppressWarnings("unchecked") Map<String, Object> target = (Map<String, Object>) journey.intent.get("target");
        String campaign = target == null ? server.hex(16) : (String) target.get("campaign");
        long revision = target == null ? 1 : (Long) target.get("revision");
        String counter = SaveStandIn.stamped(image, 8), lineage = SaveStandIn.stamped(image, 12);
        if (counter == null) throw new ServerStandIn.Refusal(400, "invalid_request");
        Map<String, Object> scope = map("account", c.account, "player", c.id, "rom", destination.rom,
                "campaign", campaign, "lineage", lineage);
        Map<String, Object> baseline = target == null ? map("scope", scope, "transaction", server.hex(16),
                "purpose", "enrollment", "trade", null, "base_revision", 0, "base_digest", null, "revision", 1,
                "digest", digest(journey.candidate), "counter", Long.parseLong(SaveStandIn.stamped(journey.candidate, 8), 16)) : null;
        String base = target == null ? digest(journey.candidate) : (String) target.get("digest");
        Map<String, Object> receipt = map("scope", scope, "transaction", operation, "purpose", "ferry-arrival",
                "trade", null, "base_revision", revision, "base_digest", base, "revision", revision + 1,
                "digest", digest(image), "counter", Long.parseLong(counter, 16));
        journey.arrival = map("kind", "arrival", "operation", operation, "transfer", journey.transfer,
                "state", "arrived", "profile", c.id, "region", destination.wire,
                "region_revision", c.regionRevision + 1, "fare", 0, "receipt", receipt);
        if (baseline != null) {
            journey.arrival.put("initialization", initialization);
            journey.arrival.put("baseline", baseline);
        }
        journey.state = "arrived";
        pending.remove(c.id);
        c.region = destination;
        c.regionRevision++;
        c.campaign = campaign;
        c.revision = revision + 1;
        c.counter = Long.parseLong(counter, 16);
        Map<String, Object> flat = new LinkedHashMap<>(receipt);
        flat.remove("scope");
        flat.putAll(scope);
        server.saves.arrived(c, image, flat);
    }

    /** The character leaves its region: its save there, and its badges, are kept for a return. */
    private void leave(ServerStandIn.Character c) {
        visited.computeIfAbsent(c.id, id -> new HashMap<>()).put(c.region,
                new Object[] {server.saves.head(c), server.saves.image(c), c.badges});
    }

    /** The character's save receipt, image and badges in a region it left, or null. */
    Object[] visited(ServerStandIn.Character c, AccountProtocol.Region region) {
        return visited.getOrDefault(c.id, Map.of()).get(region);
    }

    // ---------------------------------------------------------------- /kolo/v2/region-ferry

    Map<String, Object> regionFerry(Map<String, Object> request, ServerStandIn.Account account) throws Exception {
        if (ServerStandIn.number(request, "schema") != 1) throw new ServerStandIn.Refusal(400, "invalid_request");
        ServerStandIn.Character c = server.owned(account, request);
        String action = text(request, "action");
        if (!c.region.test() || !catalog.contains(account.id))
            throw new ServerStandIn.Refusal(409, "reach_region_ferry");
        Map<String, Object> result;
        switch (action) {
            case "quote": {
                List<Object> destinations = new ArrayList<>();
                for (AccountProtocol.Region region : AccountProtocol.Region.replacements()) {
                    if (region == c.region) continue;
                    Object[] save = visited(c, region);
                    destinations.add(map("region", region.wire, "display", region.title, "port", port(region),
                            "first_visit", save == null, "can_travel", true,
                            "head", save == null ? null : source(ServerStandIn.Json.object(save[0]))));
                }
                result = map("state", "quote", "region", c.region.wire, "display", c.region.title,
                        "port", port(c.region), "at_port", true, "blocked", null, "source", source(server.saves.head(c)),
                        "destinations", destinations);
                break;
            }
            case "travel": {
                String operation = text(request, "operation");
                result = trips.get(operation);
                if (result != null) break;
                AccountProtocol.Region destination = ServerStandIn.region(text(request, "destination"));
                Object[] save = visited(c, destination);
                if (!destination.test() || destination == c.region) throw new ServerStandIn.Refusal(409, "destination_changed_requote");
                if (!source(server.saves.head(c)).equals(request.get("source"))) throw new ServerStandIn.Refusal(409, "save_changed_requote");
                if ((save == null) != (request.get("fresh") != null)) throw new ServerStandIn.Refusal(409, "fresh_save_required");
                leave(c);
                c.region = destination;
                c.regionRevision++;
                Map<String, Object> receipt;
                byte[] image;
                if (save == null) {
                    image = Base64.getDecoder().decode(text(request, "fresh"));
                    c.campaign = server.hex(16);
                    String counter = SaveStandIn.stamped(image, 8), lineage = SaveStandIn.stamped(image, 12);
                    receipt = map("account", c.account, "player", c.id, "rom", destination.rom, "campaign", c.campaign,
                            "lineage", lineage == null ? "00000000" : lineage, "revision", 1L, "digest", digest(image),
                            "counter", counter == null ? 0L : Long.parseLong(counter, 16), "transaction", operation,
                            "purpose", "enrollment", "trade", null, "base_revision", 0L, "base_digest", null);
                } else {
                    receipt = ServerStandIn.Json.object(save[0]);
                    image = (byte[]) save[1];
                    c.campaign = (String) receipt.get("campaign");
                }
                c.revision = (Long) receipt.get("revision");
                c.counter = (Long) receipt.get("counter");
                server.saves.arrived(c, image, receipt);
                result = map("state", "arrived", "region", destination.wire, "region_revision", c.regionRevision,
                        "first_visit", save == null, "receipt", receipt);
                trips.put(operation, result);
                break;
            }
            case "status":
                result = trips.get(text(request, "operation"));
                if (result == null) throw new ServerStandIn.Refusal(404, "trip_unknown");
                break;
            default: throw new ServerStandIn.Refusal(400, "unsupported_action");
        }
        return map("schema", 1, "action", action, "profile", c.id, "result", result);
    }

    private static Map<String, Object> source(Map<String, Object> receipt) throws IOException {
        if (receipt == null) throw new ServerStandIn.Refusal(409, "fresh_save_required");
        return map("revision", receipt.get("revision"), "digest", receipt.get("digest"));
    }

    private static String port(AccountProtocol.Region region) {
        return region.title + " Harbor";
    }
}
