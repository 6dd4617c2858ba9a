/*
 * Runs the friends list, direct messages and community refreshes for one signed-in session and
 * profile. Each network call runs on a single background thread, and its result is applied on the
 * main looper. Every operation goes through request, which takes a ticket from the gate, marks the
 * controller busy and runs the work off the main thread. It then posts back a Runnable that writes
 * the package-visible fields, but only while the controller is still current and still owns that
 * ticket. While active and watching, a five-second poll on the main thread reloads either the
 * friend list or the selected conversation, and the listener runs so the UI can redraw from those
 * fields.
 */
package gg.almerel.android;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Foreground friends, messages and community operations for one joined scope. */
final class AndroidSocialController implements AutoCloseable {
    private final AccountRepository accounts;
    /**
     * Captured once at construction. current() compares accounts.login to it by identity, so after
     * the repository's login is replaced, every later poll and posted result is ignored.
     */
    private final AccountProtocol.Login session;
    private final String profile;
    private final BooleanSupplier owner;
    private final Supplier<AccountProtocol.Joined> joined;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AccountRequestGate gate = new AccountRequestGate();
    private final KoloHTTPS https = new KoloHTTPS();
    private final AccountTransport transport = new AccountTransport();
    /**
     * A no-op default lets request and select call run() without a null check; close restores it.
     */
    private Runnable listener = () -> {};
    private boolean active;
    private boolean watchFriends;
    /**
     * True from the start of a request until its result is applied. It blocks new requests and
     * poll reloads.
     */
    boolean busy;
    FriendsProtocol.Friends friends;
    List<FriendsProtocol.Message> messages = java.util.Collections.emptyList();
    String selected;
    String notice = "";
    String trackerNotice = "";
    NuzlockeAreaTracker tracker;
    /**
     * These three persist across failed sends, so retrying the same text to the same friend reuses
     * the first nonce. They are cleared only when a send's result is applied.
     */
    private String pendingNonce;
    private String pendingText;
    private String pendingFriend;
    /**
     * While set, poll skips reloading but keeps rescheduling itself.
     */
    boolean editing;

    AndroidSocialController(AccountRepository accounts, String profile, BooleanSupplier owner, Supplier<AccountProtocol.Joined> joined)
            throws IOException {
        this.accounts = accounts;
        session = accounts.login;
        this.profile = profile;
        this.owner = owner;
        this.joined = joined;
        // Rejects a missing login and a profile that fails AccountProtocol.identifier.
        AccountProtocol.require(session != null && AccountProtocol.identifier(profile));
    }

    void listener(Runnable listener) { this.listener = listener; }
    /**
     * All four conditions must hold. An expired session, a deactivated controller or a false owner
     * check stops polling and discards results.
     */
    private boolean current() { return active && accounts.login == session
            && session.valid(AccountTransport.now()) && owner.getAsBoolean(); }

    void active(boolean active) {
        this.active = active;
        gate.setActive(active);
        busy = false;
        // Removing the pending poll before posting a new one keeps at most one poll chain, even
        // when active(true) is called twice.
        ui.removeCallbacks(poll);
        if (active && watchFriends) {
            if (selected == null) refreshFriends(); else loadMessages();
            ui.postDelayed(poll, 5_000);
        }
        // Deactivating drops the conversation but keeps the friend list and the selection.
        if (!active) messages = java.util.Collections.emptyList();
    }

