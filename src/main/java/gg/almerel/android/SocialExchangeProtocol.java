package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Social exchange wire format. A request is one flat envelope {schema, action, profile, ...}; a
 * reply echoes schema, action and profile and carries the result object, or null when there is
 * nothing to report.
 */
final class SocialExchangeProtocol {
    /**
     * Replies may carry a base64 save image (target or candidate), so the string cap is the
     * 174,764-character length of a 131,072-byte image.
     */
    static final int MAX_RESPONSE = 262_144;
    static final int MAX_STRING = 174_764;

    private SocialExchangeProtocol() {}

    /** The message is shown to the player by the controller's fail(). */
    static void require(boolean condition) throws IOException {
        if (!condition) {
            throw new IOException(
                    "The exchange could not be validated. Retry to check saved progress.");
        }
    }

    /** A server-authored line: nonblank, at most 600 characters, no control characters. */
    static String label(Object raw) throws IOException {
        require(raw instanceof String value
                && !value.trim().isEmpty() && value.length() <= 600
                && value.codePoints().noneMatch(Character::isISOControl));
        return (String) raw;
    }

    /**
     * Canonical bytes: keys sorted at every level, so plan digests and the journal's byte
     * comparisons see one encoding for equal content.
     */
    static byte[] encode(Map<String, Object> value) throws IOException {
        return ServiceSaveProtocol.json(value);
    }

    /**
     * The arguments sit beside the envelope keys. The operation name travels as "action" because
     * propose already uses an "operation" argument.
     */
    static Map<String, Object> request(String profile, String operation,
                                       Map<String, Object> arguments) throws IOException {
        require(AccountProtocol.identifier(profile) && operation.matches("[a-z_]{1,32}")
                && !arguments.containsKey("schema") && !arguments.containsKey("action")
                && !arguments.containsKey("profile"));
        Map<String, Object> value = AccountProtocol.map(
                "schema", 1L, "action", operation, "profile", profile);
        value.putAll(arguments);
        return value;
    }

    /**
     * Accepts a reply only if it echoes this request's schema, action and profile. A request that
     * names an exchange must get that exchange back.
     */
    static Map<String, Object> response(Map<String, Object> request, byte[] body)
            throws IOException {
        Map<String, Object> root = AccountJson.object(
                AccountJson.parse(body, MAX_RESPONSE, MAX_STRING));
        ServiceSaveProtocol.keys(root, "schema", "action", "profile", "result");
        require(Long.valueOf(1L).equals(root.get("schema"))
                && request.get("action").equals(root.get("action"))
                && request.get("profile").equals(root.get("profile")));
        if (root.get("result") == null) return null;
        Map<String, Object> result = AccountJson.object(root.get("result"));
        if (request.get("exchange") != null) {
            require(request.get("exchange").equals(result.get("exchange")));
        }
        return result;
    }

    static final class Pokemon {
        final int slot;
        final String name;
        final int level;
        final String detail;

        Pokemon(Map<String, Object> data) throws IOException {
            ServiceSaveProtocol.keys(data, "slot", "name", "level", "detail");
            // Slot 0 to 5 and level 1 to 100, as for trade party rows.
            slot = (int) ServiceSaveProtocol.number(data, "slot", 0, 5);
            level = (int) ServiceSaveProtocol.number(data, "level", 1, 100);
            name = label(data.get("name"));
            require(name.length() <= 128);
            // Detail may span lines but carries no other control characters.
            detail = AccountJson.string(data, "detail");
            require(detail.length() <= 2048 && detail.codePoints()
                    .noneMatch(c -> Character.isISOControl(c) && c != '\n'));
        }
    }

    static final class Item {
        final int id;
        final String name;
        final int quantity;

        Item(Map<String, Object> data) throws IOException {
            ServiceSaveProtocol.keys(data, "id", "name", "quantity");
            id = (int) ServiceSaveProtocol.number(data, "id", 1, 0xffff);
            name = label(data.get("name"));
            quantity = (int) ServiceSaveProtocol.number(data, "quantity", 1, 0xffff);
        }
    }

    /** One side's offerable Pokémon and items. */
    static final class Inventory {
        final String profile;
        final String name;
        final String rom;
        final List<Pokemon> pokemon;
        final List<Item> items;

        Inventory(Map<String, Object> data) throws IOException {
            ServiceSaveProtocol.keys(data, "profile", "name", "rom", "pokemon", "items");
            profile = AccountJson.string(data, "profile");
            require(AccountProtocol.identifier(profile));
            name = label(data.get("name"));
            rom = ServiceSaveProtocol.hex(data, "rom", 40);
            require(data.get("pokemon") instanceof List<?> party && party.size() <= 6
                    && data.get("items") instanceof List);
            // The overlay picks by slot and by item id, so each may appear only once.
            List<Pokemon> mons = new ArrayList<>();
            Set<Integer> slots = new HashSet<>();
            for (Object value : (List<?>) data.get("pokemon")) {
                Pokemon mon = new Pokemon(AccountJson.object(value));
                require(slots.add(mon.slot));
                mons.add(mon);
            }
            List<Item> held = new ArrayList<>();
            Set<Integer> ids = new HashSet<>();
            for (Object value : (List<?>) data.get("items")) {
                Item item = new Item(AccountJson.object(value));
                require(ids.add(item.id));
                held.add(item);
            }
            pokemon = Collections.unmodifiableList(mons);
            items = Collections.unmodifiableList(held);
        }
    }

    /** What one side gives: up to one Pokémon and up to 8 distinct items of 1 to 99 each. */
    static final class Offer {
        final Pokemon pokemon;
        final Map<Integer, Integer> quantities;

        Offer(Pokemon pokemon, Map<Integer, Integer> quantities) throws IOException {
            // A copy: the overlay keeps editing and later clears the map it passes in, while this
            // offer crosses to the worker thread.
            Map<Integer, Integer> copy = new TreeMap<>(quantities);
            require(copy.size() <= 8);
            for (Map.Entry<Integer, Integer> entry : copy.entrySet()) {
                require(entry.getKey() >= 1 && entry.getKey() <= 0xffff
                        && entry.getValue() != null
                        && entry.getValue() >= 1 && entry.getValue() <= 99);
            }
            this.pokemon = pokemon;
            this.quantities = Collections.unmodifiableMap(copy);
        }

        boolean empty() {
            return pokemon == null && quantities.isEmpty();
        }

        /** The JSON form sent as "left" or "right" in propose. */
        Object value() {
            List<Object> items = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : quantities.entrySet()) {
                items.add(AccountProtocol.map("item", (long) entry.getKey(),
                        "quantity", (long) entry.getValue()));
            }
            return AccountProtocol.map("slot", pokemon == null ? null : (long) pokemon.slot,
                    "items", items);
        }
    }
}
