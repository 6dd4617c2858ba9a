/*
 * Runs one native emulation session on a dedicated display-priority worker thread: it draws the
 * 240×160 frames on a surface, plays the session's audio, and stores completed in-game saves
 * through DevelopmentGameStore. UI calls post their work to the worker handler, so session state
 * is changed on that thread. Listener, surface and keys are shared across threads through volatile
 * or atomic fields. Each call carries the listener that issued it and is ignored unless that
 * listener is still bound. resume() starts the session only when a game is loaded, a listener is
 * in the foreground and no picker or library holds manualPause. Each pause tries to store a
 * completed save.
 */
package gg.almerel.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Development-only Android host for the shared native engine.  Imported games
 * and local saves remain inside the application's private storage.
 */
final class AndroidGameHost {
	/**
	 * Callbacks are posted to the main looper: status text, and a library listing tagged with the
	 * request number that openGame and cancelLibrary must echo back.
	 */
	interface Listener {
		void status(String value);
		void library(List<DevelopmentGameStore.Game> games, long request);
	}
	/**
	 * Runs tick and every posted session operation, so these never overlap each other.
	 */
	private final HandlerThread thread = new HandlerThread("kolo-emulation", android.os.Process.THREAD_PRIORITY_DISPLAY);
	private final Handler worker;
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final DevelopmentGameStore store;
	private final Random shellRandom = new SecureRandom();
	private final SharedPreferences shellPreferences;
	/**
	 * Volatile because open() replaces it on the worker while shellTone() may read it from another
	 * thread.
	 */
	private volatile KoloShellTone shellTone;
	private final AudioRetryPolicy audioRetry = new AudioRetryPolicy();
	private final AudioManager audioManager;
	/**
	 * One ARGB int per screen pixel, 240 × 160 = 38,400, copied into the bitmap after each frame
	 * that changes.
	 */
	private final int[] pixels = new int[240 * 160];
	/**
	 * Reused for every frame; readAudio reports how many of its samples were filled.
	 */
	private final short[] pcm = new short[8192];
	/**
	 * Input passed to each step; written from outside the worker and cleared on every pause,
	 * detach or loss of foreground so no input stays held.
	 */
	final AtomicInteger keys = new AtomicInteger();
	private final Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
	private final Paint paint = new Paint();
	private AndroidAudioSink audio; private AudioFocusRequest audioFocus;
	/**
	 * handle 0 means no session. focusGeneration rises on each focus request and release, so
	 * listeners from an earlier request ignore their callbacks.
	 */
	private long handle; private long focusGeneration;
	private DevelopmentGameStore.Game game; private volatile Listener listener; private volatile SurfaceHolder surface;
	private volatile String lastStatus = "Development host — local saves only. Import your own game file.";
	/**
	 * libraryRequest is incremented to invalidate any library listing already handed out;
	 * nextSaveAttempt is a System.nanoTime gate for save checks.
	 */
	private long libraryRequest, nextSaveAttempt;
	private boolean hasAudioFocus, importPending, foreground, manualPause, closed, running;
	private Listener libraryOwner;

	private final Runnable tick = new Runnable() { @Override public void run() {
		if (!running || closed || handle == 0) return;
		try {
			final long now = System.nanoTime();
			// A negative frame count means the native session failed; zero means no new frame was
			// due.
			final int frames = KoloNative.step(handle, now, keys.get());
			if (frames < 0) throw new IOException("The emulator stopped. The previous local save was kept.");
			if (frames > 0) {
				final int count = KoloNative.readAudio(handle, pcm);
				final int rate = KoloNative.audioRate(handle);
				if (rate > 0 && count > 0) outputAudio(rate, count, now);
				if (KoloNative.copyPixels(handle, pixels)) { bitmap.setPixels(pixels, 0, 240, 0, 0, 240, 160); draw(); }
				// After a save is reported pending, the next check waits one second: at now =
				// 5,000,000,000 ns the next attempt is allowed from 6,000,000,000 ns.
				if (now >= nextSaveAttempt && KoloNative.saveState(handle) == 1) {
					nextSaveAttempt = now + 1_000_000_000L;
					if (flushCompletedWrite()) status(game.name + " — completed local SAVE stored.");
				}
			}
			// Rounds the nanosecond delay up to whole milliseconds, with a floor of 1: 16,700,000
			// ns gives 17 ms, and 0 or negative gives 1.
			worker.postDelayed(this, Math.max(1, (KoloNative.nextFrameDelay(handle, System.nanoTime()) + 999_999L) / 1_000_000L));
		} catch (final IOException | RuntimeException error) {
			// On failure the session is paused, not destroyed, so reopening the same game can
			// resume it.
			running = false; keys.set(0); KoloNative.pauseSession(handle); endAudioFocus(); status(error.getMessage());
		}
	}};

