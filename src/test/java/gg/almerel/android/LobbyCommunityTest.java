/*
 * Checks that LobbyCommunity reads a community reply map into typed fields and raises IOException
 * for malformed replies. reply builds a consistent reply. Its total of 3 splits into 2 normal and
 * 1 nuzlocke, both overall and for Kanto. It also lists two players and gives activity for three
 * regions. Each bad case is a fresh reply with a single change.
 */
package gg.almerel.android;

import static gg.almerel.android.AccountProtocol.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class LobbyCommunityTest {
    /**
     * Activity for one region, with empty boards, four characters, and online left null.
     */
    private static Map<String, Object> area(String region) {
        return map("region", region, "online", null, "characters", 4L, "collectors_available", false,
                "collectors", new ArrayList<>(), "explorers", new ArrayList<>(), "badge_leaders", new ArrayList<>());
    }

    private static Map<String, Object> reply() {
        return map("state", "community", "available", true, "generated_at", 1_700_000_000L,
                "total", 3L, "normal", 2L, "nuzlocke", 1L, "complete", false,
                "regions", new ArrayList<>(Arrays.asList(map("region", "kanto", "total", 3L, "normal", 2L, "nuzlocke", 1L))),
                "players", new ArrayList<>(Arrays.asList(map("username", "Ash", "region", "kanto", "nuzlocke", true),
                        map("username", "Misty", "region", "kanto", "nuzlocke", false))),
                "world_activity", map("generated_at", 1_700_000_000L,
                        "regions", Arrays.asList(area("kanto"), area("johto"), area("hoenn"))));
    }

    @Test
    public void readsAGoodReply() throws IOException {
        LobbyCommunity community = new LobbyCommunity(reply());
        assertEquals(1_700_000_000L, community.generatedAt);
        assertEquals(3L, community.total);
        assertFalse(community.complete);
        assertEquals(AccountProtocol.Region.KANTO, community.regions.get(0).region);
        assertEquals(1L, community.regions.get(0).nuzlocke);
        assertEquals("Misty", community.players.get(1).username);
        assertEquals(true, community.players.get(0).nuzlocke);
        assertEquals(3, community.activity.regions.size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void refusesAMalformedReply() {
        List<Map<String, Object>> bad = new ArrayList<>();
        // Builds one reply for each required key, each with only that key removed.
        for (String key : new String[] { "state", "available", "total", "regions", "world_activity" }) {
            Map<String, Object> missing = reply(); missing.remove(key); bad.add(missing);
        }
        // complete is set to true while the reply lists two players against a total of 3.
        Map<String, Object> claimsComplete = reply(); claimsComplete.put("complete", true); bad.add(claimsComplete);
        // With normal at 3 and nuzlocke at 1, the split no longer adds up to the total of 3.
        Map<String, Object> badSum = reply(); badSum.put("normal", 3L); bad.add(badSum);
        // Adds a second Kanto entry, so the region appears twice, even though its counts are zero.
        Map<String, Object> twice = reply(); ((List<Object>) twice.get("regions")).add(map("region", "kanto",
                "total", 0L, "normal", 0L, "nuzlocke", 0L)); bad.add(twice);
        // The first player's username becomes -x.
        Map<String, Object> badName = reply();
        ((Map<String, Object>) ((List<Object>) badName.get("players")).get(0)).put("username", "-x"); bad.add(badName);
        for (Map<String, Object> reply : bad) {
            // Each reply is parsed from a copy; any reply that parses fails the test and is named
            // in the message.
            try { new LobbyCommunity(new LinkedHashMap<>(reply)); fail("accepted " + reply); }
            catch (IOException expected) { }
        }
    }
}
