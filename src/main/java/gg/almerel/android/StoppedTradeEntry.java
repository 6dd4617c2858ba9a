/*
 * Settles a stopped ledger trade for a joined profile by repeatedly asking the service what work
 * remains. On each inspection it does one of five things: returns the verified recovery for a
 * debt, finishes a journaled reserve, accept or cancel (through an abort when the client reports
 * it missing), cancels an outstanding request, or returns null once nothing is left. The owner and
 * current handles are folded into one bound check that runs between steps. A local gate is active
 * only for the duration of prepare.
 */
package gg.almerel.android;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

final class StoppedTradeEntry {
    private static final long CODEC_REVISION = 0L;
    /**
     * Each settling step uses one inspection, so four inspections without reaching a return make
     * prepare fail with bootstrap_recovery_required.
     */
    private static final int MAXIMUM_INSPECTIONS = 4;

    /**
     * Injectable time source; the no-argument constructor uses AccountTransport::now.
     */
    interface Clock {
        long now();
    }

    private final ServiceLedgerTradeWire wire;
    private final ServiceLedgerTradeClient client;
    private final TradeCoordinatorCommands commands;
    private final Clock clock;

    StoppedTradeEntry() {
        this(new ServiceLedgerTradeWire(), null, new TradeCoordinatorCommands(), AccountTransport::now);
    }

    StoppedTradeEntry(
            ServiceLedgerTradeWire wire,
            ServiceLedgerTradeClient client,
            TradeCoordinatorCommands commands,
            Clock clock) {
        this.wire = Objects.requireNonNull(wire);
        // A null client is replaced by one built on the same wire, while every other dependency
        // must be non-null.
        this.client = client == null ? new ServiceLedgerTradeClient(wire) : client;
        this.commands = Objects.requireNonNull(commands);
        this.clock = Objects.requireNonNull(clock);
    }

