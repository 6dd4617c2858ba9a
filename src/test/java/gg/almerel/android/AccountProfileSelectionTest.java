/*
 * Checks the two list helpers used after profiles are reloaded or edited: refreshed finds the
 * newly loaded object that has the selected profile's id, and updated swaps in an edited profile
 * by id or appends it.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class AccountProfileSelectionTest {
    /**
     * Builds a profile with no saved game, with every progress and stats value null, so test
     * profiles differ only by id and username.
     */
    private static AccountProtocol.Profile profile(String id, String username) throws IOException {
        return new AccountProtocol.Profile(AccountProtocol.map("profile", id, "username", username,
                "region", "kanto", "rom", AccountProtocol.Region.KANTO.rom, "region_revision", 1L,
                "state", "initializing", "resume_mode", "fresh_intro", "campaign", null,
                "save_counter", null, "save_revision", null,
                "stats", AccountProtocol.map("status", "no_saved_game", "pokedex_scope", null,
                        "playtime_seconds", null, "party_count", null, "badges", null,
                        "badge_capacity", null, "money", null, "pokedex_seen", null, "pokedex_caught", null)));
    }

    @Test
    public void refreshedPicksTheNewInstanceOfTheSelectedIdOrNothing() throws IOException {
        AccountProtocol.Profile a = profile("a", "Ash"), b = profile("b", "Misty");
        // freshA matches a in both id and name, so only identity tells them apart; assertSame
        // proves the list's instance is returned, not the old one.
        AccountProtocol.Profile freshA = profile("a", "Ash");
        assertSame(freshA, AccountProfileSelection.refreshed(a, Arrays.asList(b, freshA)));
        assertNull(AccountProfileSelection.refreshed(a, Arrays.asList(b)));
        assertNull(AccountProfileSelection.refreshed(null, Arrays.asList(a, b)));
    }

    @Test
    public void updatedReplacesInPlaceOrAppendsANewCharacter() throws IOException {
        AccountProtocol.Profile a = profile("a", "Ash"), b = profile("b", "Misty"), c = profile("c", "Brock");
        AccountProtocol.Profile newA = profile("a", "Ash");
        List<AccountProtocol.Profile> replaced = AccountProfileSelection.updated(Arrays.asList(a, b), newA);
        assertEquals(Arrays.asList(newA, b), replaced);
        assertSame(newA, replaced.get(0));
        // Id c is absent from the list, so c is appended after a and b, which keep their order.
        assertEquals(Arrays.asList(a, b, c), AccountProfileSelection.updated(Arrays.asList(a, b), c));
    }
}
