/*
 * Shows a trade session as a modal panel made of a title, a scrolling list of text and choice
 * rows, and a footer of action buttons. show() compares an identity string and a content signature
 * with the last values to decide whether to reset picker state and whether to rebuild. render()
 * rebuilds every child view for the current page, and the picker adds its own list and detail
 * modes on top of that. Each button keeps the render token that was current when it was built, and
 * a click runs only while callbacks still owns that token. onMeasure caps the scroll area so the
 * title and footer always stay on screen.
 */
package gg.almerel.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class AndroidTradeOverlay extends FrameLayout {
    /**
     * Receives the user's choices. Every call passes the ActionStamp of the view that was on
     * screen when the button was built. social and evolutionMove are no-ops unless an implementer
     * overrides them.
     */
    interface Actions {
        void action(AndroidTradeSession.ActionStamp stamp, AndroidTradePresentation.Action action);

        /**
         * own tells which list reference came from. The picker always passes peerSelects as !own.
         */
        void choose(AndroidTradeSession.ActionStamp stamp, boolean own, String reference, boolean peerSelects);

        default void social(AndroidTradeSession.ActionStamp stamp) {
        }

        /**
         * slot is 0 to 3 for the move to replace, or null when the user keeps the current moves.
         */
        default void evolutionMove(AndroidTradeSession.ActionStamp stamp, Integer slot) {
        }
    }

    /**
     * Packed ARGB colours, each with a fully opaque alpha byte.
     */
    private static final int LIGHT = 0xff8b8bcd;
    private static final int ACTIVE = 0xffe60808;
    private static final int OUTLINE = 0xff293131;
    private static final int SHADOW = 0xffd5d5cd;
    private static final int ACTIVE_SHADOW = 0xffffbd73;
    private static final int KEYLINE = 0xffded5de;
    private static final int DARK = 0xff4a4a6a;
    private static final int BODY = 0xff736a83;
    private static final int TEXT = 0xff626262;

    private final Actions actions;
    private final LinearLayout panel;
    private final TextView title;
    private final ScrollView scroll;
    private final LinearLayout rows;
    private final LinearLayout footer;
    /**
     * Drawable behind the panel. render() sets its unit to one fifth of the panel padding.
     */
    private final GhostInteractionChrome.Frame windowFrame =
            new GhostInteractionChrome.Frame(getContext());
    /**
     * Issues render tokens and retires them. rendering holds the token from the latest render(),
     * and button() reads it when it builds each button.
     */
    private final AndroidTradePresentation.Callbacks callbacks =
            new AndroidTradePresentation.Callbacks();
    private AndroidTradePresentation.Callbacks.Render rendering;
    private AndroidTradePresentation presentation;
    /**
     * Page, peer id, picker snapshot and request id, joined with slashes. A change resets the
     * detail view, the change-own flag and the scroll position.
     */
    private String identity;
    /**
     * Signature of the last rendered content. Setting it to null forces the next show() to
     * rebuild.
     */
    private String renderSignature;
    private AndroidTradeSession.ActionStamp ownerStamp;
    /**
     * Reference of the Pokémon whose detail view is open, or null while the list is shown.
     * detailOwn says which party list it belongs to.
     */
    private String detailReference;
    private boolean detailOwn;
    /**
     * True after the user taps CHANGE YOUR POKÉMON, so the own list comes back even though an own
     * selection exists.
     */
    private boolean changingOwn;
    /**
     * Set by render() and read by onMeasure to choose a narrower horizontal margin.
     */
    private boolean pinnedActions;

    /**
     * The overlay starts hidden and stays that way until show() gets content that is not closed.
     */
    AndroidTradeOverlay(Context context, Actions actions) {
        super(context);
        this.actions = Objects.requireNonNull(actions);
        setVisibility(GONE);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Pads the overlay by the system bars and the display cutout so the panel is placed inside
        // the safe area. Android R and later read typed insets, and older releases read the system
        // window insets. The insets are returned unconsumed.
        setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(10), dp(10), dp(10));
        panel.setBackground(windowFrame);
        panel.setElevation(dp(8));
        // These layout params are only a starting point, because onMeasure and onLayout set the
        // panel's real size and position.
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        title = label(17, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(10), dp(10), dp(10), dp(10));
        title.setBackgroundColor(BODY);
        title.setShadowLayer(dp(1), dp(1), dp(1), DARK);
        panel.addView(title);
        scroll = new ScrollView(context);
        // The scroll height is set explicitly in onMeasure, not taken from its content.
        scroll.setFillViewport(false);
        scroll.setBackgroundColor(Color.WHITE);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setBackgroundColor(Color.WHITE);
        panel.addView(footer);
    }

    /**
     * Null or CLOSED retires the callbacks so buttons already on screen stop acting. It also
     * clears all per-view state, empties both containers and hides the overlay.
     */
    void show(AndroidTradePresentation value) {
        presentation = value;
        if (value == null || value.content.page == AndroidTradeSession.Page.CLOSED) {
            callbacks.retire();
            ownerStamp = null;
            identity = null;
            renderSignature = null;
            detailReference = null;
            changingOwn = false;
            rows.removeAllViews();
            footer.removeAllViews();
            setVisibility(GONE);
            return;
        }
        AndroidTradeSession.View current = value.content;
        // For example, a picker page with peer id p1, snapshot 3 and no request gives
        // "PICKER/p1/3/".
        String next = current.page + "/" + (current.peer == null ? "" : current.peer.id) + "/"
                + (current.picker == null ? "" : current.picker.snapshot) + "/"
                + (current.request == null ? "" : current.request.id);
        // A new identity, or a stamp that is not the same presentation, drops any open detail or
        // change-own mode. Without this, a detail view from an earlier picker could reappear.
        if (!next.equals(identity) || !current.stamp.samePresentation(ownerStamp)) {
            identity = next;
            renderSignature = null;
            detailReference = null;
            changingOwn = false;
            scroll.scrollTo(0, 0);
        }
        ownerStamp = current.stamp;
        setVisibility(VISIBLE);
        // A banner is not clickable and has a transparent background, so the overlay does not
        // claim touches. A full modal dims the screen with translucent black and takes touches.
        setClickable(!value.bannerOnly);
        setBackgroundColor(value.bannerOnly ? Color.TRANSPARENT : 0x73000000);
        String signature = signature(value);
        // A rebuild is skipped only when the signature is unchanged and callbacks still match the
        // current stamp.
        if (signature.equals(renderSignature) && callbacks.matches(current.stamp)) {
            return;
        }
        renderSignature = signature;
        render();
    }

    /**
     * Takes a new render token before any button is created, so every button built in this pass
     * captures it. Then the containers are cleared, the page body is filled, the balance, message
     * and footer actions are added, and finally the padding is set from pinnedActions.
     */
    private void render() {
        if (presentation == null) {
            return;
        }
        AndroidTradeSession.View current = presentation.content;
        rendering = callbacks.render(current.stamp);
        rows.removeAllViews();
        footer.removeAllViews();
        title.setText(presentation.title.toUpperCase(Locale.ROOT));
        if (current.page == AndroidTradeSession.Page.EVOLUTION_MOVE
                && current.evolutionMove != null) {
            info("Your received Pokémon can learn " + current.evolutionMove.name
                    + " after evolving.");
            // Reads exactly four entries from currentMoves and replaceable, so each list must hold
            // at least four.
            for (int i = 0; i < 4; i++) {
                int slot = i;
                // A slot that cannot be replaced gets the HM suffix and a disabled button.
                boolean replaceable = current.evolutionMove.replaceable.get(i);
                button(rows, current.evolutionMove.currentMoves.get(i)
                        + (replaceable ? "" : " · HM cannot be replaced"),
                        replaceable,
                        () -> actions.evolutionMove(current.stamp, slot));
            }
            button(rows, "Keep current moves", true,
                    () -> actions.evolutionMove(current.stamp, null));
        } else if (current.page == AndroidTradeSession.Page.PICKER && current.picker != null) {
            picker(current);
        } else if (current.page == AndroidTradeSession.Page.REQUEST && current.request != null) {
            // For an incoming request the peer's offered Pokémon is what you receive and its
            // requested one is what you give. An outgoing request reverses this.
            info(current.request.direction == AndroidTradeSession.Direction.INCOMING
                    ? current.request.peer.name + " wants to trade."
                    : "Waiting for " + current.request.peer.name + ".");
            boolean incoming = current.request.direction == AndroidTradeSession.Direction.INCOMING;
            info("You give: " + line(incoming ? current.request.requested : current.request.offered));
            info("You receive: " + line(incoming ? current.request.offered : current.request.requested));
            for (String note : current.request.notes) {
                info(note);
            }
        } else if (current.page == AndroidTradeSession.Page.TRANSLATION_REVIEW
                && current.translationReview != null) {
            info("You give: " + line(current.translationReview.give));
            info("You receive: " + line(current.translationReview.receive));
            if (current.translationReview.arrivesAs != null) {
                info("Arrives as: " + current.translationReview.arrivesAs);
            }
            for (String note : current.translationReview.notes) {
                info(note);
            }
        } else if (current.page == AndroidTradeSession.Page.CARD && current.peer != null) {
            info(current.peer.name);
        }
        // The balance appears only on CARD and INTERACTION pages. A null label from moneyLabel
        // shows as unavailable.
        if (current.peer != null && (current.page == AndroidTradeSession.Page.CARD
                || current.page == AndroidTradeSession.Page.INTERACTION)) {
            String balance = PresenceProtocol.moneyLabel(current.peer.money);
            info(balance == null ? "Balance unavailable" : balance);
            if (current.page == AndroidTradeSession.Page.CARD) {
                info("Last synchronized balance");
            }
        }
        if (presentation.message != null) {
            info(presentation.message);
        }
        if (current.page == AndroidTradeSession.Page.INTERACTION && current.canTrade) {
            button(footer, "GIFTS & ITEMS", !current.busy,
                    () -> actions.social(current.stamp));
        }
        // ASK is never shown as a footer action, because the picker detail view builds its own
        // button with that text.
        for (AndroidTradePresentation.Action action : presentation.actions) {
            if (action == AndroidTradePresentation.Action.ASK) {
                continue;
            }
            // While the presentation is busy, only EXIT and SEND stay enabled.
            button(footer, label(action),
                    !presentation.busy || action == AndroidTradePresentation.Action.EXIT
                            || action == AndroidTradePresentation.Action.SEND,
                    () -> actions.action(current.stamp, action));
        }
        // Evaluated after picker() has run, which may have cleared detailReference, so it matches
        // the mode that was actually drawn.
        pinnedActions = detailReference != null || current.page == AndroidTradeSession.Page.REQUEST
                || current.page == AndroidTradeSession.Page.RECOVERY
                || current.page == AndroidTradeSession.Page.TRANSLATION_REVIEW;
        if (pinnedActions) {
            arrangeFooter();
        }
        // The padding is 10dp when actions are pinned or on INTERACTION, and 20dp otherwise. For
        // example, 20dp at density 2 is 40px, which gives a frame unit of 8.
        int padding = dp(pinnedActions || current.page == AndroidTradeSession.Page.INTERACTION ? 10 : 20);
        panel.setPadding(padding, padding, padding, padding);
        windowFrame.unit = padding / 5f;
        windowFrame.invalidateSelf();
        // Needed because onMeasure derives the margins and the scroll height from pinnedActions
        // and the new children.
        requestLayout();
    }

    /**
     * Shows the detail view when detailReference resolves in the list chosen by detailOwn.
     * Otherwise it shows the party list.
     */
    private void picker(AndroidTradeSession.View current) {
        // Lists your own Pokémon until you have a selection or ask to change it. After that it
        // lists the peer's.
        boolean ownContext = current.ownSelection == null || changingOwn;
        // A null detailReference matches nothing, so the list mode is used.
        AndroidTradeSession.Pokemon selected = find(detailOwn
                ? current.picker.own : current.picker.remote, detailReference);
        if (selected != null) {
            title.setText(detailOwn ? "YOUR POKÉMON"
                    : current.picker.peer.name.toUpperCase(Locale.ROOT) + "’S POKÉMON");
            info(line(selected));
            if (selected.detail == null || selected.detail.isEmpty()) {
                info("NO DETAILS SHARED YET");
            } else {
                // Each newline-separated line of the detail becomes its own info row.
                for (String row : selected.detail.split("\\n")) {
                    info(row);
                }
            }
            // Copied so the click keeps the side that was shown even if detailOwn changes later.
            boolean own = detailOwn;
            button(footer, own ? "TRADE THIS ONE" : "ASK FOR THIS ONE",
                    selected.selectable && !current.busy, () -> {
                        // Local state is cleared before the choice is passed on, so the next
                        // render starts from the list.
                        detailReference = null;
                        changingOwn = false;
                        actions.choose(current.stamp, own, selected.reference, !own);
                    });
            // Returns to the list locally without notifying actions.
            button(footer, "BACK", !current.busy, () -> {
                detailReference = null;
                render();
            });
            return;
        }
        // Clears a reference that no longer resolves, for example after the party changes, so
        // pinnedActions reflects list mode.
        detailReference = null;
        title.setText(ownContext ? "YOUR POKÉMON"
                : current.picker.peer.name.toUpperCase(Locale.ROOT) + "’S POKÉMON");
        info(ownContext ? "Choose the Pokémon you want to trade."
                : "Choose the Pokémon you want to receive.");
        List<AndroidTradeSession.Pokemon> party = ownContext
                ? current.picker.own : current.picker.remote;
        if (party.isEmpty()) {
            info(ownContext ? "Choose your starter Pokémon before trading."
                    : "This player has no Pokémon available to trade.");
        }
        for (AndroidTradeSession.Pokemon pokemon : party) {
            button(rows, line(pokemon), pokemon.selectable && !current.busy,
                    () -> {
                        // Opens the detail view. The rebuild replaces the rows, so the scroll
                        // position is reset afterwards.
                        detailReference = pokemon.reference;
                        detailOwn = ownContext;
                        render();
                        scroll.scrollTo(0, 0);
                    });
        }
        // Offered only while the peer's list is shown, because only then has an own selection been
        // made.
        if (!ownContext) {
            button(footer, "CHANGE YOUR POKÉMON", !current.busy, () -> {
                changingOwn = true;
                detailReference = null;
                render();
                scroll.scrollTo(0, 0);
            });
        }
    }

    /**
     * All text goes into rows, even in the detail view, so long text scrolls and the footer holds
     * only buttons.
     */
    private void info(String value) {
        TextView text = label(17, TEXT);
        text.setText(value);
        text.setPadding(dp(12), dp(6), dp(12), dp(6));
        rows.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The click guard requires the button to be enabled, both views to be attached, the overlay to
     * be visible, and callbacks to accept the token captured at build time. Clicks from an earlier
     * render or after retire() therefore do nothing.
     */
    private Button button(LinearLayout parent, String text, boolean enabled, Runnable action) {
        AndroidTradePresentation.Callbacks.Render captured = rendering;
        Button button = new GhostInteractionChrome.Row(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setTextSize(22);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(32), 0, dp(10), 0);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setSingleLine(true);
        // Together with single-line mode, long labels shrink from 22sp down to 15sp in 1sp steps
        // instead of wrapping.
        button.setAutoSizeTextTypeUniformWithConfiguration(15, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .45f);
        button.setOnClickListener(view -> {
            if (button.isEnabled() && button.isAttachedToWindow() && isAttachedToWindow()
                    && getVisibility() == VISIBLE && callbacks.owns(captured)) {
                action.run();
            }
        });
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(parent == rows ? 64 : 48)));
        return button;
    }

    /**
     * Keeps the first button full width and pairs the rest side by side with equal weight. For
     * example, four buttons A, B, C and D become [A], [B|C], [D]. The buttons are collected and
     * removed first because a view can have only one parent.
     */
    private void arrangeFooter() {
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < footer.getChildCount(); i++) {
            buttons.add(footer.getChildAt(i));
        }
        footer.removeAllViews();
        for (int i = 0; i < buttons.size();) {
            if (i == 0) {
                footer.addView(buttons.get(i++), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
                continue;
            }
            LinearLayout pair = new LinearLayout(getContext());
            pair.setOrientation(LinearLayout.HORIZONTAL);
            footer.addView(pair, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            pair.addView(buttons.get(i++), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            if (i < buttons.size()) {
                pair.addView(buttons.get(i++), new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    /**
     * setTextSize without a unit takes size in sp.
     */
    private TextView label(int size, int color) {
        TextView value = new TextView(getContext());
        value.setTextSize(size);
        value.setTextColor(color);
        value.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return value;
    }

    /**
     * For example, 10dp at density 2.625 is 26.25px, which rounds to 26.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String line(AndroidTradeSession.Pokemon pokemon) {
        return pokemon.name + "  Lv. " + pokemon.level;
    }

    /**
     * Joins the page, texts, busy flags, actions, selections and each section's details with
     * slashes. A change in any of them makes show() rebuild. Null fields append as "null" and
     * lists append their toString.
     */
    private static String signature(AndroidTradePresentation value) {
        AndroidTradeSession.View current = value.content;
        StringBuilder output = new StringBuilder();
        output.append(current.page).append('/').append(value.title).append('/')
                .append(value.message).append('/').append(value.busy).append('/')
                .append(value.actions).append('/').append(current.ownSelection).append('/')
                .append(current.remoteSelection).append('/').append(current.busy).append('/')
                .append(current.canTrade);
        if (current.evolutionMove != null) {
            output.append('/').append(current.evolutionMove.name).append('/')
                    .append(current.evolutionMove.currentMoves).append('/')
                    .append(current.evolutionMove.replaceable);
        }
        if (current.peer != null) {
            output.append('/').append(current.peer.id).append('/').append(current.peer.money);
        }
        if (current.picker != null) {
            output.append('/').append(current.picker.snapshot);
            for (List<AndroidTradeSession.Pokemon> party
                    : Arrays.asList(current.picker.own, current.picker.remote)) {
                for (AndroidTradeSession.Pokemon pokemon : party) {
                    output.append('/').append(pokemon.reference).append('/')
                            .append(pokemon.digest).append('/').append(pokemon.name).append('/')
                            .append(pokemon.level).append('/').append(pokemon.detail).append('/')
                            .append(pokemon.selectable);
                }
            }
        }
        if (current.translationReview != null) {
            output.append('/').append(line(current.translationReview.give)).append('/')
                    .append(line(current.translationReview.receive)).append('/')
                    .append(current.translationReview.arrivesAs);
            for (String note : current.translationReview.notes) {
                output.append('/').append(note);
            }
        }
        if (current.request != null) {
            output.append('/').append(current.request.id).append('/')
                    .append(line(current.request.offered)).append('/')
                    .append(line(current.request.requested));
            for (String note : current.request.notes) {
                output.append('/').append(note);
            }
        }
        return output.toString();
    }

    /**
     * Linear search that returns the first Pokémon with an equal reference, or null when none
     * matches.
     */
    private static AndroidTradeSession.Pokemon find(List<AndroidTradeSession.Pokemon> party,
                                                    String reference) {
        for (AndroidTradeSession.Pokemon pokemon : party) {
            if (pokemon.reference.equals(reference)) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Any constant not listed here throws AssertionError.
     */
    private static String label(AndroidTradePresentation.Action action) {
        switch (action) {
            case TRADE: return "TRADE";
            case BATTLE: return "BATTLE";
            case CARD: return "CARD";
            case EXIT: return "EXIT";
            case BACK: return "BACK";
            case ASK: return "ASK FOR THIS ONE";
            case ACCEPT: return "ACCEPT TRADE";
            case DECLINE: return "DECLINE";
            case CANCEL: return "CANCEL REQUEST";
            case RETRY: return "RETRY";
            case SEND: return "SEND REQUEST";
            default: throw new AssertionError();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Retired tokens make the click guard reject every button built before detaching.
        callbacks.retire();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds on reattach so the buttons carry a token issued after the earlier retire().
        if (presentation != null && getVisibility() == VISIBLE) {
            render();
        }
    }

    /**
     * The overlay takes the full size it is given. The panel's width is the padded width minus a
     * margin of 16dp when pinned or 32dp otherwise, capped at 420dp. Its height is at most the
     * padded height minus 32dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int targetWidth = Math.max(0, Math.min(width - getPaddingLeft() - getPaddingRight()
                - dp(pinnedActions ? 16 : 32), dp(420)));
        int targetHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom() - dp(32));
        int widthSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST);
        int chrome = panel.getPaddingTop() + panel.getPaddingBottom();
        int contentWidth = MeasureSpec.makeMeasureSpec(Math.max(0,
                targetWidth - panel.getPaddingLeft() - panel.getPaddingRight()),
                MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        title.measure(contentWidth, unspecified);
        footer.measure(contentWidth, unspecified);
        rows.measure(contentWidth, unspecified);
        // The rows get whatever height is left after the panel padding, title and footer. For
        // example, a target of 600px with 40px padding, a 60px title and a 100px footer leaves
        // 400px, so 900px of rows scroll inside 400px.
        int availableRows = Math.max(0, targetHeight - chrome - title.getMeasuredHeight()
                - footer.getMeasuredHeight());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scroll.getLayoutParams();
        int rowHeight = Math.min(rows.getMeasuredHeight(), availableRows);
        // Layout params are written only when the height changes, to avoid an extra layout request
        // on every pass.
        if (params.height != rowHeight) {
            params.height = rowHeight;
            scroll.setLayoutParams(params);
        }
        panel.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int panelWidth = panel.getMeasuredWidth();
        int panelHeight = panel.getMeasuredHeight();
        int x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()
                - panelWidth) / 2;
        // A banner sits 16dp below the top padding. Otherwise the panel is centred vertically.
        int y = getPaddingTop() + (presentation != null && presentation.bannerOnly
                ? dp(16)
                : (getHeight() - getPaddingTop() - getPaddingBottom() - panelHeight) / 2);
        panel.layout(x, y, x + panelWidth, y + panelHeight);
    }
}
