/*
 * Runs the save bootstrap exchange for a pending join. It asks the service whether the profile's
 * campaign is enrolled and, only if it is, downloads and parses the server snapshot into a
 * candidate result. Before and after each network call and each parse, it rechecks that the join
 * is still pending and valid, that the ticket is not cancelled, and that the gate still owns the
 * ticket. As a result, a retired join yields bootstrap_retired instead of a result. Every received
 * body is zeroed after parsing.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

final class SaveBootstrapClient {
    interface Clock { long now(); }
    interface Wire {
        byte[] read(boolean download, AccountProtocol.Joined owner, AccountRequestGate.Ticket ticket)
            throws IOException;
    }

    /**
     * Pairs a join with its login; after retire clears the pending flag, current is false whatever
     * the clock says.
     */
    static final class PendingJoin {
        final AccountProtocol.Joined joined;
        final AccountProtocol.Login login;
        private final AtomicBoolean pending = new AtomicBoolean(true);

        PendingJoin(AccountProtocol.Joined joined, AccountProtocol.Login login) {
            this.joined = joined;
            this.login = login;
        }

        void retire() { pending.set(false); }
        boolean current(long now) { return pending.get() && joined.valid(login, now); }
    }

    private final Wire wire;
    private final Clock clock;

    SaveBootstrapClient() {
        KoloHTTPS https = new KoloHTTPS();
        clock = AccountTransport::now;
        // Status reads are capped at 4096 bytes and downloads at SaveBootstrapProtocol.MAXIMUM. A
        // non-200 reply has its body zeroed and becomes a failure code: 401, 409, 403 and 429 each
        // have their own code, and every other status becomes service_unavailable.
        wire = (download, joined, ticket) -> {
            KoloHTTPS.Reply reply = https.post(
                SaveBootstrapProtocol.ENDPOINT,
                SaveBootstrapProtocol.request(download, joined),
                joined.bearer(),
                ticket,
                download
                    ? SaveBootstrapProtocol.MAXIMUM
                    : 4096
            );
            if (reply.status != 200) {
                Arrays.fill(reply.body, (byte) 0);
                if (reply.status == 401) {
                    throw new AccountTransport.Failure("gameplay_rejected");
                }
                if (reply.status == 409) {
                    throw new AccountTransport.Failure("bootstrap_recovery_required");
                }
                if (reply.status == 403) {
                    throw new AccountTransport.Failure("profile_changed");
                }
                if (reply.status == 429) {
                    throw new AccountTransport.Failure("try_later");
                }
                throw new AccountTransport.Failure("service_unavailable");
            }
            return reply.body;
        };
    }

    /**
     * Lets a caller supply its own transport and clock in place of the HTTPS one.
     */
    SaveBootstrapClient(Wire wire, Clock clock) {
        this.wire = wire;
        this.clock = clock;
    }

    /**
     * Throws bootstrap_retired when the join is no longer current, the ticket was cancelled, or
     * the gate no longer owns the ticket at the current time.
     */
    private void owned(
        PendingJoin owner,
        AccountRequestGate gate,
        AccountRequestGate.Ticket ticket
    ) throws IOException {
        if (!owner.current(clock.now())
                || ticket.isCancelled()
                || !gate.owns(ticket, clock.now())) {
            throw new AccountTransport.Failure("bootstrap_retired");
        }
    }

    SaveBootstrapProtocol.Result prepare(
        PendingJoin owner,
        AccountRequestGate gate,
        AccountRequestGate.Ticket ticket
    ) throws IOException {
        owned(owner, gate, ticket);
        byte[] status = wire.read(false, owner.joined, ticket);
        boolean enrolled;
        try {
            owned(owner, gate, ticket);
            // status throws profile_changed when enrollment disagrees with whether the local
            // profile is fresh, so false here means a fresh profile with no server campaign.
            enrolled = SaveBootstrapProtocol.status(status, owner.joined);
        } finally {
            Arrays.fill(status, (byte) 0);
        }
        if (!enrolled) {
            owned(owner, gate, ticket);
            return SaveBootstrapProtocol.Result.fresh();
        }
        owned(owner, gate, ticket);
        byte[] snapshotBytes = wire.read(true, owner.joined, ticket);
        try {
            owned(owner, gate, ticket);
            SaveBootstrapProtocol.Snapshot candidate = SaveBootstrapProtocol.snapshot(
                snapshotBytes,
                owner.joined
            );
            owned(owner, gate, ticket);
            return SaveBootstrapProtocol.Result.candidate(candidate);
        } finally {
            Arrays.fill(snapshotBytes, (byte) 0);
        }
    }
}
