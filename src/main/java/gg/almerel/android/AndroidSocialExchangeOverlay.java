/*
 * Shows a dimmed full-screen panel for offering or requesting Pokémon and items, driven by `State`
 * snapshots passed to `show`. Each new revision clears and rebuilds the rows and footer in
 * `render`, and the `phase` string picks the picker, review, finished, error or staged layout. The
 * local selection (chosen Pokémon, item counts, which page is open, whether a return is asked)
 * survives re-renders and is reset only when a different own-inventory object arrives. User
 * choices leave through `Actions`, tagged with the current state's revision. Debug validation
 * commands change the same selection fields and re-render.
 */
package gg.almerel.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/// Native touch UI for the social exchange flow.
final class AndroidSocialExchangeOverlay extends FrameLayout {
  private final Actions actions;
  private final KoloLobbyStyle style;
  private final LinearLayout panel;
  private final android.widget.TextView title;
  private final ScrollView scroll;
  private final LinearLayout rows;
  private final LinearLayout footer;
  private State state;
  /**
   * Revision last rendered; -1 means nothing is drawn, so the next shown state always renders.
   */
  private long drawn = -1;
  /**
   * False while the player builds their own offer; true on the page that requests from the peer.
   */
  private boolean want;
  /**
   * When false the request side stays empty and the send becomes a gift.
   */
  private boolean exchangeMode;
  private SocialExchangeProtocol.Pokemon giveMon;
  private SocialExchangeProtocol.Pokemon wantMon;
  /**
   * Item id to chosen count; entries are never zero because the minus button removes them, so
   * `size()` counts distinct chosen items and the limit of 8 applies to it.
   */
  private final Map<Integer,Integer> giveItems = new TreeMap<Integer,Integer>();
  private final Map<Integer,Integer> wantItems = new TreeMap<Integer,Integer>();

