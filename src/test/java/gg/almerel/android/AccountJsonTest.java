package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class AccountJsonTest {
    private interface Call { void run() throws IOException; }

    private static void refused(Call call) {
        try { call.run(); fail("accepted"); } catch (IOException expected) { }
    }

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    @Test
    public void parsesIntoLongsOrderedMutableMapsAndLists() throws IOException {
        Map<String, Object> value = AccountJson.object(AccountJson.parse(
                utf8(" {\"z\": 7, \"a\" :[true, false, null, \"\\u00e9\\/\", -9223372036854775808],\n\t\"n\": null, \"o\":{}}\r\n")));
        assertEquals(Arrays.asList("z", "a", "n", "o"), new ArrayList<>(value.keySet()));
        assertEquals(Long.valueOf(7), value.get("z"));
        assertEquals(Arrays.asList(true, false, null, "\u00e9/", Long.MIN_VALUE), value.get("a"));
        assertTrue(value.get("a") instanceof ArrayList && value instanceof LinkedHashMap);
        assertTrue(value.containsKey("n") && value.get("n") == null);
        value.put("added", 1L);
        assertEquals(Arrays.asList(1L, "x"), AccountJson.parse(utf8("[1,\"x\"]")));
    }

    @Test
    public void refusesMalformedAndOverLimitInput() {
        for (String text : new String[] { "", " ", "{}x", "{} {}", "{\"a\":1,}", "[1,]", "{\"a\":1,\"a\":2}",
                "1.0", "1e3", "01", "-", "9223372036854775808", "\"\\ud800\"", "\"\\udc00\\ud800\"",
                "\"a\u0001\"", "\"\\x\"", "tru", "\ufeff{}", "{'a':1}", "[" .repeat(65) + "]".repeat(65) })
            refused(() -> AccountJson.parse(utf8(text)));
        for (byte[] bad : new byte[][] { { '"', (byte) 0xc0, (byte) 0xaf, '"' }, { '"', (byte) 0xff, '"' },
                { '"', (byte) 0xed, (byte) 0xa0, (byte) 0x80, '"' }, { '"', (byte) 0xe2, (byte) 0x82, '"' } })
            refused(() -> AccountJson.parse(bad));
        byte[] ten = utf8("\"abcdefgh\"");
        refused(() -> AccountJson.parse(ten, 9, 100));
        refused(() -> AccountJson.parse(ten, 10, 7));
        refused(() -> AccountJson.parse(utf8("{\"" + "k".repeat(8) + "\":1}"), 100, 7));
        refused(() -> AccountJson.parse(utf8("\"" + "x".repeat(16_385) + "\"")));
        try {
            assertEquals("abcdefgh", AccountJson.parse(ten, 10, 8));
            AccountJson.parse(utf8("[".repeat(64) + "]".repeat(64)));
            AccountJson.parseFerryJournal(utf8("\"" + "x".repeat(699_052) + "\""));
        } catch (IOException e) { throw new AssertionError(e); }
    }

    @Test
    public void encodesCanonicalBytes() throws IOException {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("z", "q\"\\/\b\t\n\f\r\u0001\u001f\u007f \u00e9\ud83d\ude00");
        value.put("a", Arrays.asList(1, -2L, true, false));
        value.put("n", null);
        value.put("o", new LinkedHashMap<>());
        byte[] expected = utf8("{\"z\":\"q\\\"\\\\/\\b\\t\\n\\f\\r\\u0001\\u001f\u007f \u00e9\ud83d\ude00\","
                + "\"a\":[1,-2,true,false],\"n\":null,\"o\":{}}");
        assertArrayEquals(expected, AccountJson.encode(value));
        assertArrayEquals(expected, AccountJson.encode(AccountJson.parse(expected)));
        assertArrayEquals(utf8("\"x\""), AccountJson.encode("x"));
        assertArrayEquals(expected, AccountJson.encode(value, expected.length));
        refused(() -> AccountJson.encode(value, expected.length - 1));
        refused(() -> AccountJson.encode("\ud800"));
        refused(() -> AccountJson.encode(List.of(1.0)));
        refused(() -> AccountJson.encode(Map.of(1, "x")));
    }

    @Test
    public void accessorsAcceptOnlyTheirType() throws IOException {
        Map<String, Object> value = AccountJson.object(AccountJson.parse(
                utf8("{\"s\":\"\",\"n\":null,\"i\":5,\"o\":{}}")));
        value.put("int", 5);
        assertEquals("", AccountJson.string(value, "s"));
        assertNull(AccountJson.nullableString(value, "n"));
        assertEquals("", AccountJson.nullableString(value, "s"));
        assertEquals(Long.valueOf(5), AccountJson.integer(value, "i", false));
        assertNull(AccountJson.integer(value, "n", true));
        assertSame(value.get("o"), AccountJson.object(value.get("o")));
        for (String key : new String[] { "n", "i", "missing" }) refused(() -> AccountJson.string(value, key));
        for (String key : new String[] { "i", "missing" }) refused(() -> AccountJson.nullableString(value, key));
        for (String key : new String[] { "n", "s", "int", "missing" }) refused(() -> AccountJson.integer(value, key, false));
        for (String key : new String[] { "s", "int", "missing" }) refused(() -> AccountJson.integer(value, key, true));
        refused(() -> AccountJson.object(null));
        refused(() -> AccountJson.object(List.of()));
    }

    @Test
    public void validUnicodeRefusesLoneSurrogates() throws IOException {
        AccountJson.validUnicode("a\ud83d\ude00b");
        for (String text : new String[] { "\ud83d", "a\ude00", "\ude00\ud83d", "\ud83d\ud83d" })
            refused(() -> AccountJson.validUnicode(text));
    }
}