    void watch(boolean enabled) {
        // Only a real on-to-off change resets busy and clears messages; turning off while already
        // off leaves state untouched.
        if (!enabled && watchFriends) {
            gate.setActive(active);
            busy = false;
            messages = java.util.Collections.emptyList();
        }
        watchFriends = enabled;
        ui.removeCallbacks(poll);
        if (enabled && active) {
            if (selected == null) refreshFriends(); else loadMessages();
            ui.postDelayed(poll, 5_000);
        }
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // The chain stops for good here, and only active or watch restarts it.
            if (!current() || !watchFriends) return;
            if (!busy && !editing) {
                if (selected == null) refreshFriends();
                else loadMessages();
            }
            ui.postDelayed(this, 5_000);
        }
    };

    /**
     * Silently does nothing when not current or while another request is in flight. Callers cannot
     * tell whether their work was started.
     */
    private void request(Work work) {
        if (!current() || busy) return;
        final AccountRequestGate.Ticket ticket;
        try {
            // The ticket is keyed by session fingerprint and profile. If begin throws, the request
            // is dropped before busy is set.
            ticket = gate.begin(session.fingerprint() + ":" + profile, session.expires, AccountTransport.now());
        } catch (IOException ignored) { return; }
        // Busy is set and the listener runs before the worker starts, so the UI can show progress
        // immediately.
        busy = true;
        listener.run();
        worker.execute(() -> {
            Runnable apply;
            try { apply = work.run(ticket); }
            catch (AccountTransport.Failure failure) {
                apply = () -> {
                    notice = error(failure.code);
                    // These two codes mean the conversation partner is gone, so the open
                    // conversation is closed as well as reported.
                    if (failure.code.equals("friendship_required") || failure.code.equals("friend_not_found")) {
                        selected = null; messages = java.util.Collections.emptyList();
                    }
                };
            } catch (IOException | RuntimeException ignored) {
                apply = () -> notice = "Could not refresh this view. Try again.";
            }
            final Runnable update = apply;
            ui.post(() -> {
                // A stale result is dropped without clearing busy. active and watch are what reset
                // busy in that case.
                if (!current() || !gate.owns(ticket, AccountTransport.now())) return;
                gate.finish(ticket);
                busy = false;
                update.run();
                listener.run();
            });
        });
    }

    /**
     * Runs on the worker thread. The returned Runnable runs on the main thread, so every field
     * write happens there.
     */
    interface Work { Runnable run(AccountRequestGate.Ticket ticket) throws IOException; }

    private Map<String, Object> social(AccountRequestGate.Ticket ticket, String action, String friend,
                                       String text, String nonce) throws IOException {
        var body = AccountProtocol.map("action", action, "profile", profile);
        // A friend request names its target as username; every other action uses friend.
        if (friend != null) body.put(action.equals("friend_request") ? "username" : "friend", friend);
        if (text != null) {
            body.put("text", ChatProtocol.checkedText(text));
            body.put("nonce", nonce);
        }
        // The reply is limited to 128 KiB. The caller's ticket travels with the post so the gate
        // can tie it to this request.
        var reply = https.post("https://game.example/kolo/v3/account",
                AccountJson.encode(body), session.bearer(), ticket, 128 * 1024);
        try {
            var value = AccountJson.object(AccountJson.parse(reply.body, 128 * 1024, 16 * 1024));
            // The reply is parsed before the status check, so an error reply must still be a JSON
            // object. Its error string becomes the Failure code.
            if (reply.status != 200) throw new AccountTransport.Failure(AccountJson.string(value, "error"));
            return value;
        } finally { Arrays.fill(reply.body, (byte) 0); }
    }

    void refreshFriends() { mutate("friends", null); }

    /**
     * Any action whose reply parses as a friends list. If the selected friend is no longer listed,
     * the conversation is closed.
     */
    void mutate(String action, String username) {
        request(ticket -> {
            var value = new FriendsProtocol.Friends(social(ticket, action, username, null, null), profile);
            return () -> {
                friends = value;
                notice = "";
                if (selected != null && friends.find(selected) == null) {
                    selected = null; messages = java.util.Collections.emptyList();
                }
            };
        });
    }

    void select(String friendUsername) {
        selected = friendUsername;
        messages = java.util.Collections.emptyList();
        notice = "";
        // The listener runs before loading so the emptied conversation shows at once. If busy,
        // loadMessages does nothing until a later poll.
        listener.run();
        loadMessages();
    }

    /**
     * Fetches the friends list and then the conversation under one ticket. Example: select A, then
     * select B while A loads. B's load is refused because busy is set; A's result is ignored
     * because selected is now B; the next poll loads B.
     */
    void loadMessages() {
        var friend = selected;
        if (friend == null) return;
        request(ticket -> {
            var current = new FriendsProtocol.Friends(social(ticket, "friends", null, null, null), profile);
            if (current.find(friend) == null) return () -> {
                friends = current; selected = null; messages = java.util.Collections.emptyList();
                notice = "This friendship is no longer available.";
            };
            var loaded = FriendsProtocol.messages(social(ticket, "direct_messages", friend, null, null), profile, friend);
            return () -> { if (friend.equals(selected)) { friends = current; messages = loaded; notice = ""; } };
        });
    }

    void send(String text, String nonce, Runnable done) {
        var friend = selected;
        if (friend == null || friends == null || friends.find(friend) == null || busy) return;
        // Example: "hi" with nonce n1 fails, then "hi" is retried with n2 and still goes out with
        // n1. Changing the text to "hi!" adopts its new nonce.
        if (!friend.equals(pendingFriend) || !text.equals(pendingText)) {
            pendingFriend = friend; pendingText = text; pendingNonce = nonce;
        }
        // Read on the main thread before the worker starts, so the worker never touches the
        // pending fields.
        var stableNonce = pendingNonce;
        request(ticket -> {
            var loaded = FriendsProtocol.messages(social(ticket, "direct_message", friend, text, stableNonce),
                    profile, friend);
            return () -> {
                if (friend.equals(selected)) {
                    messages = loaded;
                    notice = "";
                    pendingNonce = null; pendingText = null; pendingFriend = null;
                    // done runs only after a successful send to the still-selected friend.
                    done.run();
                }
            };
        });
    }

    @SuppressWarnings("unchecked")
    void community(boolean includeBoards) {
        // The transport requests run one after another under a single ticket. The two leaderboards
        // are fetched only when includeBoards is set.
        request(ticket -> {
            LobbyCommunity board = (LobbyCommunity) transport.request(AccountProtocol.Action.simple(
                    AccountProtocol.Kind.COMMUNITY), session, ticket);
            List<AccountProtocol.Profile> loadedProfiles = (List<AccountProtocol.Profile>) transport.request(AccountProtocol.Action.simple(
                    AccountProtocol.Kind.PROFILES), session, ticket);
            NuzlockeProtocol.Leaderboard leaderboard = includeBoards ? (NuzlockeProtocol.Leaderboard) transport.request(
                    AccountProtocol.Action.nuzlockeLeaderboard(20, 0), session, ticket) : null;
            BattleRankingsProtocol.Board battleLeaderboard = includeBoards ? (BattleRankingsProtocol.Board) transport.request(
                    AccountProtocol.Action.battleRankings(accounts.battleRegion, 50, 0, profile), session, ticket) : null;
            NuzlockeAreaTracker loadedTracker = null; String loadError = "";
            AccountProtocol.Joined live = joined.get();
            // The area tracker loads only on a refresh without boards, and only when the joined
            // profile supports Nuzlocke rules. An IOException here becomes trackerNotice; any
            // other exception fails the whole refresh.
            if (!includeBoards && live != null && live.profile.supportsNuzlockeRules()) try {
                AccountProtocol.require(live.valid(session, AccountTransport.now()));
                NuzlockeHTTPS nuzlockeHttps = new NuzlockeHTTPS();
                KoloHTTPS.Reply reply = nuzlockeHttps.post(AccountJson.encode(AccountProtocol.map("v", 1,
                        "action", "state")), live.bearer(), ticket);
                // The joined value must still be the same object the fetch started from, so a
                // tracker for a replaced join is never built.
                try { AccountProtocol.require(reply.status == 200 && live == joined.get());
                    loadedTracker = new NuzlockeAreaTracker(reply.body, profile, live.profile.rom);
                } finally { Arrays.fill(reply.body, (byte) 0); }
            } catch (IOException ignored) { loadError = "Area tracker could not refresh. Try again."; }
            NuzlockeAreaTracker boundTracker = loadedTracker;
            String boundError = loadError; NuzlockeProtocol.Leaderboard boundLeaderboard = leaderboard;
            BattleRankingsProtocol.Board boundBattleLeaderboard = battleLeaderboard;
            return () -> {
                // The tracker is overwritten even when nothing was loaded, so a refresh with
                // boards clears it to null.
                tracker = boundTracker; trackerNotice = boundError;
                accounts.community = board; accounts.communityMessage = ""; accounts.communityUpdatedAt = AccountTransport.now();
                accounts.profiles = loadedProfiles;
                // Leaderboards and their timestamps change only when they were fetched, so earlier
                // boards survive a refresh without them.
                if (boundLeaderboard != null) { accounts.nuzlockeLeaderboard = boundLeaderboard; accounts.nuzlockeUpdatedAt = AccountTransport.now(); }
                if (boundBattleLeaderboard != null) { accounts.battleRankings = boundBattleLeaderboard; accounts.battleRankingsUpdatedAt = AccountTransport.now(); }
                notice = "";
            };
        });
    }

    private static String error(String code) {
        return switch (code) {
            case "rate_limited", "try_later" -> "Please wait a moment and try again.";
            case "friend_not_found", "profile_not_found" -> "No character found with that username.";
            case "cannot_friend_self" -> "Choose another character to add.";
            case "friend_request_pending" -> "A friend request is already pending.";
            case "friendship_required" -> "This friendship is no longer available. Refresh Friends.";
            case "friend_limit" -> "The friends limit has been reached.";
            case "chat_muted" -> "Messaging is temporarily muted for this character.";
            case "credential_rejected" -> "Reconnect your account to continue.";
            // Unknown codes, including new server codes, get this generic message.
            default -> "The request could not be completed. Refresh and try again.";
        };
    }

    @Override public void close() {
        // active(false) runs first, so current() is false and any result posted after shutdown is
        // ignored.
        active(false);
        worker.shutdownNow();
        listener = () -> {};
        friends = null;
        messages = java.util.Collections.emptyList();
    }
}
