/*
 * Runs a native destination instance that belongs to the thread which created it. The constructor
 * validates the metadata and creates the native object. `run` then polls metadata and advances
 * frames until the native side reports a finished save, which becomes a `CompletedSave` proof.
 * `sealAfterJournal` must come after `run` succeeds, and it seals only once a journal has returned
 * the exact request bytes. Every step first calls `check`, which requires the owning thread, a
 * live handle, no interrupt and a passing `guard`; `close` releases the handle.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

final class FerryNativeDestination implements AutoCloseable {
  private final Thread thread = Thread.currentThread();
  private final Port port;
  private final Guard guard;
  private final long generation;
  private final String rom;
  private final boolean fresh;
  private final String previousDigest;
  /**
   * A value of 0 means no native instance is live; `close` resets it to 0.
   */
  private long owner;
  private ServiceSaveProtocol.CompletedSave proof;
  private boolean sealed;

  interface Guard {
    void check() throws IOException;
  }

  interface Journal {
    byte[] retain(byte[] request) throws IOException;
  }

  interface Port {
    long create(byte[] rom, byte[] metadata, byte[] image);

    int advance(long owner, long generation, int maximumFrames);

    byte[] metadata(long owner, long generation);

    byte[] image(long owner, long generation);

    void destroy(long owner, long generation);

    boolean seal(long owner, long generation, byte[] request);
  }

  /**
   * Forwards each `Port` call to the native class; `seal` calls that class's `sealAfterJournal`.
   */
  static Port nativePort() {
    return new Port() {
      @Override
      public long create(byte[] rom, byte[] metadata, byte[] image) {
        return KoloFerryNative.create(rom, metadata, image);
      }

      @Override
      public int advance(long owner, long generation, int maximumFrames) {
        return KoloFerryNative.advance(owner, generation, maximumFrames);
      }

      @Override
      public byte[] metadata(long owner, long generation) {
        return KoloFerryNative.metadata(owner, generation);
      }

      @Override
      public byte[] image(long owner, long generation) {
        return KoloFerryNative.image(owner, generation);
      }

      @Override
      public void destroy(long owner, long generation) {
        KoloFerryNative.destroy(owner, generation);
      }

      @Override
      public boolean seal(long owner, long generation, byte[] request) {
        return KoloFerryNative.sealAfterJournal(owner, generation, request);
      }
    };
  }

  FerryNativeDestination(
      Port port,
      Guard guard,
      byte[] rom,
      Map<String, Object> metadata,
      byte[] image)
      throws IOException {
    this.port = port;
    this.guard = guard;
    generation = ServiceSaveProtocol.number(metadata, "generation", 1, Long.MAX_VALUE);
    this.rom = ServiceSaveProtocol.hex(metadata, "rom", 40);
    String mode = AccountJson.string(metadata, "mode");
    AccountProtocol.require(mode.equals("fresh") || mode.equals("successor") || mode.equals("social"));
    fresh = mode.equals("fresh");
    // Only `successor` and `social` modes carry a previous digest; `fresh` keeps it null, and
    // `run` compares the proof's previous digest against this value.
    previousDigest = fresh ? null : ServiceSaveProtocol.hex(metadata, "digest", 64);
    guard.check();
    // `guard` is consulted before the native object is created, and a returned handle of 0 means
    // creation was rejected.
    owner = port.create(rom, FerryDepartureProtocol.canonical(metadata), image);
    if (owner == 0) {
      throw new IOException("Destination native identity or game files were rejected.");
    }
    // If the first check fails, `close` destroys the new native object before the error is
    // rethrown.
    try {
      check();
    } catch (IOException error) {
      close();
      throw error;
    }
  }

  ServiceSaveProtocol.CompletedSave run() throws IOException {
    check();
    AccountProtocol.require(proof == null && !sealed);
    // The deadline is 2 minutes 30 seconds, or 150 seconds, from the start of `run`.
    long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2) + TimeUnit.SECONDS.toNanos(30);
    long lastFrame = 0;
    while (true) {
      check();
      AccountProtocol.require(System.nanoTime() < deadline);
      byte[] rawMetadata = port.metadata(owner, generation);
      AccountProtocol.require(rawMetadata != null);
      Map<String, Object> metadata = ServiceSaveProtocol.object(rawMetadata, 4096);
      AccountProtocol.require(
          ServiceSaveProtocol.number(metadata, "generation", 1, Long.MAX_VALUE) == generation
              && rom.equals(metadata.get("rom"))
              && Boolean.valueOf(fresh).equals(metadata.get("fresh")));
      long frame = ServiceSaveProtocol.number(
          metadata,
          "frame",
          0,
          40000);
      // The frame counter must never move backward and must stay within 0 to 40000.
      AccountProtocol.require(frame >= lastFrame);
      lastFrame = frame;
      long state = ServiceSaveProtocol.number(metadata, "state", 0, 3);
      // State 1: the native run has finished and its save image is ready.
      if (state == 1) {
        // `state` and `fresh` are removed before encoding so that the proof is built only from the
        // remaining metadata, and the image copy is zeroed even if construction throws.
        metadata.remove("state");
        metadata.remove("fresh");
        byte[] image = port.image(owner, generation);
        AccountProtocol.require(image != null);
        try {
          proof = new ServiceSaveProtocol.CompletedSave(AccountJson.encode(metadata), image);
        } finally {
          Arrays.fill(image, (byte) 0);
        }
        // The proof must match this instance's generation, rom and previous digest, and a fresh
        // run must report counter 1.
        AccountProtocol.require(
            proof.generation == generation
                && rom.equals(proof.rom)
                && Objects.equals(previousDigest, proof.previousDigest)
                && (!fresh || proof.counter == 1));
        check();
        return proof;
      }
      // States 2 and 3 fail immediately; state 0 advances up to 30 frames, and a negative return
      // from `advance` fails.
      AccountProtocol.require(
          state == 0
              && port.advance(owner, generation, 30) >= 0);
    }
  }

  /**
   * Requires a completed proof and an unsealed instance. The journal must return bytes identical
   * to the request before the native seal runs, and `sealed` is set only if the seal succeeds.
   */
  void sealAfterJournal(byte[] request, Journal journal) throws IOException {
    check();
    AccountProtocol.require(proof != null && !sealed);
    byte[] retained = journal.retain(request.clone());
    AccountProtocol.require(Arrays.equals(retained, request));
    check();
    AccountProtocol.require(port.seal(owner, generation, retained));
    sealed = true;
  }

  private void check() throws IOException {
    AccountProtocol.require(
        Thread.currentThread() == thread
            && owner != 0
            && !Thread.currentThread().isInterrupted());
    guard.check();
  }

  @Override
  public void close() throws IOException {
    AccountProtocol.require(Thread.currentThread() == thread);
    if (owner != 0) {
      port.destroy(owner, generation);
      owner = 0;
    }
    proof = null;
  }
}
