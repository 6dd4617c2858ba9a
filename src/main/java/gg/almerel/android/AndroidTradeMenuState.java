/*
 * Derives the trade menu's title, message and whether retry and exit are enabled from a trade
 * session view. A missing or closed trade is inactive, with both actions disabled. allows rechecks
 * an action against a newer view: the stamps must match, and the action must be enabled both in
 * this snapshot and in one rebuilt from the latest view.
 */
package gg.almerel.android;

/**
 * User-allowed controls for the native trade interface.
 */
final class AndroidTradeMenuState {
    final boolean active;
    final AndroidTradeSession.ActionStamp stamp;
    final String title;
    final String message;
    final boolean canRetry;
    final boolean canExit;

    AndroidTradeMenuState(AndroidTradeSession.View trade) {
        active = trade != null && trade.page != AndroidTradeSession.Page.CLOSED;
        stamp = trade == null ? null : trade.stamp;
        if (!active) {
            title = "Trade closed";
            message = "Return to the game, then open Menu to save and select another character.";
            canRetry = false;
            canExit = false;
            return;
        }
        AndroidTradePresentation presentation = new AndroidTradePresentation(trade);
        title = presentation.title;
        // Retry is withheld while a check is running, even when the presentation lists it.
        canRetry = !trade.busy
                && presentation.actions.contains(AndroidTradePresentation.Action.RETRY);
        canExit = presentation.actions.contains(AndroidTradePresentation.Action.EXIT);
        message = (trade.message == null || trade.message.trim().isEmpty()
                ? "" : trade.message + "\n\n")
                + "Character selection is unavailable while this trade is open. Saving and trade recovery must finish before the game can close safely."
                + (trade.busy
                ? "\n\nThe current check is still running. This menu updates when an action becomes available."
                : "");
    }

    boolean allows(AndroidTradePresentation.Action action, AndroidTradeSession.View latest) {
        // stamp is non-null here because active implies the trade was non-null. A different stamp
        // means this menu was built for an older trade state, so the stale action is refused.
        if (!active || latest == null || !stamp.equals(latest.stamp)) return false;
        AndroidTradeMenuState current = new AndroidTradeMenuState(latest);
        return action == AndroidTradePresentation.Action.RETRY && canRetry && current.canRetry
                || action == AndroidTradePresentation.Action.EXIT && canExit && current.canExit;
    }
}
