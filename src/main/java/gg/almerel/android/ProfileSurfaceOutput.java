/*
 * Links a native game instance to screen and speaker. frame reads audio and pixels for an owner
 * and generation and offers the pixels to a ProfileFrameQueue. It then posts a wake-up to the
 * bound ProfileFrameView on the main thread, and the view's presented callback is acknowledged to
 * native code on the worker handler. One view at a time is bound through a queue token: display
 * replaces it, and clearSurface or close releases it. Sound goes to an AndroidAudioSink only while
 * audio focus is held, restarts are paced by AudioRetryPolicy and failures are reported through
 * status.
 */
package gg.almerel.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Output-only owner: one frame/audio binding at a time. */
final class ProfileSurfaceOutput implements ReaderSpeechInterfaces.Audio {
    /**
     * An extended view request must stay unchanged for this long before it is sent to native code.
     */
    static final long EXTENDED_SETTLE_MS = 150L;
    private static final class Display {
        final ProfileFrameView view; final long token;
        Display(ProfileFrameView view, long token) { this.view = view; this.token = token; }
    }
    /**
     * The messages are copied into an unmodifiable list, so later changes to the caller's list do
     * not reach the view.
     */
    private static final class ChatDisplay {
        final String player; final List<ChatProtocol.Message> messages; final boolean visible;
        ChatDisplay(String player, List<ChatProtocol.Message> messages, boolean visible) {
            this.player = player;
            this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
            this.visible = visible;
        }
    }
    /**
     * Pairs a drawn frame with the binding that drew it, so an acknowledgement can be dropped
     * after the binding changes.
     */
    private static final class PresentedFrame {
        final Display display;
        final ProfileFrameQueue.Stamp frame;
        PresentedFrame(Display display, ProfileFrameQueue.Stamp frame) {
            this.display = display;
            this.frame = frame;
        }
    }
    private final AudioManager manager;
    private final Handler worker;
    private final Consumer<String> status;
    private AndroidAudioSink audio;
    private final int[] pixels = new int[ProfileFrameQueue.MAX_PIXELS];
    /**
     * copyCanvasPixels fills this; its first four entries go to validShape and offer.
     */
    private final int[] shape = new int[6];
    private final short[] pcm = new short[8192];
    /**
     * Always replaced as a whole array, never changed in place, so a reader sees all four values
     * together.
     */
    private volatile int[] extendedRequest = {0,0,0,0};
    /**
     * Null until native code accepts a request, so the first sync always tries.
     */
    private int[] extendedApplied;
    private long extendedOwner;
    private long extendedGeneration;
    private volatile long extendedRequestedAt;
    private final ProfileFrameQueue frames = new ProfileFrameQueue();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each flag allows at most one pending post of its kind.
     */
    private final AtomicBoolean notificationPosted = new AtomicBoolean();
    private final AtomicBoolean acknowledgementPosted = new AtomicBoolean();
    private final AtomicReference<PresentedFrame> displayedFrame = new AtomicReference<>();
    private volatile ChatDisplay chatDisplay = new ChatDisplay("", Collections.emptyList(), false);
    private final AudioRetryPolicy retry = new AudioRetryPolicy();
    private boolean audible;
    /**
     * Starts true, so the first normal frame throws away audio buffered before it.
     */
    private boolean drainAudio = true;
    private AudioFocusRequest focus;
    /**
     * Bumped by resume and pause; a focus listener from an older request compares against it and
     * does nothing.
     */
    private long focusGeneration;
    private float gameVolume = 1f;
    private volatile Display display;
    ProfileSurfaceOutput(Context context, Handler worker, Consumer<String> status) { this.worker = worker; this.status = status; manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); }
    /**
     * The post delivers only if no later chat call replaced chatDisplay in the meantime, so the
     * view gets the newest state.
     */
    void chat(String thisPlayerID, List<ChatProtocol.Message> messages, boolean visible) {
        ChatDisplay display = new ChatDisplay(thisPlayerID, messages, visible);
        chatDisplay = display;
        ui.post(() -> {
            Display view = this.display;
            if (view != null && chatDisplay == display) view.view.chat(display.player, display.messages, display.visible);
        });
    }
    /** Anchors are only needed while a recent local chat message may be shown. */
    private boolean needsChatAnchors() {
        ChatDisplay current = chatDisplay;
        if (!current.visible) return false;
        long now = SystemClock.elapsedRealtime();
        for (ChatProtocol.Message m : current.messages) {
            if (m.channel == ChatProtocol.Channel.LOCAL && now >= m.receivedAt && now - m.receivedAt < 6_000L) return true;
        }
        return false;
    }

    /**
     * The old binding is released before the new one is taken. A zero token leaves no view bound.
     * The callback checks display == next, so a replaced binding's reports are ignored.
     */
    void display(ProfileFrameView view) {
        clearSurface();
        long token = frames.bind();
        if (token == 0) return;
        Display next = new Display(view, token);
        display = next;
        view.attach(frames, token, frame -> {
            if (display == next) this.presented(next, frame);
        });
        ChatDisplay visibleChat = chatDisplay;
        view.chat(visibleChat.player, visibleChat.messages, visibleChat.visible);
    }
    /**
     * Unbinds and detaches on the calling thread, whereas close posts the detach to the main
     * thread.
     */
    void clearSurface() { Display old = display; display = null; if (old != null) { frames.unbind(old.token); old.view.detach(); } }
    private void requestFrame() {
        if (display == null || !notificationPosted.compareAndSet(false, true)) return;
        // The flag is cleared before display is read, so a frame offered while this runs can post
        // again. A failed post also clears it so later frames can retry.
        if (!ui.post(() -> { notificationPosted.set(false); Display v = display; if (v != null) v.view.request(frames, v.token); })) notificationPosted.set(false);
    }
    void generation(long generation) { if (frames.selected(generation)) requestFrame(); }
    /**
     * Repeating the same values does not restart the settle timer.
     */
    void extendedView(int left, int right, int top, int bottom) {
        int[] next = {left, right, top, bottom};
        if (!Arrays.equals(next, extendedRequest)) {
            extendedRequest = next;
            extendedRequestedAt = SystemClock.elapsedRealtime();
        }
    }
    private void syncExtendedView(long owner, long generation) {
        int[] request = extendedRequest;
        // Skips when this exact request is already applied for the same owner and generation.
        if (owner == extendedOwner && generation == extendedGeneration &&
                Arrays.equals(request, extendedApplied)) return;
        // Example: a change at 1000 ms is skipped by a frame at 1100 ms and sent at 1150 ms.
        if (SystemClock.elapsedRealtime() - extendedRequestedAt < EXTENDED_SETTLE_MS) return;
        // Applied state is recorded only when native code accepts; otherwise the next frame tries
        // again.
        if (KoloProfileNative.configureExtendedView(owner, generation, request[0], request[1],
                request[2], request[3])) {
            extendedOwner = owner; extendedGeneration = generation; extendedApplied = request;
        }
    }
    private void presented(Display binding, ProfileFrameQueue.Stamp frame) {
        displayedFrame.set(new PresentedFrame(binding, frame));
        // Only the newest frame is kept, and at most one acknowledgement task is queued on the
        // worker.
        if (acknowledgementPosted.compareAndSet(false, true) &&
                !worker.post(this::acknowledgeDisplayed)) acknowledgementPosted.set(false);
    }
    /** Callbacks coalesce in one slot; only the latest presented frame is acknowledged. */
    private void acknowledgeDisplayed() {
        PresentedFrame shown = displayedFrame.getAndSet(null);
        acknowledgementPosted.set(false);
        if (shown != null && display == shown.display && shown.frame.owner != 0L)
            KoloProfileNative.displayedPicture(shown.frame.owner, shown.frame.generation, shown.frame.pictureToken);
        // Covers a frame stored between the getAndSet and the flag reset, whose presented call
        // still saw the flag set.
        if (displayedFrame.get() != null && acknowledgementPosted.compareAndSet(false, true) && !worker.post(this::acknowledgeDisplayed)) acknowledgementPosted.set(false);
    }
    void close() { pause(); frames.close(); Display old = display; display = null; if (old != null) ui.post(old.view::detach); }

    void frame(long owner, long generation, long time) {
        // During a save picture phase, the sink closes and up to 32 reads of buffered audio are
        // discarded. Returning here also skips the extended view sync and redraw.
        if (holdsSavePicture(owner, generation)) {
            stopAudio();
            for (int i = 0; i < 32 && KoloProfileNative.readAudio(owner, generation, pcm) > 0; i++) { /* discard */ }
            drainAudio = true;
            return;
        } else {
            // The first normal frame after a drain, pause or start discards leftover audio once.
            if (drainAudio) {
                for (int i = 0; i < 32 && KoloProfileNative.readAudio(owner, generation, pcm) > 0; i++) { /* discard */ }
                drainAudio = false;
            }
            int samples = KoloProfileNative.readAudio(owner, generation, pcm);
            int rate = KoloProfileNative.audioRate(owner, generation);
            if (audible && rate > 0 && samples > 0) {
                // A sink that stopped running is closed and counted as a failure.
                if (audio != null && !audio.isRunning()) { stopAudio(); failed(time); }
                // A rate change reopens the sink as a new opportunity, not a failure.
                if (audio != null && audio.rate != rate) { stopAudio(); retry.newOpportunity(); }
                if (audio == null && retry.mayStart(time)) {
                    try {
                        audio = new AndroidAudioSink(rate); audio.volume(gameVolume); retry.started(time);
                    } catch (RuntimeException ignored) { failed(time); }
                }
                if (audio != null) { audio.offer(pcm, samples); retry.played(time); }
            }
        }
        syncExtendedView(owner, generation);
        redraw(owner, generation);
    }
    /** Re-renders the current canvas without reading audio. */
    void redraw(long owner, long generation) {
        if (holdsSavePicture(owner, generation)) return;
        long stamp = KoloProfileNative.copyCanvasPixels(owner, generation, pixels, shape);
        if (stamp >= 0 && ProfileFrameQueue.validShape(shape[0], shape[1], shape[2], shape[3])) {
            List<ChatProtocol.Anchor> anchors = Collections.emptyList();
            // Anchors are fetched only while a chat bubble may show; a decode error leaves them
            // empty and the frame is still offered.
            try { byte[] anchorBytes = needsChatAnchors()
                    ? KoloProfileNative.chatAnchors(owner, generation) : null;
                if (anchorBytes != null) anchors = ChatProtocol.Anchor.decode(anchorBytes); }
            catch (IOException ignored) { }
            if (frames.offer(generation, pixels, shape[0], shape[1], shape[2], shape[3], owner, stamp, anchors)) requestFrame();
        }
    }
    /**
     * True in the ENTERING, SAVING, PENDING_SAVE and SETTLING states unless savePlays reports
     * true.
     */
    private static boolean holdsSavePicture(long owner, long generation) {
        int state = KoloProfileNative.state(owner, generation);
        boolean picturePhase = state == KoloProfileNative.ENTERING || state == KoloProfileNative.SAVING
                || state == KoloProfileNative.PENDING_SAVE || state == KoloProfileNative.SETTLING;
        return picturePhase && !KoloProfileNative.savePlays(owner, generation);
    }
    @Override public boolean isRunning() { return audible && audio != null && audio.isRunning(); }
    /**
     * Non-finite levels are ignored, and others are clamped: 1.5 becomes 1 and -0.2 becomes 0.
     */
    @Override public void volume(float level) { if (Float.isFinite(level)) { gameVolume = Math.max(0f, Math.min(1f, level)); if (audio != null) audio.volume(gameVolume); } }
    void resume() {
        // Does nothing while a focus request is already held.
        if (focus != null) return;
        retry.newOpportunity();
        long identity = ++focusGeneration;
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> { if (identity != focusGeneration) return; if (change == AudioManager.AUDIOFOCUS_GAIN) { audible = true; retry.newOpportunity(); } else { audible = false; stopAudio(); } }, worker)
                .build();
        // A delayed grant does not return GRANTED, so output stays silent until the listener
        // receives a gain.
        try { audible = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; } catch (RuntimeException ignored) { audible=false; }
    }
    void pause() {
        // Bumping the generation first turns pending listener callbacks into no-ops.
        ++focusGeneration; audible = false; drainAudio = true; stopAudio();
        if (focus != null) { try { manager.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) {} focus = null; }
    }
    private void stopAudio() { if (audio != null) { audio.close(); audio = null; } }
    /**
     * The retry policy's answer chooses between the reconnecting and unavailable messages.
     */
    private void failed(long time) { status.accept(retry.failed(time) ? "Audio output interrupted; reconnecting sound." : "Audio is unavailable. Leave and return to retry sound."); }
}
