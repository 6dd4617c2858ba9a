/*
 * Derives a trade screen's title and ordered action list from a session view, and runs a chosen
 * action only if it is still valid. The constructor maps each page to a heading and the actions
 * its view flags allow. `perform` checks under the session's lock that the caller's stamp still
 * matches and that a freshly built presentation still offers the action, then calls the matching
 * session method. `Callbacks` keeps the latest render, so handlers from an earlier render no
 * longer match or own anything.
 */
package gg.almerel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// Maps a trade session view to its title and available actions. Callers pass
// the stamp that rendered the control.
final class AndroidTradePresentation {
  enum Action { TRADE, BATTLE, CARD, EXIT, BACK, ASK, ACCEPT, DECLINE, CANCEL, RETRY, SEND }

  final AndroidTradeSession.View content;
  final boolean busy;
  final String message;
  final String title;
  final List<Action> actions;
  /**
   * True only on the PREPARING page, which has no page actions of its own.
   */
  final boolean bannerOnly;

  AndroidTradePresentation(AndroidTradeSession.View view) {
    content = view; busy = view.busy; message = view.message;
    bannerOnly = view.page == AndroidTradeSession.Page.PREPARING;
    ArrayList<Action> items = new ArrayList<>(); String heading;
    // Page actions come first and EXIT, when allowed, is always last. For example, INTERACTION
    // with canTrade and canExit gives TRADE, BATTLE, CARD, EXIT.
    switch (view.page) {
      case CLOSED: heading = ""; break;
      case INTERACTION: heading = view.peer.name;
        if (view.canTrade) { items.add(Action.TRADE); }
        java.util.Collections.addAll(items, Action.BATTLE, Action.CARD); break;
      case CARD: heading = "Trainer card"; items.add(Action.BACK); break;
      case SAVING: heading = "Saving game"; break;
      case PICKER: heading = "Choose Pokémon";
        if (view.canAsk) { items.add(Action.ASK); } break;
      case PREPARING: heading = "Preparing trade"; break;
      case REQUEST:
        heading = view.request.direction == AndroidTradeSession.Direction.INCOMING ? "Trade request" : "Request sent";
        if (view.canAccept) { items.add(Action.ACCEPT); }
        if (view.canDecline) { items.add(Action.DECLINE); }
        if (view.canCancel) { items.add(Action.CANCEL); } break;
      case EMPTY_PARTY: heading = "Choose your starter Pokémon"; break;
      case RECOVERY: heading = "Saved trade progress"; if (view.canRetry) { items.add(Action.RETRY); } break;
      case COMPLETE: heading = "Trade complete"; break;
      case EVOLUTION_MOVE: heading = "Learn " + view.evolutionMove.name + "?"; break;
      case CLOSING: heading = "Checking saved trade progress"; break;
      case TRANSLATION_REVIEW: heading = "Check this trade";
        if (view.canSend) { items.add(Action.SEND); } break;
      // Any Page constant without a case lands here and fails, so a new page needs its own case.
      default: throw new AssertionError();
    }
    if (view.canExit) { items.add(Action.EXIT); }
    title = heading; actions = Collections.unmodifiableList(items);
  }

  /**
   * Returns false and changes nothing when the stamp is stale or the action is not offered right
   * now.
   */
  static boolean perform(AndroidTradeSession.ActionStamp stamp, Action action, AndroidTradeSession session) {
    synchronized (session) {
      // The presentation is rebuilt from the current view, so availability reflects the session at
      // run time rather than at render time. The stamp check, this check and the call below all
      // run under one lock on the session.
      if (!session.matches(stamp) || !new AndroidTradePresentation(session.view()).actions.contains(action)) {
        return false;
      }
      switch (action) {
        case TRADE: session.trade(); break;
        case BATTLE: session.battle(); break;
        case CARD: session.showCard(); break;
        case EXIT: session.exit(); break;
        case BACK: session.closeCard(); break;
        case ASK: session.ask(); break;
        case ACCEPT: session.accept(); break;
        case DECLINE: session.decline(); break;
        case CANCEL: session.cancelRequest(); break;
        case RETRY: session.retry(); break;
        case SEND: session.sendReviewed(); break;
        default: break;
      }
      return true;
    }
  }

  /**
   * Unlike perform, this takes no lock and does no action check here; the session validates the
   * stamp itself.
   */
  static boolean choose(
      AndroidTradeSession.ActionStamp stamp, boolean own, String reference, boolean ask,
      AndroidTradeSession session) {
    return session.choose(stamp, own, reference, ask);
  }

  // A rerender is a revocation fence: the old action graph cannot execute.
  static final class Callbacks {
    static final class Render { final AndroidTradeSession.ActionStamp stamp; private Render(AndroidTradeSession.ActionStamp value) { stamp = value; } }
    private Render current;
    /**
     * Replaces the current render, so any earlier Render object stops passing owns.
     */
    Render render(AndroidTradeSession.ActionStamp value) { return current = new Render(java.util.Objects.requireNonNull(value)); }
    /**
     * Compares by identity, so an older Render with an equal stamp still fails.
     */
    boolean owns(Render value) { return value != null && value == current; }
    boolean matches(AndroidTradeSession.ActionStamp value) { return current != null && current.stamp.equals(value); }
    /**
     * After this, owns and matches return false until the next render.
     */
    void retire() { current = null; }
  }
}
