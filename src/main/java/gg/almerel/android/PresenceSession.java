/*
 * Keeps one presence socket alive for a joined profile and derives status, save permits, roster
 * views and chat state from it. The caller drives it: start or publish call tick, and tick must be
 * called again from outside for heartbeats, timeouts and reconnects, because nothing here
 * schedules itself. Each connect stamps its listener with a fresh epoch, and retire advances the
 * epoch again, so callbacks, permits and views from an older connection stop matching. Inbound
 * frames go to chat decoding first; frames that are not chat are read as roster updates. Every
 * mutable field is guarded by this instance's monitor.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Serializes generation-stamped Presence around the credential and Protocol facts.
 */
final class PresenceSession {
    /** User-visible Presence state surfaced by the app. */
    enum Status {
        STOPPED,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        /**
         * status() reports this when the terminal close code is 4401, and DUPLICATE_OWNER for any
         * other terminal code, which lost only sets for 4001.
         */
        CREDENTIAL_REJECTED,
        DUPLICATE_OWNER,
        EXPIRED
    }

    /** Minimal socket surface used by the session. */
    interface Socket {
        /** Sends one text frame; false means the socket refused it. */
        boolean send(String text);
        /** Cancels without waiting. */
        void cancel();
    }

    /** Callbacks delivered by one socket. */
    interface Listener {
        /** Signals that the socket opened. */
        void open();
        /** Carries one inbound text frame. */
        void message(String text);
        /** Carries a peer close code. */
        void closed(int code);
        /** Signals a socket failure. */
        void failed();
    }

    /** Opens one concrete socket from already bound host facts. */
    interface Factory { Socket connect(AccountProtocol.Joined joined, Listener listener) throws IOException; }
    /** Monotonic and wall clocks for reconnect, freshness, and expiry. */
    interface Clock { long millis(); long seconds(); }
    /** Invoked after every externally observable change. */
    interface Changed { void changed(); }

    /** Snapshot of the current Chat state with an immutable copy of the messages. */
    static final class ChatView {
        /**
         * Epoch at snapshot time; connect and retire both advance it, so a lower value marks a
         * view from a retired connection.
         */
        final long connection;
        final long revision;
        final boolean available;
        /**
         * Not final so that chat() and scoped can copy the flag in after construction.
         */
        boolean maintenance;
        /**
         * Kept only so scoped can rebuild the derived flags.
         */
        private final ChatProtocol.Capabilities caps;
        final boolean local;
        final boolean global;
        final int localHops;
        final String notice;
        final List<ChatProtocol.Message> messages;

        ChatView(long connection, long revision, boolean available, ChatProtocol.Capabilities caps,
                 String notice, List<ChatProtocol.Message> messages) {
            this.connection = connection;
            this.revision = revision;
            this.available = available;
            this.caps = caps;
            // With no capabilities yet, both channels read as off and localHops as 0.
            local = caps != null && caps.local;
            global = caps != null && caps.global;
            localHops = caps != null ? caps.localHops : 0;
            this.notice = notice;
            // The copy decouples the view from later session edits; chat() builds it while holding
            // the session lock.
            this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
        }

        /** Returns a copy of this view under the supplied connection scope. */
        ChatView scoped(long connection) {
            // The constructor has no maintenance parameter, so the flag is copied separately.
            ChatView view = new ChatView(connection, revision, available, caps, notice, messages);
            view.maintenance = maintenance;
            return view;
        }
    }

    /** Save permit tied to one connection epoch. */
    final class Permit implements OrdinarySaveSession.LivePermit {
        private final long connection;

        private Permit(long connection) { this.connection = connection; }

        /** Requires the exact current connection and freshly observed Presence. */
        @Override public boolean current() {
            synchronized (PresenceSession.this) {
                // Freshness example: a roster at 10000 ms stays current through 22000 ms and
                // lapses at 22001.
                return eligible() && connected && hasRoster && epoch == connection
                        && clock.millis() - rosterAt <= 12000;
            }
        }

