/*
 * Holds one validated, immutable state of the ferry dialog, plus the checks the overlay uses to
 * decide whether a tapped action may still be sent. allows ties each Action to the page that
 * offers it. Callbacks keeps the latest Render stamp, and owns accepts a handler only if it
 * belongs to that stamp and its presentation allows the action.
 */
package gg.almerel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/// Ferry transport scene. The ticket and revision are supplied by the caller.
final class AndroidFerryPresentation {
    enum Page { INTERACTION, DESTINATIONS, PREPARING, CONFIRM, COMMITTING, RECOVERY }
    enum Action { TRANSPORT, SELECT, CONFIRM, EXIT, RETRY }

    static final String TITLE = "Ferry Transport";

    final long ticket;
    final long revision;
    final Page page;
    final String message;
    final AccountProtocol.Region source;
    final AccountProtocol.Region destination;
    /**
     * An unmodifiable copy in the caller's order that never holds null, duplicates or the source.
     */
    final List<AccountProtocol.Region> available;
    final boolean canExit;

    AndroidFerryPresentation(long ticket, long revision, Page page, String message,
                             AccountProtocol.Region source, AccountProtocol.Region destination,
                             List<AccountProtocol.Region> available, boolean canExit) {
        // ticket and revision must be positive and message at most 1024 characters; destination
        // may be null except on CONFIRM.
        if (ticket <= 0 || revision <= 0 || page == null || source == null || message == null
                || message.length() > 1024 || available == null) {
            throw new IllegalArgumentException("Invalid ferry presentation");
        }
        // Duplicates show up as a size mismatch: a list of [A, A] gives a set of one against a
        // list of two.
        LinkedHashSet<AccountProtocol.Region> unique = new LinkedHashSet<>(available);
        if (unique.size() != available.size() || unique.contains(null) || unique.contains(source)
                || destination == source
                || page == Page.CONFIRM && destination == null) {
            throw new IllegalArgumentException("Invalid ferry regions");
        }
        this.ticket = ticket;
        this.revision = revision;
        this.page = page;
        this.message = message;
        this.source = source;
        this.destination = destination;
        this.available = Collections.unmodifiableList(new ArrayList<>(available));
        this.canExit = canExit;
    }

    /// Whether the current page offers the given action and region.
    boolean allows(Action action, AccountProtocol.Region selected) {
        if (action == null) return false;
        if (action == Action.SELECT) {
            return page == Page.DESTINATIONS && selected != null && available.contains(selected);
        }
        // Any action other than SELECT is refused if a region is given.
        if (selected != null) return false;
        return switch (action) {
            case TRANSPORT -> page == Page.INTERACTION;
            case CONFIRM -> page == Page.CONFIRM;
            case RETRY -> page == Page.RECOVERY;
            // EXIT depends only on canExit, whatever the page.
            case EXIT -> canExit;
            default -> false;
        };
    }

    /// Tracks the current render so handlers from older renders are ignored.
    static final class Callbacks {
        /**
         * Null before the first render and after retire, so owns then refuses every handler.
         */
        private Render current;

        Render render(AndroidFerryPresentation view) {
            return current = new Render(Objects.requireNonNull(view));
        }

        boolean owns(Render handler, Action action, AccountProtocol.Region selected) {
            // Compares stamps by identity, so a Render from an earlier call never matches, even
            // for an equal presentation.
            return handler != null && handler == current && handler.view.allows(action, selected);
        }

        void retire() { current = null; }

        static final class Render {
            final AndroidFerryPresentation view;
            Render(AndroidFerryPresentation view) { this.view = view; }
        }
    }
}
