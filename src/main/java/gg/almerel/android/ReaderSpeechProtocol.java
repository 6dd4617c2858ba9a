/*
 * Checks and builds reader speech data without platform calls. Candidate parses a bounded JSON
 * body into validated chunks, and Settings bounds the voice and volume values. Request derives a
 * speed and a deadline from a chunk and settings and then serializes the request body. Every
 * failed check throws IOException through require.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure reader-speech invariants.
 */
final class ReaderSpeechProtocol {
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes, the largest clip accepted.
     */
    static final int MAX_CLIP = 4 * 1024 * 1024;
    static final String ENDPOINT = "https://speech.example/v1/audio/speech";

    /** Accepts a bounded clip with an audio content type or an ID3/MP3 frame signature. */
    static boolean looksLikeAudio(byte[] clip, String type) {
        // The 64-byte minimum also keeps the three signature bytes in range. The last test accepts
        // a 0xFF byte followed by a byte whose top three bits are set.
        return clip != null
                && clip.length >= 64
                && clip.length <= MAX_CLIP
                && (
                (type != null && type.toLowerCase(Locale.ROOT).startsWith("audio/"))
                        || (clip[0] == 'I' && clip[1] == 'D' && clip[2] == '3')
                        || ((clip[0] & 0xff) == 0xff && (clip[1] & 0xe0) == 0xe0)
        );
    }

    static boolean validText(String text, int limit) {
        // The limit counts code points. Text needs at least one letter or digit and no control
        // characters other than newline and tab, and its UTF-8 form may use at most four bytes per
        // allowed code point (limit 1000 allows 4000 bytes).
        return text != null
                && text.codePointCount(0, text.length()) <= limit
                && text.codePoints().anyMatch(Character::isLetterOrDigit)
                && text.codePoints().noneMatch(value ->
                Character.isISOControl(value) && value != '\n' && value != '\t')
                && text.getBytes(StandardCharsets.UTF_8).length <= limit * 4;
    }

    private static long number(Map<String, Object> value, String key)
            throws IOException {
        var number = value.get(key);
        // Only a positive Long passes; zero, negatives and other number types are rejected.
        require(number instanceof Long integer && integer > 0);
        return (Long) number;
    }

    private static void keys(Map<String, Object> value, String... names)
            throws IOException {
        // The key set must match exactly, so both a missing key and an extra key fail.
        require(value.keySet().equals(new HashSet<>(Arrays.asList(names))));
    }

    static void require(boolean value) throws IOException {
        if (!value) {
            throw new IOException("Invalid reader speech data.");
        }
    }

    static final class Chunk {
        final String text;
        final String input;

        Chunk(String text, String input) throws IOException {
            // Display text may have up to 4096 code points and the spoken input up to 1000.
            require(validText(text, 4096) && validText(input, 1000));
            AccountJson.validUnicode(text);
            AccountJson.validUnicode(input);
            this.text = text;
            this.input = input;
        }
    }

    static final class Candidate {
        final long generation;
        final long sequence;
        final long event;
        final String rom;
        final boolean interrupt;
        final List<Chunk> chunks;
        final byte[] identity;

        Candidate(byte[] body) throws IOException {
            require(body != null && body.length <= 65536);
            var root = AccountJson.object(AccountJson.parse(body));
            keys(root, "generation", "sequence", "rom", "event", "interrupt", "chunks");
            generation = number(root, "generation");
            sequence = number(root, "sequence");
            event = number(root, "event");
            rom = AccountJson.string(root, "rom");
            // rom must be exactly 40 lowercase hex characters, and interrupt must be a real
            // boolean.
            require(rom.matches("[0-9a-f]{40}") && root.get("interrupt") instanceof Boolean);
            interrupt = (Boolean) root.get("interrupt");
            require(root.get("chunks") instanceof List<?>);
            var source = (List<?>) root.get("chunks");
            // A candidate carries between 1 and 16 chunks.
            require(!source.isEmpty() && source.size() <= 16);
            var values = new ArrayList<Chunk>();
            var units = 0;
            for (var value : source) {
                var object = AccountJson.object(value);
                keys(object, "text", "input");
                var chunk = new Chunk(
                        AccountJson.string(object, "text"),
                        AccountJson.string(object, "input")
                );
                // The running total counts UTF-16 units of text plus input over all chunks, and
                // the check fails as soon as it passes 16384.
                units += chunk.text.length() + chunk.input.length();
                require(units <= 16384);
                values.add(chunk);
            }
            chunks = Collections.unmodifiableList(values);
            // Keeps a copy of the raw body as this candidate's identity.
            identity = body.clone();
        }
    }

