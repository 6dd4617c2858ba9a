/*
 * Builds and parses the JSON text frames of a presence channel, in which each client announces its
 * own map position and receives a list of other players. Outgoing frames (hello, bye, position)
 * start from the joined profile's id, username and rom and are capped at 4096 encoded bytes.
 * Incoming peer lists are parsed under a MAX_INCOMING byte limit. Each entry is checked on its
 * own, and a bad entry is skipped without failing the batch. Accepted peers can be filtered by rom
 * and re-encoded as a roster for display.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PresenceProtocol {
    static final String ENDPOINT = "wss://presence.example/kolo/v2/presence";
    static final String SUBPROTOCOL = "ghostworld.presence.v2";
    /**
     * Byte cap used both when parsing an incoming peer frame or roster text and when checking the
     * size of a rendered roster.
     */
    static final int MAX_INCOMING = 524_288;

    /**
     * Immutable, range-checked snapshot of one player's place in the world, together with optional
     * follower, avatar and party data.
     */
    static final class Position {
        final int group, map, x, y, facing, priority, gender;
        final Integer avatar;
        final boolean wheelie;
        final Follower follower;
        final List<String> party;
        final List<String> partyDetails;

        Position(int group, int map, int x, int y, int facing, int priority, int gender,
                 Integer avatar, boolean wheelie) throws IOException {
            this(group, map, x, y, facing, priority, gender, avatar, wheelie, null);
        }

        Position(int group, int map, int x, int y, int facing, int priority, int gender,
                 Integer avatar, boolean wheelie, Follower follower)
                throws IOException {
            this(group, map, x, y, facing, priority, gender, avatar, wheelie, follower,
                    Collections.emptyList(), Collections.emptyList());
        }

        Position(int group, int map, int x, int y, int facing, int priority, int gender,
                 Integer avatar, boolean wheelie, Follower follower,
                 List<String> party, List<String> partyDetails) throws IOException {
            // Map group and map accept -1 so that a player who is off any map can still be
            // represented. An avatar of null means none rather than failing the check.
            ServiceSaveProtocol.require(group >= -1 && group <= 65535 && map >= -1 &&
                    map <= 65535 && x >= -32768 && x <= 32767 && y >= -32768 && y <= 32767 &&
                    facing >= 0 && facing <= 255 && priority >= 0 && priority <= 3 &&
                    gender >= 0 && gender <= 1 && (avatar == null ||
                    avatar >= 0 && avatar <= 65535));
            this.group = group; this.map = map; this.x = x; this.y = y; this.facing = facing;
            this.priority = priority; this.gender = gender; this.avatar = avatar;
            this.wheelie = wheelie; this.follower = follower;
            // Party entries are normalized here, so every constructor path stores lists of at most
            // six strings, with malformed entries blanked.
            this.party = PresenceProtocol.advisory(party, false);
            this.partyDetails = PresenceProtocol.advisory(partyDetails, true);
        }

        /**
         * Copies this position and keeps the follower only when visible is true. Party lists are
         * passed through unchanged.
         */
        Position follower(boolean visible) throws IOException {
            return new Position(group, map, x, y, facing, priority, gender, avatar, wheelie,
                    visible ? follower : null, party, partyDetails);
        }

        static Position nativeWorld(byte[] metadata) throws IOException {
            Map<String, Object> snapshot = ServiceSaveProtocol.object(metadata, 4096);
            // Returns null rather than failing when the player is not placed on an overworld map,
            // is isolated or replaying, or has no position object. Callers must therefore handle
            // null as not shareable right now.
            if (!Boolean.TRUE.equals(snapshot.get("available")) ||
                    !Boolean.TRUE.equals(snapshot.get("player_on_map")) ||
                    !Boolean.TRUE.equals(snapshot.get("overworld")) ||
                    Boolean.TRUE.equals(snapshot.get("isolated")) ||
                    Boolean.TRUE.equals(snapshot.get("replay")) ||
                    snapshot.get("position") == null) return null;
            Map<String, Object> position = AccountJson.object(snapshot.get("position"));
            // The avatar value is read here only to test whether it is present. Its range is
            // checked by the readBounded call below.
            Long avatar = AccountJson.integer(position, "avatar", true);
            return new Position(readBounded(position, "map_group", -1, 65535),
                    readBounded(position, "map_num", -1, 65535),
                    readBounded(position, "x", -32768, 32767),
                    readBounded(position, "y", -32768, 32767),
                    readBounded(position, "facing", 0, 255),
                    readBounded(position, "priority", 0, 3),
                    readBounded(position, "gender", 0, 1),
                    avatar == null ? null : readBounded(position, "avatar", 0, 65535),
                    bool(position, "wheelie"), snapshot.get("follower") == null ?
                    null : Follower.read(snapshot.get("follower")),
                    advisory(snapshot.get("party"), false),
                    advisory(snapshot.get("party_details"), true));
        }
    }

    static final class Peer {
        final String id, name;
        final Position position;
        final boolean nuzlocke;
        final String rom;
        final Integer money;

        Peer(String id, String name, Position position) { this(id, name, position, false); }
        Peer(String id, String name, Position position, boolean nuzlocke) {
            this(id, name, position, nuzlocke, null);
        }
        Peer(String id, String name, Position position, boolean nuzlocke, String rom) {
            this(id, name, position, nuzlocke, rom, null);
        }
        Peer(String id, String name, Position position, boolean nuzlocke, String rom, Integer money) {
            // Money outside 0..999999 is stored as null instead of failing, so -5 and 1000000 both
            // end up null.
            this.money = money != null && money >= 0 && money <= 999_999 ? money : null;
            this.id = id;
            this.name = name;
            this.position = position;
            this.nuzlocke = nuzlocke;
            this.rom = rom;
        }
        /**
         * A peer with no rom counts as matching whatever rom the local player has.
         */
        boolean inRom(String own) { return rom == null || rom.equals(own); }
    }

    /**
     * Keeps peers whose rom is null or equal to own, in their input order, and returns them as a
     * read-only list.
     */
    static List<Peer> sameRom(List<Peer> peers, String own) {
        List<Peer> scoped = new ArrayList<>();
        for (Peer peer : peers) if (peer.inRom(own)) scoped.add(peer);
        return Collections.unmodifiableList(scoped);
    }

    static String hello(AccountProtocol.Joined joined) throws IOException {
        Map<String, Object> payload = base(joined, "hi");
        payload.put("chat", 1);
        // Advertises the same species ceiling that Follower accepts.
        payload.put("follower_max", 493);
        return outgoing(payload);
    }

    static String bye(AccountProtocol.Joined joined) throws IOException {
        return outgoing(AccountProtocol.map("t", "bye", "id", joined.profile.id));
    }

    static String position(AccountProtocol.Joined joined, Position position) throws IOException {
        Map<String, Object> payload = base(joined, "p");
        // With no position, the frame still goes out, marked offline with o=false, map -1/-1 and
        // placeholder coordinates.
        if (position == null) {
            payload.putAll(AccountProtocol.map("g", -1, "m", -1, "x", 0, "y", 0, "f", 1, "o", false));
        } else {
            payload.putAll(AccountProtocol.map("g", position.group, "m", position.map,
                    "x", position.x, "y", position.y, "f", position.facing, "o", true,
                    "tn", "", "pt", position.party, "pd", position.partyDetails,
                    "pr", position.priority, "gd", position.gender));
            // Follower and avatar keys are added only when present, so receivers apply their own
            // defaults for them.
            if (position.follower != null) payload.put("fl", position.follower.value());
            if (position.avatar != null) payload.putAll(AccountProtocol.map(
                    "av", position.avatar, "aw", position.wheelie));
        }
        return outgoing(payload);
    }

    static List<Peer> peers(String text, AccountProtocol.Joined joined) throws IOException {
        Map<String, Object> object = AccountJson.object(AccountJson.parse(
                text.getBytes(StandardCharsets.UTF_8), MAX_INCOMING, 4096));
        // The whole frame is rejected unless its type is peers and peers is an array of at most
        // 255 entries. Individual entries are filtered below.
        ServiceSaveProtocol.require("peers".equals(object.get("t")) &&
                object.get("peers") instanceof List);
        List<?> rawPeers = (List<?>) object.get("peers");
        ServiceSaveProtocol.require(rawPeers.size() <= 255);
        List<Peer> peers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object item : rawPeers) {
            try {
                Map<String, Object> peer = AccountJson.object(item);
                String id = AccountJson.string(peer, "id");
                Object rom = peer.get("rom");
                // An entry is skipped if its id is invalid, if it is the local player, if it is
                // not marked online, or if its id was already accepted. Its rom must equal the
                // local rom or be 40 lowercase hex characters.
                if (!AccountProtocol.identifier(id) || id.equals(joined.profile.id) ||
                        !(joined.profile.rom.equals(rom) || rom instanceof String &&
                                ((String) rom).matches("[0-9a-f]{40}")) ||
                        !Boolean.TRUE.equals(peer.get("o")) || seen.contains(id)) continue;
                String trainer = peer.get("tn") instanceof String ? (String) peer.get("tn") : "";
                if (!validText(trainer, 12)) continue;
                String name = peer.get("name") instanceof String ? (String) peer.get("name") : "";
                // The display name falls back to the trainer name and then to Player. For example,
                // name "" with tn "Ash" gives "Ash", and both empty gives "Player".
                name = !name.isEmpty() ? name : !trainer.isEmpty() ? trainer : "Player";
                if (!validText(name, 32)) continue;
                // A non-integer av is treated as no avatar, but an integer outside 0..65535
                // rejects the entry.
                Integer avatar = peer.get("av") instanceof Long ? (int)
                        ServiceSaveProtocol.number(peer, "av", 0L, 65535L) : null;
                Follower follower = peer.containsKey("fl") ?
                        Follower.read(peer.get("fl")) : null;
                // Map and coordinates are required. Facing, priority and gender default to 1, 2
                // and 0 when absent, but fail the entry when present and out of range.
                Position position = new Position(readBounded(peer, "g", -1, 65535),
                        readBounded(peer, "m", -1, 65535), readBounded(peer, "x", -32768, 32767),
                        readBounded(peer, "y", -32768, 32767), optional(peer, "f", 1, 0, 255),
                        optional(peer, "pr", 2, 0, 3), optional(peer, "gd", 0, 0, 1),
                        avatar, Boolean.TRUE.equals(peer.get("aw")), follower,
                        advisory(peer.get("pt"), false), advisory(peer.get("pd"), true));
                // An absent nuzlocke means false. A present non-boolean value rejects the whole
                // entry through bool.
                boolean nuzlocke = peer.containsKey("nuzlocke") && bool(peer, "nuzlocke");
                // The id is recorded only after every check passes, so an invalid first entry does
                // not block a later valid entry with the same id.
                seen.add(id);
                // The cast holds because the rom check above only passes when rom equals the
                // profile's rom or is a String.
                peers.add(new Peer(id, name, position, nuzlocke, (String) rom,
                        displayMoney(peer.get("money"))));
            } catch (IOException | ArithmeticException ignored) {
                // Invalid peers are rejected individually.
            }
        }
        return Collections.unmodifiableList(peers);
    }

    static byte[] renderRoster(List<Peer> peers) throws IOException {
        return renderRoster(peers, null);
    }
    static byte[] renderRoster(List<Peer> peers, String localCharacterName) throws IOException {
        return renderRoster(peers, localCharacterName, null);
    }
    /**
     * Flattens peers into plain maps under a peers key, alongside the local name and money. The
     * same 255-peer and MAX_INCOMING limits as parsing apply, so a rendered roster stays within
     * the size the parser accepts.
     */
    static byte[] renderRoster(List<Peer> peers, String localCharacterName, Long localMoney) throws IOException {
        // A null local name is allowed, but an empty one is rejected.
        ServiceSaveProtocol.require(localCharacterName == null ||
                !localCharacterName.isEmpty() && validText(localCharacterName, 32));
        ServiceSaveProtocol.require(peers.size() <= 255);
        List<Object> out = new ArrayList<>();
        for (Peer peer : peers) {
            Position position = peer.position;
            out.add(AccountProtocol.map("id", peer.id, "name", peer.name,
                    "nuzlocke", peer.nuzlocke, "money", peer.money,
                    "g", position.group, "m", position.map,
                    "x", position.x, "y", position.y, "f", position.facing,
                    "pr", position.priority, "gd", position.gender,
                    "av", position.avatar, "aw", position.wheelie,
                    "fl", position.follower == null ? null : position.follower.value()));
        }
        byte[] result = AccountJson.encode(AccountProtocol.map(
                "peers", out, "localCharacterName", localCharacterName, "localMoney", displayMoney(localMoney)));
        ServiceSaveProtocol.require(result.length <= MAX_INCOMING);
        return result;
    }

    static Integer rosterMoney(String text) throws IOException {
        // Reads only the money field of a roster-shaped JSON text. Out-of-range or non-integer
        // values yield null.
        return displayMoney(AccountJson.object(AccountJson.parse(text.getBytes(StandardCharsets.UTF_8), MAX_INCOMING, 4096)).get("money"));
    }

    /**
     * Only a Long in 0..999999 is accepted, so parsed JSON numbers must already be Longs. Integer
     * or Double values return null.
     */
    static Integer displayMoney(Object value) {
        return value instanceof Long && (Long) value >= 0 && (Long) value <= 999_999 ?
                (int) (long) (Long) value : null;
    }

    static String moneyLabel(Integer value) {
        // Locale.US fixes the grouping separator, so 12345 renders as 12,345 after the prefix. A
        // null value gives a null label.
        return value == null ? null : String.format(Locale.US, "\u20bd: %,d", value);
    }

    /**
     * Follower creature with species 1..493 and form 0..27. Out-of-range values fail construction.
     */
    static final class Follower {
        final int species, form;
        final boolean shiny, female;
        Follower(int species, int form, boolean shiny, boolean female) throws IOException {
            ServiceSaveProtocol.require(species >= 1 && species <= 493 &&
                    form >= 0 && form <= 27);
            this.species = species;
            this.form = form;
            this.shiny = shiny;
            this.female = female;
        }

        /**
         * All four keys are required, and a missing or non-boolean sh or fe fails through bool.
         */
        static Follower read(Object value) throws IOException {
            Map<String, Object> object = AccountJson.object(value);
            return new Follower(readBounded(object, "s", 1, 493),
                    readBounded(object, "f", 0, 27), bool(object, "sh"),
                    bool(object, "fe"));
        }

        /**
         * Uses the same short keys that read expects, so value and read round-trip.
         */
        Map<String, Object> value() {
            return AccountProtocol.map("s", species, "f", form,
                    "sh", shiny, "fe", female);
        }
    }

    private static Map<String, Object> base(AccountProtocol.Joined joined, String type)
            throws IOException {
        // The username is checked at send time, so every outgoing hello or position frame fails
        // for an over-long or control-character username.
        ServiceSaveProtocol.require(validText(joined.profile.username, 32));
        return AccountProtocol.map("t", type, "id", joined.profile.id,
                "name", joined.profile.username, "rom", joined.profile.rom);
    }

    private static String outgoing(Map<String, Object> payload) throws IOException {
        byte[] encoded = AccountJson.encode(payload);
        // The 4096-byte limit applies to the UTF-8 encoding, not to the character count.
        ServiceSaveProtocol.require(encoded.length <= 4096);
        return new String(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Length is counted in code points, so a character outside the BMP counts as one, not two. The
     * empty string passes.
     */
    private static boolean validText(String value, int maximum) {
        return value.codePointCount(0, value.length()) <= maximum &&
                value.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * Null means no party. Otherwise the value must be a list of at most six items. Details
     * entries must be 1..64 of digits, colons or dots. Plain entries must look like digits:digits,
     * for example "12:3", while "12345:1" or a non-string becomes "".
     */
    private static List<String> advisory(Object value, boolean details) throws IOException {
        if (value == null) return Collections.emptyList();
        ServiceSaveProtocol.require(value instanceof List &&
                ((List<?>) value).size() <= 6);
        List<String> output = new ArrayList<>();
        for (Object entry : (List<?>) value) {
            String text = entry instanceof String ? (String) entry : "";
            output.add(text.matches(details ? "[0-9:.]{1,64}" : "[0-9]{1,4}:[0-9]{1,3}") ? text : "");
        }
        return Collections.unmodifiableList(output);
    }

    private static int readBounded(Map<String, Object> object, String key, int min, int max)
            throws IOException { return (int) ServiceSaveProtocol.number(object, key, min, max); }

    private static int optional(Map<String, Object> object, String key, int fallback,
                                int min, int max) throws IOException {
        // A present key is still range-checked. Only a missing key yields the fallback.
        return object.containsKey(key) ? readBounded(object, key, min, max) : fallback;
    }

    private static boolean bool(Map<String, Object> object, String key) throws IOException {
        // A missing key or a non-boolean value both fail the check.
        ServiceSaveProtocol.require(object.get(key) instanceof Boolean);
        return (Boolean) object.get(key);
    }
}
