package gg.almerel.android;

/*
 * Stand-in for the game server's social-exchange service (POST /kolo/v1/social-exchange) and
 * trade ledger (POST /kolo/v3/trade), which are not part of this project and are not rebuilt.
 * It gives the idle answers that joining and ordinary play wait for: no exchange pending, no
 * trade work, no open trade preparation. ServerStandIn routes to it with the playing character.
 */

import java.util.List;
import java.util.Map;

final class ExchangeStandIn {
    private ExchangeStandIn() {}

    /** {schema, action, profile} echoed, with the result: `work` finds no exchange. */
    static Map<String, Object> social(Map<String, Object> request, ServerStandIn.Character c) throws Exception {
        if (!Long.valueOf(1).equals(request.get("schema")) || !c.id.equals(request.get("profile")))
            throw new ServerStandIn.Refusal(400, "invalid_request");
        if (!"work".equals(request.get("action"))) throw new ServerStandIn.Refusal(404, "exchange_unavailable");
        return ServerStandIn.map("schema", 1L, "action", "work", "profile", c.id,
                "result", ServerStandIn.map("exchanges", List.of()));
    }

    /** The body is the trade descriptor (the native trade wire's canonical JSON). */
    static Map<String, Object> trade(Map<String, Object> descriptor, ServerStandIn.Character c) throws Exception {
        Object kind = descriptor.get("kind");
        if ("work".equals(kind)) return ServerStandIn.map("state", "idle", "work", null);
        if ("preparation".equals(kind)) return ServerStandIn.map("state", "idle", "preparation", null);
        throw new ServerStandIn.Refusal(404, "not_found");
    }
}
