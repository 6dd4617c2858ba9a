/*
 * Parses a small JSON reply of at most 4096 bytes that says whether a trade evolution is ready or
 * needs a move choice, and turns a choice into display data. The "ready" state must contain only
 * the state key and leaves every list empty. The "choice" state requires a move between 1 and 354,
 * exactly four move ids between 0 and 354, and up to four distinct protected slots between 0 and
 * 3. presentation then builds one label and one selectable flag per slot from a names map.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class TradeEvolutionPreview {
    /**
     * Null only in the ready state; presentation refuses to run in that case.
     */
    final Integer move;
    final List<Integer> moves;
    final List<Integer> protectedSlots;

    TradeEvolutionPreview(byte[] bytes) throws IOException {
        Map<String, Object> object = ServiceSaveProtocol.object(bytes, 4096);
        String state = AccountJson.string(object, "state");
        if (state.equals("ready")) {
            ServiceSaveProtocol.keys(object, "state");
            move = null;
            moves = Collections.emptyList();
            protectedSlots = Collections.emptyList();
            return;
        }
        ServiceSaveProtocol.require(state.equals("choice"));
        ServiceSaveProtocol.keys(object, "state", "move", "moves", "protected_slots");
        // The range is checked before the narrowing cast, so the int value is always between 1 and
        // 354.
        move = (int) ServiceSaveProtocol.number(object, "move", 1, 354);
        moves = ints(object.get("moves"), 4, 0, 354);
        protectedSlots = ints(object.get("protected_slots"), -1, 0, 3);
        // Duplicates are found by comparing set size to list size; [1, 1] gives 1 against 2 and
        // fails.
        ServiceSaveProtocol.require(new HashSet<>(protectedSlots).size()
                == protectedSlots.size());
    }

    // A negative size allows up to four entries instead of an exact count.
    private static List<Integer> ints(Object value, int size, int minimum, int maximum)
            throws IOException {
        ServiceSaveProtocol.require(value instanceof List<?>);
        List<?> source = (List<?>) value;
        ServiceSaveProtocol.require(size < 0 ? source.size() <= 4 : source.size() == size);
        List<Integer> result = new ArrayList<>();
        for (Object raw : source) {
            // Each raw element is wrapped in a one-key map so the same ranged number check used
            // for top-level fields applies; with the range 0 to 3, a value of 4 fails.
            Map<String, Object> item = AccountProtocol.map("value", raw);
            result.add((int) ServiceSaveProtocol.number(item, "value", minimum, maximum));
        }
        return Collections.unmodifiableList(result);
    }

    AndroidTradeSession.EvolutionMove presentation(Map<String, Object> names) throws IOException {
        ServiceSaveProtocol.require(move != null);
        List<String> labels = new ArrayList<>();
        List<Boolean> choices = new ArrayList<>();
        // Four iterations match the exact count of four moves enforced by the constructor.
        for (int slot = 0; slot < 4; slot++) {
            int current = moves.get(slot);
            // Id 0 marks an empty slot and is never looked up in the names.
            labels.add(current == 0 ? "Empty move slot" : name(names, current));
            // A protected slot cannot be chosen; protected slots [1] give the flags true, false,
            // true, true.
            choices.add(!protectedSlots.contains(slot));
        }
        return new AndroidTradeSession.EvolutionMove(
                move, name(names, move), labels, choices);
    }

    private static String name(Map<String, Object> names, int identifier) {
        Object value = names.get("moves");
        // The names list is indexed by move id, so id 354 needs at least 355 entries; a missing,
        // short or empty entry falls back to "Move #354".
        if (value instanceof List<?> && ((List<?>) value).size() > identifier) {
            Object name = ((List<?>) value).get(identifier);
            if (name instanceof String && !((String) name).isEmpty()) {
                return (String) name;
            }
        }
        return "Move #" + identifier;
    }
}
