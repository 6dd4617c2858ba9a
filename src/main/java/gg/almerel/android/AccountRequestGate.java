package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets one request run at a time. A new gate is inactive. Deactivating it cancels the ticket in
 * flight and makes every earlier ticket lose both ownership and visibility. Times are whole seconds,
 * as from AccountTransport.now().
 */
final class AccountRequestGate {
    interface Step { void run() throws IOException; }

    static final class Ticket {
        private final long expires;
        private final long generation;
        private final List<Runnable> cancellations = new ArrayList<>();
        private boolean cancelled;

        private Ticket(long expires, long generation) {
            this.expires = expires;
            this.generation = generation;
        }

        synchronized boolean isCancelled() { return cancelled; }

        /**
         * Runs onCancel when the ticket is cancelled, or at once if it already is.
         */
        void cancellation(Runnable onCancel) {
            synchronized (this) {
                if (!cancelled) { cancellations.add(onCancel); return; }
            }
            onCancel.run();
        }

        private synchronized List<Runnable> cancel() {
            cancelled = true;
            List<Runnable> out = new ArrayList<>(cancellations);
            cancellations.clear();
            return out;
        }
    }

    private boolean active;
    // Bumped by every begin and every deactivation, so only the newest ticket stays visible.
    private long generation;
    private Ticket current;

    void setActive(boolean value) {
        List<Runnable> cancellations;
        synchronized (this) {
            if (active == value) return;
            active = value;
            if (value) return;
            generation++;
            cancellations = current == null ? List.of() : current.cancel();
            current = null;
        }
        // Outside the lock, so a callback that blocks (a disconnect) never holds up the gate.
        for (Runnable cancellation : cancellations) cancellation.run();
    }

    synchronized boolean busy() { return current != null; }

    /**
     * Throws while the gate is inactive or busy, or when expires is not after now. key names the
     * owner of the request; Long.MAX_VALUE as expires never expires.
     */
    synchronized Ticket begin(String key, long expires, long now) throws IOException {
        if (!active || current != null || expires <= now)
            throw new IOException("The request could not start.");
        current = new Ticket(expires, ++generation);
        return current;
    }

    /**
     * True while the gate is active, ticket is the one in flight and it has not expired.
     */
    synchronized boolean owns(Ticket ticket, long now) {
        return active && current == ticket && now < ticket.expires;
    }

    /**
     * True while the gate is active, has not been deactivated since ticket began and no newer
     * ticket has begun. It stays true after finish and commit.
     */
    synchronized boolean visible(Ticket ticket) {
        return active && ticket.generation == generation;
    }

    /**
     * Releases ticket if it is in flight; otherwise nothing happens.
     */
    synchronized void finish(Ticket ticket) {
        if (current == ticket) current = null;
    }

    /**
     * Runs step and releases the ticket only while it is owned. A ticket that is no longer owned
     * is released anyway and false is returned without running step. An exception from step
     * propagates and leaves the ticket in flight.
     */
    synchronized boolean commit(Ticket ticket, long now, Step step) throws IOException {
        if (!owns(ticket, now)) {
            finish(ticket);
            return false;
        }
        step.run();
        current = null;
        return true;
    }

    /**
     * Like commit, but the ticket stays in flight.
     */
    synchronized boolean checkpoint(Ticket ticket, long now, Step step) throws IOException {
        if (!owns(ticket, now)) return false;
        step.run();
        return true;
    }
}
