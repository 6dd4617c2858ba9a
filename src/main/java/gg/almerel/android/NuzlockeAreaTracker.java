/*
 * Parses a nuzlocke state body into a read-only list of areas and formats each area for display.
 * The constructor checks the state tag, profile and rom, allows at most 8192 rows and rejects any
 * repeated rom-and-key pair; each Area checks its own row. title turns a key into a place name
 * using the region whose rom matches, and detail builds a label from the status and the optional
 * species.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NuzlockeAreaTracker {
    final List<Area> areas;

    NuzlockeAreaTracker(byte[] body, String profile, String rom) throws IOException {
        Map<String, Object> root = AccountJson.object(AccountJson.parseNuzlockePump(body));
        AccountProtocol.require("nuzlocke_state".equals(root.get("state"))
                && profile.equals(root.get("profile"))
                && rom.equals(root.get("rom")));
        Object values = root.get("areas");
        AccountProtocol.require(values instanceof List && ((List<?>) values).size() <= 8192);
        List<Area> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object value : (List<?>) values) {
            Area area = new Area(value);
            // Duplicates are keyed by rom and key together, so the same key can appear under
            // different roms.
            AccountProtocol.require(seen.add(area.rom + ":" + area.key));
            result.add(area);
        }
        areas = Collections.unmodifiableList(result);
    }

    static final class Area {
        final String rom, key, status;
        final Long species;

        Area(Object value) throws IOException {
            Map<String, Object> row = AccountJson.object(value);
            rom = AccountJson.string(row, "rom");
            key = AccountJson.string(row, "area_key");
            AccountProtocol.require(rom.matches("[0-9a-f]{40}")
                    && key.matches("(?:area:[0-9]{1,5}|static:[A-Za-z0-9_.:-]{1,100})"));
            String supplied = row.containsKey("status")
                    ? AccountJson.nullableString(row, "status") : null;
            AccountProtocol.require(supplied == null || Arrays.asList(
                    "active", "caught", "fled", "defeated", "interrupted").contains(supplied));
            status = supplied == null ? "used" : supplied;
            Object number = row.get("species");
            // A species must be absent, null, or a Long from 1 to 65535.
            AccountProtocol.require(number == null
                    || number instanceof Long
                    && ((Long) number) > 0 && ((Long) number) <= 65535);
            species = (Long) number;
        }
        String title() {
            AccountProtocol.Region found = null;
            for (AccountProtocol.Region region : AccountProtocol.Region.values()) {
                // If several regions share this rom, the last one found is kept.
                if (region.rom.equals(rom)) found = region;
            }
            // substring(7) strips "static:" and substring(5) strips "area:".
            String title = key.startsWith("static:") ? "Static encounter · " + key.substring(7)
                    : "Area " + key.substring(5);
            if (key.startsWith("area:")) {
                // The key pattern allows at most five digits, so parseInt cannot overflow.
                int id = Integer.parseInt(key.substring(5));
                // For example, Kanto id 103 becomes "Route 3" and Hoenn id 16 becomes "Route 101".
                if (found == AccountProtocol.Region.KANTO && id >= 101 && id <= 125) title = "Route " + (id - 100);
                if (found == AccountProtocol.Region.HOENN && id >= 16 && id <= 49) title = "Route " + (id + 85);
                String exact = NuzlockeReplacementAreas.name(rom, id);
                // A name from the replacement table overrides both the generic and the route
                // title.
                if (exact != null) title = exact;
            }
            return (found == null ? "Region" : found.title) + " · " + title;
        }
        String detail() {
            String label = status.equals("caught") ? "Caught" : status.equals("active")
                    ? "Encounter in progress" : status.equals("fled") ? "Missed · fled"
                    : status.equals("defeated") ? "Missed · defeated"
                    : status.equals("interrupted") ? "Missed · interrupted" : "Used";
            // For example, status "caught" with species 25 gives "Caught · Pokémon #25".
            return label + (species == null ? "" : " · Pokémon #" + species);
        }
    }
}
