/*
 * Drives ProfileNuzlockeOwner with a real native engine handle and a scripted service client that
 * answers from a queue and records each requested action. Every owner() call builds a fresh owner
 * on the same no-backup root, so closing one owner and opening another shows what survived on
 * disk. The tests cover three things: a sealed recovery record settled only by a matching receipt,
 * a dead list that may only grow, and local recovery state that is dropped only after cleanCloses.
 */
package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the Robolectric sandbox, which holds the native Nuzlocke engine like the app does. */
@RunWith(RobolectricTestRunner.class)
public class ProfileNuzlockeOwnerTest {
    /**
     * The Current check accepts only this generation, and decisions report it as their generation.
     */
    private static final long GENERATION = 7;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Service answers, in order; an empty queue answers {}. */
    private final Deque<Map<String, Object>> replies = new ArrayDeque<>();
    /**
     * Holds each request's "action" field in call order. The last test compares it with the exact
     * expected sequence.
     */
    private final List<String> actions = new ArrayList<>();
    private File noBackup, root, romFile;
    private String rom;

    @Before
    public void setUp() throws Exception {
        noBackup = folder.newFolder();
        // The owner's root is nested under noBackup, the folder NuzlockeStoppedRecovery.hasLocal
        // is asked about.
        root = new File(noBackup, "nuzlocke/owner");
        romFile = folder.newFile();
        // The file holds three fixed bytes and rom is their SHA-1. Intents and receipts carry this
        // value, and rewriting the file later changes it.
        Files.write(romFile.toPath(), new byte[] {1, 2, 3});
        rom = RequiredGameFileStore.hash(romFile, "SHA-1");
    }

    @Test
    public void sealedRecoveryRecordSurvivesReloadAndOnlyItsReceiptSettlesIt() throws Exception {
        // A 131072-byte image whose first byte is set.
        byte[] image = new byte[131072];
        image[0] = 1;
        Map<String, Object> nativeState = AccountProtocol.map("image", Base64.getEncoder().encodeToString(image),
                "saveCounter", 5L);
        NuzlockeSaveRecovery.Intent intent = new NuzlockeSaveRecovery.Intent("acct1", "p1", rom,
                ServiceSaveProtocol.newID(), 5, image, null);
        // The first owner seals a recovery record and closes without cleanClose, so the record
        // stays on disk, as hasLocal confirms next.
        try (ProfileNuzlockeOwner first = owner()) {
            first.open(romFile, 0);
            first.projected(nativeState);
            first.sealRecovery(nativeState, intent);
        }
        assertTrue(NuzlockeStoppedRecovery.hasLocal(noBackup, "p1"));
        try (ProfileNuzlockeOwner second = owner()) {
            second.open(romFile, 0);
            // A reopened owner must recover first and refuses encounter gifts until then. The
            // record's candidate carries the sealed native state and the intent's request.
            assertTrue(second.recoveryRequired);
            assertFalse(second.allowsEncounterGift());
            Map<String, Object> candidate = AccountJson.object(second.recoveryRecord().get("candidate"));
            assertEquals(nativeState, candidate.get("native"));
            assertEquals(intent.operation, NuzlockeSaveRecovery.Intent.restore(
                    Base64.getDecoder().decode((String) candidate.get("request"))).operation);
            // A receipt with counter 6 does not match the intent's counter 5 and is refused.
            // Counter 5 settles the record: revision becomes 1 and the candidate is cleared.
            assertThrows(IOException.class, () -> second.accepted(receipt(intent, 6)));
            second.accepted(receipt(intent, 5));
            assertEquals(1, second.revision);
            assertNull(second.recoveryRecord().get("candidate"));
        }
        assertFalse(NuzlockeStoppedRecovery.hasLocal(noBackup, "p1"));
        // Local rules may not lead the server's save, and a record for another rom is not adopted.
        try (ProfileNuzlockeOwner behind = owner()) {
            assertThrows(IOException.class, () -> behind.open(romFile, 0));
        }
        // New contents give the file a different SHA-1, so the stored record no longer matches
        // this rom.
        Files.write(romFile.toPath(), new byte[] {4});
        try (ProfileNuzlockeOwner otherRom = owner()) {
            assertThrows(IOException.class, () -> otherRom.open(romFile, 1));
        }
    }

    @Test
    public void deathsOnlyGrowTheDeadListAndAnEndedRunOwesItsFinalSave() throws Exception {
        // The same event map is fed each time. Only the queued engine reply changes what the owner
        // decides.
        Map<String, Object> event = AccountProtocol.map("kind", 2L, "generation", 3L, "sequence", 1L);
        try (ProfileNuzlockeOwner owner = owner()) {
            owner.open(romFile, 0);
            // This reply reports a death with the dead list {1, 2}.
            replies.add(result(true, false, 1, 2));
            ProfileNuzlockeOwner.Decision death = owner.process(event, null);
            assertTrue(death.death && !death.ended);
            // The decision pairs the client's GENERATION 7 with the event's native generation 3
            // and sequence 1.
            assertEquals(Arrays.asList(GENERATION, 3L, 1L), Arrays.asList(death.generation, death.nativeGeneration, death.sequence));
            // A death that adds no entry, and a list that loses one, are refused.
            replies.add(result(true, false, 1, 2));
            assertThrows(IOException.class, () -> owner.process(event, null));
            // The list {9, 9, 9} is longer but lacks entries 1 and 2, so growth is judged by
            // content and not by length.
            replies.add(result(true, false, 9, 9, 9));
            assertThrows(IOException.class, () -> owner.process(event, null));
            // Both refused replies left the dead list as it was.
            assertArrayEquals(new byte[] {1, 2}, owner.state.dead);
            replies.add(result(false, true, 1, 2));
            // After an ended reply, further events and cleanClose both throw, so the run stays
            // owed its final save.
            assertTrue(owner.process(event, null).ended);
            assertFalse(owner.allowsEncounterGift());
            assertThrows(IOException.class, () -> owner.process(event, null));
            assertThrows(IOException.class, owner::cleanClose);
        }
        // Because cleanClose was refused, the record remains. The reopened owner restores the
        // ended state and the same dead list, and requires recovery.
        assertTrue(NuzlockeStoppedRecovery.hasLocal(noBackup, "p1"));
        try (ProfileNuzlockeOwner reopened = owner()) {
            reopened.open(romFile, 0);
            assertTrue(reopened.recoveryRequired && reopened.state.ended);
            assertArrayEquals(new byte[] {1, 2}, reopened.state.dead);
        }
    }