	AndroidGameHost(Context context) throws IOException {
		store = new DevelopmentGameStore(context.getFilesDir());
		paint.setFilterBitmap(false);
		shellPreferences = context.getSharedPreferences("kolo-shell-palette", Context.MODE_PRIVATE);
		// Tone components are stored as raw double bits; an invalid restored tone is replaced by
		// the fallback.
		final KoloShellTone restored = new KoloShellTone(
			Double.longBitsToDouble(shellPreferences.getLong("hue", 0)),
			Double.longBitsToDouble(shellPreferences.getLong("saturation", 0)),
			Double.longBitsToDouble(shellPreferences.getLong("brightness", 0)));
		shellTone = restored.valid() ? restored : KoloShellTone.fallback();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The thread must be started before its looper exists for the handler.
		thread.start(); worker = new Handler(thread.getLooper());
		// Probing the engine on the worker turns a native load failure into a status message
		// rather than a crash.
		worker.post(() -> { try { KoloNative.engineSummary(); } catch (final LinkageError error) { status("The native engine could not be loaded on this device."); } });
	}

	KoloShellTone shellTone() { return shellTone; }
	/**
	 * Replays the latest status at once so a newly bound screen is not blank.
	 */
	void bind(final Listener value) {
		listener = value;
		if (value != null) value.status(lastStatus);
	}
	void detach(final Listener owner) {
		// Cleared immediately so later UI posts stop reaching this owner, even before the worker
		// runs.
		if (listener == owner) { listener = null; surface = null; keys.set(0); }
		worker.post(() -> {
			// Closing an owned library keeps the session paused only if a picker import is still
			// pending, and bumps the request so its listing goes stale.
			if (libraryOwner == owner) { libraryOwner = null; manualPause = importPending; libraryRequest++; }
			if (listener == null) { foreground = false; pause(); } else { resume(); }
		});
	}
	void surface(final Listener owner, final SurfaceHolder value) { if (listener == owner) surface = value; }
	void removeSurface(final Listener owner, final SurfaceHolder value) { if (listener == owner && surface == value) surface = null; }
	/**
	 * status may run on any thread; the UI post reads lastStatus when it runs, so a burst of
	 * messages shows only the newest.
	 */
	private void status(final String value) {
		final String safe = value == null ? "The operation could not be completed. Existing saves were kept." : value;
		lastStatus = safe;
		ui.post(() -> { final Listener current = listener; if (current != null) current.status(lastStatus); });
	}

