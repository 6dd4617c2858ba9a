/*
 * Speaks reader text either from an MP3 clip held in memory through MediaPlayer or through the
 * device's text-to-speech engine. Every `play` or `offline` call first stops whatever is playing.
 * Callbacks from the player and the engine are moved onto the owner executor by `deliver`, and
 * there they are checked against the epoch and current player before touching state. An offline
 * request waits in the pending fields until the engine finishes initializing, and
 * `completeOffline` clears them before the `done` callback runs.
 */
package gg.almerel.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/// Package-private Android audio output with two disjoint paths:
/// in-memory MP3 playback and the device's offline TTS engine. Each
/// stop advances the epoch, so a queued callback, MediaPlayer
/// preparation callback, completion, or TTS progress cannot touch
/// newer audio.
final class AndroidSpeechOutput implements ReaderSpeechInterfaces.Output {
  private final Context context;
  private final Executor owner;
  private MediaPlayer player;
  private TextToSpeech speech;
  private boolean closed;
  private boolean ttsReady;
  private long epoch;
  /**
   * The offline request still waiting to be spoken or finished; cleared by `stop` and
   * `completeOffline`.
   */
  private String pendingText;
  private float pendingRate;
  private ReaderSpeechInterfaces.Done pendingDone;
  private Runnable pendingStarted;

  AndroidSpeechOutput(Context context, Executor owner) {
    this.context = context.getApplicationContext();
    this.owner = owner;
  }

  /// The owner executor may reject work once it is shut down; late
  /// callbacks are then dropped instead of raising.
  private void deliver(Runnable action) {
    try {
      owner.execute(action);
    } catch (RejectedExecutionException ignored) {
    }
  }

  @Override public boolean play(byte[] clip, Runnable started,
      ReaderSpeechInterfaces.Done done) {
    if (closed || !ReaderSpeechProtocol.looksLikeAudio(clip, "audio/mpeg"))
      return false;
    stop();
    // Read after `stop()` has advanced the epoch, so callbacks from this player match this request
    // only.
    final long captured = epoch;
    final MediaPlayer created = new MediaPlayer();
    player = created;
    try {
      created.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      created.setDataSource(new MemoryAudio(clip));
      created.setOnPreparedListener(mp -> deliver(() -> {
        // A callback from a replaced or released player fails this check and does nothing.
        if (current(captured, mp)) {
          try {
            mp.start();
            started.run();
          } catch (IllegalStateException ignored) {
            finish(captured, mp, done, false);
          }
        }
      }));
      created.setOnCompletionListener(mp -> deliver(() ->
          finish(captured, mp, done, true)));
      // Playback errors end the clip as a failed outcome; returning
      // true marks the error as handled.
      created.setOnErrorListener((mp, what, extra) -> {
        deliver(() -> finish(captured, mp, done, false));
        return true;
      });
      created.prepareAsync();
      return true;
    } catch (RuntimeException failed) {
      player = null;
      created.release();
      return false;
    }
  }

  private boolean current(long captured, MediaPlayer expected) {
    // All three must hold: not closed, no stop since the request, and the same player still
    // current.
    return !closed && epoch == captured && player == expected;
  }

  private void finish(long captured, MediaPlayer expected,
      ReaderSpeechInterfaces.Done done, boolean complete) {
    if (!current(captured, expected)) return;
    // Clearing `player` first makes any later callback from this player fail `current`, so `done`
    // runs at most once.
    player = null;
    expected.release();
    done.complete(complete);
  }

  @Override public boolean offline(String text, float rate, Runnable started,
      ReaderSpeechInterfaces.Done done) {
    if (closed) return false;
    stop();
    pendingText = text;
    pendingRate = rate;
    pendingDone = done;
    pendingStarted = started;
    // The engine is created once and kept; initialization finishes later, and its callback then
    // picks up the pending request.
    if (speech == null) speech = new TextToSpeech(context, status -> {
      // Re-enter the owner executor before using or replacing the
      // TTS references.
      deliver(() -> {
        if (closed) return;
        ttsReady = status == TextToSpeech.SUCCESS;
        if (!ttsReady) {
          TextToSpeech failed = speech;
          speech = null;
          if (failed != null) failed.shutdown();
          completeOffline(false);
        } else configureOffline();
      });
    });
    else if (ttsReady) configureOffline();
    return true;
  }

