/*
 * Runs source-side preparation for a ferry through a Port, asynchronously: confirm the feature is
 * on, take a fresh save, then register the identity and then the PC with the server. A Scope
 * snapshots owner, sessions and save base before the chain starts. After every asynchronous step,
 * check re-reads port.current() and requires the same owner and the expected save base, so a
 * change of owner, connection or save mid-flight fails the chain. Scope.accepted requires the new
 * save to be the direct successor of the base receipt, and validatePC checks the server's PC reply
 * against that save. Success yields a Prepared holding the scope, the save and the PC revision and
 * digest.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

final class FerrySourcePreparation {
    /**
     * Snapshot of who owns the running game and which save it stands on; it can only be built from
     * a joined origin that is valid for the login at that moment.
     */
    static final class Scope {
        final String account;
        final String profile;
        final String authority;
        final String rom;
        final String accountSession;
        final String gameSession;
        final long owner;
        final long generation;
        final long epoch;
        final long credentialRevision;
        final long regionRevision;
        final long frame;
        final long connection;
        final ServiceSaveProtocol.Receipt base;

        Scope(
                AccountProtocol.Joined origin,
                AccountProtocol.Login owner,
                long ownerID,
                long saveGeneration,
                long transportEpoch,
                long authorityRevision,
                long boundConnection,
                long currentFrame,
                ServiceSaveProtocol.Receipt accepted) throws IOException {
            // The owner id must be nonzero, generation and authority revision positive, and epoch
            // and frame non-negative; the connection has no range check.
            AccountProtocol.require(origin.valid(owner, AccountTransport.now())
                    && ownerID != 0
                    && saveGeneration > 0
                    && transportEpoch >= 0
                    && authorityRevision > 0
                    && currentFrame >= 0
                    && accepted != null);
            // The receipt is bound to the origin before any of its fields are copied.
            accepted.bind(origin);
            account = owner.account;
            profile = origin.profile.id;
            authority = origin.authorityAccount;
            rom = origin.profile.rom;
            accountSession = owner.fingerprint();
            // Only a hash of the origin's bearer is kept, and sameOwner compares that hash.
            gameSession = AccountProtocol.hash(origin.bearer());
            this.owner = ownerID;
            generation = saveGeneration;
            epoch = transportEpoch;
            credentialRevision = authorityRevision;
            regionRevision = origin.profile.regionRevision;
            frame = currentFrame;
            connection = boundConnection;
            base = accepted;
        }

        /**
         * Every field except frame and base is compared: frame moves during play and base changes
         * once a save is accepted, and check compares base separately.
         */
        boolean sameOwner(Scope other) {
            return other != null
                    && account.equals(other.account)
                    && profile.equals(other.profile)
                    && authority.equals(other.authority)
                    && rom.equals(other.rom)
                    && accountSession.equals(other.accountSession)
                    && gameSession.equals(other.gameSession)
                    && owner == other.owner
                    && generation == other.generation
                    && epoch == other.epoch
                    && credentialRevision == other.credentialRevision
                    && regionRevision == other.regionRevision
                    && connection == other.connection;
        }

        void accepted(Accepted value) throws IOException {
            ServiceSaveProtocol.Receipt receipt = value.receipt;
            // The counter difference is taken modulo 2^32, so a wrap still counts as one step. For
            // example, base 4294967295 and new 0 give (0 - 4294967295) & 0xffffffff = 1.
            long delta = ((receipt.counter - base.counter) & 0xffffffffL);
            // The new save must be in the same generation and strictly later than the snapshot
            // frame, with its settle frame at or after that. It must have the same authority,
            // player, rom, campaign and lineage and be tagged online-checkpoint. It must be
            // exactly one revision past the base, chained to the base digest and carry a new
            // digest. The base.revision < Long.MAX_VALUE term keeps base.revision + 1 from
            // overflowing.
            AccountProtocol.require(value.generation == generation
                    && value.frame > frame
                    && value.settledFrame >= value.frame
                    && receipt.account.equals(authority)
                    && receipt.player.equals(profile)
                    && receipt.rom.equals(rom)
                    && receipt.campaign.equals(base.campaign)
                    && receipt.lineage.equals(base.lineage)
                    && receipt.purpose.equals("online-checkpoint")
                    && base.revision < Long.MAX_VALUE
                    && receipt.revision == base.revision + 1
                    && receipt.baseRevision == base.revision
                    && base.digest.equals(receipt.baseDigest)
                    && delta == 1
                    && !receipt.digest.equals(base.digest));
        }
    }

    /**
     * A save receipt, plus the generation and the frames at which it became durable and at which
     * it settled.
     */
    static final class Accepted {
        final ServiceSaveProtocol.Receipt receipt;
        final long generation;
        final long frame;
        final long settledFrame;

        Accepted(
                ServiceSaveProtocol.Receipt newReceipt,
                long saveGeneration,
                long durableFrame) {
            // With no separate release frame, the settle frame equals the durable frame, which
            // meets Scope.accepted's settledFrame >= frame rule.
            this(newReceipt, saveGeneration, durableFrame, durableFrame);
        }

        Accepted(
                ServiceSaveProtocol.Receipt newReceipt,
                long saveGeneration,
                long durableFrame,
                long releaseFrame) {
            receipt = newReceipt;
            generation = saveGeneration;
            frame = durableFrame;
            settledFrame = releaseFrame;
        }
    }

    static final class Prepared {
        final Scope scope;
        final Accepted accepted;
        final long pcRevision;
        final String pcDigest;

        /**
         * Construction throws unless the PC revision is in 1..Long.MAX_VALUE and the digest is 64
         * hex characters.
         */
        Prepared(
                Scope newScope,
                Accepted newAccepted,
                Map<String, Object> pc) throws IOException {
            scope = newScope;
            accepted = newAccepted;
            pcRevision = ServiceSaveProtocol.number(
                    pc,
                    "revision",
                    1,
                    Long.MAX_VALUE);
            pcDigest = ServiceSaveProtocol.hex(pc, "digest", 64);
        }
    }

    /**
     * Supplies the feature flag, the current scope, a save and the server registrations; prepare
     * calls them in the order capability, save, register_identity, register_pc.
     */
    interface Port {
        CompletableFuture<Boolean> capability();
        Scope current() throws IOException;
        CompletableFuture<Accepted> save();
        CompletableFuture<Map<String, Object>> register(
                String action,
                Scope scope,
                Accepted accepted);
    }

    /**
     * Returns a separate future that the chain's last stage completes. If the first synchronous
     * check fails, the future fails and the port's asynchronous calls are never made.
     */
    static CompletableFuture<Prepared> prepare(Scope before, Port port) {
        CompletableFuture<Prepared> future =
                new CompletableFuture<>();
        try {
            check(before, port, null);
            port.capability().thenCompose(enabled -> {
                try {
                    // Ownership is checked again after each wait, because owner or save may have
                    // changed while the future was pending.
                    check(before, port, null);
                    // A disabled feature fails here, before any save is taken.
                    AccountProtocol.require(enabled);
                    return port.save();
                } catch (IOException error) {
                    return failed(error);
                }
            }).thenCompose(saved -> {
                try {
                    // From this point the expected base is the new receipt, so the port must
                    // already report the fresh save as its current base.
                    check(before, port, saved);
                    // The save is validated as the base's direct successor before any registration
                    // is sent.
                    before.accepted(saved);
                    return port.register(
                            "register_identity",
                            before,
                            saved).thenCompose(identity -> {
                                try {
                                    check(before, port, saved);
                                    // Identity registration must answer exactly {"state":
                                    // "registered"} before the PC is registered.
                                    AccountProtocol.require(identity.equals(
                                            AccountProtocol.map(
                                                    "state",
                                                    "registered")));
                                    return port.register(
                                            "register_pc",
                                            before,
                                            saved);
                                } catch (IOException error) {
                                    return failed(error);
                                }
                            }).thenApply(response -> {
                                try {
                                    check(before, port, saved);
                                    validatePC(before, saved, response);
                                    return new Prepared(
                                            before,
                                            saved,
                                            response);
                                } catch (IOException error) {
                                    // thenApply cannot throw a checked exception, so the error is
                                    // wrapped, and the returned future then fails with a
                                    // CompletionException holding it.
                                    throw new CompletionException(error);
                                }
                            });
                } catch (IOException error) {
                    return failed(error);
                }
            }).whenComplete((prepared, error) -> {
                // Copies the chain's outcome into the returned future, so callers see one future
                // wherever the chain stopped.
                if (error == null) {
                    future.complete(prepared);
                } else {
                    future.completeExceptionally(error);
                }
            });
        } catch (IOException error) {
            future.completeExceptionally(error);
        }
        return future;
    }

    private static void check(
            Scope before,
            Port port,
            Accepted accepted) throws IOException {
        // The base is compared with the accepted save's receipt once one exists, and with the
        // snapshot's own base before that.
        Scope now = port.current();
        AccountProtocol.require(before.sameOwner(now)
                && now.base.same(
                        accepted == null ? before.base : accepted.receipt));
    }

    /**
     * Builds the save summary that register sends as "expected" and that the server must echo back
     * as the PC projection.
     */
    static Map<String, Object> head(ServiceSaveProtocol.Receipt receipt) {
        return AccountProtocol.map(
                "rom",
                receipt.rom,
                "campaign",
                receipt.campaign,
                "lineage",
                receipt.lineage,
                "revision",
                Long.valueOf(receipt.revision),
                "digest",
                receipt.digest,
                "counter",
                Long.valueOf(receipt.counter));
    }

    static void validatePC(
            Scope before,
            Accepted accepted,
            Map<String, Object> response) throws IOException {
        ServiceSaveProtocol.keys(
                response,
                "profile",
                "revision",
                "digest",
                "capacity",
                "occupied",
                "projection",
                "region_revision");
        // The profile must match, region_revision must equal the snapshot's, capacity must be
        // exactly 420 and occupied must lie in 0..420. The >= 0 comparison only forces the range
        // check in number to run.
        boolean valid = before.profile.equals(
                response.get("profile"));
        valid = valid
                && ServiceSaveProtocol.number(
                        response,
                        "region_revision",
                        1,
                        Long.MAX_VALUE)
                        == before.regionRevision
                && ServiceSaveProtocol.number(
                        response,
                        "capacity",
                        420,
                        420) == 420
                && ServiceSaveProtocol.number(
                        response,
                        "occupied",
                        0,
                        420) >= 0;
        // The projection must equal head of the accepted receipt, which ties the registered PC to
        // this exact save.
        valid = valid
                && AccountJson.object(
                        response.get("projection")).equals(
                                head(accepted.receipt));
        AccountProtocol.require(valid);
        // Revision and digest are only range- and format-checked here; Prepared reads and stores
        // their values.
        ServiceSaveProtocol.number(
                response,
                "revision",
                1,
                Long.MAX_VALUE);
        ServiceSaveProtocol.hex(response, "digest", 64);
    }

    /**
     * An already-failed future lets thenCompose stages return a failure instead of throwing.
     */
    static <T> CompletableFuture<T> failed(Exception error) {
        CompletableFuture<T> future =
                new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }
}
