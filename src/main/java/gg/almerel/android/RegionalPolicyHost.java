/*
 * Gates play for one owner and generation on an installed regional manifest binding. install
 * passes reply bytes to the native port and keeps play held unless native install and validate
 * both succeed. validateOrRefresh revalidates and, when that fails, holds play and starts a native
 * refresh; advanceRefresh then drives it in steps of WORK until the caller calls settled, which
 * drops the binding and keeps play held. ready is true only with no refresh or hold and an
 * installed binding for the same save as the given receipt. The inventory revision recorded at
 * each successful validation lets needsInventoryValidation detect later changes.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;

/** Gate policy-dependent play to the current save and encounter-inventory head. */
final class RegionalPolicyHost {
  interface Native {
    boolean install(
      long owner, long generation, long frame,
      RegionalManifestClient.Binding binding, byte[] response, boolean hardcore
    );
    /**
     * Fallback for ports without geography support: it refuses when a Kanto receipt is present and
     * otherwise installs without the policy.
     */
    default boolean installGeography(
      long owner, long generation, long frame,
      RegionalManifestClient.Binding binding, byte[] response, boolean hardcore,
      boolean hasKanto
    ) {
      if (hasKanto) return false;
      return install(owner, generation, frame, binding, response, hardcore);
    }
    boolean validate(long owner, long generation);
    boolean beginRefresh(
      long owner, long generation, long frame,
      RegionalManifestClient.Binding binding, long now
    );
    int advanceRefresh(long owner, long generation, long now, int maximumWork);
  }

  /**
   * Flattens the binding and its base receipt into KoloProfileNative arguments; beginRefresh
   * always uses the geography entry point, passing the policy even when it is null.
   */
  static Native nativePort() {
    return new Native() {
      @Override public boolean install(
        long owner, long generation, long frame,
        RegionalManifestClient.Binding binding, byte[] response, boolean hardcore
      ) {
        ServiceSaveProtocol.Receipt base = binding.base;
        return KoloProfileNative.installRegionalPolicy(
          owner, generation, frame, base.account, base.player, base.rom,
          base.campaign, base.lineage, base.revision, base.digest,
          base.counter, binding.regionRevision, binding.nonce,
          binding.credentialDigest, response, hardcore
        );
      }
      @Override public boolean installGeography(
        long owner, long generation, long frame,
        RegionalManifestClient.Binding binding, byte[] response,
        boolean hardcore, boolean hasKanto
      ) {
        ServiceSaveProtocol.Receipt base = binding.base;
        return KoloProfileNative.installRegionalPolicyWithGeography(
          owner, generation, frame, base.account, base.player, base.rom,
          base.campaign, base.lineage, base.revision, base.digest,
          base.counter, binding.regionRevision, binding.nonce,
          binding.credentialDigest, response, binding.geographyPolicy,
          hardcore, hasKanto
        );
      }
      @Override public boolean validate(long owner, long generation) {
        return KoloProfileNative.validateRegionalPolicy(owner, generation);
      }
      @Override public boolean beginRefresh(
        long owner, long generation, long frame,
        RegionalManifestClient.Binding binding, long now
      ) {
        ServiceSaveProtocol.Receipt base = binding.base;
        return KoloProfileNative.beginRegionalInventoryRefreshWithGeography(
          owner, generation, frame, base.account, base.player, base.rom,
          base.campaign, base.lineage, base.revision, base.digest,
          base.counter, binding.regionRevision, binding.nonce,
          binding.credentialDigest, binding.geographyPolicy, now
        );
      }
      @Override public int advanceRefresh(
        long owner, long generation, long now, int maximumWork
      ) {
        return KoloProfileNative.advanceRegionalInventoryRefresh(
          owner, generation, now, maximumWork
        );
      }
    };
  }

  /**
   * Work budget passed as maximumWork on each advanceRefresh call.
   */
  private static final int WORK = 30;

  final long owner;
  final long generation;
  private final Native port;
  /**
   * Null before the first successful install and after settled; ready and needsInventoryValidation
   * both return false while it is null.
   */
  private RegionalManifestClient.Binding installed;
  private boolean refresh;
  private boolean heldInvalid;
  /**
   * -1 marks no validation recorded; settled resets it to this value.
   */
  private long validatedInventoryRevision = -1L;

  RegionalPolicyHost(long owner, long generation, Native port)
    throws IOException {
    ServiceSaveProtocol.require(owner > 0 && generation > 0);
    this.owner = owner;
    this.generation = generation;
    this.port = port;
  }

  boolean matches(long owner, long generation) {
    return this.owner == owner && this.generation == generation;
  }

  boolean ready(ServiceSaveProtocol.Receipt base) throws IOException {
    if (refresh || heldInvalid || installed == null) return false;
    return base != null && installed.base.same(base);
  }

  boolean refreshOwned() {
    return refresh;
  }

  /** True when the inventory changed since the last successful validation. */
  boolean needsInventoryValidation(long inventoryRevision) {
    return installed != null && !refresh
      && inventoryRevision != validatedInventoryRevision;
  }

  void install(
    RegionalManifestClient.Reply reply, long frame,
    long inventoryRevision, boolean rivalsClearOnFirstCapture
  ) throws IOException {
    install(
      reply, frame, inventoryRevision,
      rivalsClearOnFirstCapture, false
    );
  }

  void install(
    RegionalManifestClient.Reply reply, long frame,
    long inventoryRevision, boolean rivalsClearOnFirstCapture,
    boolean hasKantoReceipt
  ) throws IOException {
    ServiceSaveProtocol.require(
      !refresh && frame > 0
    );
    byte[] response = reply.bytes();
    try {
      // Set before the native call so a throw or a failed check leaves play held; a previously
      // installed binding is kept in that case, but ready still returns false.
      heldInvalid = true;
      boolean installed = port.installGeography(
        owner, generation, frame, reply.binding, response,
        rivalsClearOnFirstCapture, hasKantoReceipt
      );
      ServiceSaveProtocol.require(installed && port.validate(owner, generation));
      this.installed = reply.binding;
      validatedInventoryRevision = inventoryRevision;
      heldInvalid = false;
    } finally {
      // Zeroes only this copy; the Reply still owns its bytes until it is closed.
      Arrays.fill(response, (byte) 0);
    }
  }

  /** Validate an unchanged route, otherwise hold play while it refreshes. */
  void validateOrRefresh(
    long frame, long inventoryRevision, long now
  ) throws IOException {
    ServiceSaveProtocol.require(
      installed != null && !refresh && frame > 0
    );
    // A passing validation records the caller's revision, so needsInventoryValidation stays false
    // until the inventory changes again.
    if (port.validate(owner, generation)) {
      validatedInventoryRevision = inventoryRevision;
      return;
    }
    // Play is held before beginRefresh; if that call fails, require throws with refresh still
    // false and play held.
    heldInvalid = true;
    ServiceSaveProtocol.require(port.beginRefresh(
      owner, generation, frame, installed, now
    ));
    refresh = true;
  }

  /** Advance the refresh by a bounded amount of work. */
  int advanceRefresh(long now) throws IOException {
    ServiceSaveProtocol.require(refresh);
    int result = port.advanceRefresh(owner, generation, now, WORK);
    // A negative native result throws; non-negative values are passed to the caller unchanged.
    ServiceSaveProtocol.require(result >= 0);
    return result;
  }

  void settled() {
    refresh = false;
    // Play stays held until a new route is installed.
    heldInvalid = true;
    // Dropping the binding makes install the only way back to ready, since validateOrRefresh
    // requires an installed binding.
    installed = null;
    validatedInventoryRevision = -1;
  }
}