    static final class Settings {
        final String voice;
        final float rate;
        final float gameVolume;
        final float duckedVolume;
        final double boost;

        Settings(String voice, float rate, float gameVolume, float duckedVolume, double boost)
                throws IOException {
            require(voice != null
                    && voice.matches("[A-Za-z0-9_.-]{1,32}")
                    && Float.isFinite(rate)
                    && rate >= 0.25f
                    && rate <= 1f
                    && Float.isFinite(gameVolume)
                    && gameVolume >= 0f
                    && gameVolume <= 1f
                    && Float.isFinite(duckedVolume)
                    && duckedVolume >= 0f
                    && duckedVolume <= 1f
                    && Double.isFinite(boost)
                    && boost >= 1
                    && boost <= 4);
            this.voice = voice;
            this.rate = rate;
            this.gameVolume = gameVolume;
            this.duckedVolume = duckedVolume;
            this.boost = boost;
        }

        /**
         * These values lie inside every Settings range, so the IOException branch cannot be
         * reached.
         */
        static Settings defaults() {
            try {
                return new Settings("af_heart", 0.5f, 1f, 0.3f, 2);
            } catch (IOException impossible) {
                throw new AssertionError(impossible);
            }
        }
    }

    static final class Request {
        final Chunk chunk;
        final Settings settings;
        final double speed;
        final long deadlineMillis;

        Request(Chunk chunk, Settings settings) {
            this.chunk = chunk;
            this.settings = settings;
            // Strips trailing whitespace, quotes, closing braces and parentheses, so a question
            // followed by closing punctuation still counts as a question.
            var terminal = chunk.text.replaceAll(
                    "[\\s\\\"'”’})]+$",
                    ""
            );
            var prosody = terminal.endsWith("?") ? 0.95 : 1;
            // Speed is rate / 0.5 × prosody, clamped to 0.5–2. For example, rate 0.5 on a question
            // gives 0.95, and rate 0.25 on a question gives 0.475, which is raised to 0.5.
            speed = Math.max(
                    0.5,
                    Math.min(2, settings.rate / 0.5 * prosody)
            );
            var characters = chunk.text.codePointCount(
                    0,
                    chunk.text.length()
            );
            var requestedSeconds = characters * 0.035;
            var retainedMillis = (requestedSeconds + 3) * 1000;
            var retainedSpeed = Math.max(0.5, Math.min(speed, 1));
            // The deadline allows 35 ms per code point plus 3 s, divided by speed clamped to
            // 0.5–1, plus 6 s, and is capped at 60 s. For 200 code points at speed 1 that is 16000
            // ms; at speed 0.5 it is 26000 ms.
            deadlineMillis = Math.min(
                    60_000,
                    (long) (retainedMillis / retainedSpeed) + 6_000
            );
        }

        byte[] body() throws IOException {
            var base = AccountJson.encode(AccountProtocol.map(
                    "model", "kokoro",
                    "input", chunk.input,
                    "voice", settings.voice,
                    "response_format", "mp3"
            ), 16384);
            var prefix = new String(base, StandardCharsets.UTF_8);
            // Drops the final character of the encoded object, its closing brace, so speed and
            // volume_multiplier can be appended as raw JSON numbers. For the ranges enforced
            // above, Double.toString gives plain decimals, not exponent form.
            prefix = prefix.substring(0, prefix.length() - 1);
            var output = prefix
                    + ",\"speed\":"
                    + Double.toString(speed)
                    + ",\"volume_multiplier\":"
                    + Double.toString(settings.boost)
                    + "}";
            var body = output.getBytes(StandardCharsets.UTF_8);
            require(body.length <= 16384);
            return body;
        }
    }
}