	void foreground(final Listener owner, final boolean value) {
		// Keys are cleared before the posted pause so input stops without waiting for the worker.
		if (!value && listener == owner) keys.set(0);
		worker.post(() -> {
			if (listener != owner) return;
			foreground = value;
			if (value) resume(); else pause();
		});
	}
	void pauseForPicker(final Listener owner) {
		keys.set(0); worker.post(() -> {
			if (listener != owner) return;
			// Invalidate any pending library request while the picker is open.
			libraryOwner = null; libraryRequest++; importPending = true; manualPause = true; pause();
		});
	}
	/**
	 * Resumes only if the picker was still pending; an import that already arrived has cleared
	 * importPending.
	 */
	void cancelPicker(final Listener owner) { worker.post(() -> { if (listener == owner && importPending) { importPending = false; manualPause = false; resume(); } }); }
	/**
	 * Acts only for the library request that is still current, so a stale cancel cannot resume
	 * over a newer library.
	 */
	void cancelLibrary(final Listener owner, final long request) { worker.post(() -> { if (libraryOwner == owner && libraryRequest == request) { libraryOwner = null; manualPause = importPending; resume(); } }); }
	void showLibrary(final Listener owner) {
		worker.post(() -> {
			if (listener != owner || importPending) return;
			// The session pauses before reading the store, and the listing is delivered on the UI
			// thread; if the owner left meanwhile, the request is cancelled through the worker.
			libraryOwner = owner; final long request = ++libraryRequest; manualPause = true; pause();
			try {
				final List<DevelopmentGameStore.Game> games = store.games();
				ui.post(() -> { if (listener == owner) owner.library(games, request); else cancelLibrary(owner, request); });
			} catch (final IOException error) {
				status(error.getMessage()); libraryOwner = null; manualPause = false; resume();
			}
		});
	}
	void importGame(final Listener owner, final ContentResolver resolver, final Uri uri) { worker.post(() -> {
		// importPending is cleared even if the owner changed; the import then either opens the
		// game or reports the error and resumes the previous session.
		if (listener != owner) return; importPending = false;
		try { open(store.importGame(resolver, uri)); } catch (final IOException | RuntimeException | LinkageError error) { status(error.getMessage()); manualPause = false; resume(); }
	}); }

	void openGame(final Listener owner, final long request, final DevelopmentGameStore.Game value) { worker.post(() -> {
		// Opens only the entry from the library request still open for this owner.
		if (listener != owner || libraryOwner != owner || libraryRequest != request) return; libraryOwner = null;
		try { open(value); } catch (final IOException | RuntimeException | LinkageError error) { status(error.getMessage()); manualPause = false; resume(); }
	}); }