  private void configureOffline() {
    if (closed || pendingDone == null) return;
    // Only an installed local English voice is used. No match ends as
    // a failed offline outcome.
    Voice selected = null;
    Set<Voice> voices = speech.getVoices();
    if (voices != null) for (Voice candidate : voices) {
      // Skips voices that need the network, are not English, or report the "notInstalled" feature;
      // the first remaining voice wins.
      if (candidate.isNetworkConnectionRequired() ||
          !candidate.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage()) ||
          candidate.getFeatures().contains("notInstalled"))
        continue;
      selected = candidate;
      break;
    }
    if (selected == null || speech.setVoice(selected) != TextToSpeech.SUCCESS) {
      completeOffline(false);
      return;
    }

    final long captured = epoch;
    // The utterance id is the epoch, so progress from an earlier utterance is ignored.
    final String id = Long.toString(captured);
    speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String utterance) {
        deliver(() -> {
          if (id.equals(utterance) && epoch == captured &&
              pendingStarted != null) pendingStarted.run();
        });
      }

      @Override public void onDone(String utterance) {
        deliver(() -> {
          if (id.equals(utterance) && epoch == captured)
            completeOffline(true);
        });
      }

      @Override public void onError(String utterance) {
        deliver(() -> {
          if (id.equals(utterance) && epoch == captured)
            completeOffline(false);
        });
      }
    });
    // Halves the scale and clamps it to 0.5–2.0. Example: rate 1.0 gives 2.0, 0.6 gives 1.2, and
    // 0.2 gives 0.4, raised to 0.5.
    speech.setSpeechRate(Math.max(0.5f, Math.min(2.0f, pendingRate / 0.5f)));
    Bundle params = new Bundle();
    // Asks the engine for embedded, on-device synthesis.
    params.putString("embeddedTts", "true");
    if (speech.speak(pendingText, TextToSpeech.QUEUE_FLUSH, params, id)
        != TextToSpeech.SUCCESS) completeOffline(false);
  }

  private void completeOffline(boolean complete) {
    // Clears the pending fields before calling `done`, so a new request started from inside `done`
    // is not wiped.
    ReaderSpeechInterfaces.Done done = pendingDone;
    pendingDone = null; pendingStarted = null; pendingText = null;
    if (done != null) done.complete(complete);
  }

  @Override public void stop() {
    epoch++;
    // The pending `done` is dropped without being called.
    pendingDone = null; pendingStarted = null; pendingText = null;
    if (player != null) {
      MediaPlayer old = player;
      player = null;
      old.release();
    }
    if (speech != null) speech.stop();
  }

  @Override public void close() {
    if (closed) return;
    // Stops while not yet closed, so the release and the epoch advance still happen.
    stop();
    closed = true;
    if (speech != null) {
      speech.shutdown();
      speech = null;
    }
  }

  private static final class MemoryAudio extends MediaDataSource {
    private byte[] bytes;
    /**
     * Works on its own copy, so zeroing in `close` leaves the caller's array untouched.
     */
    MemoryAudio(byte[] bytes) { this.bytes = bytes.clone(); }

    @Override public synchronized int readAt(long position, byte[] buffer,
        int offset, int size) throws IOException {
      if (bytes == null || position < 0 || offset < 0 || size < 0 ||
          offset > buffer.length - size) throw new IOException("Invalid audio read.");
      if (position >= bytes.length) return -1;
      // Example: a 1000-byte clip read at position 900 with size 512 copies 100 bytes.
      int count = Math.min(size, bytes.length - (int) position);
      System.arraycopy(bytes, (int) position, buffer, offset, count);
      return count;
    }

    @Override public synchronized long getSize() {
      return bytes == null ? 0 : bytes.length;
    }

    @Override public synchronized void close() {
      // Zeros the clip bytes once the player is done with the source.
      if (bytes != null) Arrays.fill(bytes, (byte) 0);
      bytes = null;
    }
  }
}
