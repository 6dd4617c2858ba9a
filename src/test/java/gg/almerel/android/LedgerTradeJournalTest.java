/*
 * Checks that the trade journal, stored under a temporary folder, keeps one pending mutation
 * across reloads. A fresh journal on the same root and join loads what an earlier journal
 * prepared. While that mutation waits, the journal refuses any other mutation or resolution,
 * accepts one abort that names it, and clears once it is finished. The helpers turn descriptors
 * into prepared and verified values through the same wire the journals are given, using the Joined
 * built here and the same 0 in every call.
 */
package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the Robolectric sandbox, which holds the native trade wire like the app does. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTradeJournalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by the helpers and by every journal the test builds.
     */
    private final ServiceLedgerTradeWire wire = new ServiceLedgerTradeWire();

    @Test
    public void pendingMutationSurvivesReloadAndTakesOnlyItsAbort() throws IOException {
        File root = folder.getRoot();
        AccountProtocol.Joined joined = joined();
        ServiceLedgerTradeWire.Prepared reserve = prepared(joined, descriptor("reserve", "1"));
        ServiceLedgerTradeWire.Prepared cancel = prepared(joined, descriptor("cancel", "2"));
        Map<String, Object> abortDescriptor = AccountProtocol.map("kind", "mutation", "action", "abort",
                "operation", "3".repeat(32), "original", descriptor("reserve", "1"));
        ServiceLedgerTradeWire.Prepared abort = prepared(joined, abortDescriptor);
        // Prepared through a journal that is then dropped, so the load below can only come from
        // what that journal left under root.
        new LedgerTradeJournal(root, joined, 0, wire).prepare(reserve);

        LedgerTradeJournal journal = new LedgerTradeJournal(root, joined, 0, wire);
        assertArrayEquals(reserve.descriptor(), journal.load().original.descriptor());
        assertNull(journal.load().abort);
        // Another mutation, or resolving it, is refused while reserve is pending.
        assertThrows(IOException.class, () -> journal.prepare(cancel));
        assertThrows(IOException.class, () -> journal.requirePending(cancel));
        // The pending mutation itself passes without throwing.
        journal.requirePending(reserve);

        // The abort's original field repeats reserve's descriptor, so the journal accepts it while
        // reserve is pending.
        journal.prepare(abort);
        journal.record(abort, verified(joined, abort));
        // Loaded again through a new journal, so the recorded abort is checked from storage and
        // not from the first journal's memory.
        LedgerTradeJournal.Entry entry = new LedgerTradeJournal(root, joined, 0, wire).load();
        assertArrayEquals(abort.descriptor(), entry.abort.descriptor());
        // The abort is kept once: a second, different abort is refused.
        Map<String, Object> otherAbort = AccountProtocol.map("kind", "mutation", "action", "abort",
                "operation", "4".repeat(32), "original", descriptor("reserve", "1"));
        assertThrows(IOException.class, () -> journal.prepare(prepared(joined, otherAbort)));
        // finish refuses any mutation other than the pending one, even when given the abort's
        // verification.
        assertThrows(IOException.class, () -> journal.finish(cancel, verified(joined, abort)));

        // Finishing reserve with the abort's verified reply empties the journal, so the next load
        // returns null.
        journal.finish(entry.original, verified(joined, abort));
        assertNull(new LedgerTradeJournal(root, joined, 0, wire).load());
    }

    private ServiceLedgerTradeWire.Prepared prepared(AccountProtocol.Joined joined,
                                                     Map<String, Object> descriptor) throws IOException {
        // Encodes the descriptor as JSON and prepares it for this join, with the same 0 the
        // journals use.
        return wire.prepare(joined, 0, ServiceSaveProtocol.json(descriptor));
    }

    private ServiceLedgerTradeWire.Verified verified(AccountProtocol.Joined joined,
                                                     ServiceLedgerTradeWire.Prepared prepared) throws IOException {
        // Stands in for the service's answer: a reply whose state is done, validated against the
        // prepared mutation.
        return wire.validate(joined, 0, prepared, ServiceSaveProtocol.json(
                AccountProtocol.map("state", "done")));
    }

    private static Map<String, Object> descriptor(String kind, String digit) {
        // Operation ids are one digit repeated 32 times, so "1" and "2" give distinct mutations of
        // the same shape.
        return AccountProtocol.map("kind", "mutation", "action", kind, "operation", digit.repeat(32));
    }

    /**
     * Builds a join for profile p1 in Kanto. Its login expires 3600 after now and the join itself
     * expires 1800 after now. Only status is set in the stats, and the other stats are null.
     */
    private static AccountProtocol.Joined joined() throws IOException {
        long now = AccountTransport.now();
        AccountProtocol.Login login = new AccountProtocol.Login("acct", "trainer",
                "t".repeat(32), now + 3600);
        Map<String, Object> stats = AccountProtocol.map("status", "available",
                "pokedex_scope", null, "playtime_seconds", null, "party_count", null,
                "badges", null, "badge_capacity", null, "money", null, "pokedex_seen", null,
                "pokedex_caught", null);
        AccountProtocol.Profile profile = new AccountProtocol.Profile(AccountProtocol.map(
                "profile", "p1", "username", "trainer", "region", "kanto",
                "rom", AccountProtocol.Region.KANTO.rom, "region_revision", 1L,
                "state", "initialized", "resume_mode", "authoritative_continue",
                "campaign", "c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0", "save_counter", 1L,
                "save_revision", 1L, "stats", stats));
        return new AccountProtocol.Joined(profile, "acct", "j".repeat(32), now + 1800, login, now);
    }
}