    @Test
    public void unsavedRuleProgressIsOwedUntilTheSessionClosesCleanly() throws Exception {
        try (ProfileNuzlockeOwner owner = owner()) {
            // Before open, no encounter gift is allowed. After cleanClose it is refused again.
            assertFalse(owner.allowsEncounterGift());
            owner.open(romFile, 0);
            assertTrue(owner.allowsEncounterGift());
            replies.add(result(false, false));
            owner.process(AccountProtocol.map("kind", 2L, "generation", 3L, "sequence", 1L), null);
            // A single event without a death already leaves a local record until the session
            // closes cleanly.
            assertTrue(NuzlockeStoppedRecovery.hasLocal(noBackup, "p1"));
            owner.cleanClose();
            assertTrue(owner.cleanlyClosed);
            assertFalse(owner.allowsEncounterGift());
        }
        assertFalse(NuzlockeStoppedRecovery.hasLocal(noBackup, "p1"));
        // Exactly three service requests are made, in this order.
        assertEquals(Arrays.asList("open_session", "event", "close_session"), actions);
    }

    /**
     * Turns each dead entry into a byte and Base64-encodes the list. Sequence and permission are
     * fixed at 1.
     */
    private static Map<String, Object> result(boolean death, boolean ended, int... dead) {
        byte[] bytes = new byte[dead.length];
        for (int i = 0; i < dead.length; i++) bytes[i] = (byte) dead[i];
        return AccountProtocol.map("sequence", 1L, "death", death, "ended", ended, "permission", 1L,
                "dead", Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * The receipt is revision 1 on revision 0 with no base digest. Its digest and transaction tie
     * it to the intent, and the counter parameter lets a test make it mismatch.
     */
    private ServiceSaveProtocol.Receipt receipt(NuzlockeSaveRecovery.Intent intent, long counter) throws IOException {
        return new ServiceSaveProtocol.Receipt(AccountProtocol.map("account", "acct1", "player", "p1", "rom", rom,
                "campaign", ServiceSaveProtocol.newID(), "lineage", "0123abcd", "revision", 1L,
                "digest", intent.digest, "counter", counter, "transaction", intent.operation,
                "purpose", "enrollment", "trade", null, "base_revision", 0L, "base_digest", null));
    }

    private ProfileNuzlockeOwner owner() throws IOException {
        AccountProtocol.Login login = new AccountProtocol.Login("acct1", "player_one", "login-token-0123456789", 3000);
        Map<String, Object> stats = AccountProtocol.map("status", "no_saved_game", "pokedex_scope", null,
                "playtime_seconds", null, "party_count", null, "badges", null, "badge_capacity", null,
                "money", null, "pokedex_seen", null, "pokedex_caught", null);
        AccountProtocol.Profile profile = new AccountProtocol.Profile(AccountProtocol.map("profile", "p1",
                "username", "player_one", "region", "kanto", "rom", AccountProtocol.Region.KANTO.rom,
                "region_revision", 1L, "state", "initializing", "resume_mode", "fresh_intro", "campaign", null,
                "save_counter", null, "save_revision", null, "stats", stats, "nuzlocke", true,
                "seed_version", 1L, "rules_version", 1L));
        AccountProtocol.Joined joined = new AccountProtocol.Joined(profile, "acct1", "joined-token-0123456789",
                2000, login, 1000);
        // Any id is accepted as long as its generation equals GENERATION.
        ServiceNuzlockeClient.Current current = (id, generation) -> generation == GENERATION;
        ServiceNuzlockeClient client = new ServiceNuzlockeClient(joined, login, GENERATION, current,
                (request, bearer, ticket) -> {
                    actions.add(AccountJson.string(AccountJson.object(AccountJson.parse(request)), "action"));
                    // An empty queue answers an empty object, and every reply has status 200.
                    Map<String, Object> reply = replies.isEmpty() ? new LinkedHashMap<>() : replies.poll();
                    return new KoloHTTPS.Reply(200, false, AccountJson.encode(reply));
                }, () -> 1000L);
        // Each owner gets its own native handle, which its close callback destroys with the same
        // profile and generation.
        long handle = KoloNuzlockeNative.create(ServiceSaveProtocol.newID(), NuzlockeHTTPS.ENDPOINT, NuzlockeHTTPS.MAX_REPLY);
        return new ProfileNuzlockeOwner(root, "acct1", null, client, current,
                NuzlockeCommandRunner.binding(handle, "p1", GENERATION),
                () -> KoloNuzlockeNative.destroy(handle, "p1", GENERATION));
    }
}