        /** Returns the native generation stamped at construction. */
        @Override public long generation() { return nativeGeneration; }
    }

    private final AccountProtocol.Joined joined;
    private final AccountProtocol.Login login;
    private final long nativeGeneration;
    private final Factory factory;
    private final Clock clock;
    private final Changed changed;

    /**
     * Set by start and cleared only by stop.
     */
    private boolean active;
    /**
     * Set by lost for close codes 4401 and 4001; start skips an active session, so only stop
     * followed by start clears it.
     */
    private boolean terminal;
    private int terminalCode;
    /**
     * Records an open callback that came before factory.connect returned the socket.
     */
    private boolean opening;
    private boolean connected;
    /**
     * A position change not yet sent; tick sends it once 50 ms have passed since the last send.
     */
    private boolean dirty;
    private boolean hasRoster;
    private boolean maintenance;
    /**
     * Listeners capture this value and drop their callbacks once it moves on.
     */
    private long epoch;
    private Socket socket;
    /**
     * Set by connect; measured against the 5 s open and 12 s first-roster timeouts.
     */
    private long startedAt;
    private long rosterAt;
    private long sentAt;
    private long nextAttempt;
    /**
     * Backoff exponent; a roster frame or stop resets it.
     */
    private int retries;
    private PresenceProtocol.Position latest;
    private List<PresenceProtocol.Peer> peers = Collections.emptyList();
    private Integer money;
    private ChatProtocol.Capabilities chatCapabilities;
    private final ArrayList<ChatProtocol.Message> messages = new ArrayList<>();
    private final LinkedHashSet<String> chatIDs = new LinkedHashSet<>();
    private final LinkedHashSet<String> pendingChat = new LinkedHashSet<>();
    /**
     * Long.MIN_VALUE means nothing sent yet; sendChat checks it before subtracting so that now
     * minus it cannot overflow.
     */
    private long lastChatSent = Long.MIN_VALUE;
    private String chatNotice = "";
    private long chatRevision;

    /**
     * Requires a positive native generation and a joined credential valid for the login.
     */
    PresenceSession(AccountProtocol.Joined joined, AccountProtocol.Login login, long nativeGeneration,
                    Factory factory, Clock clock, Changed changed) throws IOException {
        // Rejects a nonpositive generation or a credential that is not valid for the login at the
        // current wall-clock second.
        ServiceSaveProtocol.require(nativeGeneration > 0 && joined.valid(login, clock.seconds()));
        this.joined = joined;
        this.login = login;
        this.nativeGeneration = nativeGeneration;
        this.factory = factory;
        this.clock = clock;
        this.changed = changed;
    }

    /**
     * Clones the owned Chat collections under the session lock for immutable host display.
     */
    synchronized ChatView chat() {
        // Chat is available only with a live roster and received capabilities on the current
        // connection.
        ChatView view = new ChatView(epoch, chatRevision,
                eligible() && connected && hasRoster && chatCapabilities != null,
                chatCapabilities, chatNotice, messages);
        view.maintenance = maintenance;
        return view;
    }

    /**
     * Converts one owner intent into a bounded Protocol frame and remembers its Nonce.
     */
    synchronized void sendChat(ChatProtocol.Channel channel, String body, String nonce) {
        long now = clock.millis();
        try {
            if (!eligible() || !connected || !hasRoster || chatCapabilities == null) {
                chatNotice = ChatProtocol.failureText("not_ready");
            } else if (!chatCapabilities.allows(channel)) {
                chatNotice = ChatProtocol.failureText("channel_unavailable");
            } else if (lastChatSent != Long.MIN_VALUE && now - lastChatSent < 1000) {
                chatNotice = ChatProtocol.failureText("rate_limited");
            } else {
                // If building the frame throws, no nonce is recorded and the notice becomes
                // invalid_message.
                String frame = ChatProtocol.outgoing(channel, body, nonce);
                // Keep only the 16 newest pending nonces.
                pendingChat.add(nonce);
                while (pendingChat.size() > 16) pendingChat.remove(pendingChat.iterator().next());
                if (!socket.send(frame)) {
                    // lost clears chat, bumps the revision and notifies, so returning here skips a
                    // second bump.
                    lost(0);
                    return;
                }
                lastChatSent = now;
                chatNotice = "";
            }
        } catch (IOException e) {
            chatNotice = ChatProtocol.failureText("invalid_message");
        }
        // Notices count as chat changes too, so refusals also advance the revision.
        ++chatRevision;
        changed.changed();
    }