  AndroidSocialExchangeOverlay(Context context, Actions actions) {
    super(context);
    this.actions = actions;
    style = new KoloLobbyStyle(context);
    setVisibility(View.GONE);
    title = style.text("Gifts & items", 22, 0xfff4f1ff, true);
    setBackgroundColor(0xcc090711);
    // The underlying game must not be able to take input through
    // the scrim while this is shown.
    setClickable(true);
    panel = style.card();
    panel.setOrientation(LinearLayout.VERTICAL);
    // The card is centred; its height follows the measured overlay
    // area (see onMeasure) so the scrolling list stays visible.
    addView(panel, new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    panel.addView(title);
    scroll = new ScrollView(context);
    rows = style.column();
    scroll.addView(rows);
    panel.addView(scroll,
        new LinearLayout.LayoutParams(-1, 0, 1f));
    footer = style.column();
    panel.addView(footer);
    int padH = style.dp(18), padV = style.dp(24);
    setPadding(padH, padV, padH, padV);
  }

  // Size the card to the padded overlay area (at least 160dp) so the
  // weighted ScrollView takes the remaining space instead of overflowing.
  @Override protected void onMeasure(int wSpec, int hSpec) {
    super.onMeasure(wSpec, hSpec);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
    // Example: a measured height of 2000px with 24dp top and bottom padding at density 1 gives
    // 1952, well above the 160dp floor.
    int height = Math.max(style.dp(160),
        getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    // Measure again only when the height changed, so a stable height costs one pass.
    if (lp.height != height) {
      lp.height = height;
      panel.setLayoutParams(lp);
      super.onMeasure(wSpec, hSpec);
    }
  }

  void show(State next) {
    // A null or closed state hides the overlay and resets `drawn`, so reopening at the same
    // revision still renders.
    if (next == null || "closed".equals(next.phase)) {
      state = null;
      drawn = -1;
      setVisibility(GONE);
      return;
    }
    // Compares inventory references, not contents: a new own-inventory object drops every local
    // selection.
    boolean retarget = state == null || state.own != next.own;
    state = next;
    setVisibility(VISIBLE);
    if (retarget) {
      giveMon = null; wantMon = null;
      giveItems.clear(); wantItems.clear();
      want = false; exchangeMode = false;
    }
    // A repeated revision does not rebuild, so selection changes made between server updates stay
    // on screen.
    if (drawn == next.revision) return;
    drawn = next.revision;
    render();
  }

  private void render() {
    if (state == null) return;
    final State current = state;
    rows.removeAllViews();
    footer.removeAllViews();
    title.setText(current.title);
    if (current.message != null && !current.message.isEmpty()) info(current.message);
    if ("picker".equals(current.phase)) {
      picker();
      // On the offer page this only switches to the request page; on the request page it opens the
      // review.
      button(footer, want ? "Review offer" : "Next", true, () -> {
        if (want) review(); else { want = true; render(); }
      });
      if (want) button(footer, "Back to your offer", true, () -> {
        want = false; render();
      });
      button(footer, "Cancel", true, () -> action("close"));
    }
    else if ("review".equals(current.phase) || "offered".equals(current.phase)) {
      reviewExchange();
      // The receiver accepts or declines, and declining sends the same "cancel" as the sender's
      // cancel.
      if (current.incoming) {
        button(footer, "Accept", true, () -> action("accept"));
        button(footer, "Decline", true, () -> action("cancel"));
      } else button(footer, "Cancel request", true, () -> action("cancel"));
    } else if ("complete".equals(current.phase)
        || "cancelled".equals(current.phase)
        || "expired".equals(current.phase)) {
      button(footer, "Return to game", true, () -> action("close"));
    } else if ("error".equals(current.phase)) {
      button(footer, "Retry saved progress", true, () -> action("retry"));
      // Closing is enabled only when no exchange is attached to the error state.
      button(footer, "Close", current.exchange == null,
          () -> action("close"));
    } else if ("staged".equals(current.phase)) {
      info("Your new save is retained. Waiting for the other player " +
          "to finish saving. Reconnecting safely resumes this exchange.");
      button(footer, "Retry", true, () -> action("retry"));
    }
  }

  @android.annotation.SuppressLint("SetTextI18n")
  private void picker() {
    // The offer page lists the player's inventory and the request page lists the peer's.
    SocialExchangeProtocol.Inventory inv = want ? state.peer : state.own;
    info(want ? "Choose what you request, or leave empty for a gift."
        : "Choose Pok\u00e9mon, items or TMs to give.");
    if (want) {
      Switch mode = new Switch(getContext());
      mode.setText("Ask for something in return");
      mode.setTextColor(0xfff4f1ff);
      mode.setChecked(exchangeMode);
      mode.setOnCheckedChangeListener((b, checked) -> {
        exchangeMode = checked;
        if (!checked) { wantMon = null; wantItems.clear(); }
        render();
      });
      rows.addView(mode);
      // With no return asked, the request page shows only the switch.
      if (!exchangeMode) return;
    }
    SocialExchangeProtocol.Pokemon selected = want ? wantMon : giveMon;
    Map<Integer,Integer> quantities = want ? wantItems : giveItems;
    info("Pok\u00e9mon \u00b7 choose up to one");
    button(rows, "No Pok\u00e9mon", selected != null, () -> {
      if (want) wantMon = null; else giveMon = null; render();
    });
    for (final SocialExchangeProtocol.Pokemon mon : inv.pokemon) {
      // Matching by slot keeps the tick after a new inventory object with the same slot arrives.
      boolean checked = selected != null && selected.slot == mon.slot;
      button(rows, (checked ? "\u2713 " : "") + mon.name + " \u00b7 Lv. " + mon.level, true,
          () -> { if (want) wantMon = mon; else giveMon = mon; render(); });
      info(mon.detail);
    }
    // Items and TMs are offered only when both players' `rom` values are equal.
    if (!state.own.rom.equals(state.peer.rom)) return;
    info("Items & TMs");
    for (final SocialExchangeProtocol.Item item : inv.items) {
      int chosen = quantities.getOrDefault(item.id, 0);
      LinearLayout row = new LinearLayout(getContext());
      row.setGravity(Gravity.CENTER_VERTICAL);
      android.widget.TextView label = style.text(item.name +
          " (" + item.quantity + ")", 14, 0xfff4f1ff, false);
      row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
      Button minus = button(row, "\u2212", chosen > 0, () -> {
        int q = quantities.getOrDefault(item.id, 0);
        // A count of 1 is removed rather than stored as 0.
        if (q <= 1) quantities.remove(item.id);
        else quantities.put(item.id, q - 1);
        render();
      });
      minus.setMinWidth(0);
      android.widget.TextView quantity = style.text(String.valueOf(chosen), 15);
      row.addView(quantity);
      // Plus is limited to the held amount and at most 99, and a new item can start only while
      // fewer than 8 are chosen. Example: with 8 items already chosen, an unchosen item stays at
      // 0, but a chosen one with 3 of 10 held can still grow.
      boolean canAdd = chosen < Math.min(99, item.quantity) &&
          (chosen > 0 || quantities.size() < 8);
      Button plus = button(row, "+", canAdd, () -> {
        quantities.put(item.id, quantities.getOrDefault(item.id, 0) + 1);
        render();
      });
      plus.setMinWidth(0);
      rows.addView(row);
    }
  }

  private void review() {
    // Builds offers from the current selection and draws a summary in place without changing
    // `state`; "Back" re-renders the picker.
    try {
      SocialExchangeProtocol.Offer give = new SocialExchangeProtocol.Offer(
          giveMon, giveItems);
      SocialExchangeProtocol.Offer requested =
          new SocialExchangeProtocol.Offer(wantMon, wantItems);
      // An empty give side is always refused; an empty request is refused only when a return was
      // asked. The message is appended below the picker, which stays shown.
      if (give.empty() || exchangeMode && requested.empty()) {
        info("Choose at least one asset for each side of an exchange.");
        return;
      }
      rows.removeAllViews(); footer.removeAllViews();
      info((requested.empty() ? "Give to " : "Exchange with ") +
          state.peer.name);
      info("You give");
      offerLines(give, state.own);
      info("You receive");
      offerLines(requested, state.peer);
      info("Both players save before and after. The recipient reviews " +
          "this offer before accepting.");
      button(footer, requested.empty() ? "Send gift request" :
          "Send exchange request", true,
          () -> actions.send(state.revision, give, requested));
      button(footer, "Back", true, this::render);
    } catch (IOException rejected) {
      info("Check your selection and try again.");
    }
  }

  private void offerLines(SocialExchangeProtocol.Offer offer,
      SocialExchangeProtocol.Inventory inv) {
    if (offer.empty()) { info("Nothing \u00b7 this is a gift"); return; }
    if (offer.pokemon != null) info(offer.pokemon.name + " \u00b7 Lv. " +
        offer.pokemon.level + "\n" + offer.pokemon.detail);
    for (Map.Entry<Integer,Integer> entry : offer.quantities.entrySet()) {
      // Names come from the given inventory; an id missing from it prints no line.
      for (SocialExchangeProtocol.Item item : inv.items) {
        if (item.id == entry.getKey()) {
          info(item.name + " \u00d7" + entry.getValue());
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void reviewExchange() {
    try {
      // Reads `exchange.review.participants`. Each entry lists what that participant receives, so
      // "You give" shows the other entry. Example: an incoming offer has side 1, so what you give
      // comes from entry 0 and what you receive from entry 1. Any failure, such as a null
      // exchange, a wrong type or a short list, shows the refresh message.
      Map<String,Object> root = AccountJson.object(
          state.exchange.get("review"));
      List<Object> roles = (List<Object>) root.get("participants");
      int side = state.incoming ? 1 : 0;
      info("You give");
      incomingLines(AccountJson.object(roles.get(side ^ 1)));
      info("You receive");
      incomingLines(AccountJson.object(roles.get(side)));
    } catch (Exception rejected) {
      info("This offer needs to be refreshed before accepting.");
    }
  }

  @SuppressWarnings("unchecked")
  private void incomingLines(Map<String,Object> part) throws IOException {
    boolean empty = true;
    Object mon = part.get("incoming_pokemon");
    if (mon instanceof Map) {
      Map<String,Object> m = AccountJson.object(mon);
      String name = String.valueOf(m.get("nickname"));
      // `String.valueOf` turns a missing nickname into "null", which falls back to the species
      // name.
      if (name.equals("null")) name = String.valueOf(m.get("species_name"));
      info(name + " \u00b7 Lv. " + m.get("level") +
          (Boolean.TRUE.equals(m.get("shiny")) ? " \u00b7 Shiny" : ""));
      if (m.get("moves") instanceof List) for (Object move :
          (List<Object>) m.get("moves")) info(SocialExchangeProtocol.label(move));
      empty = false;
    }
    if (part.get("incoming_items") instanceof List) for (Object raw :
        (List<Object>) part.get("incoming_items")) {
      Map<String,Object> item = AccountJson.object(raw);
      info(SocialExchangeProtocol.label(item.get("name")) + " \u00d7" +
          item.get("quantity"));
      empty = false;
    }
    if (part.get("notes") instanceof List) for (Object note :
        (List<Object>) part.get("notes"))
      info(SocialExchangeProtocol.label(note));
    // Only a Pokémon or an item counts; notes alone still read as a gift.
    if (empty) info("Nothing \u00b7 gift");
  }

  @android.annotation.SuppressLint("SetTextI18n")
  boolean validationCommand(String name, Map<String,Object> args)
      throws IOException {
    // Returns false, meaning not handled, outside debug validation builds or when nothing is
    // shown.
    if (!BuildConfig.DEBUG || !KoloEndpoints.validation() || state == null) return false;
    if (name.equals("social_own") || name.equals("social_peer")) {
      if (!state.phase.equals("picker")) return false;
      boolean own = name.equals("social_own");
      int index = (int) ServiceSaveProtocol.number(args, "slot", -1, 5);
      SocialExchangeProtocol.Pokemon selected = null;
      // A negative slot clears the choice; a slot absent from that inventory rejects the command.
      if (index >= 0) {
        for (SocialExchangeProtocol.Pokemon mon : (own ? state.own : state.peer).pokemon)
          if (mon.slot == index) selected = mon;
        if (selected == null) return false;
      }
      // Asking for something in return is switched on exactly when the request side holds
      // anything.
      if (own) giveMon = selected; else { wantMon = selected; exchangeMode = selected != null || !wantItems.isEmpty(); }
      render();
      return true;
    }
    if (name.equals("social_item")) {
      if (!state.phase.equals("picker") || !state.own.rom.equals(state.peer.rom))
        return false;
      boolean own = Boolean.TRUE.equals(args.get("own"));
      int id = (int) ServiceSaveProtocol.number(args, "item", 1, 0xffff);
      int amount = (int) ServiceSaveProtocol.number(args, "quantity", 0, 99);
      Map<Integer,Integer> quantities = own ? giveItems : wantItems;
      SocialExchangeProtocol.Item source = null;
      for (SocialExchangeProtocol.Item item : (own ? state.own : state.peer).items)
        if (item.id == id) source = item;
      // Applies the picker's limits: no more than is held, and no new item once 8 are chosen. An
      // amount of 0 removes the item.
      if (source == null || source.quantity < amount ||
          amount > 0 && !quantities.containsKey(id) && quantities.size() >= 8)
        return false;
      if (amount == 0) quantities.remove(id); else quantities.put(id, amount);
      if (!own) exchangeMode = wantMon != null || !wantItems.isEmpty();
      render();
      return true;
    }
    if (name.equals("social_send")) {
      if (!state.phase.equals("picker")) return false;
      SocialExchangeProtocol.Offer give = new SocialExchangeProtocol.Offer(
          giveMon, giveItems), want =
          new SocialExchangeProtocol.Offer(wantMon, wantItems);
      if (give.empty()) return false;
      actions.send(state.revision, give, want);
      return true;
    }
    // This local list shadows the `actions` field inside the method.
    List<String> actions = Arrays.asList("social_accept", "social_retry",
        "social_cancel", "social_close");
    if (actions.contains(name)) {
      // For example, "social_accept" sends "accept".
      action(name.substring("social_".length()));
      return true;
    }
    return false;
  }

  private void action(String value) {
    // Without a state nothing is shown, so no command is sent.
    if (state != null) actions.action(state.revision, value);
  }

  private void info(String text) {
    android.widget.TextView label = style.text(text, 14, 0xffa7a0bc, false);
    label.setPadding(0, style.dp(6), 0, style.dp(6));
    rows.addView(label);
  }

  private Button button(LinearLayout parent, String text,
      boolean enabled, Runnable action) {
    Button button = style.button(text, false, action, enabled);
    button.setEnabled(enabled);
    parent.addView(button);
    return button;
  }

  interface Actions {
    void send(long revision, SocialExchangeProtocol.Offer give,
        SocialExchangeProtocol.Offer want);
    void action(long revision, String action);
  }

  /**
   * Immutable snapshot of one server revision; `show` compares its `revision` and `own` to decide
   * whether to redraw and whether to reset.
   */
  static final class State {
    final long revision;
    final String phase;
    final String title;
    final String message;
    final SocialExchangeProtocol.Inventory own;
    final SocialExchangeProtocol.Inventory peer;
    final Map<String,Object> exchange;
    final boolean incoming;
    State(long revision, String phase, String title, String message,
        SocialExchangeProtocol.Inventory own,
        SocialExchangeProtocol.Inventory peer,
        Map<String,Object> exchange, boolean incoming) {
      this.revision = revision;
      this.phase = phase;
      this.title = title;
      this.message = message;
      this.own = own;
      this.peer = peer;
      this.exchange = exchange;
      this.incoming = incoming;
    }
  }
}
