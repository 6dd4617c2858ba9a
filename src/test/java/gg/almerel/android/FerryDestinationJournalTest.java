/*
 * Checks the on-disk journal that guards one ferry transfer at its destination. It records the
 * context reply with its begin request, one pending request at a time, accepted results and a
 * terminal record, and finally a retired flag. Every durability check reloads through a new
 * journal on the same folder, so state must survive on disk. Helpers build canonical begin
 * requests, context replies and response envelopes that share one account, profile and transfer
 * id. They also build 0x20000-byte images filled with one value, so contradicting inputs differ in
 * a single field.
 */
package gg.almerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FerryDestinationJournalTest {
    /**
     * Every journal uses this endpoint with account "acct", profile "p1" and TRANSFER. TRANSFER
     * and BEGIN are 32-character ids made of one repeated digit.
     */
    private static final String ENDPOINT = "https://service.example/kolo/v2/ferry";
    private static final String TRANSFER = "7".repeat(32);
    private static final String BEGIN = "8".repeat(32);

    /**
     * Each test gets a fresh temporary folder, and newFolder gives a second, empty journal root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void contextAndPreparedStageSurviveReloadUntilAccepted() throws IOException {
        File root = folder.getRoot();
        FerryDestinationProtocol.Response context = context(BEGIN);
        // The journal that initializes is thrown away, and the next one must load the context from
        // the same root.
        journal(root).initialize(context, begin(BEGIN));
        FerryDestinationJournal journal = journal(root);
        assertArrayEquals(context.bytes(), journal.load().context.bytes());
        // Another context reply contradicts the journal, and a context must name its begin.
        assertThrows(IOException.class, () -> journal.initialize(context(BEGIN), begin(BEGIN)));
        // On an empty root, a context naming BEGIN does not match a begin request whose operation
        // is 32 nines, so initialize throws.
        assertThrows(IOException.class, () -> journal(folder.newFolder())
                .initialize(context(BEGIN), begin("9".repeat(32))));

        // The stage body carries a Base64 image of 0x20000 bytes of value 1 and a null base
        // digest.
        FerryDestinationProtocol.Request stage = request("stage", AccountProtocol.map(
                "image", image((byte) 1), "base_digest", null));
        // prepare returns the bytes to send, and these equal the request's own bytes.
        assertArrayEquals(stage.bytes(), journal.prepare(stage));
        FerryDestinationJournal.State reloaded = journal(root).load();
        assertArrayEquals(stage.bytes(), reloaded.pending().bytes());
        // Only the pending stage may be prepared again, and never a second stage.
        FerryDestinationProtocol.Request second = request("stage", AccountProtocol.map(
                "image", image((byte) 2), "base_digest", null));
        // Preparing the stored pending request again returns the same stored bytes, so a resend
        // repeats it exactly.
        assertArrayEquals(stage.bytes(), journal.prepare(stage));
        assertThrows(IOException.class, () -> journal.prepare(second));

        // This initialization result answers the pending stage. Its digest is taken over the same
        // 0x20000 bytes of value 1 that the stage sent.
        journal.accept(response(stage, AccountProtocol.map("kind", "initialization",
                "operation", stage.operation, "transfer", TRANSFER, "sequence", 1L,
                "digest", FerryDepartureProtocol.digest(bytes((byte) 1)),
                "phase", "awaiting_verified_native_intro", "policy", "p1", "counter", 1L,
                "starter_species", null, "starter_story_markers", false,
                "native_execution_verified", false, "arrival_available", false)));
        FerryDestinationJournal.State staged = journal(root).load();
        assertNull(staged.pending());
        // Even after the stage is accepted, a second stage is refused.
        assertThrows(IOException.class, () -> journal.prepare(second));
        // initialization() reduces the accepted result to just its operation and digest.
        assertEquals(AccountProtocol.map("operation", stage.operation,
                "digest", FerryDepartureProtocol.digest(bytes((byte) 1))),
                FerryDestinationJournal.initialization(staged));
    }

    @Test
    public void arrivalIsConfirmedByStatusThenArchived() throws IOException {
        File root = folder.getRoot();
        FerryDestinationJournal journal = journal(root);
        journal.initialize(context(BEGIN), begin(BEGIN));
        // The arrive body carries an image of 1s and a null initialization.
        FerryDestinationProtocol.Request arrive = request("arrive", AccountProtocol.map(
                "image", image((byte) 1), "initialization", null));
        journal.prepare(arrive);
        Map<String, Object> arrived = arrived(arrive.operation);
        journal.accept(response(arrive, arrived));
        // The accepted arrival becomes the terminal record, tagged with the arrive request's
        // action.
        assertEquals("arrive", journal.load().terminal().request.action);

        // The confirming status becomes the final record, kept over later ones; a contradicting
        // status is refused.
        FerryDestinationProtocol.Response status = response(request("status", Collections.emptyMap()), arrived);
        // The first status that agrees with the arrival replaces the terminal record. A later
        // equal status is accepted, but the terminal keeps this one's bytes, as the reload below
        // checks.
        journal.accept(status);
        assertThrows(IOException.class, () -> journal.accept(response(
                request("status", Collections.emptyMap()), pending("awaiting_initialization"))));
        // Once the journal is terminal, no new request can be prepared.
        assertThrows(IOException.class, () -> journal.prepare(request("arrive", AccountProtocol.map(
                "image", image((byte) 2), "initialization", null))));
        journal.accept(response(request("status", Collections.emptyMap()), arrived));
        FerryDestinationJournal.State done = journal(root).load();
        assertArrayEquals(status.bytes(), done.terminal().bytes());

        // Archiving twice with the same status does not throw. After it the reloaded state is
        // retired and accept throws.
        journal.archiveAfterAdmission(status);
        journal.archiveAfterAdmission(status);
        assertTrue(journal(root).load().retired);
        assertThrows(IOException.class, () -> journal.accept(status));
    }

    @Test
    public void cancelledAnchorSeedsATerminalJournal() throws IOException {
        File root = folder.getRoot();
        // pending() sets state to "cancelled" only for the "cancelled" phase.
        FerryDestinationProtocol.Response status = response(request("status", Collections.emptyMap()),
                pending("cancelled"));
        FerryRecoveryAnchor anchor = new FerryRecoveryAnchor("acct", "p1", context(BEGIN), status);
        // Initializing from an anchor alone, with no prepare or accept, yields a journal whose
        // terminal is the anchor's status.
        journal(root).initialize(anchor);
        FerryDestinationJournal.State state = journal(root).load();
        assertEquals("cancelled", state.terminal().state);
        assertThrows(IOException.class, () -> journal(root).prepare(request("stage",
                AccountProtocol.map("image", image((byte) 1), "base_digest", null))));
        // A different anchor for the same journal is refused.
        FerryRecoveryAnchor other = new FerryRecoveryAnchor("acct", "p1", context(BEGIN),
                response(request("status", Collections.emptyMap()), pending("awaiting_initialization")));
        assertThrows(IOException.class, () -> journal(root).initialize(other));
    }

    /**
     * Each call builds a new journal over root, so it sees only what earlier journals wrote there.
     */
    private static FerryDestinationJournal journal(File root) throws IOException {
        return new FerryDestinationJournal(root, ENDPOINT, "acct", "p1", TRANSFER);
    }

    /**
     * One intent map serves both begin() and context(), so the context's intent_digest matches the
     * begin request's intent.
     */
    private static Map<String, Object> intent() {
        return AccountProtocol.map("profile", "p1", "source_region", "kanto",
                "destination", "johto", "region_revision", 1L,
                "source", AccountProtocol.map("rom", AccountProtocol.Region.KANTO.rom,
                        "campaign", "c".repeat(32), "lineage", "0a0b0c0d", "revision", 1L,
                        "counter", 0L, "digest", "d".repeat(64)),
                "target", null, "policy", "p1");
    }

    /**
     * Restores the begin request from canonical bytes. The operation is a parameter so a test can
     * make it disagree with the context.
     */
    private static FerryDepartureProtocol.Request begin(String operation) throws IOException {
        return FerryDepartureProtocol.Request.restore(FerryDepartureProtocol.canonical(
                AccountProtocol.map("schema", 1L, "account", "acct", "profile", "p1",
                        "action", "begin", "nonce", "6".repeat(32), "operation", operation,
                        "intent", intent(), "destination_rom", AccountProtocol.Region.JOHTO.rom)));
    }

    /**
     * The result carries the transfer, the begin operation and the intent, along with the digest
     * of the intent's canonical bytes.
     */
    private static FerryDestinationProtocol.Response context(String beginOperation) throws IOException {
        return response(request("context", Collections.emptyMap()), AccountProtocol.map(
                "transfer", TRANSFER, "begin_operation", beginOperation, "intent", intent(),
                "intent_digest", FerryDepartureProtocol.digest(FerryDepartureProtocol.canonical(intent())),
                "candidate_digest", null, "native_identity_digest", "e".repeat(64)));
    }

    private static Map<String, Object> pending(String phase) {
        return AccountProtocol.map("transfer", TRANSFER,
                "state", phase.equals("cancelled") ? "cancelled" : "pending",
                "source_region", "kanto", "destination", "johto", "region_revision", 1L,
                "phase", phase, "fare", 0L, "arrival_available", false);
    }

    /**
     * The receipt moves the revision from 1 to 2. Its digest is over an image of 1s, so it matches
     * an arrive request built with image((byte) 1).
     */
    private static Map<String, Object> arrived(String operation) {
        return AccountProtocol.map("kind", "arrival", "operation", operation,
                "transfer", TRANSFER, "state", "arrived", "profile", "p1", "region", "johto",
                "region_revision", 2L, "fare", 0L, "receipt", AccountProtocol.map(
                        "scope", AccountProtocol.map("account", "acct", "player", "p1",
                                "rom", AccountProtocol.Region.JOHTO.rom,
                                "campaign", "c".repeat(32), "lineage", "0a0b0c0d"),
                        "transaction", operation, "purpose", "ferry-arrival", "trade", null,
                        "base_revision", 1L, "base_digest", "d".repeat(64), "revision", 2L,
                        "digest", FerryDepartureProtocol.digest(bytes((byte) 1)), "counter", 1L));
    }

    private static FerryDestinationProtocol.Request request(String action, Map<String, Object> body)
            throws IOException {
        return FerryDestinationProtocol.Request.make("acct", "p1", action, TRANSFER, body);
    }

    /**
     * Wraps a result in an envelope that echoes the request's action and nonce, serialized with
     * ServiceSaveProtocol.json.
     */
    private static FerryDestinationProtocol.Response response(
            FerryDestinationProtocol.Request request, Map<String, Object> result) throws IOException {
        return new FerryDestinationProtocol.Response(request, ServiceSaveProtocol.json(
                AccountProtocol.map("schema", 1L, "account", "acct", "profile", "p1",
                        "action", request.action, "nonce", request.nonce, "result", result)));
    }

    /**
     * 0x20000 is 131072 bytes, all set to fill.
     */
    private static byte[] bytes(byte fill) {
        byte[] image = new byte[0x20000];
        Arrays.fill(image, fill);
        return image;
    }

    /**
     * 131072 bytes encode to 174764 Base64 characters (43691 groups of four).
     */
    private static String image(byte fill) {
        return Base64.getEncoder().encodeToString(bytes(fill));
    }
}