    /**
     * Returns false only when decoding yields null, and the caller then reads the frame as a
     * roster; a decode IOException goes to the listener, which drops the frame.
     */
    private boolean receiveChat(String raw) throws IOException {
        Object decoded = ChatProtocol.decode(raw, clock.millis());
        if (decoded == null) return false;
        if (decoded instanceof ChatProtocol.Capabilities) {
            chatCapabilities = (ChatProtocol.Capabilities) decoded;
            ++chatRevision;
            changed.changed();
            return true;
        }
        if (decoded instanceof ChatProtocol.Maintenance) {
            maintenance = true;
            ++chatRevision;
            changed.changed();
            return true;
        }
        if (decoded instanceof ChatProtocol.Message
                && ((ChatProtocol.Message) decoded).system != null) {
            ChatProtocol.Message event = (ChatProtocol.Message) decoded;
            if (chatIDs.add(event.id)) {
                messages.add(event);
                // Holds at most 100 messages; evicting the oldest also forgets its id, so that id
                // can be accepted again.
                if (messages.size() > 100) chatIDs.remove(messages.remove(0).id);
                ++chatRevision;
                changed.changed();
            }
            return true;
        }
        // Non-system chat frames are ignored until capabilities arrive.
        if (chatCapabilities == null) return true;
        if (decoded instanceof ChatProtocol.Message) {
            ChatProtocol.Message event = (ChatProtocol.Message) decoded;
            if (!chatCapabilities.allows(event.channel)) return true;
            // Local messages must come from this profile's ROM.
            if (event.channel == ChatProtocol.Channel.LOCAL && !event.rom.equals(joined.profile.rom)) return true;
            // Duplicate ids are dropped before any nonce bookkeeping.
            if (!chatIDs.add(event.id)) return true;
            // Only this profile's own echo may clear a pending Nonce.
            if (event.nonce != null && event.player.equals(joined.profile.id)) pendingChat.remove(event.nonce);
            messages.add(event);
            if (messages.size() > 100) chatIDs.remove(messages.remove(0).id);
            ++chatRevision;
            changed.changed();
        } else if (decoded instanceof ChatProtocol.Failure) {
            ChatProtocol.Failure failure = (ChatProtocol.Failure) decoded;
            // A failure counts only if its nonce is still pending, so unknown or repeated failures
            // are ignored.
            if (!pendingChat.remove(failure.nonce)) return true;
            chatNotice = ChatProtocol.failureText(failure.code);
            ++chatRevision;
            changed.changed();
        }
        return true;
    }

    /**
     * Does not notify; every caller of retire either calls changed itself or reaches it through
     * lost.
     */
    private void clearChat() {
        chatCapabilities = null;
        // Only system messages survive the connection they arrived on.
        messages.removeIf(message -> message.system == null);
        chatIDs.clear();
        // Rebuilt from the survivors, so retained system events still reject duplicates.
        for (ChatProtocol.Message message : messages) chatIDs.add(message.id);
        pendingChat.clear();
        lastChatSent = Long.MIN_VALUE;
        chatNotice = "";
        ++chatRevision;
    }

