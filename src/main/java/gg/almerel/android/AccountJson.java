package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Strict JSON for every wire, vault and journal format. parse gives Map (a LinkedHashMap in the
 * document's key order), List, String, Long, Boolean or null; fractions, exponents, invalid UTF-8,
 * raw control characters, lone surrogates, duplicate keys and trailing bytes are refused. encode
 * writes compact UTF-8 in the map's own iteration order, escaping only '"', '\' and U+0000 to
 * U+001F, so equal input always gives equal bytes. Every failure throws the IOException from
 * AccountProtocol.invalid().
 */
final class AccountJson {
    private static final int DEPTH = 64;

    private AccountJson() {}

    /**
     * Account replies, vault records, fixtures and request echoes: up to 65,536 bytes and 16,384
     * chars per string.
     */
    static Object parse(byte[] json) throws IOException { return parse(json, 65_536, 16_384); }

    /**
     * maxStringLength counts UTF-16 chars of each decoded string, keys included.
     */
    static Object parse(byte[] json, int maxBytes, int maxStringLength) throws IOException {
        AccountProtocol.require(json != null && json.length > 0 && json.length <= maxBytes);
        Parser parser = new Parser(json, maxStringLength);
        Object value = parser.value(0);
        parser.space();
        AccountProtocol.require(parser.at == json.length);
        return value;
    }

    /**
     * Ferry departure journals (2 MiB, holding base64 quote replies) and battle replies.
     */
    static Object parseFerryJournal(byte[] json) throws IOException { return parse(json, 2_097_152, 2_097_152); }

    /**
     * Ferry quote replies, which carry a full plan.
     */
    static Object parseFerryQuote(byte[] json) throws IOException { return parse(json, FerryDepartureProtocol.MAX_QUOTE, FerryDepartureProtocol.MAX_QUOTE); }

    /**
     * Nuzlocke journal files, whose payload is base64.
     */
    static Object parseNuzlockeJournal(byte[] json) throws IOException { return parse(json, 67_108_864, 67_108_864); }

    /**
     * Native pump messages and Nuzlocke state replies, up to NuzlockeHTTPS.MAX_REPLY.
     */
    static Object parseNuzlockePump(byte[] json) throws IOException { return parse(json, NuzlockeHTTPS.MAX_REPLY, NuzlockeHTTPS.MAX_REPLY); }

    /**
     * Native checkpoints and projections, which carry a base64 save image of 174,764 chars.
     */
    static Object parseNuzlockeNative(byte[] json) throws IOException { return parse(json, 1_048_576, 174_764); }

    static byte[] encode(Object value) throws IOException { return encode(value, 524_288); }

    /**
     * Accepts Map with String keys, Collection, String, Long, Integer, Boolean and null. An output
     * longer than maxBytes throws.
     */
    static byte[] encode(Object value, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        AccountProtocol.require(out.size() <= maxBytes);
        return out.toByteArray();
    }

    /**
     * Ferry departure journals, read back with parseFerryJournal.
     */
    static byte[] encodeFerryJournal(Object value) throws IOException { return encode(value, 2_097_152); }

    /**
     * Native Nuzlocke commands and checkpoints. The cap matches parseNuzlockeNative, so a parsed
     * checkpoint always encodes again.
     */
    static byte[] encodeNuzlockeCommand(Object value) throws IOException { return encode(value, 1_048_576); }

    /**
     * Returns the same map instance, not a copy. null or any other type throws.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) throws IOException {
        AccountProtocol.require(value instanceof Map);
        return (Map<String, Object>) value;
    }

    /**
     * A missing key, null or a non-String throws. The empty string is allowed.
     */
    static String string(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        AccountProtocol.require(value instanceof String);
        return (String) value;
    }

    /**
     * An explicit null gives null. A missing key or a non-String throws; callers that allow absence
     * check containsKey first.
     */
    static String nullableString(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        AccountProtocol.require(map.containsKey(key) && (value == null || value instanceof String));
        return (String) value;
    }

    /**
     * Only a Long counts. An explicit null gives null when nullable; a missing key always throws.
     */
    static Long integer(Map<String, Object> map, String key, boolean nullable) throws IOException {
        Object value = map.get(key);
        AccountProtocol.require(map.containsKey(key)
                && (value instanceof Long || value == null && nullable));
        return (Long) value;
    }

    /**
     * Throws unless every surrogate is paired, since getBytes(UTF_8) would silently replace a lone
     * one.
     */
    static void validUnicode(String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) i++;
            else AccountProtocol.require(!Character.isSurrogate(c));
        }
    }

    private static void write(ByteArrayOutputStream out, Object value) throws IOException {
        if (value == null) {
            ascii(out, "null");
        } else if (value instanceof Boolean) {
            ascii(out, value.toString());
        } else if (value instanceof Long || value instanceof Integer) {
            ascii(out, value.toString());
        } else if (value instanceof String) {
            write(out, (String) value);
        } else if (value instanceof Map) {
            out.write('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                AccountProtocol.require(entry.getKey() instanceof String);
                if (!first) out.write(',');
                first = false;
                write(out, (String) entry.getKey());
                out.write(':');
                write(out, entry.getValue());
            }
            out.write('}');
        } else if (value instanceof Collection) {
            out.write('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) out.write(',');
                first = false;
                write(out, item);
            }
            out.write(']');
        } else {
            // Doubles and every other type have no encoding here.
            throw AccountProtocol.invalid();
        }
    }

    private static void write(ByteArrayOutputStream out, String value) throws IOException {
        validUnicode(value);
        StringBuilder text = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': text.append("\\\""); break;
                case '\\': text.append("\\\\"); break;
                case '\b': text.append("\\b"); break;
                case '\t': text.append("\\t"); break;
                case '\n': text.append("\\n"); break;
                case '\f': text.append("\\f"); break;
                case '\r': text.append("\\r"); break;
                default:
                    if (c < 0x20) text.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else text.append(c);
            }
        }
        byte[] bytes = text.append('"').toString().getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private static void ascii(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static final class Parser {
        private final byte[] in;
        private final int maxString;
        int at;

        Parser(byte[] in, int maxString) {
            this.in = in;
            this.maxString = maxString;
        }

        void space() {
            while (at < in.length && (in[at] == ' ' || in[at] == '\t' || in[at] == '\n' || in[at] == '\r')) at++;
        }

        private int next() throws IOException {
            AccountProtocol.require(at < in.length);
            return in[at++] & 0xff;
        }

        private void literal(String word) throws IOException {
            for (int i = 0; i < word.length(); i++) AccountProtocol.require(next() == word.charAt(i));
        }

        Object value(int depth) throws IOException {
            space();
            AccountProtocol.require(at < in.length);
            switch (in[at]) {
                case '{': return object(depth + 1);
                case '[': return array(depth + 1);
                case '"': return string();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                default: return number();
            }
        }

        private Map<String, Object> object(int depth) throws IOException {
            AccountProtocol.require(depth <= DEPTH);
            at++;
            Map<String, Object> out = new LinkedHashMap<>();
            space();
            if (at < in.length && in[at] == '}') { at++; return out; }
            while (true) {
                space();
                AccountProtocol.require(at < in.length && in[at] == '"');
                String key = string();
                // A repeated key would let a second value slip past the exact-key-set checks.
                AccountProtocol.require(!out.containsKey(key));
                space();
                AccountProtocol.require(next() == ':');
                out.put(key, value(depth));
                space();
                int c = next();
                if (c == '}') return out;
                AccountProtocol.require(c == ',');
            }
        }

        private List<Object> array(int depth) throws IOException {
            AccountProtocol.require(depth <= DEPTH);
            at++;
            List<Object> out = new ArrayList<>();
            space();
            if (at < in.length && in[at] == ']') { at++; return out; }
            while (true) {
                out.add(value(depth));
                space();
                int c = next();
                if (c == ']') return out;
                AccountProtocol.require(c == ',');
            }
        }

        private Long number() throws IOException {
            int start = at;
            if (at < in.length && in[at] == '-') at++;
            int digits = at;
            while (at < in.length && in[at] >= '0' && in[at] <= '9') at++;
            // Integers only, without a leading zero. A fraction or exponent is left unread, so it
            // fails as a misplaced byte.
            AccountProtocol.require(at > digits && (in[digits] != '0' || at == digits + 1));
            try {
                return Long.parseLong(new String(in, start, at - start, StandardCharsets.US_ASCII));
            } catch (NumberFormatException outOfRange) {
                throw AccountProtocol.invalid();
            }
        }

        private String string() throws IOException {
            at++;
            StringBuilder out = new StringBuilder();
            while (true) {
                int c = next();
                if (c == '"') break;
                if (c == '\\') {
                    int e = next();
                    switch (e) {
                        case '"': out.append('"'); break;
                        case '\\': out.append('\\'); break;
                        case '/': out.append('/'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'n': out.append('\n'); break;
                        case 'r': out.append('\r'); break;
                        case 't': out.append('\t'); break;
                        case 'u': out.append((char) hex()); break;
                        default: throw AccountProtocol.invalid();
                    }
                } else if (c < 0x20) {
                    throw AccountProtocol.invalid();
                } else if (c < 0x80) {
                    out.append((char) c);
                } else {
                    out.appendCodePoint(utf8(c));
                }
                AccountProtocol.require(out.length() <= maxString);
            }
            String value = out.toString();
            // \\u escapes may still leave a lone surrogate.
            validUnicode(value);
            return value;
        }

        private int hex() throws IOException {
            int value = 0;
            for (int i = 0; i < 4; i++) {
                int digit = Character.digit(next(), 16);
                AccountProtocol.require(digit >= 0);
                value = value << 4 | digit;
            }
            return value;
        }

        // Decodes one multi-byte sequence, refusing overlong forms, encoded surrogates and values
        // past U+10FFFF.
        private int utf8(int lead) throws IOException {
            int count, value, minimum;
            if (lead >= 0xc0 && lead <= 0xdf) { count = 1; value = lead & 0x1f; minimum = 0x80; }
            else if (lead >= 0xe0 && lead <= 0xef) { count = 2; value = lead & 0x0f; minimum = 0x800; }
            else if (lead >= 0xf0 && lead <= 0xf7) { count = 3; value = lead & 0x07; minimum = 0x10000; }
            else throw AccountProtocol.invalid();
            for (int i = 0; i < count; i++) {
                int c = next();
                AccountProtocol.require((c & 0xc0) == 0x80);
                value = value << 6 | c & 0x3f;
            }
            AccountProtocol.require(value >= minimum && value <= 0x10ffff
                    && (value < 0xd800 || value > 0xdfff));
            return value;
        }
    }
}
