/*
 * Exercises the on-disk journal of a pending online save upload. After each step a new
 * OnlineSaveJournal is opened on the same folder and scope, so each check reads what was persisted
 * rather than what one object remembers. The first test walks an intent through prepare, accepted
 * and finishAccepted, and expects foreign or out-of-order calls to throw IOException. The second
 * journals an abort, requires its reply before a retry, and checks that retryAborted swaps in a
 * replacement with the abort fields cleared.
 */
package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OnlineSaveJournalTest {
    private static final String ROM = "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc";
    private static final String CAMPAIGN = "c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0";
    private static final String LINEAGE = "0a0b0c0d";
    private static final String BASE_DIGEST = "b".repeat(64);
    /**
     * The scope hashes account, player and ROM joined by NUL characters, the same "acct", "p1" and
     * ROM values every base and body below carries.
     */
    private static final String SCOPE = AccountProtocol.hash("acct\0p1\0" + ROM);

    /**
     * Each test gets a fresh empty root, so no journal carries over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void preparedIntentSurvivesReloadUntilAcceptedThenFinished() throws IOException {
        File root = folder.getRoot();
        // The two intents differ in operation id and image fill byte, so their persisted forms
        // differ.
        ServiceSaveProtocol.Intent intent = intent("1".repeat(32), (byte) 1);
        ServiceSaveProtocol.Intent other = intent("2".repeat(32), (byte) 2);
        new OnlineSaveJournal(root, SCOPE).prepare(intent);

        // This second journal object knows only what the first one wrote to disk.
        OnlineSaveJournal journal = new OnlineSaveJournal(root, SCOPE);
        OnlineSaveJournal.Entry entry = journal.load();
        assertArrayEquals(intent.persist(), entry.intent.persist());
        assertNull(entry.accepted);
        // Only the journaled intent may move on; another one is refused.
        assertThrows(IOException.class, () -> journal.prepare(other));
        assertThrows(IOException.class, () -> journal.accepted(other, receipt(other)));
        // Even the journaled intent cannot be finished before it is accepted: the steps must come
        // in order.
        assertThrows(IOException.class, () -> journal.finishAccepted(intent, receipt(intent)));

        journal.accepted(intent, receipt(intent));
        assertNotNull(new OnlineSaveJournal(root, SCOPE).load().accepted);
        journal.finishAccepted(intent, receipt(intent));
        // Once finished, a fresh load returns null because the journal is empty again.
        assertNull(new OnlineSaveJournal(root, SCOPE).load());
    }

    @Test
    public void abortIsJournaledBeforeAskingAndFencedIntentIsReplaced() throws IOException {
        File root = folder.getRoot();
        ServiceSaveProtocol.Intent intent = intent("1".repeat(32), (byte) 1);
        OnlineSaveJournal journal = new OnlineSaveJournal(root, SCOPE);
        journal.prepare(intent);
        // prepareAbort yields a 32-digit hex operation id. A fresh journal returns the same id, so
        // the id is journaled and reused rather than drawn anew.
        String abort = journal.prepareAbort(intent);
        assertTrue(ServiceSaveProtocol.isHex(abort, 32));
        assertEquals(abort, new OnlineSaveJournal(root, SCOPE).prepareAbort(intent));
        // Retrying needs the abort reply first.
        ServiceSaveProtocol.Intent replacement = intent("3".repeat(32), (byte) 1);
        assertThrows(IOException.class, () -> journal.retryAborted(intent, replacement));

        // The abort reply names the abort id as its own operation and carries the fenced intent's
        // operation and digest as its target.
        journal.aborted(intent, AccountJson.encode(AccountProtocol.map("state", "aborted",
                "scope", intent.base.scope(), "operation", abort,
                "target_operation", intent.operation, "intent_digest", intent.intentDigest())));
        OnlineSaveJournal.Entry fenced = new OnlineSaveJournal(root, SCOPE).load();
        assertEquals(abort, fenced.abort);
        assertNotNull(fenced.aborted);
        // After the abort is recorded, a late acceptance of the fenced intent is refused.
        assertThrows(IOException.class, () -> journal.accepted(intent, receipt(intent)));

        journal.retryAborted(intent, replacement);
        OnlineSaveJournal.Entry fresh = new OnlineSaveJournal(root, SCOPE).load();
        assertArrayEquals(replacement.persist(), fresh.intent.persist());
        assertNull(fresh.abort);
        assertNull(fresh.aborted);
    }

    /** An upload intent on a revision-3 base, restored from its persisted form. */
    private static ServiceSaveProtocol.Intent intent(String operation, byte fill)
            throws IOException {
        // 0x20000 is 131072 bytes, all set to the fill byte.
        byte[] image = new byte[0x20000];
        Arrays.fill(image, fill);
        Map<String, Object> base = base();
        Map<String, Object> body = AccountProtocol.map("account", "acct", "player", "p1",
                "rom", ROM, "campaign", CAMPAIGN, "lineage", LINEAGE, "action", "upload",
                "operation", operation, "image", Base64.getEncoder().encodeToString(image),
                "revision", 3L, "digest", BASE_DIGEST, "purpose", "online-checkpoint",
                "trade", null);
        // The completed native state sits at counter 6, one past the base's 5, and links back
        // through previous_digest to BASE_DIGEST. Its own digest is the SHA of the image.
        Map<String, Object> completed = AccountProtocol.map("generation", 1L, "frame", 1L,
                "rom", ROM, "lineage", LINEAGE, "counter", 6L,
                "digest", SaveBootstrapProtocol.sha(image), "previous_digest", BASE_DIGEST,
                "previous_lineage", LINEAGE);
        return ServiceSaveProtocol.Intent.restore(ServiceSaveProtocol.json(AccountProtocol.map(
                "schema", 1L, "scope", SCOPE, "base", base, "body", body,
                "native", completed)));
    }

    /**
     * The shared base is revision 3 at counter 5, itself built on revision 2.
     */
    private static Map<String, Object> base() {
        return AccountProtocol.map("account", "acct", "player", "p1", "rom", ROM,
                "campaign", CAMPAIGN, "lineage", LINEAGE, "revision", 3L,
                "digest", BASE_DIGEST, "counter", 5L, "transaction", "f".repeat(32),
                "purpose", "online-checkpoint", "trade", null, "base_revision", 2L,
                "base_digest", "a".repeat(64));
    }

    private static ServiceSaveProtocol.Receipt receipt(ServiceSaveProtocol.Intent intent)
            throws IOException {
        // The receipt copies the base and moves it to revision 4 and counter 6. It takes the
        // intent's completed digest and operation, and points back to revision 3 and BASE_DIGEST,
        // so it describes exactly this intent landing on the base.
        Map<String, Object> value = base();
        value.putAll(AccountProtocol.map("revision", 4L, "digest", intent.completed.digest,
                "counter", 6L, "transaction", intent.operation, "base_revision", 3L,
                "base_digest", BASE_DIGEST));
        return new ServiceSaveProtocol.Receipt(value);
    }
}
