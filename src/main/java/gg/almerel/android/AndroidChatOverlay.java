package gg.almerel.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Native Android Friends/Local/Global chat drawn over the game view. */
final class AndroidChatOverlay extends FrameLayout {
interface Actions { void opened(boolean open); void send(ChatProtocol.Channel channel, String text, String nonce); void unread(int total); }
    private final State state;
    private final Actions actions;
    private final AndroidSocialController social;
    private final KoloLobbyStyle style;
    private final LinearLayout card;
    private final Button friends;
    private final Button local;
    private final Button global;
    private final TextView notice;
    private final EditText friendName;
    private final LinearLayout friendPicker;
    private final ScrollView history;
    private final LinearLayout rows;
    private final EditText input;
    private final Button send;
    private final TextView passive;
    private final TextView banner;
    private final Runnable hideBanner;
    private PresenceSession.ChatView current;

    AndroidChatOverlay(Context context, State state, Actions actions) { this(context, state, actions, null); }

    AndroidChatOverlay(Context context, State state, Actions actions, AndroidSocialController social) {
        super(context);
        this.state = state;
        this.actions = actions;
        this.social = social;
        style = new KoloLobbyStyle(context);
        setClipChildren(false);
        card = style.card();
        card.setPadding(style.dp(14), style.dp(12), style.dp(14), style.dp(12));
        card.setElevation(style.dp(12));
        LinearLayout header = new LinearLayout(context);
        friends = style.button("Friends", false, this::friends, true);
        local = style.button("Local", false, () -> channel(ChatProtocol.Channel.LOCAL), true);
        global = style.button("Global", false, () -> channel(ChatProtocol.Channel.GLOBAL), true);
        Button close = style.button("⌃", false, () -> opened(false), true);
        close.setContentDescription("Collapse chat");
        header.addView(friends, new LinearLayout.LayoutParams(0, style.dp(42), 1));
        header.addView(local, new LinearLayout.LayoutParams(0, style.dp(42), 1));
        header.addView(global, new LinearLayout.LayoutParams(0, style.dp(42), 1));
        header.addView(close, new LinearLayout.LayoutParams(style.dp(46), style.dp(42)));
        style.add(card, header);
        notice = style.text("Chat connects with the game server.", 12, 0xffa7a0bc, false);
        style.gap(card, 8);
        style.add(card, notice);
        style.gap(card, 8);
        friendName = new EditText(context);
        style.field(friendName);
        friendName.setSingleLine(true);
        friendName.setOnFocusChangeListener((v, focused) -> { if (social != null) social.editing = focused; });
        friendName.setHint("Character username");
        friendName.setText(state.friendUsername);
        friendName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) { state.friendUsername = value.toString(); }
            public void afterTextChanged(Editable value) { }
        });
        friendPicker = style.column();
        style.add(card, friendPicker);
        history = new ScrollView(context);
        rows = style.column();
        history.addView(rows);
        card.addView(history, new LinearLayout.LayoutParams(-1, 0, 1));
        style.gap(card, 8);
        LinearLayout compose = new LinearLayout(context);
        input = new EditText(context);
        style.field(input);
        input.setHint("Message · 280 characters");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(state.draft);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setSaveEnabled(false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(560)});
        compose.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        send = style.button("Send", true, this::send, false);
        compose.addView(send, new LinearLayout.LayoutParams(style.dp(76), -2));
        style.add(card, compose);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                state.draft = value.toString();
                updateSend();
            }
            public void afterTextChanged(Editable value) { }
        });
        input.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEND) { send(); return true; }
            return false;
        });
        passive = style.text("Chat · Connecting…", 11, 0xfff4f1ff, false);
        passive.setMaxLines(3);
        passive.setPadding(style.dp(8), style.dp(5), style.dp(8), style.dp(5));
        passive.setBackground(style.rounded(0xa6151320, 8));
        passive.setClickable(false);
        passive.setFocusable(false);
        LayoutParams preview = new LayoutParams(style.dp(300), style.dp(58), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        preview.topMargin = style.dp(48);
        addView(passive, preview);
        banner = style.text("", 12, 0xfff4ba80, true);
        banner.setMaxLines(3);
        banner.setPadding(style.dp(10), style.dp(6), style.dp(10), style.dp(6));
        banner.setBackground(style.rounded(0xe6151320, 8));
        banner.setClickable(false);
        banner.setFocusable(false);
        banner.setVisibility(GONE);
        LayoutParams bannerLP = new LayoutParams(style.dp(300), LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bannerLP.topMargin = style.dp(110);
        addView(banner, bannerLP);
        hideBanner = () -> banner.setVisibility(GONE);
        LayoutParams frame = new LayoutParams(style.dp(400), style.dp(430), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        frame.topMargin = style.dp(52);
        addView(card, frame);
        card.setVisibility(state.open ? VISIBLE : GONE);
        passive.setVisibility(state.open ? GONE : VISIBLE);
        setOnApplyWindowInsetsListener((v, insets) -> {
            LayoutParams p = (LayoutParams) card.getLayoutParams();
            // In landscape with a tall bottom inset (soft keyboard), pull the card up near the top.
            boolean compactKeyboard = getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                    && insets.getSystemWindowInsetBottom() > style.dp(120);
            p.topMargin = insets.getSystemWindowInsetTop() + style.dp(compactKeyboard ? 4 : 50);
            LayoutParams previewLP = (LayoutParams) passive.getLayoutParams();
            previewLP.topMargin = insets.getSystemWindowInsetTop() + style.dp(48);
            passive.setLayoutParams(previewLP);
            LayoutParams bannerInset = (LayoutParams) banner.getLayoutParams();
            bannerInset.topMargin = insets.getSystemWindowInsetTop() + style.dp(110);
            banner.setLayoutParams(bannerInset);
            p.bottomMargin = insets.getSystemWindowInsetBottom();
            card.setLayoutParams(p);
            return insets;
        });
        render();
    }

    @Override protected void onMeasure(int w, int h) {
        LayoutParams preview = (LayoutParams) passive.getLayoutParams();
        preview.width = Math.max(0, Math.min(style.dp(300), MeasureSpec.getSize(w) - style.dp(16)));
        LayoutParams bannerW = (LayoutParams) banner.getLayoutParams();
        bannerW.width = preview.width;
        LayoutParams p = (LayoutParams) card.getLayoutParams();
        p.width = Math.max(0, Math.min(style.dp(400), MeasureSpec.getSize(w) - style.dp(24)));
        p.height = Math.max(style.dp(160), Math.min(style.dp(430),
                MeasureSpec.getSize(h) - p.topMargin - p.bottomMargin - style.dp(8)));
        super.onMeasure(w, h);
    }
    void toggle() { opened(!state.open); }
    void opened(boolean value) {
        state.open = value;
        card.setVisibility(value ? VISIBLE : GONE);
        passive.setVisibility(value ? GONE : VISIBLE);
        if (social != null) social.watch(value && state.friends);
        if (value) markRead(); else {
            // Collapsing drops input focus and hides the soft keyboard.
            input.clearFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        actions.opened(value);
    }
    boolean isOpen() { return state.open; }
    void show(PresenceSession.ChatView view) {
        if (view == null || view.connection != state.connection) {
            // A different connection starts a fresh history; drop the old channel drafts.
            state.connection = view == null ? -1 : view.connection;
            state.unread.clear();
            state.seen.clear();
            state.drafts.remove("local");
            state.drafts.remove("global");
            if (!state.friends) { state.draft = ""; input.setText(""); }
        }
        current = view; ChatProtocol.Message fresh = null;
        if (view != null) for (ChatProtocol.Message m : view.messages)
            if (m.system != null && state.announced.add(m.id)) fresh = m;
        if (state.announced.size() > 200) state.announced.clear();
        if (view != null && view.maintenance) {
            // Maintenance is connection state, not a transient broadcast: keep it visible until it clears.
            removeCallbacks(hideBanner);
            banner.setText("Server maintenance — your progress is saved. Reconnect in a few minutes.");
            banner.setVisibility(VISIBLE);
        } else if (fresh != null && !state.open) {
            banner.setText("Kolo: " + fresh.text); banner.setVisibility(VISIBLE);
            removeCallbacks(hideBanner); postDelayed(hideBanner, 8000);
        } else if ("Server maintenance — your progress is saved. Reconnect in a few minutes.".contentEquals(banner.getText())) {
            banner.setVisibility(GONE);
        }
        if (view != null) {
            Set<String> live = new HashSet<>();
            for (ChatProtocol.Message m : view.messages) {
                live.add(m.id);
                if (state.seen.add(m.id) && m.nonce == null
                        && (!state.open || state.friends || state.channel != m.channel)) {
                    state.unread.put(m.channel, Math.min(100, state.unread.getOrDefault(m.channel, 0) + 1));
                }
            }
            state.seen.retainAll(live);
        }
        if (state.open) markRead();
        if (state.friends) { renderPassive(); updateSend(); } else render();
    }
    private String draftKey() {
        return state.friends ? "friend:" + (social == null ? "" : social.selected) : state.channel.wire;
    }
    private void preserveDraft() { state.drafts.put(draftKey(), state.draft); }
    private void restoreDraft() { state.draft = state.drafts.getOrDefault(draftKey(), ""); input.setText(state.draft); }
    private void channel(ChatProtocol.Channel channel) {
        preserveDraft();
        state.friends = false;
        state.channel = channel;
        restoreDraft();
        if (social != null) social.watch(false);
        markRead();
        render();
    }
    void friends() {
        preserveDraft();
        state.friends = true;
        restoreDraft();
        opened(true);
        render();
    }
    void socialChanged() {
        // While a friend name is being typed, update only the send state and notice so the
        // input keeps its focus; otherwise rebuild the whole view.
        if (state.friends && friendName.hasFocus() && social != null && social.selected == null) {
            updateSend();
            notice.setText(social.notice.isEmpty() ? "Choose an accepted friend to send a private message." : social.notice);
        } else render();
    }
    private void selectFriend(String id) { preserveDraft(); social.select(id); restoreDraft(); render(); }
    private void markRead() {
        if (!state.friends) state.unread.put(state.channel, 0);
        notifyUnread();
    }
    private void notifyUnread() {
        actions.unread(Math.min(100, state.unread.getOrDefault(ChatProtocol.Channel.LOCAL, 0)
                + state.unread.getOrDefault(ChatProtocol.Channel.GLOBAL, 0)));
    }
    private void render() {
        rows.removeAllViews();
        friendPicker.removeAllViews();
        renderFriends();
        renderPassive();
        if (!state.friends && current != null) for (ChatProtocol.Message m : current.messages)
            if (m.channel == state.channel) {
                TextView line = m.system != null ? style.text("Kolo · Server: " + m.text, 13, 0xfff4ba80, true)
                        : m.regionJoin ? style.text(ChatProtocol.senderLabel(m) + ": " + m.text, 12, 0xffa7a0bc, false)
                        : style.text(ChatProtocol.senderLabel(m) + ": " + m.text, 13);
                line.setTextIsSelectable(true);
                style.add(rows, line);
                style.gap(rows, 7);
            }
        local.setText("Local" + badge(ChatProtocol.Channel.LOCAL));
        global.setText("Global" + badge(ChatProtocol.Channel.GLOBAL));
        local.setAlpha(!state.friends && state.channel == ChatProtocol.Channel.LOCAL ? 1f : .65f);
        global.setAlpha(!state.friends && state.channel == ChatProtocol.Channel.GLOBAL ? 1f : .65f);
        friends.setAlpha(state.friends ? 1f : .65f);
        notice.setText(state.friends ? social == null ? "Friends are unavailable."
                : !social.notice.isEmpty() ? social.notice
                : social.selected == null ? "Choose an accepted friend to send a private message."
                : "Private conversation · only you and this friend."
                : current != null && current.maintenance
                ? "Server maintenance — your progress is saved. Reconnect in a few minutes."
                : current != null && current.available
                ? !current.notice.isEmpty() ? current.notice
                : state.channel == ChatProtocol.Channel.LOCAL
                ? current.localHops == 2
                ? "Same map and up to two connected maps in this region."
                : "Players on the same map in this region."
                : "All online regions. Global messages stay in this chat box."
                : "Chat is unavailable until the server connects.");
        updateSend();
        notifyUnread();
        if (state.open && (!state.friends || social != null && social.selected != null)) {
            history.post(() -> { if (!input.hasFocus() && !friendName.hasFocus()) history.fullScroll(ScrollView.FOCUS_DOWN); });
        }
    }
    private String badge(ChatProtocol.Channel c) { int n = state.unread.getOrDefault(c, 0); return n == 0 ? "" : " · " + n; }
    private void updateSend() {
        boolean valid; try { ChatProtocol.checkedText(state.draft); valid = true; } catch (IOException e) { valid = false; }
        style.enable(send, state.friends
                ? social != null && !social.busy && social.selected != null && social.friends != null
                && social.friends.find(social.selected) != null && valid
                : current != null && current.available
                && (state.channel == ChatProtocol.Channel.LOCAL ? current.local : current.global) && valid);
    }
    private void send() {
        if (!send.isEnabled()) return;
        String text = state.draft;
        if (state.friends) {
            String key = draftKey();
            social.send(text, UUID.randomUUID().toString(), () -> {
                state.drafts.remove(key);
                if (draftKey().equals(key) && state.draft.equals(text)) { state.draft = ""; input.setText(""); }
            });
        } else { actions.send(state.channel, text, UUID.randomUUID().toString()); state.draft = ""; input.setText(""); }
    }
    private void renderPassive() {
        List<String> lines = new ArrayList<>();
        if (current != null) for (ChatProtocol.Message m : current.messages)
            lines.add((m.system != null ? "Server · " : m.channel == ChatProtocol.Channel.LOCAL ? "L · " : "G · ")
                    + ChatProtocol.senderLabel(m) + ": " + m.text);
        passive.setText(lines.isEmpty() ? current != null && current.available
                ? "Chat · Local and Global messages appear here" : "Chat · Reconnecting…"
                : String.join("\n", lines.subList(Math.max(0, lines.size() - 3), lines.size())));
    }
    private void renderFriends() {
        friendPicker.setVisibility(state.friends ? VISIBLE : GONE);
        if (!state.friends || social == null) return;
        if (social.selected != null && social.friends != null) {
            FriendsProtocol.Person p = social.friends.find(social.selected);
            if (p != null) {
                style.add(friendPicker, style.button("‹ Friends · " + p.username
                        + (p.online ? " · Online" : " · Offline"), false, () -> selectFriend(null), !social.busy));
                for (FriendsProtocol.Message message : social.messages) {
                    TextView line = style.text(message.name + ": " + message.text, 13);
                    line.setTextIsSelectable(true);
                    style.add(rows, line);
                    style.gap(rows, 7);
                }
                return;
            }
        }
        LinearLayout add = new LinearLayout(getContext());
        // A view can have only one parent; detach the reused field first.
        EditText name = friendName;
        if (name.getParent() != null) ((ViewGroup) name.getParent()).removeView(name);
        add.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        add.addView(style.button("Add", true, () -> {
            name.clearFocus();
            social.mutate("friend_request", name.getText().toString().trim());
        }, !social.busy));
        style.add(friendPicker, add);
        if (social.friends == null) {
            style.add(rows, style.text(social.busy ? "Loading friends…" : "Refresh to load your friends.", 14));
            style.add(rows, style.button("Refresh", false, social::refreshFriends, !social.busy));
            return;
        }
        if (social.friends.friends.isEmpty())
            style.add(rows, style.text("Add a character by username to start a private conversation.", 14));
        for (FriendsProtocol.Person p : social.friends.incoming) {
            style.add(rows, style.text(p.username + " · Friend request", 14));
            friendActions(p, "Accept", "friend_accept", "Decline", "friend_reject");
        }
        for (FriendsProtocol.Person p : social.friends.friends) {
            style.add(rows, style.button(p.username + " · " + p.region.title
                    + (p.online ? " · Online" : " · Offline"), false, () -> selectFriend(p.player), !social.busy));
            style.add(rows, style.button("Remove " + p.username, false, () -> social.mutate("friend_remove", p.player), !social.busy));
            style.gap(rows, 6);
        }
        for (FriendsProtocol.Person p : social.friends.outgoing) {
            style.add(rows, style.text(p.username + " · Request sent", 14));
            style.add(rows, style.button("Cancel request", false, () -> social.mutate("friend_remove", p.player), !social.busy));
        }
        style.add(rows, style.button("Refresh friends", false, social::refreshFriends, !social.busy));
    }
    private void friendActions(FriendsProtocol.Person p, String first, String action, String second, String other) {
        LinearLayout row = new LinearLayout(getContext());
        row.addView(style.button(first, true, () -> social.mutate(action, p.player), !social.busy),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(style.button(second, false, () -> social.mutate(other, p.player), !social.busy),
                new LinearLayout.LayoutParams(0, -2, 1));
        style.add(rows, row);
    }
    static final class State {
        boolean open, friends; ChatProtocol.Channel channel = ChatProtocol.Channel.LOCAL;
        final Map<String, String> drafts = new HashMap<>();
        String friendUsername = "", draft = "";
        long connection = -1;
        final EnumMap<ChatProtocol.Channel, Integer> unread = new EnumMap<>(ChatProtocol.Channel.class);
        final Set<String> seen = new HashSet<>();
        final Set<String> announced = new HashSet<>();
    }
}
