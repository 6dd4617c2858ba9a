/*
 * Exercises the gate that lets one request ticket run at a time. begin admits a ticket only while
 * the gate is active, the expiry lies after now and no other ticket is live; finish or commit
 * releases it, and deactivation cancels it. Ownership depends on the current time, while
 * visibility lasts until the next ticket begins.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class AccountRequestGateTest {
    private static void refused(AccountRequestGate gate, long expires, long now) {
        try { gate.begin("k", expires, now); fail("began"); } catch (IOException expected) { }
    }

    @Test
    public void admitsOneLiveTicketAtATime() throws IOException {
        AccountRequestGate gate = new AccountRequestGate();
        refused(gate, 100, 10);
        gate.setActive(true);
        // An expiry equal to now is refused, so expiry must be strictly after now; Long.MAX_VALUE
        // below is accepted.
        refused(gate, 10, 10);
        AccountRequestGate.Ticket first = gate.begin("k", Long.MAX_VALUE, 10);
        assertTrue(gate.busy());
        refused(gate, 100, 10);
        gate.finish(first);
        assertFalse(gate.busy());
        gate.begin("k", 100, 10);
        // Finishing the old ticket again does not release the newer one, so the gate stays busy.
        gate.finish(first);
        assertTrue(gate.busy());
    }

    @Test
    public void deactivationCancelsOutsideTheLock() throws Exception {
        AccountRequestGate gate = new AccountRequestGate();
        gate.setActive(true);
        AccountRequestGate.Ticket ticket = gate.begin("k", 100, 10);
        AtomicInteger ran = new AtomicInteger();
        // The callback probes busy from a second thread and counts only if the probe ends within
        // two seconds, proving the gate's lock is not held while cancellation callbacks run.
        ticket.cancellation(() -> {
            // Another thread must get through the gate while the callback runs.
            Thread probe = new Thread(gate::busy);
            probe.start();
            try { probe.join(2000); } catch (InterruptedException e) { throw new AssertionError(e); }
            if (!probe.isAlive()) ran.incrementAndGet();
        });
        assertFalse(ticket.isCancelled());
        gate.setActive(false);
        assertTrue(ticket.isCancelled());
        assertEquals(1, ran.get());
        // A callback added after cancellation runs at once, raising the count from 1 to 2.
        ticket.cancellation(ran::incrementAndGet);
        assertEquals(2, ran.get());
        gate.setActive(true);
        assertFalse(gate.busy() || gate.owns(ticket, 10) || gate.visible(ticket));
        gate.begin("k", 100, 10);
    }

    @Test
    public void ownershipEndsAtFinishWhileVisibilityLastsUntilTheNextTicket() throws IOException {
        AccountRequestGate gate = new AccountRequestGate();
        gate.setActive(true);
        AccountRequestGate.Ticket ticket = gate.begin("k", 100, 10);
        assertTrue(gate.owns(ticket, 99) && gate.visible(ticket));
        // owns is true at 99 and false at 100: a ticket expires when now reaches its expiry.
        assertFalse(gate.owns(ticket, 100));
        gate.finish(ticket);
        assertFalse(gate.owns(ticket, 10));
        assertTrue(gate.visible(ticket));
        AccountRequestGate.Ticket next = gate.begin("k", 100, 10);
        assertFalse(gate.visible(ticket));
        assertTrue(gate.commit(next, 10, () -> { }));
        assertTrue(gate.visible(next));
        assertFalse(gate.owns(next, 10));
    }

    @Test
    public void commitReleasesAndCheckpointKeepsTheTicket() throws IOException {
        AccountRequestGate gate = new AccountRequestGate();
        gate.setActive(true);
        AtomicInteger steps = new AtomicInteger();
        AccountRequestGate.Ticket ticket = gate.begin("k", 100, 10);
        assertTrue(gate.checkpoint(ticket, 10, steps::incrementAndGet));
        assertTrue(gate.busy() && gate.owns(ticket, 10));
        assertFalse(gate.checkpoint(ticket, 100, steps::incrementAndGet));
        try {
            // A failing step leaves the ticket owned, so the commit can be made again, as the next
            // call does.
            gate.commit(ticket, 10, () -> { throw new IOException("step"); });
            fail("swallowed");
        } catch (IOException expected) { }
        assertTrue(gate.owns(ticket, 10));
        assertTrue(gate.commit(ticket, 10, steps::incrementAndGet));
        assertFalse(gate.busy());
        AccountRequestGate.Ticket expired = gate.begin("k", 100, 10);
        // At now 100 the ticket has expired: commit returns false without running the step, yet
        // the gate is no longer busy. Only the first checkpoint and the successful commit ran,
        // giving 2.
        assertFalse(gate.commit(expired, 100, steps::incrementAndGet));
        assertFalse(gate.busy());
        assertEquals(2, steps.get());
    }
}
