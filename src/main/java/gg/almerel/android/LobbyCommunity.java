package gg.almerel.android;

import static gg.almerel.android.AccountJson.integer;
import static gg.almerel.android.AccountJson.object;
import static gg.almerel.android.AccountJson.string;
import static gg.almerel.android.AccountProtocol.require;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lobby's community snapshot from the account "community" reply. Every field is checked the
 * way AccountProtocol checks its replies, and any failed check throws AccountProtocol.invalid().
 */
final class LobbyCommunity {
    /** The panel names at most the first 100 online players. */
    private static final int MAX_PLAYERS = 100;

    static final class RegionCount {
        final AccountProtocol.Region region; final long total, normal, nuzlocke;
        RegionCount(Map<String, Object> v) throws IOException {
            region = AccountProtocol.Region.read(string(v, "region"));
            total = count(v, "total"); normal = count(v, "normal"); nuzlocke = count(v, "nuzlocke");
            require(total == normal + nuzlocke);
        }
    }

    static final class Player {
        final String username; final AccountProtocol.Region region; final boolean nuzlocke;
        Player(Map<String, Object> v) throws IOException {
            username = string(v, "username");
            region = AccountProtocol.Region.read(string(v, "region"));
            require(AccountProtocol.displayName(username) && v.get("nuzlocke") instanceof Boolean);
            nuzlocke = (Boolean) v.get("nuzlocke");
        }
    }

    final boolean available, complete;
    /** Epoch seconds; 0 means the server has no snapshot yet. */
    final long generatedAt, total, normal, nuzlocke;
    final List<RegionCount> regions;
    final List<Player> players;
    final AccountProtocol.WorldActivity activity;

    LobbyCommunity(Map<String, Object> v) throws IOException {
        require("community".equals(string(v, "state"))
                && v.get("available") instanceof Boolean && v.get("complete") instanceof Boolean
                && v.get("regions") instanceof List && v.get("players") instanceof List);
        available = (Boolean) v.get("available");
        complete = (Boolean) v.get("complete");
        generatedAt = integer(v, "generated_at", false);
        total = count(v, "total"); normal = count(v, "normal"); nuzlocke = count(v, "nuzlocke");
        require(generatedAt >= 0 && total == normal + nuzlocke);
        // One entry per region at most. A region left out counts as 0 online.
        List<RegionCount> counts = new ArrayList<>(); Set<AccountProtocol.Region> seen = new HashSet<>();
        for (Object value : (List<?>) v.get("regions")) {
            RegionCount count = new RegionCount(object(value)); require(seen.add(count.region)); counts.add(count);
        }
        regions = Collections.unmodifiableList(counts);
        List<?> listed = (List<?>) v.get("players");
        // The list is complete exactly when it names every online player.
        require(listed.size() <= MAX_PLAYERS && listed.size() <= total && complete == (listed.size() == total));
        List<Player> out = new ArrayList<>();
        for (Object value : listed) out.add(new Player(object(value)));
        players = Collections.unmodifiableList(out);
        // Activity is required even when live presence is unavailable: the rankings and stats
        // tabs read it from every snapshot.
        activity = new AccountProtocol.WorldActivity(object(v.get("world_activity")));
    }

    /** Online counts are capped at Integer.MAX_VALUE, as in WorldActivity.Area. */
    private static long count(Map<String, Object> v, String key) throws IOException {
        long value = integer(v, key, false); require(value >= 0 && value <= Integer.MAX_VALUE); return value;
    }
}
