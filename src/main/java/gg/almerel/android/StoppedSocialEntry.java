/*
 * Resumes or finishes a stopped social exchange for a joined profile by talking to the
 * social-exchange service over HTTPS. prepare first replays any mutation the journal still holds,
 * or else asks for current work. It then walks the returned exchange through its stages until the
 * exchange is archived or an error is raised. Every request goes through send, which checks that
 * the owner and current handles are still current, journals mutations before and after posting,
 * and holds a gate ticket for the call. prepare assigns the fields that every private method
 * reads, so it must run first.
 */
package gg.almerel.android;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class StoppedSocialEntry {
    private final LedgerTradeHTTPS https = new LedgerTradeHTTPS();
    private final AccountRequestGate gate = new AccountRequestGate();
    /**
     * owner, current, gameFiles and journal stay null until prepare assigns them.
     */
    private SaveBootstrapClient.PendingJoin owner;
    private ServiceLedgerTradeClient.Current current;
    private File gameFiles;
    private SocialExchangeJournal journal;

    /**
     * Returns false when nothing is pending, no exchange is active and the service lists no work.
     * Returns true once the exchange reaches cancelled, expired, collected or complete, and throws
     * in every other case. The gate is active only for the duration of this call.
     */
    boolean prepare(SaveBootstrapClient.PendingJoin owner, ServiceLedgerTradeClient.Current current,
            File noBackup, File gameFiles) throws IOException {
        this.owner = owner;
        this.current = current;
        this.gameFiles = gameFiles;
        gate.setActive(true);
        try {
            owned();
            // The journal is opened only after the ownership check passes, using the no-backup
            // directory, the authority account and the profile id.
            journal = new SocialExchangeJournal(noBackup, owner.joined.authorityAccount,
                    owner.joined.profile.id);
            Map<String, Object> pending = journal.pending();
            Map<String, Object> exchange;
            if (pending != null) {
                // Replay the journaled mutation; a refusal falls back to fresh work.
                try {
                    exchange = send(pending, true);
                } catch (Refused refused) {
                    exchange = work();
                }
            } else {
                exchange = work();
            }
            if (exchange == null) return false;
            // Each pass sends at most one request, so twelve passes bound how many stage changes
            // one call can follow. For example, offered then cancel then cancelled takes two
            // passes.
            for (int advanced = 0; advanced < 12; advanced++) {
                owned();
                String id = ServiceSaveProtocol.hex(exchange, "exchange", 32);
                String stage = AccountJson.string(exchange, "stage");
                // Validation runs before journal.active records the id, so an exchange whose plan
                // fails the checks is never recorded as active.
                validate(exchange);
                journal.active(id);
                // An offered exchange is cancelled, and the cancel response is examined on the
                // next pass.
                if (stage.equals("offered")) {
                    exchange = mutate("cancel", AccountProtocol.map("exchange", id));
                } else if (stage.equals("cancelled") || stage.equals("expired")) {
                    journal.archived(id);
                    return true;
                } else if (stage.equals("committed")) {
                    // For a committed exchange, delivery builds or reuses the deliver request, and
                    // it is sent as a mutation.
                    exchange = send(delivery(exchange), true);
                } else if (stage.equals("staged")) {
                    // A staged exchange is polled with a 250 ms pause before each recover query,
                    // at most as often as the pass limit allows.
                    pause();
                    exchange = query("recover", AccountProtocol.map("exchange", id));
                } else if (stage.equals("delivered") || stage.equals("collected")
                        || stage.equals("complete")) {
                    // In all three stages the receipt must bind to the joined profile and be a
                    // social-delivery receipt for the same campaign.
                    ServiceSaveProtocol.Receipt receipt = new ServiceSaveProtocol.Receipt(
                            AccountJson.object(exchange.get("receipt")));
                    receipt.bind(owner.joined);
                    SocialExchangeProtocol.require("social-delivery".equals(receipt.purpose)
                            && receipt.campaign.equals(owner.joined.profile.campaign));
                    // Only delivered still needs a collect mutation, which carries the receipt's
                    // operation. Collected and complete are archived at once.
                    if (!stage.equals("delivered")) {
                        journal.archived(id);
                        return true;
                    }
                    exchange = mutate("collect", AccountProtocol.map("exchange", id,
                            "receipt_operation", receipt.operation));
                } else {
                    throw new AccountTransport.Failure("social_recovery_required");
                }
            }
            // Reached after twelve passes without a terminal stage.
            throw new AccountTransport.Failure("social_recovery_required");
        } finally {
            gate.setActive(false);
        }
    }

    /**
     * A journaled active id takes precedence over asking for work, so recovery resumes the same
     * exchange. The work list may hold zero or one exchange. An empty list yields null, which
     * makes prepare return false, and a longer list fails the require.
     */
    private Map<String, Object> work() throws IOException {
        String active = journal.active();
        if (active != null) {
            return query("recover", AccountProtocol.map("exchange", active));
        }
        Map<String, Object> response = query("work", Collections.emptyMap());
        Object value = response.get("exchanges");
        SocialExchangeProtocol.require(value instanceof List && ((List<?>) value).size() <= 1);
        return ((List<?>) value).isEmpty() ? null : AccountJson.object(((List<?>) value).get(0));
    }

    /**
     * The encoded review must carry the fixed policy tag and hash to plan_digest. Side selects
     * index 0 for left and 1 for right among exactly two participants, and that entry's rom and
     * campaign must match the joined profile. Objects.equals lets a null profile campaign match
     * only a null entry.
     */
    private void validate(Map<String, Object> exchange) throws IOException {
        String side = AccountJson.string(exchange, "side");
        SocialExchangeProtocol.require(side.equals("left") || side.equals("right"));
        Map<String, Object> review = AccountJson.object(exchange.get("review"));
        SocialExchangeProtocol.require("kolo-social-exchange-v1".equals(review.get("policy"))
                && SaveBootstrapProtocol.sha(SocialExchangeProtocol.encode(review))
                        .equals(exchange.get("plan_digest")));
        Object participantsValue = review.get("participants");
        SocialExchangeProtocol.require(participantsValue instanceof List
                && ((List<?>) participantsValue).size() == 2);
        Map<String, Object> own = AccountJson.object(((List<?>) participantsValue).get(
                side.equals("left") ? 0 : 1));
        SocialExchangeProtocol.require(owner.joined.profile.rom.equals(own.get("rom"))
                && Objects.equals(owner.joined.profile.campaign, own.get("campaign")));
    }

    /**
     * If the journal already retained a deliver request for this id, it is parsed back within
     * 262144 bytes and reused, so a retried pass does not run the native step again. Otherwise the
     * target image must hash to this side's result_sha256, the region ROM is loaded, and the
     * native destination runs with a config naming the account, profile, exchange, rom, generation
     * and target digest.
     */
    private Map<String, Object> delivery(Map<String, Object> exchange) throws IOException {
        String id = ServiceSaveProtocol.hex(exchange, "exchange", 32);
        byte[] retained = journal.delivery(id);
        if (retained != null) return ServiceSaveProtocol.object(retained, 262144);
        byte[] target = ServiceSaveProtocol.decodeImage(AccountJson.string(exchange, "target"));
        byte[] rom = null;
        try {
            Map<String, Object> review = AccountJson.object(exchange.get("review"));
            List<?> participants = (List<?>) review.get("participants");
            Map<String, Object> part = AccountJson.object(participants.get(
                    "left".equals(exchange.get("side")) ? 0 : 1));
            SocialExchangeProtocol.require(SaveBootstrapProtocol.sha(target).equals(part.get("result_sha256")));
            rom = new GameFileRequirements(gameFiles).regionROM(owner.joined.profile.region);
            FerryDepartureProtocol.destination(rom, owner.joined.profile.region);
            long generation;
            // Masking with Long.MAX_VALUE clears the sign bit and the loop rejects zero, so
            // generation lies in 1..Long.MAX_VALUE.
            do {
                generation = new SecureRandom().nextLong()
                        & Long.MAX_VALUE;
            } while (generation == 0L);
            Map<String, Object> config = AccountProtocol.map(
                    "mode", "social",
                    "account", owner.joined.authorityAccount,
                    "profile", owner.joined.profile.id,
                    "exchange", id,
                    "rom", owner.joined.profile.rom,
                    "generation", generation,
                    "digest", SaveBootstrapProtocol.sha(target));
            // The native destination gets owned as its guard, so the same owner and current checks
            // are available to it while it runs.
            FerryNativeDestination.Guard guard = this::owned;
            try (FerryNativeDestination nativeOwner = new FerryNativeDestination(
                    FerryNativeDestination.nativePort(), guard, rom, config, target)) {
                ServiceSaveProtocol.CompletedSave proof = nativeOwner.run();
                Map<String, Object> request = request("deliver", AccountProtocol.map(
                        "exchange", id,
                        "candidate", Base64.getEncoder().encodeToString(proof.image())));
                // The callback parses the encoded request and hands it to journal.retainDelivery,
                // which is the copy a later pass reuses.
                nativeOwner.sealAfterJournal(SocialExchangeProtocol.encode(request),
                        bytes -> journal.retainDelivery(ServiceSaveProtocol.object(bytes, 262144)));
                return request;
            }
        } finally {
            // The target and ROM buffers are zeroed on every exit path, failures included.
            Arrays.fill(target, (byte) 0);
            if (rom != null) Arrays.fill(rom, (byte) 0);
        }
    }

    private Map<String, Object> request(String action, Map<String, Object> fields) throws IOException {
        return SocialExchangeProtocol.request(owner.joined.profile.id, action, fields);
    }

    private Map<String, Object> query(String action, Map<String, Object> fields) throws IOException {
        return send(request(action, fields), false);
    }

    private Map<String, Object> mutate(String action, Map<String, Object> fields) throws IOException {
        return send(request(action, fields), true);
    }

    /**
     * Mutations take their bytes from journal.prepare, so the request is journaled before it is
     * posted, while queries are only encoded. The ticket deadline is the earlier of the login and
     * joined expiry. Ownership is checked again after the reply because the call can outlast it.
     */
    private Map<String, Object> send(Map<String, Object> request, boolean mutation) throws IOException {
        owned();
        byte[] raw = mutation ? journal.prepare(request) : SocialExchangeProtocol.encode(request);
        AccountRequestGate.Ticket ticket = gate.begin("stopped-social",
                Math.min(owner.login.expires, owner.joined.expires), AccountTransport.now());
        try {
            KoloHTTPS.Reply reply = https.post("https://game.example/kolo/v1/social-exchange", raw,
                    owner.joined.bearer(), null, ticket);
            try {
                owned();
                if (reply.status != 200) {
                    // Only a mutation answered with one of these statuses is journaled as refused
                    // and raised as Refused. prepare catches Refused only while replaying a
                    // pending mutation; anywhere else it propagates as an IOException. Every other
                    // non-200 reply fails with social_recovery_required.
                    if (mutation && Arrays.asList(400, 401, 403, 404, 409, 422).contains(reply.status)) {
                        journal.refused(request, reply.status, reply.body);
                        throw new Refused();
                    }
                    throw new AccountTransport.Failure("social_recovery_required");
                }
                Map<String, Object> response = SocialExchangeProtocol.response(request, reply.body);
                // A successful mutation is journaled as received only after
                // SocialExchangeProtocol.response accepts the body against the request.
                if (mutation) journal.received(request, reply.body);
                return response;
            } finally {
                // The reply body is zeroed even when parsing fails, and the outer finally zeroes
                // the raw request and releases the ticket.
                Arrays.fill(reply.body, (byte) 0);
            }
        } finally {
            Arrays.fill(raw, (byte) 0);
            gate.finish(ticket);
        }
    }

    /**
     * Fails with bootstrap_retired when the owner is not current at the present time or the
     * current handle reports false. prepare does not catch this failure.
     */
    private void owned() throws IOException {
        if (!owner.current(AccountTransport.now()) || !current.current()) {
            throw new AccountTransport.Failure("bootstrap_retired");
        }
    }

    private void pause() throws IOException {
        try {
            Thread.sleep(250L);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so callers can still see the interrupt after the
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Exchange recovery interrupted.");
        }
    }

    /**
     * Separates a journaled refusal from other transport failures so prepare can fall back to
     * fresh work.
     */
    private static final class Refused extends IOException {}
}