    /**
     * Arms the session and immediately evaluates the first connection opportunity.
     */
    synchronized void start() {
        if (!active) {
            active = true;
            terminal = false;
            terminalCode = 0;
            // An attempt time of now lets the tick below connect at once.
            nextAttempt = clock.millis();
            tick();
        }
    }

    /**
     * Deactivates the session, retires the socket, and clears chat and position state.
     */
    synchronized void stop() {
        active = false;
        terminal = false;
        retries = 0;
        retire();
        // retire keeps system messages, but stop drops those as well.
        messages.clear();
        chatIDs.clear();
        maintenance = false;
        latest = null;
        changed.changed();
    }

    /**
     * Returns a non-secret host status snapshot.
     */
    synchronized Status status() {
        // Checks run in order: stopped, then expired credential, then terminal close, then
        // connection progress.
        if (!active) return Status.STOPPED;
        if (!joined.valid(login, clock.seconds())) return Status.EXPIRED;
        if (terminal) return terminalCode == 4401 ? Status.CREDENTIAL_REJECTED : Status.DUPLICATE_OWNER;
        if (connected && hasRoster) return Status.CONNECTED;
        // A nonzero retry count means a connection was lost after the last roster.
        return retries > 0 ? Status.RECONNECTING : Status.CONNECTING;
    }

    /**
     * Returns the current Save permit, when freshly observed Presence exists.
     */
    synchronized Permit permit() {
        // Built on the current epoch and returned only if it checks current now; any later connect
        // or retire invalidates it.
        Permit permit = new Permit(epoch);
        return permit.current() ? permit : null;
    }

    /**
     * Returns the current connection epoch.
     */
    synchronized long connectionRevision() { return epoch; }

    /**
     * Returns the live money observation only while its permit is current.
     */
    synchronized Long money() { return permit() != null && money != null ? Long.valueOf(money.longValue()) : null; }

    /** Returns current-ROM peers. */
    synchronized List<PresenceProtocol.Peer> peers() {
        // Empty whenever no current permit exists, which covers a stale or missing roster.
        return permit() == null ? Collections.emptyList() : PresenceProtocol.sameRom(peers, joined.profile.rom);
    }

    /** Returns every peer from the current roster for global Chat display. */
    synchronized List<PresenceProtocol.Peer> allPeers() {
        return permit() == null ? Collections.emptyList() : peers;
    }

    /**
     * Replaces the newest local observation and schedules a coalesced send.
     */
    synchronized void publish(PresenceProtocol.Position position) {
        // Sends are coalesced: only the newest position is kept, and tick decides when it goes
        // out.
        latest = position;
        dirty = true;
        tick();
    }

    /**
     * Runs reconnect, open, stale-roster, and periodic heartbeat decisions.
     */
    synchronized void tick() {
        long now = clock.millis();
        // Being stopped, terminal or holding an expired credential tears down any socket.
        if (!eligible()) {
            if (socket != null) {
                retire();
                changed.changed();
            }
            return;
        }
        if (socket == null) {
            // Connects only after the backoff in nextAttempt has elapsed.
            if (now >= nextAttempt) connect();
            return;
        }
        // Timeouts: 5 s to open, 12 s for a first roster, and 12 s between rosters.
        if ((!connected && now - startedAt > 5000) || (connected && hasRoster && now - rosterAt > 12000)
                || (connected && !hasRoster && now - startedAt > 12000)) {
            lost(0);
            return;
        }
        // Heartbeat every 3000 ms; a dirty position goes sooner, e.g. sentAt 1000 sends at 1050
        // but not at 1040.
        if (connected && (now - sentAt >= 3000 || (dirty && now - sentAt >= 50))) {
            try {
                if (!socket.send(PresenceProtocol.position(joined, latest))) {
                    lost(0);
                    return;
                }
                sentAt = now;
                dirty = false;
            } catch (IOException e) {
                lost(0);
            }
        }
    }

    private boolean eligible() {
        return active && !terminal && joined.valid(login, clock.seconds());
    }

