/*
 * Decides which players on other game files can be offered a trade. A rom counts as tradeable only
 * if it is in TRADE_ROMS, and both sides must qualify. peers builds the picker list, find
 * re-checks a picked id against the current roster, and tradePeers lists the same-rom and
 * tradeable peers together. regionTitle supplies the display names.
 */
package gg.almerel.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Trading between players on different ROMs, limited to the ROMs in TRADE_ROMS.
 */
final class CrossRegionTrade {
    static final String FIRE_RED = "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc";
    static final String LIQUID_CRYSTAL = "7acf9d4c14b570a375402cb4dd2619f910a8a45b";
    static final String EMERALD = "f3ae088181bf583e55daf962a92bb46f4f1d07b7";

    /**
     * EMERALD is absent from this set, so it has a title in regionTitle but tradeable is false for
     * it.
     */
    static final Set<String> TRADE_ROMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            FIRE_RED, LIQUID_CRYSTAL,
            "964f951a0fdaf209e4ea1344883ef0d557bb3a80",
            "891496dd316484c2bc99d63abe64b35a13ba34ce",
            "207ed266cf2ebd209da0c0076eeda9c828d880f1")));

    private CrossRegionTrade() {}

    /**
     * Both roms in TRADE_ROMS is enough, so two identical tradeable roms also pass. The callers
     * exclude same-rom peers themselves.
     */
    static boolean tradeable(String own, String peer) {
        return own != null && peer != null
                && TRADE_ROMS.contains(own) && TRADE_ROMS.contains(peer);
    }

    static String regionTitle(String rom) {
        if (FIRE_RED.equals(rom)) return "Classic Kanto";
        if (LIQUID_CRYSTAL.equals(rom)) return "Classic Johto";
        if (EMERALD.equals(rom)) return "Classic Hoenn";
        if ("964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(rom)) return "Kanto";
        if ("891496dd316484c2bc99d63abe64b35a13ba34ce".equals(rom)) return "Johto";
        if ("207ed266cf2ebd209da0c0076eeda9c828d880f1".equals(rom)) return "Hoenn";
        // Any rom not listed above, including null, gets this generic title.
        return "another region";
    }

    static List<Peer> peers(List<PresenceProtocol.Peer> roster, String ownRom,
                            String ownProfile, boolean ownNuzlocke) {
        // A Nuzlocke profile, or a rom outside the trade set, gets no partners at all.
        if (ownNuzlocke || !TRADE_ROMS.contains(ownRom)) return Collections.emptyList();
        var out = new ArrayList<Peer>();
        var represented = new HashSet<String>();
        for (var peer : roster) {
            // Skips peers with no rom, peers on our own rom, our own profile, Nuzlocke peers and
            // peers whose rom is not tradeable.
            if (peer.rom == null || peer.rom.equals(ownRom)
                    || peer.id.equals(ownProfile) || peer.nuzlocke
                    || !tradeable(ownRom, peer.rom)) continue;
            // Deduplicates by id, so a player listed twice keeps only the first qualifying entry.
            if (represented.add(peer.id)) out.add(new Peer(
                    peer.id, peer.name, regionTitle(peer.rom)));
        }
        return Collections.unmodifiableList(out);
    }

    /** Resolve a picker choice against the current roster. */
    static PresenceProtocol.Peer find(List<PresenceProtocol.Peer> roster,
                                      String ownRom, String target) {
        for (var peer : roster) {
            // Applies the same rules as peers except the own-profile check, so a picker choice
            // that left or changed rom since the list was built resolves to null.
            if (peer.id.equals(target) && peer.rom != null
                    && !peer.rom.equals(ownRom) && !peer.nuzlocke
                    && tradeable(ownRom, peer.rom)) return peer;
        }
        return null;
    }

    /** Peers in our own region or in a region we can trade with. */
    static List<PresenceProtocol.Peer> tradePeers(
            List<PresenceProtocol.Peer> roster, String ownRom) {
        var out = new ArrayList<PresenceProtocol.Peer>();
        for (var peer : roster)
            if (peer.inRom(ownRom) || tradeable(ownRom, peer.rom)) out.add(peer);
        return Collections.unmodifiableList(out);
    }

    static final class Peer {
        final String id, name, region;
        Peer(String id, String name, String region) {
            this.id = id; this.name = name; this.region = region;
        }
    }
}
