package gg.almerel.android;

// Bounds audio stream restarts: at most three failures per opportunity, with a
// growing delay before each retry.
final class AudioRetryPolicy {
  private int failures;
  private long retryAt;
  private long healthySince = -1;

  void newOpportunity() {
    failures = 0;
    retryAt = 0;
    healthySince = -1;
  }

  boolean mayStart(long now) {
    return failures < 3 && now >= retryAt;
  }

  void started(long now) {
    healthySince = now;
  }

  void played(long now) {
    // Times are in nanoseconds. Five seconds of playback since the last start clears earlier
    // failures.
    if (healthySince >= 0 && now - healthySince >= 5_000_000_000L) {
      failures = 0;
      retryAt = 0;
    }
  }

  // Returns false once this opportunity is permanently muted.
  boolean failed(long now) {
    healthySince = -1;
    failures++;
    // The delay grows 0.5s, 1s, 1.5s. The third failure returns false and blocks mayStart until
    // newOpportunity.
    retryAt = now + Math.min(failures, 3) * 500_000_000L;
    return failures < 3;
  }
}