	private void open(final DevelopmentGameStore.Game value) throws IOException {
		if (closed) return;
		// Games are identified by hash, so choosing the current game again resumes it instead of
		// restarting.
		if (handle != 0 && game != null && game.hash.equals(value.hash)) {
			// Reopening the current game resumes the running session.
			manualPause = false; keys.set(0); resume(); return;
		}
		// Pausing first stops tick and flushes, so no frame runs while sessions are switched.
		pause();
		// The current session's completed save must be stored before switching.
		if (handle != 0 && !flushCompletedWrite()) throw new IOException("Finish the current in-game SAVE before switching games. Existing saves were kept.");
		final byte[] rom = value.rom();
		// The ROM is hashed again on load, so a stored file that differs from its recorded hash is
		// refused.
		if (!DevelopmentGameStore.digest(rom, "SHA-256").equals(value.hash)) throw new IOException("The imported game changed; it was not loaded.");
		// The new session is created before the old one is destroyed, so a failure keeps the
		// current game intact.
		final long candidate = KoloNative.createSession(rom, value.record(), value.profile);
		if (candidate == 0) throw new IOException("The game or its local save could not be opened. Existing files were kept.");
		if (handle != 0) KoloNative.destroySession(handle);
		handle = candidate; game = value; manualPause = false; nextSaveAttempt = 0; keys.set(0);
		// Each newly opened game picks a new shell tone, saved with apply() so the worker does not
		// wait on disk.
		shellTone = KoloShellTone.next(shellTone, shellRandom);
		shellPreferences.edit()
			.putLong("hue", Double.doubleToLongBits(shellTone.hue))
			.putLong("saturation", Double.doubleToLongBits(shellTone.saturation))
			.putLong("brightness", Double.doubleToLongBits(shellTone.brightness))
			.apply();
		status(value.name + " — local development session. Use the game’s SAVE menu.");
		resume();
	}
	private void resume() {
		if (closed || handle == 0 || !foreground || manualPause || running) return;
		// The native side can refuse to resume while a save is pending; running stays false so a
		// later resume can retry.
		if (!KoloNative.resumeSession(handle, System.nanoTime())) { status("A local save is pending. Keep the game open and retry."); return; }
		beginAudioFocus(); running = true; worker.post(tick);
	}
	/**
	 * Sets running false and removes tick before pausing the native session, so no queued frame
	 * steps it afterwards.
	 */
	private void pause() { running = false; worker.removeCallbacks(tick); keys.set(0); endAudioFocus(); if (handle != 0) { KoloNative.pauseSession(handle); try { flushCompletedWrite(); } catch (final IOException error) { status(error.getMessage()); } } }
	/**
	 * Returns true when nothing is pending (0) or a completed save was stored (1); any other
	 * result or a missing record returns false. The record is persisted before acknowledging, so a
	 * failing persist throws and leaves the save unacknowledged.
	 */
	private boolean flushCompletedWrite() throws IOException {
		if (handle == 0) return true;
		final int result = KoloNative.saveState(handle);
		if (result == 0) return true;
		if (result != 1) return false;
		final byte[] record = KoloNative.copySave(handle);
		if (record == null) return false;
		store.persist(game, record); KoloNative.acknowledgeSave(handle); return true;
	}
	private void draw() {
		final SurfaceHolder holder = surface; if (holder == null || !holder.getSurface().isValid()) return; Canvas canvas = null;
		try {
			canvas = holder.lockCanvas(); if (canvas == null) return; canvas.drawColor(0xFF000000);
			// Letterboxes at a uniform scale: a 1080×1920 canvas gives scale min(4.5, 12) = 4.5, a
			// 1080×720 image, 600 px from the top.
			final float scale = Math.min(canvas.getWidth() / 240f, canvas.getHeight() / 160f);
			final float width = 240 * scale, height = 160 * scale;
			final RectF target = new RectF((canvas.getWidth() - width) / 2, (canvas.getHeight() - height) / 2,
				(canvas.getWidth() + width) / 2, (canvas.getHeight() + height) / 2);
			canvas.drawBitmap(bitmap, null, target, paint);
		} catch (final IllegalArgumentException ignored) {
			// The surface went away while a frame was being drawn.  The next frame may display.
		} finally { if (canvas != null) holder.unlockCanvasAndPost(canvas); }
	}
	private void stopAudio() { if (audio != null) { audio.close(); audio = null; } }
	/**
	 * Audio is dropped without focus; a stopped sink counts as a failure, a rate change reopens
	 * the sink, and audioRetry decides when a new sink may be tried.
	 */
	private void outputAudio(final int rate, final int count, final long now) {
		if (!hasAudioFocus) return;
		// A sink that stopped on its own counts as an output failure.
		if (audio != null && !audio.isRunning()) { stopAudio(); audioFailed(now); }
		if (audio != null && audio.rate != rate) { stopAudio(); audioRetry.newOpportunity(); }
		if (audio == null && audioRetry.mayStart(now)) {
			try { audio = new AndroidAudioSink(rate); audioRetry.started(now); }
			catch (final RuntimeException error) { audioFailed(now); }
		}
		if (audio != null) { audio.offer(pcm, count); audioRetry.played(now); }
	}
	private void audioFailed(final long now) {
		// audioRetry.failed says whether another attempt will follow, which chooses the message.
		final boolean retrying = audioRetry.failed(now);
		status(retrying ? "Audio output interrupted; reconnecting sound." : "Audio output unavailable. Gameplay continues; leave and return to the app to retry sound.");
	}
	private void beginAudioFocus() {
		// An existing request is kept; endAudioFocus clears it so the next resume asks again.
		if (audioFocus != null) return;
		audioRetry.newOpportunity();
		final long generation = ++focusGeneration;
		audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
			.setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
			.setOnAudioFocusChangeListener(change -> { if (generation != focusGeneration) return; if (change == AudioManager.AUDIOFOCUS_GAIN) { hasAudioFocus = true; audioRetry.newOpportunity(); } else { hasAudioFocus = false; stopAudio(); } }, worker)
			.build();
		try { hasAudioFocus = audioManager.requestAudioFocus(audioFocus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }
		catch (final RuntimeException error) { hasAudioFocus = false; }
		if (!hasAudioFocus) status("Sound is unavailable while another app owns audio. Gameplay continues.");
	}
	/**
	 * Bumping the generation first makes any late callback from the released request do nothing.
	 */
	private void endAudioFocus() { focusGeneration++; hasAudioFocus = false; stopAudio(); if (audioFocus != null) { try { audioManager.abandonAudioFocusRequest(audioFocus); } catch (final RuntimeException ignored) {} audioFocus = null; } }
}
