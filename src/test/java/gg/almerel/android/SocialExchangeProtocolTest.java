/*
 * Exercises the social-exchange wire format through its public helpers. Requests become one
 * envelope carrying schema, action and profile, and it is encoded as JSON text. Responses are
 * checked against the request that prompted them before their result is handed back. Inventory
 * rows, offers and labels are validated on construction, and every rejection in these tests
 * surfaces as IOException.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

public class SocialExchangeProtocolTest {
    private static final String EXCHANGE = "0123456789abcdef0123456789abcdef";

    @Test
    public void requestIsOneCanonicalEnvelopeNamingActionAndProfile() throws IOException {
        Map<String, Object> request = SocialExchangeProtocol.request("p1", "recover",
                AccountProtocol.map("exchange", EXCHANGE));
        // The expected text lists keys in sorted order (action, exchange, profile, schema), with
        // the schema as the number 1 and the exchange argument merged beside the envelope keys.
        assertEquals("{\"action\":\"recover\",\"exchange\":\"" + EXCHANGE
                        + "\",\"profile\":\"p1\",\"schema\":1}",
                new String(SocialExchangeProtocol.encode(request), StandardCharsets.UTF_8));
        // An argument may not replace an envelope key.
        assertThrows(IOException.class, () -> SocialExchangeProtocol.request("p1", "work",
                AccountProtocol.map("profile", "p2")));
    }

    @Test
    public void responseMustAnswerThisRequest() throws IOException {
        Map<String, Object> request = SocialExchangeProtocol.request("p1", "recover",
                AccountProtocol.map("exchange", EXCHANGE));
        Map<String, Object> exchange = AccountProtocol.map("exchange", EXCHANGE, "stage", "offered");
        // A reply with the same action and profile yields only its result map, and a reply whose
        // result is null yields null rather than an error.
        assertEquals(exchange, SocialExchangeProtocol.response(request,
                reply("recover", "p1", exchange)));
        assertNull(SocialExchangeProtocol.response(request, reply("recover", "p1", null)));
        // Another action, another profile, another exchange, or broken JSON is refused.
        for (byte[] wrong : new byte[][] {
                reply("cancel", "p1", exchange),
                reply("recover", "p2", exchange),
                reply("recover", "p1", AccountProtocol.map("exchange",
                        "fedcba9876543210fedcba9876543210")),
                "{\"schema\":1,".getBytes(StandardCharsets.UTF_8)}) {
            // Each mismatched reply and the truncated JSON must throw IOException instead of
            // returning a result.
            assertThrows(IOException.class, () -> SocialExchangeProtocol.response(request, wrong));
        }
    }

    @Test
    public void inventoryRefusesAmbiguousOrOutOfRangeRows() throws IOException {
        // Numbers are passed as Long values, while the parsed rows expose slot and id fields that
        // compare equal to the int values 2 and 13.
        Map<String, Object> mon = AccountProtocol.map("slot", 2L, "name", "Pikachu",
                "level", 12L, "detail", "Static\nTackle");
        Map<String, Object> item = AccountProtocol.map("id", 13L, "name", "Potion",
                "quantity", 3L);
        SocialExchangeProtocol.Inventory inventory = new SocialExchangeProtocol.Inventory(
                inventory(List.of(mon), List.of(item)));
        assertEquals(2, inventory.pokemon.get(0).slot);
        assertEquals(13, inventory.items.get(0).id);
        // The same slot listed twice, or the same item id listed twice, makes the inventory
        // ambiguous and is refused.
        assertThrows(IOException.class, () -> new SocialExchangeProtocol.Inventory(
                inventory(List.of(mon, mon), List.of())));
        assertThrows(IOException.class, () -> new SocialExchangeProtocol.Inventory(
                inventory(List.of(), List.of(item, item))));
        Map<String, Object> tooHigh = new TreeMap<>(mon);
        // Copying the valid row and raising only its level to 101 isolates the level check as the
        // cause of the refusal.
        tooHigh.put("level", 101L);
        assertThrows(IOException.class, () -> new SocialExchangeProtocol.Inventory(
                inventory(List.of(tooHigh), List.of())));
    }

    @Test
    public void offerIsACheckedCopyWithAJsonValue() throws IOException {
        TreeMap<Integer, Integer> picked = new TreeMap<>(Map.of(13, 2));
        // A null slot offers no creature, only the picked items, here 2 of item 13.
        SocialExchangeProtocol.Offer offer = new SocialExchangeProtocol.Offer(null, picked);
        // Clearing the caller's map after construction must leave the offer unchanged, so the
        // offer holds its own copy.
        picked.clear();
        assertEquals(Map.of(13, 2), offer.quantities);
        // value() renders each item as an item and quantity pair and keeps slot as an explicit
        // JSON null.
        assertEquals("{\"items\":[{\"item\":13,\"quantity\":2}],\"slot\":null}",
                new String(SocialExchangeProtocol.encode(
                        AccountJson.object(offer.value())), StandardCharsets.UTF_8));
        assertTrue(new SocialExchangeProtocol.Offer(null, Map.of()).empty());
        TreeMap<Integer, Integer> nine = new TreeMap<>();
        // Nine distinct item kinds at one each are refused, as is a single item with quantity 100.
        for (int id = 1; id <= 9; id++) nine.put(id, 1);
        assertThrows(IOException.class, () -> new SocialExchangeProtocol.Offer(null, nine));
        assertThrows(IOException.class, () -> new SocialExchangeProtocol.Offer(null, Map.of(1, 100)));
    }

    @Test
    public void labelRefusesBlankOrControlText() throws IOException {
        assertEquals("Thunderbolt", SocialExchangeProtocol.label("Thunderbolt"));
        // Blank text, a line break, a number, null and 601 characters are each refused.
        for (Object wrong : new Object[] {" ", "a\nb", 5L, null, "x".repeat(601)}) {
            assertThrows(IOException.class, () -> SocialExchangeProtocol.label(wrong));
        }
    }

    /**
     * Builds an inventory document for profile p1 around the given creature and item rows.
     */
    private static Map<String, Object> inventory(List<Object> pokemon, List<Object> items) {
        return AccountProtocol.map("profile", "p1", "name", "Red",
                "rom", "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc", "pokemon", pokemon,
                "items", items);
    }

    /**
     * Builds a schema 1 reply naming the action and profile, and wraps an encoding failure so
     * callers need not declare IOException.
     */
    private static byte[] reply(String action, String profile, Object result) {
        try {
            return AccountJson.encode(AccountProtocol.map("schema", 1L, "action", action,
                    "profile", profile, "result", result));
        } catch (IOException error) {
            throw new AssertionError(error);
        }
    }
}
