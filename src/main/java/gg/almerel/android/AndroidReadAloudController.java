/*
 * Reads text chunks aloud for one owner, ROM checksum and shell generation, either by fetching
 * audio from a server transport or by offline output, while ducking game audio during speech.
 * offer() checks and queues candidate chunks, and drive() speaks them one at a time. Each
 * asynchronous callback carries the identity value current when it was issued and does nothing
 * once identity has moved on. stop, invalidateRequest and drive each increment identity. tick()
 * must be called regularly to enforce the fetch and playback deadlines.
 */
package gg.almerel.android;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Objects;

final class AndroidReadAloudController {
    enum Mode { ONLINE_SERVER, EXPLICIT_OFFLINE }

    private final String scope, rom;
    private final long generation;
    private final ReaderSpeechInterfaces.Transport transport;
    private final ReaderSpeechInterfaces.Output output;
    private final ReaderSpeechInterfaces.Audio audio;
    private final ReaderSpeechInterfaces.Clock clock;
    private final ReaderSpeechInterfaces.Notice notice;
    /**
     * Holds at most 16 pending chunks, enforced in offer.
     */
    private final ArrayDeque<ReaderSpeechProtocol.Chunk> queue = new ArrayDeque<>();
    private boolean active, enabled, fetching, playing, audible, closed;
    private ReaderSpeechProtocol.Settings settings = ReaderSpeechProtocol.Settings.defaults();
    private Mode mode = Mode.ONLINE_SERVER;
    private ReaderSpeechInterfaces.Cancel request;
    /**
     * identity tags live callbacks; lastSequence, lastEvent and lastCandidate reject out-of-order
     * candidates and recognise repeats.
     */
    private long identity, lastSequence, lastEvent, requestDeadline, outputStartDeadline, outputDeadline;
    private byte[] lastCandidate;

    AndroidReadAloudController(final String owner, final String checksum, final long shellGeneration,
                               final ReaderSpeechInterfaces.Transport transport,
                               final ReaderSpeechInterfaces.Output output,
                               final ReaderSpeechInterfaces.Audio audio,
                               final ReaderSpeechInterfaces.Clock clock,
                               final ReaderSpeechInterfaces.Notice notice) {
        // The checksum must be exactly 40 lowercase hex characters and the generation positive.
        if (owner == null || owner.isEmpty() || checksum == null || !checksum.matches("[0-9a-f]{40}")
            || shellGeneration <= 0) throw new IllegalArgumentException("Invalid reader owner.");
        scope = owner; rom = checksum; generation = shellGeneration;
        this.transport = transport; this.output = output; this.audio = audio; this.clock = clock; this.notice = notice;
    }

