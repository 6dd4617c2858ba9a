/*
 * Validates and builds the JSON chat messages exchanged with the server, rejecting any frame that
 * breaks a rule by throwing IOException through AccountProtocol.require. decode turns one incoming
 * text frame into a Maintenance, Capabilities, Message or Failure object, or returns null for any
 * other type, so callers dispatch on the returned class. outgoing builds the only frame the client
 * sends and runs the same text and nonce checks as incoming messages. Anchor.decode reads a
 * separate JSON array of positions. failureText and senderLabel turn parsed values into display
 * strings.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class ChatProtocol {
    static final int MAX_TEXT = 280;
    /**
     * Four times MAX_TEXT, so 280 code points that each take four UTF-8 bytes, such as 280 emoji,
     * still fit exactly.
     */
    static final int MAX_BYTES = 1_120;
    static final int MAX_HISTORY = 100;
    static final String MAINTENANCE_TEXT =
            "Server maintenance — your progress is saved. Reconnect in a few minutes.";

    enum Channel {
        LOCAL("local"), GLOBAL("global");
        final String wire;

        Channel(String w) {
            wire = w;
        }

        /**
         * Matches the exact lowercase wire string, so "Global" or null throws rather than falling
         * back to a channel.
         */
        static Channel read(String wire) throws IOException {
            for (Channel channel : values())
                if (channel.wire.equals(wire)) return channel;
            throw AccountProtocol.invalid();
        }
    }

    static final class Capabilities {
        final boolean local, global;
        final int localHops;

        Capabilities(Map<String, Object> o) throws IOException {
            ChatProtocol.requireVersion(o);
            // max_length must be a Long equal to MAX_TEXT, so a server advertising any other
            // limit, or sending it as a non-integer, is refused. local_hops must be exactly 0 or
            // 2.
            AccountProtocol.require("chat_capabilities".equals(o.get("t"))
                    && o.get("local") instanceof Boolean && o.get("global") instanceof Boolean
                    && Long.valueOf(MAX_TEXT).equals(o.get("max_length"))
                    && (Long.valueOf(2L).equals(o.get("local_hops"))
                    || Long.valueOf(0L).equals(o.get("local_hops"))));
            local = (Boolean) o.get("local");
            global = (Boolean) o.get("global");
            localHops = ((Long) o.get("local_hops")).intValue();
        }

        boolean allows(Channel channel) {
            return channel == Channel.LOCAL ? local : global;
        }
    }

    static final class Message {
        final String id, player, name, text, rom;
        final String nonce;
        final Channel channel;
        final long sentAt, receivedAt;
        final int group, map;
        final gg.almerel.android.AccountProtocol.Region region;
        final boolean regionJoin;

        /** System row: only from the reserved player "kolo" on the global channel. */
        final String system;
        final long shutdownAt;

        Message(Map<String, Object> o, long receivedAt) throws IOException {
            ChatProtocol.requireVersion(o);
            AccountProtocol.require("chat".equals(o.get("t")));
            id = AccountJson.string(o, "id");
            player = AccountJson.string(o, "player");
            name = AccountJson.string(o, "name");
            text = ChatProtocol.checkedText(AccountJson.string(o, "text"));
            rom = AccountJson.string(o, "rom");
            // A present but null nonce is treated like an absent one. A non-null nonce must pass
            // validNonce.
            nonce = o.containsKey("nonce") ? AccountJson.nullableString(o, "nonce") : null;
            channel = Channel.read(AccountJson.string(o, "channel"));
            sentAt = AccountJson.integer(o, "sent_at", false);
            this.receivedAt = receivedAt;
            // -1 is accepted for the group and map numbers, alongside 0 to 65535.
            group = (int) ServiceSaveProtocol.number(o, "g", -1, 65535);
            map = (int) ServiceSaveProtocol.number(o, "m", -1, 65535);
            AccountProtocol.require(AccountProtocol.identifier(id)
                    && AccountProtocol.identifier(player)
                    && AccountProtocol.displayName(name)
                    && rom.matches("[0-9a-f]{40}")
                    && sentAt > 0 && (nonce == null || ChatProtocol.validNonce(nonce)));

            // The region follows the rom; a carried region must agree with it.
            AccountProtocol.Region inRegion = null;
            // No break, so if two regions share a rom the last one in declaration order wins.
            // inRegion stays null for a rom that no region lists.
            for (AccountProtocol.Region candidate : AccountProtocol.Region.values()) {
                if (candidate.rom.equals(rom)) inRegion = candidate;
            }
            var carried = o.containsKey("region")
                    ? AccountJson.nullableString(o, "region") : null;
            region = carried == null ? inRegion : AccountProtocol.Region.read(carried);
            // A carried region must resolve to the same region the rom yields, so a carried region
            // with an unlisted rom is rejected.
            AccountProtocol.require(carried == null || region == inRegion);

            // A region join is a global, nonce-less message with a known region.
            var carriedKind = o.containsKey("kind") ? AccountJson.nullableString(o, "kind") : null;
            // The only kind accepted is region_join. Any other kind string makes the whole message
            // invalid rather than being ignored.
            AccountProtocol.require(carriedKind == null || carriedKind.equals("region_join"));
            regionJoin = carriedKind != null;
            AccountProtocol.require(!regionJoin
                    || channel == Channel.GLOBAL && nonce == null && region != null);

            system = o.containsKey("system") ? AccountJson.nullableString(o, "system") : null;
            // An absent shutdown_at reads as 0, which the check below allows.
            shutdownAt = o.containsKey("shutdown_at")
                    ? AccountJson.integer(o, "shutdown_at", false) : 0L;
            // A system row also needs an identifier-shaped value, the global channel, no nonce and
            // no kind, so only messages from the player "kolo" can carry it.
            AccountProtocol.require(system == null
                    || AccountProtocol.identifier(system)
                    && channel == Channel.GLOBAL && nonce == null && carriedKind == null
                    && player.equals("kolo"));
            AccountProtocol.require(shutdownAt >= 0);
        }
    }

    static final class Failure {
        final String code, nonce;

        Failure(Map<String, Object> o) throws IOException {
            ChatProtocol.requireVersion(o);
            code = AccountJson.string(o, "code");
            nonce = AccountJson.string(o, "nonce");
            // The type check runs after code and nonce are read, so a frame missing either field
            // fails on that read first. invalid_message is accepted here and falls to the default
            // text in failureText.
            AccountProtocol.require("chat_error".equals(o.get("t"))
                    && ChatProtocol.validNonce(nonce)
                    && Arrays.asList(
                    "rate_limited", "not_ready", "invalid_message", "channel_unavailable")
                    .contains(code));
        }
    }

    static final class Maintenance {
        final long retryAfter;

        Maintenance(Map<String, Object> o) throws IOException {
            ChatProtocol.requireVersion(o);
            retryAfter = AccountJson.integer(o, "retry_after", false);
            // retry_after is limited to the range 0 to 3600 inclusive.
            AccountProtocol.require(retryAfter >= 0 && retryAfter <= 3_600);
        }
    }

    static final class Anchor {
        final String player;
        final int x, y, group, map;

        /**
         * Unlike the other message classes, no version field is checked here. player may be null,
         * but when present it must be an identifier.
         */
        Anchor(Map<String, Object> o) throws IOException {
            player = AccountJson.nullableString(o, "player");
            AccountProtocol.require(player == null || AccountProtocol.identifier(player));
            x = (int) ServiceSaveProtocol.number(o, "x", -192, 431);
            y = (int) ServiceSaveProtocol.number(o, "y", -128, 287);
            group = (int) ServiceSaveProtocol.number(o, "g", 0, 255);
            map = (int) ServiceSaveProtocol.number(o, "m", 0, 255);
        }

        static List<Anchor> decode(byte[] bytes) throws IOException {
            var parsed = AccountJson.parse(bytes);
            // The top level must be an array of at most 256 entries. Each entry must be an object,
            // or the whole list is rejected.
            AccountProtocol.require(parsed instanceof List && ((List<?>) parsed).size() <= 256);
            var out = new ArrayList<Anchor>();
            for (var item : (List<?>) parsed) out.add(new Anchor(AccountJson.object(item)));
            return Collections.unmodifiableList(out);
        }
    }

    static Object decode(String wire, long now) throws IOException {
        var o = AccountJson.object(AccountJson.parse(
                wire.getBytes(StandardCharsets.UTF_8), 524_288, 4_096));
        var type = AccountJson.string(o, "t");
        // Maintenance is returned before the 8192-byte check below, so only the three chat types
        // are bound by that size.
        if (type.equals("maintenance")) return new Maintenance(o);
        // Unrelated frame types give null rather than an error, so callers can skip them.
        if (!type.equals("chat") && !type.equals("chat_capabilities") && !type.equals("chat_error"))
            return null;
        AccountProtocol.require(wire.getBytes(StandardCharsets.UTF_8).length <= 8_192);
        switch (type) {
            case "chat_capabilities": return new Capabilities(o);
            case "chat": return new Message(o, now);
            case "chat_error": return new Failure(o);
            default: return null;
        }
    }

    static String outgoing(Channel channel, String text, String nonce) throws IOException {
        // Both the nonce and the text are validated before encoding, so an invalid frame is never
        // produced. Every outgoing frame carries v 1.
        AccountProtocol.require(channel != null && validNonce(nonce));
        return new String(AccountJson.encode(AccountProtocol.map(
                "t", "chat", "v", 1, "channel", channel.wire,
                "text", checkedText(text), "nonce", nonce)), StandardCharsets.UTF_8);
    }

    static String checkedText(String text) throws IOException {
        AccountProtocol.require(text != null);
        AccountJson.validUnicode(text);
        // The text needs at least one code point that is neither whitespace nor a space character,
        // so a run of ordinary or no-break spaces fails. Both limits count code points and UTF-8
        // bytes, not UTF-16 units.
        AccountProtocol.require(text.codePoints().anyMatch(c -> !Character.isWhitespace(c)
                && !Character.isSpaceChar(c))
                && text.codePointCount(0, text.length()) <= MAX_TEXT
                && text.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES
                && text.codePoints().noneMatch(ChatProtocol::blocked));
        return text;
    }

    private static boolean blocked(int c) {
        // Rejects ISO control and format-category characters, plus an explicit set of line and
        // paragraph separators and directional marks, embeddings and isolates.
        return Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT
                || c == 0x2028 || c == 0x2029 || c == 0x061C || c == 0x200E || c == 0x200F
                || c >= 0x202A && c <= 0x202E || c >= 0x2066 && c <= 0x2069;
    }

    private static boolean validNonce(String value) {
        // Accepts 1 to 64 characters drawn only from ASCII letters, digits, underscore, dot and
        // hyphen. null is rejected.
        return value != null && value.matches("[A-Za-z0-9_.-]{1,64}");
    }

    private static void requireVersion(Map<String, Object> o) throws IOException {
        AccountProtocol.require(Long.valueOf(1L).equals(o.get("v")));
    }

    static String failureText(String code) {
        switch (code) {
            case "rate_limited": return "Chat is sending too quickly. Wait a moment.";
            case "not_ready": return "Reconnect before sending chat.";
            case "channel_unavailable": return "That chat channel is unavailable.";
            // Covers invalid_message and any unrecognised code.
            default: return "Use 1–280 characters without control characters.";
        }
    }

    /** Global messages with a known region get the region tag. */
    static String senderLabel(Message message) {
        // A system row shows its name unchanged. Otherwise a global message with a region becomes
        // name followed by " [title]", while local messages and messages with no region show the
        // bare name.
        return message.system != null ? message.name : message.name
                + (message.channel == Channel.GLOBAL && message.region != null
                        ? " [" + message.region.title + "]" : "");
    }
}
