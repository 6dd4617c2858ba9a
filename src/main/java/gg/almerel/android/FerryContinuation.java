/*
 * Holds the account, profile and begin operation of a departure after checking their form, and
 * later confirms that a begin request matches all three. Invalid input fails the constructor with
 * an unchecked IllegalArgumentException, while a mismatched begin fails requireExactBegin through
 * AccountProtocol.require.
 */
package gg.almerel.android;

import java.io.IOException;

/** Validated account, profile and begin operation of a ferry departure. */
final class FerryContinuation {
  final String account;
  final String profile;
  final String operation;

  FerryContinuation(final String account, final String profile, final String operation) {
    // operation must be exactly 32 lowercase hex characters. A null operation is refused before
    // matches is called on it.
    if (!AccountProtocol.identifier(account)
        || !AccountProtocol.identifier(profile)
        || operation == null
        || !operation.matches("[0-9a-f]{32}"))
      throw new IllegalArgumentException("Invalid ferry continuation");
    this.account = account;
    this.profile = profile;
    this.operation = operation;
  }

  boolean matches(final String account, final String profile) {
    return this.account.equals(account) && this.profile.equals(profile);
  }

  void requireExactBegin(
      final String account,
      final String profile,
      final FerryDepartureProtocol.Request begin)
      throws IOException {
    AccountProtocol.require(matches(account, profile)
        && begin != null
        && begin.action.equals("begin")
        && begin.account.equals(this.account)
        && begin.profile.equals(this.profile)
        && begin.operation.equals(this.operation));
  }

  /** Does not expose the account, profile or operation identifiers. */
  @Override
  public String toString() {
    return "FerryContinuation(<private>)";
  }
}
