package gg.almerel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AccountProfileSelection {
    private AccountProfileSelection() {}

    /**
     * The fresh list's entry with the selected profile's id, or null when nothing was selected or
     * the selected profile is no longer listed.
     */
    static AccountProtocol.Profile refreshed(AccountProtocol.Profile selected,
            List<AccountProtocol.Profile> fresh) {
        if (selected == null) return null;
        for (AccountProtocol.Profile item : fresh) {
            if (item.id.equals(selected.id)) return item;
        }
        return null;
    }

    /**
     * Replaces the entry with the same id in place, or appends the profile when it is not listed
     * yet (a new character). Returns an unmodifiable copy.
     */
    static List<AccountProtocol.Profile> updated(List<AccountProtocol.Profile> profiles,
            AccountProtocol.Profile profile) {
        ArrayList<AccountProtocol.Profile> next = new ArrayList<>();
        boolean replaced = false;
        for (AccountProtocol.Profile item : profiles) {
            if (item.id.equals(profile.id)) {
                next.add(profile);
                replaced = true;
            } else {
                next.add(item);
            }
        }
        if (!replaced) next.add(profile);
        return Collections.unmodifiableList(next);
    }
}
