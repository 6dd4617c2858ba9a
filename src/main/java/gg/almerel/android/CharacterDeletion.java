/*
 * Supports deleting a character. It computes the profile list left after a deletion and checks
 * whether a saved join record belongs to the current login and a given profile. Confirmation ties
 * the delete prompt to the login and character it was built for, and supplies the prompt's title
 * and message.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class CharacterDeletion {
  private CharacterDeletion() {}

  /**
   * Drops every entry whose id equals the deleted profile and keeps the order of the rest; the
   * input list is not changed.
   */
  static List<AccountProtocol.Profile> remaining(List<AccountProtocol.Profile> available,
      AccountProtocol.DeletedProfile deleted) {
    ArrayList<AccountProtocol.Profile> next = new ArrayList<>();
    for (AccountProtocol.Profile item : available) {
      if (!item.id.equals(deleted.profile)) next.add(item);
    }
    return Collections.unmodifiableList(next);
  }

  // True only when the stored join names both this login's account and the
  // given profile.
  static boolean matchesStoredJoin(byte[] saved, AccountProtocol.Login login, String profile)
      throws IOException {
    // Parsing happens before the null-login check, so malformed saved data fails even when login
    // is null.
    Map<String, Object> join = AccountJson.object(AccountJson.parse(saved));
    return login != null && login.account.equals(AccountJson.string(join, "parent_account")) &&
        profile.equals(AccountJson.string(AccountJson.object(join.get("profile")), "profile"));
  }

  /** Binds a delete confirmation to the login and character it was shown for. */
  static final class Confirmation {
    private final String account;
    private final String fingerprint;
    final String profile;
    final String username;
    Confirmation(AccountProtocol.Login login, AccountProtocol.Profile item, long now)
        throws IOException {
      // Requires a login still valid at now and a non-null character.
      AccountProtocol.require(login != null && login.valid(now) && item != null);
      AccountProtocol.Action.deleteProfile(item.id, item.username);
      account = login.account; fingerprint = login.fingerprint();
      profile = item.id; username = item.username;
    }
    /**
     * Fails if the login expired, the account or login fingerprint changed, or the character's id
     * or username differs. A renamed character therefore no longer matches.
     */
    boolean matches(AccountProtocol.Login login, AccountProtocol.Profile item, long now) {
      return login != null && login.valid(now) && account.equals(login.account) &&
          fingerprint.equals(login.fingerprint()) && item != null &&
          profile.equals(item.id) && username.equals(item.username);
    }
    String title() { return "Delete " + username + "?"; }
    String message() {
      return "Permanently remove " + username + " from your characters and free its slot? "
          + "You cannot play this character again.\n\n"
          + "Your account and other characters stay unchanged. This name stays reserved.";
    }
  }
}