    private void connect() {
        // The listener below compares against this value to ignore callbacks from later
        // connections.
        final long owner = ++epoch;
        startedAt = clock.millis();
        hasRoster = false;
        connected = false;
        peers = Collections.emptyList();
        money = null;
        try {
            Socket created = factory.connect(joined, new Listener() {
                @Override public void open() {
                    synchronized (PresenceSession.this) {
                        // Only the same thread can run this during factory.connect, because
                        // connect holds the monitor; socket is still null then.
                        if (epoch != owner || !eligible()) return;
                        // The socket may open before factory.connect has returned it.
                        if (socket == null) {
                            opening = true;
                            return;
                        }
                        opened();
                    }
                }

                @Override public void message(String text) {
                    synchronized (PresenceSession.this) {
                        // Frames before open are ignored because connected is still false.
                        if (epoch != owner || !eligible() || !connected) return;
                        try {
                            if (receiveChat(text)) return;
                            // A roster refreshes peers, money and freshness, resets backoff and
                            // ends maintenance.
                            peers = PresenceProtocol.peers(text, joined);
                            money = PresenceProtocol.rosterMoney(text);
                            hasRoster = true;
                            rosterAt = clock.millis();
                            retries = 0;
                            maintenance = false;
                            changed.changed();
                        } catch (IOException ignored) {
                        }
                    }
                }

                @Override public void closed(int code) {
                    synchronized (PresenceSession.this) {
                        // Only the owning connection may report a loss, so a stale close cannot
                        // retire a newer socket.
                        if (epoch == owner) lost(code);
                    }
                }

                @Override public void failed() {
                    synchronized (PresenceSession.this) {
                        if (epoch == owner) lost(0);
                    }
                }
            });
            // A callback inside factory.connect may already have retired this epoch, or
            // eligibility may have lapsed; the new socket is then discarded.
            if (epoch != owner || !eligible()) {
                created.cancel();
            } else {
                socket = created;
                // Sends the hello for an open that was deferred because it came early.
                if (opening) opened();
            }
        } catch (IOException e) {
            // A factory failure is handled like a dropped connection and schedules a retry.
            lost(0);
        }
        changed.changed();
    }

    private void opened() {
        opening = false;
        connected = true;
        try {
            // Hello goes first, then the current position; if either send is refused, the
            // connection is dropped.
            if (!socket.send(PresenceProtocol.hello(joined))
                    || !socket.send(PresenceProtocol.position(joined, latest))) {
                lost(0);
                return;
            }
            sentAt = clock.millis();
            dirty = false;
        } catch (IOException e) {
            lost(0);
            return;
        }
        changed.changed();
    }

    private void lost(int code) {
        retire();
        // Close code 1012 switches to the slower backoff until a roster frame or stop clears
        // maintenance.
        if (code == 1012) maintenance = true;
        if (code == 4401 || code == 4001) {
            terminal = true;
            terminalCode = code;
            // No further attempt is ever due, so tick never reconnects.
            nextAttempt = Long.MAX_VALUE;
        } else {
            // Normal backoff for retries 0 to 5 and up is 1, 2, 4, 8, 16, then 30 (capped)
            // seconds; maintenance backoff for retries 0 to 3 and up is 15, 30, 60, then 120
            // seconds.
            long base = maintenance ? Math.min(120000, 15000L << Math.min(retries++, 3))
                    : Math.min(30000, 1000L << Math.min(retries++, 5));
            nextAttempt = clock.millis() + base;
        }
        changed.changed();
    }

    private void retire() {
        clearChat();
        // Advancing the epoch here voids listeners and permits of the retired socket.
        ++epoch;
        Socket retired = socket;
        socket = null;
        connected = false;
        hasRoster = false;
        opening = false;
        peers = Collections.emptyList();
        money = null;
        // Cancel runs last, after the state is cleared, so any callback it triggers sees the new
        // epoch.
        if (retired != null) retired.cancel();
    }
}