    ServiceLedgerTradeWire.Verified prepare(
            SaveBootstrapClient.PendingJoin owner,
            ServiceLedgerTradeClient.Current current,
            File noBackup) throws IOException {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(current);
        Objects.requireNonNull(noBackup);
        AccountRequestGate gate = new AccountRequestGate();
        gate.setActive(true);
        // bound reads the clock on each call, so an owner whose expiry passes during recovery
        // fails the next owned check.
        ServiceLedgerTradeClient.Current bound = () -> owner.current(clock.now()) && current.current();
        try {
            owned(bound);
            LedgerTradeJournal journal = new LedgerTradeJournal(
                    noBackup, owner.joined, CODEC_REVISION, wire);
            for (int inspection = 0; inspection < MAXIMUM_INSPECTIONS; inspection++) {
                owned(bound);
                ServiceLedgerTradeWire.Verified inspected = query(
                        owner, bound, gate, AccountProtocol.map("kind", "work"));
                Map<String, Object> summary = inspected.fields();
                // A missing or null work field means the service reports nothing pending.
                Map<String, Object> work = summary.get("work") == null
                        ? null : AccountJson.object(summary.get("work"));
                // Debt is handled before the journal. The baseline receipt must bind to the joined
                // profile and share its non-null campaign. The recover query uses the baseline
                // scope and the debt's trade, and its result is checked by tradeRecovery before
                // being returned.
                if (work != null && "debt".equals(AccountJson.string(work, "kind"))) {
                    Map<String, Object> record = AccountJson.object(work.get("debt"));
                    ServiceSaveProtocol.Receipt baseline = new ServiceSaveProtocol.Receipt(
                            AccountJson.object(record.get("baseline")));
                    baseline.bind(owner.joined);
                    require(owner.joined.profile.campaign != null
                            && owner.joined.profile.campaign.equals(baseline.campaign));
                    Map<String, Object> recovery = AccountProtocol.map(
                            "kind", "recover",
                            "scope", baseline.scope(),
                            "trade", AccountJson.string(record, "trade"));
                    ServiceLedgerTradeWire.Verified debt = query(owner, bound, gate, recovery);
                    SaveBootstrapProtocol.tradeRecovery(owner.joined, debt);
                    owned(bound);
                    return debt;
                }
                owned(bound);
                LedgerTradeJournal.Entry entry = journal.load();
                owned(bound);
                // A journaled deliver or collect needs no ledger action here, but only if the
                // service reports no work; prepare then returns null.
                if (entry != null) {
                    if (entry.original.action.equals("deliver")
                            || entry.original.action.equals("collect")) {
                        require(work == null);
                        owned(bound);
                        return null;
                    }
                    require(entry.original.action.equals("reserve")
                            || entry.original.action.equals("accept")
                            || entry.original.action.equals("cancel"));
                    ServiceLedgerTradeWire.Verified transition;
                    // resolve settles the journaled mutation. If the client reports it Missing,
                    // the journaled abort is used, or one is built from the original. The abort
                    // must not need a session before it is sent.
                    try {
                        transition = client.resolve(
                                owner.joined, owner.login, CODEC_REVISION, gate, bound,
                                journal, entry.original);
                    } catch (ServiceLedgerTradeClient.Missing missing) {
                        owned(bound);
                        ServiceLedgerTradeWire.Prepared abort = entry.abort;
                        if (abort == null) {
                            abort = wire.prepare(owner.joined, CODEC_REVISION,
                                    ServiceSaveProtocol.json(commands.abort(
                                            owner.joined, CODEC_REVISION, entry.original)));
                        }
                        require(!abort.requiresSession);
                        owned(bound);
                        transition = client.mutate(
                                owner.joined, owner.login, CODEC_REVISION, gate, bound,
                                journal, abort, null);
                    }
                    owned(bound);
                    // After finish records the transition, the loop inspects again to confirm that
                    // nothing remains.
                    journal.finish(entry.original, transition);
                    owned(bound);
                } else if (work != null) {
                    // Without a journal entry, only work of kind request is accepted. It is
                    // cancelled by a mutation built from the inspected summary with no extra
                    // fields.
                    require("request".equals(AccountJson.string(work, "kind")));
                    ServiceLedgerTradeWire.Prepared prepared = wire.prepare(
                            owner.joined, CODEC_REVISION,
                            ServiceSaveProtocol.json(commands.mutation(
                                    owner.joined, CODEC_REVISION, "cancel", inspected,
                                    Collections.emptyMap())));
                    require(!prepared.requiresSession);
                    owned(bound);
                    ServiceLedgerTradeWire.Verified transition = client.mutate(
                            owner.joined, owner.login, CODEC_REVISION, gate, bound,
                            journal, prepared, null);
                    owned(bound);
                    journal.finish(prepared, transition);
                    owned(bound);
                } else {
                    owned(bound);
                    return null;
                }
            }
            throw new AccountTransport.Failure("bootstrap_recovery_required");
        } finally {
            gate.setActive(false);
        }
    }

    /**
     * Only read-only operations are sent: the prepared form must be neither a mutation nor need a
     * session. Ownership is checked before preparing, before sending and after the reply.
     */
    private ServiceLedgerTradeWire.Verified query(
            SaveBootstrapClient.PendingJoin owner,
            ServiceLedgerTradeClient.Current current,
            AccountRequestGate gate,
            Map<String, Object> operation) throws IOException {
        owned(current);
        ServiceLedgerTradeWire.Prepared prepared = wire.prepare(
                owner.joined, CODEC_REVISION, ServiceSaveProtocol.json(operation));
        require(!prepared.mutation && !prepared.requiresSession);
        owned(current);
        ServiceLedgerTradeWire.Verified transition = client.query(
                owner.joined, owner.login, CODEC_REVISION, gate, current, prepared, null);
        owned(current);
        return transition;
    }

    /**
     * Raises bootstrap_retired, which is kept distinct from the bootstrap_recovery_required raised
     * by require.
     */
    private static void owned(ServiceLedgerTradeClient.Current current) throws IOException {
        if (!current.current()) {
            throw new AccountTransport.Failure("bootstrap_retired");
        }
    }

    private static void require(boolean condition) throws IOException {
        if (!condition) {
            throw new AccountTransport.Failure("bootstrap_recovery_required");
        }
    }
}