    void active(final boolean value) { if (active == value) return; active = value; if (!value) stop(); }
    void enabled(final boolean value) { if (enabled == value) return; enabled = value; if (!value) stop(); }
    /**
     * Stopping before switching drops speech and queued chunks from the old mode.
     */
    void mode(final Mode value) {
        Objects.requireNonNull(value);
        if (mode != value) { stop(); mode = value; }
    }
    void settings(final ReaderSpeechProtocol.Settings value) {
        Objects.requireNonNull(value);
        // Voice, rate or boost changes stop current speech; other changes only reapply volume at
        // the current ducking state.
        final boolean changed = !settings.voice.equals(value.voice) || settings.rate != value.rate || settings.boost != value.boost;
        settings = value;
        if (changed) stop(); else volume(audible);
    }
    boolean offer(final String candidateOwner, final ReaderSpeechProtocol.Candidate candidate) {
        if (closed || !active || !enabled || !scope.equals(candidateOwner) || candidate.generation != generation
            || !rom.equals(candidate.rom) || candidate.sequence < lastSequence) return false;
        // An old or repeated event is never queued again; a repeat counts as accepted only if its
        // identity bytes equal the last accepted candidate's.
        if (candidate.event <= lastEvent) return candidate.event == lastEvent && Arrays.equals(candidate.identity, lastCandidate);
        // With 10 chunks queued, a non-interrupting candidate of 7 is refused (17 > 16); an
        // interrupting one clears the queue, so only its own size counts.
        if (candidate.chunks.size() > 16 || !candidate.interrupt && queue.size() + candidate.chunks.size() > 16) return false;
        lastSequence = candidate.sequence; lastEvent = candidate.event; lastCandidate = candidate.identity.clone();
        if (candidate.interrupt) stop(); queue.addAll(candidate.chunks); drive(); return true;
    }
    boolean isSpeaking() { return playing || fetching || !queue.isEmpty(); }
    void tick() {
        // Before output starts the short start deadline applies; once audible, the longer output
        // deadline does.
        if ((fetching && clock.millis() > requestDeadline)
            || (playing && clock.millis() > (audible ? outputDeadline : outputStartDeadline))) {
            stop(); notice.unavailable(ReaderSpeechInterfaces.Failure.TIMED_OUT);
        }
    }
    void stop() {
        ++identity; invalidateRequest(); playing = false; audible = false; queue.clear(); output.stop(); volume(false);
    }
    void close() {
        if (closed) return; stop(); closed = true; transport.close(); output.close();
    }
    /**
     * The field is cleared before cancel runs, so a cancel that calls back finds no request, and
     * identity rises so that callback is ignored.
     */
    private void invalidateRequest() { fetching = false; final ReaderSpeechInterfaces.Cancel old = request; request = null; if (old != null) old.cancel(); ++identity; }
    private void drive() {
        if (closed || !active || !enabled || playing || fetching) return;
        final ReaderSpeechProtocol.Chunk next = queue.poll();
        if (next == null) { volume(false); return; }
        final long id = ++identity;
        if (mode == Mode.EXPLICIT_OFFLINE) {
            prepareOutput(next);
            final boolean started = output.offline(next.text, settings.rate, () -> started(id), ok -> finished(id, ok));
            // If the output refused to start without reporting completion, the chunk is failed
            // here so the queue does not stall.
            if (identity == id && playing && !started) finished(id, false);
            return;
        }
        final ReaderSpeechProtocol.Request body = new ReaderSpeechProtocol.Request(next, settings);
        fetching = true; requestDeadline = clock.millis() + body.deadlineMillis;
        final ReaderSpeechInterfaces.Cancel cancel = transport.start(body, (bytes, failure) -> {
            // Ignore responses that belong to a superseded request.
            if (closed || !active || !enabled || identity != id || !fetching || mode != Mode.ONLINE_SERVER) return;
            fetching = false; request = null;
            // A failed or non-MPEG response drops the rest of the queue rather than skipping to
            // the next chunk.
            if (failure != null || !ReaderSpeechProtocol.looksLikeAudio(bytes, "audio/mpeg")) {
                queue.clear(); volume(false);
                notice.unavailable(failure != null ? failure : ReaderSpeechInterfaces.Failure.INVALID_AUDIO);
                return;
            }
            prepareOutput(next);
            final boolean started = output.play(bytes, () -> started(id), ok -> finished(id, ok));
            if (identity == id && playing && !started) finished(id, false);
        });
        // The transport may answer synchronously; the cancel handle is kept only if this request
        // is still fetching, and is cancelled otherwise.
        if (identity == id && fetching) request = cancel; else if (cancel != null) cancel.cancel();
    }
    private void prepareOutput(final ReaderSpeechProtocol.Chunk chunk) {
        playing = true; audible = false;
        outputStartDeadline = clock.millis() + 15_000L;
        // The playback limit grows with text length and slows with lower rate: 500 characters at
        // rate 1.0 gives 90,000 / 2 + 15,000 = 60,000 ms, clamped to 30–180 seconds.
        outputDeadline = clock.millis() + Math.max(30_000L, Math.min(180_000L,
            (long) (chunk.text.length() * 180 / (settings.rate / 0.5)) + 15_000L));
    }
    private void started(final long id) { if (!closed && identity == id && playing) { audible = true; volume(true); } }
    private void finished(final long id, final boolean ok) {
        if (closed || identity != id || !playing) return;
        playing = false; audible = false; volume(false);
        // A failed chunk clears the queue and reports a notice; a successful one moves to the next
        // chunk.
        if (!ok) { queue.clear(); notice.unavailable(ReaderSpeechInterfaces.Failure.INVALID_AUDIO); } else drive();
    }
    private void volume(final boolean ducked) {
        // Ducking is skipped while game audio is not running. Offline mode divides the ducked
        // level by boost: 0.3 with boost 1.5 gives 0.2, never above the game volume.
        if (ducked && !audio.isRunning()) return;
        final float boost = mode == Mode.EXPLICIT_OFFLINE ? (float) Math.max(1.0, settings.boost) : 1f;
        audio.volume(ducked ? Math.min(settings.gameVolume, settings.duckedVolume / boost) : settings.gameVolume);
    }
}
