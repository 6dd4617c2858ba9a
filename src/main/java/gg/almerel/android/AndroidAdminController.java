/*
 * Runs private administration for a single actor on a single login session, and the UI reads its
 * state and is told of changes through a listener. Each action first checks eligibility and
 * capabilities, then calls execute. execute takes a ticket from AccountRequestGate so that only
 * one request runs at a time, posts the request over HTTPS on a single daemon worker thread, and
 * decodes the reply there. The result is applied on the main looper, and only if the controller is
 * still open, the ticket still owned and the actor still current. A moderation change is kept in
 * pending until it is confirmed or discarded, so it can be resent.
 */
package gg.almerel.android;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class AndroidAdminController implements AutoCloseable {

    private static final KoloHTTPS https = new KoloHTTPS();

    private final AccountProtocol.Login session;
    private final String actor;
    /**
     * Asked again before every action and before applying each result; once false, late results
     * are dropped.
     */
    private final BooleanSupplier current;
    private final AccountRequestGate gate = new AccountRequestGate();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kolo-private-admin");
        t.setDaemon(true);
        return t;
    });
    private final Handler ui = new Handler(Looper.getMainLooper());

    private boolean active, closed;
    private Runnable listener;
    private AdminProtocol.Status status;
    /**
     * Package-visible state that the UI reads; it is replaced, never modified in place, and
     * written on the main thread when results arrive.
     */
    List<AdminProtocol.Player> players = Collections.emptyList();
    List<String> audit = Collections.emptyList();
    /**
     * The moderation request waiting for a confirmed result; retry resends it with the same
     * operation id.
     */
    AdminProtocol.Request pending;
    String message = "", next;

    AndroidAdminController(AccountProtocol.Login session, String actor, BooleanSupplier current) {
        this.session = session;
        this.actor = actor;
        this.current = current;
    }

    void listener(Runnable value) { listener = value; }

    /**
     * Stays false until refreshAccess has loaded a status that says the actor is eligible.
     */
    boolean eligible() {
        return !closed && active && current.getAsBoolean() && status != null && status.eligible;
    }

    boolean supports(String capability) {
        return eligible() && status.capabilities.contains(capability);
    }

    boolean busy() { return gate.busy(); }

    void active(boolean value) {
        // Cannot become true once closed or while the actor is not current, and clearing it drops
        // the loaded status.
        active = value && !closed && current.getAsBoolean();
        gate.setActive(active);
        if (!active) {
            status = null;
            changed();
        }
    }

    void refreshAccess() {
        if (!active || closed || busy()) return;
        try {
            execute(AdminProtocol.Request.status(actor));
        } catch (IOException e) {
            status = null;
            changed();
        }
    }

    void roster(boolean append) {
        if (!supports("roster") || busy()) return;
        try {
            // A fresh load clears the list first, so the merge in execute keeps only the new page.
            if (!append) players = Collections.emptyList();
            execute(AdminProtocol.Request.roster(actor, append ? next : null));
        } catch (IOException e) {
            message = "Could not load the player list.";
            changed();
        }
    }

    void audit() {
        if (!supports("audit") || busy()) return;
        try {
            execute(AdminProtocol.Request.audit(actor));
        } catch (IOException e) {
            message = "Could not load audit history.";
            changed();
        }
    }

    void moderate(String action, AdminProtocol.Player target, boolean wholeAccount, String reason) {
        // Refuses while another change is pending, so only one moderation operation is outstanding
        // at a time.
        if (!supports(action) || busy() || pending != null) return;
        try {
            pending = AdminProtocol.Request.change(actor, action, wholeAccount ? "account" : "profile",
                wholeAccount ? target.account : target.profile, reason.trim());
            retry();
        } catch (IOException e) {
            // Request.change throws for an invalid action, kind, target or reason, but only the
            // reason can fail here, because supports and the Player fields have already limited
            // the others.
            message = "Enter a reason of 1–280 characters.";
            changed();
        }
    }

    void announce(String text, int shutdownSeconds, boolean cancel) {
        if (!supports("announce") || busy()) return;
        try {
            execute(cancel
                ? AdminProtocol.Request.announceCancel(actor)
                : AdminProtocol.Request.announce(actor, text.trim(), shutdownSeconds));
        } catch (IOException e) {
            message = "Enter an announcement of 1–280 characters.";
            changed();
        }
    }

    void retry() {
        if (pending != null && eligible() && !busy()) execute(pending);
    }

    void discardPending() {
        if (busy()) return;
        pending = null;
        message = "Request closed. Refresh players to see current server status.";
        changed();
    }

    /**
     * Returns without notice if any guard fails or the gate refuses to issue a ticket.
     */
    private void execute(AdminProtocol.Request request) {
        if (!active || closed || !current.getAsBoolean()
            || !session.valid(AccountTransport.now()) || !request.actor.equals(actor)) return;
        AccountRequestGate.Ticket ticket;
        try {
            ticket = gate.begin(session.fingerprint() + ":" + actor, session.expires,
                AccountTransport.now());
        } catch (IOException e) {
            return;
        }
        // Notified before the work starts so the UI can show busy() while the request is in
        // flight.
        changed();
        worker.execute(() -> {
            Object result = null;
            String error = null;
            try {
                KoloHTTPS.Reply reply = https.post(AdminProtocol.ENDPOINT, request.bytes(), session.bearer(),
                    ticket, 65536);
                try {
                    if (reply.status != 200) {
                        // On a non-200 reply the failure code is the body's error string when one
                        // can be read, and otherwise it is "unavailable".
                        String code = "unavailable";
                        try { code = AccountJson.string(AccountJson.object(
                            AccountJson.parse(reply.body)), "error"); } catch (IOException ignored) {}
                        throw new AccountTransport.Failure(code);
                    }
                    result = AdminProtocol.decode(reply.body, request);
                } finally {
                    // The response may hold private player data; wipe it once handled.
                    Arrays.fill(reply.body, (byte) 0);
                }
            } catch (AccountTransport.Failure failure) {
                error = failure.code;
            } catch (IOException | RuntimeException e) {
                error = "unavailable";
            }
            Object value = result;
            String failure = error;
            ui.post(() -> {
                // The ticket is finished on both paths, so an ignored result still frees the gate
                // for later requests.
                if (closed || !gate.owns(ticket, AccountTransport.now()) || !current.getAsBoolean()) {
                    gate.finish(ticket);
                    return;
                }
                gate.finish(ticket);
                if (failure != null) {
                    // A failed status check, or an error saying the actor lost access, clears
                    // status and so switches off every admin action.
                    if (request.action.equals("status") || Arrays.asList("admin_required",
                        "profile_not_owned", "credential_rejected").contains(failure)) {
                        status = null;
                    } else if (failure.equals("cannot_ban_self")) {
                        pending = null;
                        message = "You can’t ban the character you’re using.";
                    } else if (failure.equals("maintenance_active")) {
                        message = "The server is already in maintenance.";
                    } else {
                        // A failed change keeps pending so the user can retry it or discard it.
                        message = pending == null ? "Administration could not complete this request."
                            : "Result unconfirmed. Retry uses the same operation and cannot apply it twice.";
                    }
                    changed();
                    return;
                }
                if (value instanceof AdminProtocol.Status) status = (AdminProtocol.Status) value;
                else if (value instanceof AdminProtocol.Roster) {
                    AdminProtocol.Roster loaded = (AdminProtocol.Roster) value;
                    List<AdminProtocol.Player> merged = new ArrayList<>(players);
                    // Merges by profile id: with A,B already loaded, a page holding B,C gives
                    // A,B,C.
                    for (AdminProtocol.Player player : loaded.players)
                        if (merged.stream().noneMatch(old -> old.profile.equals(player.profile)))
                            merged.add(player);
                    players = Collections.unmodifiableList(merged);
                    next = loaded.next;
                } else if (value instanceof AdminProtocol.Audit)
                    audit = ((AdminProtocol.Audit) value).lines;
                else if (value instanceof AdminProtocol.Announced) {
                    AdminProtocol.Announced done = (AdminProtocol.Announced) value;
                    message = (done.action.equals("announce") ? "Announced to every region."
                        : "Maintenance countdown cancelled.") + " Audit #" + done.audit + ".";
                } else if (value instanceof AdminProtocol.Changed) {
                    AdminProtocol.Changed done = (AdminProtocol.Changed) value;
                    pending = null;
                    message = done.action + " applied. Audit #" + done.audit + ".";
                }
                changed();
                // After a confirmed change the roster reloads from the first page to show the new
                // banned or muted flags.
                if (value instanceof AdminProtocol.Changed) roster(false);
            });
        });
    }

    private void changed() { if (listener != null) listener.run(); }

    @Override
    public void close() {
        closed = true;
        active = false;
        gate.setActive(false);
        // Dropping the listener and marking closed means results still queued on the main thread
        // are ignored, and shutdownNow interrupts the worker.
        listener = null;
        status = null;
        players = Collections.emptyList();
        audit = Collections.emptyList();
        worker.shutdownNow();
    }
}
