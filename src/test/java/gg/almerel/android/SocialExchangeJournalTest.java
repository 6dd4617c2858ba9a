/*
 * Checks a journal kept under one folder for each account and profile. A prepared request stays
 * pending across new instances until a reply is recorded through received or refused. A retained
 * delivery and the active exchange can be read back by another instance until the exchange is
 * archived. Each test opens fresh instances on the same root, so what they see must come from the
 * folder, not from one object.
 */
package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocialExchangeJournalTest {
    private static final String EXCHANGE = "0123456789abcdef0123456789abcdef";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pendingRequestSurvivesReloadUntilAnswered() throws IOException {
        File root = folder.getRoot();
        Map<String, Object> cancel = request("p1", "cancel", EXCHANGE);
        // prepare returns the exact bytes to send, and they must equal the protocol's own encoding
        // of the same request.
        byte[] sent = new SocialExchangeJournal(root, "acct", "p1").prepare(cancel);
        assertArrayEquals(SocialExchangeProtocol.encode(cancel), sent);

        // A second instance, as after a restart or in the stopped-session recovery, sees it.
        SocialExchangeJournal journal = new SocialExchangeJournal(root, "acct", "p1");
        assertEquals(cancel, journal.pending());
        // Preparing the request that is already pending is allowed and returns the same bytes, so
        // a resend after a restart carries identical content.
        assertArrayEquals(sent, journal.prepare(journal.pending()));
        // Another request, or one for another profile, waits until the pending one is answered.
        assertThrows(IOException.class, () -> journal.prepare(request("p1", "accept", EXCHANGE)));
        assertThrows(IOException.class, () -> journal.received(request("p2", "cancel", EXCHANGE), new byte[1]));
        // The p1 entry is not visible through a p2 journal on the same root.
        assertNull(new SocialExchangeJournal(root, "acct", "p2").pending());

        // Recording the answer clears the pending entry for every later instance, and a new
        // request can then be prepared.
        journal.received(cancel, new byte[1]);
        assertNull(new SocialExchangeJournal(root, "acct", "p1").pending());
        journal.prepare(request("p1", "accept", EXCHANGE));
        // A refusal, here with status 409, also clears the pending entry.
        journal.refused(request("p1", "accept", EXCHANGE), 409, new byte[1]);
        assertNull(journal.pending());
    }

    @Test
    public void retainedDeliveryIsWriteOnceUntilArchived() throws IOException {
        File root = folder.getRoot();
        SocialExchangeJournal journal = new SocialExchangeJournal(root, "acct", "p1");
        Map<String, Object> deliver = request("p1", "deliver", EXCHANGE);
        deliver.put("candidate", "first");
        // retainDelivery returns the kept bytes, and a reloaded instance must return exactly those
        // bytes for the exchange.
        byte[] kept = journal.retainDelivery(deliver);
        journal.active(EXCHANGE);

        SocialExchangeJournal reloaded = new SocialExchangeJournal(root, "acct", "p1");
        assertArrayEquals(kept, reloaded.delivery(EXCHANGE));
        assertEquals(EXCHANGE, reloaded.active());
        deliver.put("candidate", "second");
        // A second retain for the same exchange with a changed candidate is refused with
        // IOException.
        assertThrows(IOException.class, () -> reloaded.retainDelivery(deliver));

        // Archiving through the reloaded instance clears both the delivery and the active exchange
        // as the first instance sees them.
        reloaded.archived(EXCHANGE);
        assertNull(journal.delivery(EXCHANGE));
        assertNull(journal.active());
    }

    /**
     * Wraps the exchange id as the only argument of a protocol request for the given profile and
     * action.
     */
    private static Map<String, Object> request(String profile, String action, String exchange)
            throws IOException {
        return SocialExchangeProtocol.request(profile, action,
                AccountProtocol.map("exchange", exchange));
    }
}
