package gg.almerel.android;

/*
 * Stand-in for the game server's trade ledger (POST /kolo/v3/trade), which is not part of this
 * project and is not rebuilt. It gives the idle answers that joining and ordinary play wait for:
 * no trade work, no open trade preparation (SocialExchangeStandIn answers that no exchange is
 * pending). ServerStandIn routes to it with the playing character.
 */

import java.util.Map;

final class ExchangeStandIn {
    private ExchangeStandIn() {}

    /** The body is the trade descriptor (the native trade wire's canonical JSON). */
    static Map<String, Object> trade(Map<String, Object> descriptor, ServerStandIn.Character c) throws Exception {
        Object kind = descriptor.get("kind");
        if ("work".equals(kind)) return ServerStandIn.map("state", "idle", "work", null);
        if ("preparation".equals(kind)) return ServerStandIn.map("state", "idle", "preparation", null);
        throw new ServerStandIn.Refusal(404, "not_found");
    }
}
