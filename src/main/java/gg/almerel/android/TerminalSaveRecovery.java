/*
 * Downloads the latest save snapshot for a joined profile and checks it against a floor receipt.
 * It also provides two static checks on a native save's recovery state. download holds a gate
 * ticket for the request, rechecks ownership around the network call, maps error statuses to
 * failures and passes the body to decode. decode verifies the receipt, lineage, revision and image
 * digest. The returned Snapshot owns a private copy of the image that close zeroes.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

final class TerminalSaveRecovery {
    interface Current {
        boolean current();
    }

    interface Clock {
        long now();
    }

    interface Wire {
        KoloHTTPS.Reply download(
                AccountProtocol.Joined joined, AccountRequestGate.Ticket ticket) throws IOException;
    }

    /**
     * The constructor copies the image so the caller can wipe its own buffer. image() returns a
     * fresh copy on each call and fails after close, and a second close does nothing.
     */
    static final class Snapshot implements AutoCloseable {
        final ServiceSaveProtocol.Receipt receipt;
        private byte[] image;

        Snapshot(ServiceSaveProtocol.Receipt receipt, byte[] image) {
            this.receipt = receipt;
            this.image = image.clone();
        }

        byte[] image() throws IOException {
            ServiceSaveProtocol.require(image != null);
            return image.clone();
        }

        @Override
        public void close() {
            if (image != null) {
                Arrays.fill(image, (byte) 0);
                image = null;
            }
        }
    }

    private final Wire wire;
    private final Clock clock;

    /**
     * The default wire posts SaveBootstrapProtocol.request(true, joined) with the bearer and
     * ticket, passing SaveBootstrapProtocol.MAXIMUM as the last argument.
     */
    TerminalSaveRecovery() {
        KoloHTTPS https = new KoloHTTPS();
        this.wire = (joined, ticket) -> https.post(
                "https://game.example/kolo/v2/save",
                SaveBootstrapProtocol.request(true, joined),
                joined.bearer(),
                ticket,
                SaveBootstrapProtocol.MAXIMUM);
        this.clock = AccountTransport::now;
    }

    TerminalSaveRecovery(Wire wire, Clock clock) {
        this.wire = wire;
        this.clock = clock;
    }

    /**
     * A null accepted or a non-positive generation returns false before nativeState is read. For
     * example, with authorized generation 42, the state must report generation 42, phase 5,
     * write_started false, accepted_restore_safe true and accepted_digest equal to
     * accepted.digest. Phase 4 or write_started true gives false.
     */
    static boolean safe(
            Map<String, Object> nativeState,
            long authorizedGeneration,
            ServiceSaveProtocol.Receipt accepted) throws IOException {
        return accepted != null
                && authorizedGeneration > 0L
                && Boolean.TRUE.equals(nativeState.get("accepted_restore_safe"))
                && ServiceSaveProtocol.number(
                        nativeState, "generation", 1L, Long.MAX_VALUE) == authorizedGeneration
                && ServiceSaveProtocol.number(nativeState, "phase", 0L, 5L) == 5L
                && Boolean.FALSE.equals(nativeState.get("write_started"))
                && accepted.digest.equals(nativeState.get("accepted_digest"));
    }

    /**
     * Rejects missing inputs and the FENCED state. An ACCEPTED state must carry the same receipt
     * as accepted, and every other state passes without further checks.
     */
    static void resolved(
            OrdinarySaveSession.Recovery status,
            ServiceSaveProtocol.Receipt accepted)
            throws IOException {
        ServiceSaveProtocol.require(accepted != null && status != null
                && status.state != OrdinarySaveSession.Recovery.State.FENCED);
        if (status.state == OrdinarySaveSession.Recovery.State.ACCEPTED) {
            ServiceSaveProtocol.require(accepted.same(status.accepted.receipt));
        }
    }

    /**
     * Fails with save_owner_retired if the handle is not current, the login no longer validates,
     * the ticket is cancelled or the gate no longer owns it.
     */
    private void owned(
            AccountProtocol.Joined joined,
            AccountProtocol.Login login,
            Current current,
            AccountRequestGate gate,
            AccountRequestGate.Ticket ticket) throws IOException {
        if (!current.current() || !joined.valid(login, clock.now())
                || ticket.isCancelled() || !gate.owns(ticket, clock.now())) {
            throw new AccountTransport.Failure("save_owner_retired");
        }
    }

    Snapshot download(
            AccountProtocol.Joined joined,
            AccountProtocol.Login login,
            ServiceSaveProtocol.Receipt floor,
            Current current,
            AccountRequestGate gate) throws IOException {
        floor.bind(joined);
        // The ticket deadline is the earlier of the joined and login expiry.
        ServiceSaveProtocol.require(current.current() && joined.valid(login, clock.now()));
        AccountRequestGate.Ticket ticket = gate.begin(
                joined.saveScopeKey(), Math.min(joined.expires, login.expires), clock.now());
        byte[] raw = null;
        Snapshot result = null;
        try {
            owned(joined, login, current, gate, ticket);
            KoloHTTPS.Reply reply = wire.download(joined, ticket);
            raw = reply.body;
            owned(joined, login, current, gate, ticket);
            if (reply.status != 200) {
                // 401, 403, 409 and 429 each map to their own failure code, and any other non-200
                // status becomes service_unavailable.
                throw reply.status == 401 ? new AccountTransport.Failure("gameplay_rejected")
                        : reply.status == 403 ? new AccountTransport.Failure("profile_changed")
                        : reply.status == 409 ? new AccountTransport.Failure("save_recovery_required")
                        : reply.status == 429 ? new AccountTransport.Failure("try_later")
                        : new AccountTransport.Failure("service_unavailable");
            }
            result = decode(raw, joined, floor);
            owned(joined, login, current, gate, ticket);
            return result;
        } catch (Throwable e) {
            // A snapshot that was decoded but not handed out is wiped.
            if (result != null) result.close();
            throw e;
        } finally {
            // The raw body is zeroed and the ticket released on every path.
            if (raw != null) Arrays.fill(raw, (byte) 0);
            gate.finish(ticket);
        }
    }

    static Snapshot decode(
            byte[] body,
            AccountProtocol.Joined joined,
            ServiceSaveProtocol.Receipt floor) throws IOException {
        floor.bind(joined);
        Map<String, Object> response = ServiceSaveProtocol.object(body, SaveBootstrapProtocol.MAXIMUM);
        // The response is read as an object of at most MAXIMUM bytes, and ServiceSaveProtocol.keys
        // checks it against the key names state, receipt and image.
        ServiceSaveProtocol.keys(response, "state", "receipt", "image");
        ServiceSaveProtocol.require("snapshot".equals(ServiceSaveProtocol.text(response, "state")));
        ServiceSaveProtocol.Receipt receipt = new ServiceSaveProtocol.Receipt(
                AccountJson.object(response.get("receipt")));
        receipt.bind(joined);
        // The receipt must share the floor's campaign and lineage and must not be older than it.
        // For example, with floor revision 7, revision 8 passes, revision 6 fails, and revision 7
        // must be the same receipt as the floor.
        ServiceSaveProtocol.require(receipt.campaign.equals(floor.campaign)
                && receipt.lineage.equals(floor.lineage)
                && receipt.revision >= floor.revision);
        if (receipt.revision == floor.revision) {
            ServiceSaveProtocol.require(receipt.same(floor));
        }
        byte[] image = ServiceSaveProtocol.decodeImage(ServiceSaveProtocol.text(response, "image"));
        try {
            ServiceSaveProtocol.require(SaveBootstrapProtocol.sha(image).equals(receipt.digest));
            return new Snapshot(receipt, image);
        } finally {
            // Snapshot keeps its own copy, so the decoded buffer is zeroed whether or not the
            // digest matches.
            Arrays.fill(image, (byte) 0);
        }
    }
}
