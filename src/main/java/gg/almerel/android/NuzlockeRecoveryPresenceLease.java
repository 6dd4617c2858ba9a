/*
 * Holds a WebSocket presence connection open for an ended Nuzlocke run, using a recovery
 * authorization. startBlocking connects through a Factory, sends one hello carrying a random nonce
 * once the socket is open, then waits until the server answers with a matching recovery_ready.
 * After that, a one-second heartbeat sends a presence frame and fails the lease if no roster
 * update has arrived for over 12 seconds. Every state change happens under the object's monitor.
 * Any failure stores one code, closes the socket, heartbeat and factory, and wakes the waiting
 * thread. Ownership is rechecked at each step through current, generation and the authorization's
 * validity against the login.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

final class NuzlockeRecoveryPresenceLease implements AutoCloseable {
    private final NuzlockeProtocol.RecoveryAuthorization authorization;
    private final AccountProtocol.Login login;
    private final long generation;
    private final ServiceNuzlockeClient.Current current;
    private final Factory factory;
    private final Clock clock;
    private final long timeoutMillis;
    /**
     * Fresh per lease; the server must echo it in recovery_ready, which ties the ack to this
     * connection's hello.
     */
    private final String nonce = UUID.randomUUID().toString().replace("-", "");

    private boolean started;
    private boolean opened;
    private boolean acknowledged;
    private boolean helloSent;
    private boolean closed;
    private String failure;
    /**
     * Monotonic millis of the last ack or peers message; the lease counts as ready only while this
     * is at most 12 seconds old.
     */
    private long rosterAt;
    private ScheduledExecutorService heartbeat;
    private Socket socket;

    NuzlockeRecoveryPresenceLease(
            NuzlockeProtocol.RecoveryAuthorization authorization,
            AccountProtocol.Login login,
            long generation,
            ServiceNuzlockeClient.Current current
    ) throws IOException {
        // Production wiring: a TLS OkHttp factory, a clock whose millis come from System.nanoTime
        // so roster age ignores wall-clock jumps, and the maximum 10-second start timeout.
        this(
                authorization,
                login,
                generation,
                current,
                new TLSFactory(),
                new Clock() {
                    @Override
                    public long millis() {
                        return System.nanoTime() / 1_000_000L;
                    }

                    @Override
                    public long seconds() {
                        return AccountTransport.now();
                    }
                },
                10_000L
        );
    }

    NuzlockeRecoveryPresenceLease(
            NuzlockeProtocol.RecoveryAuthorization authorization,
            AccountProtocol.Login login,
            long generation,
            ServiceNuzlockeClient.Current current,
            Factory factory,
            Clock clock,
            long timeoutMillis
    ) throws IOException {
        AccountProtocol.require(authorization != null && login != null
                && generation > 0 && current != null && factory != null
                && clock != null && timeoutMillis > 0
                && timeoutMillis <= 10_000L);
        this.authorization = authorization;
        this.login = login;
        this.generation = generation;
        this.current = current;
        this.factory = factory;
        this.clock = clock;
        this.timeoutMillis = timeoutMillis;
        // The lease owns the factory from here on, so a stale owner closes it before throwing
        // rather than leaking the client.
        if (!owned()) {
            factory.close();
            throw new Failure("staleOwner");
        }
    }

    /** Blocks until both the WebSocket and the recovery roster ack exist. */
    void startBlocking() throws IOException {
        try {
            // started is set under the lock so a second call fails instead of opening a second
            // socket.
            synchronized (this) {
                if (started || !owned()) {
                    throw new Failure("staleOwner");
                }
                started = true;
            }
            // connect runs outside the monitor, and the listener's callbacks take the monitor
            // themselves, so they can run on the socket's thread while this thread waits.
            Socket established = factory.connect(authorization, new Listener() {
                @Override
                public void opened() {
                    synchronized (NuzlockeRecoveryPresenceLease.this) {
                        if (!owned()) {
                            fail("staleOwner");
                            return;
                        }
                        opened = true;
                        sendHello();
                    }
                }

                @Override
                public void message(String text) {
                    receive(text);
                }

                @Override
                public void failed(String code) {
                    fail(code);
                }
            });
            synchronized (this) {
                if (!owned()) {
                    established.cancel();
                    throw new Failure("staleOwner");
                }
                socket = established;
                // opened may fire before socket is assigned, and sendHello then returns early
                // because socket is null. Calling it again here sends the hello once the socket
                // exists; helloSent prevents a second send.
                if (opened) {
                    sendHello();
                }
                // A daemon thread keeps the heartbeat from holding the process open.
                heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "Kolo recovery heartbeat");
                    thread.setDaemon(true);
                    return thread;
                });
                heartbeat.scheduleAtFixedRate(
                        this::tick, 1, 1, TimeUnit.SECONDS);
                long deadline = System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
                // wait releases the monitor so the callbacks can set acknowledged or failure. Each
                // wait lasts 1 to 50 ms: with 30 ms left it waits 30 ms, and with 0.4 ms left
                // toMillis gives 0, so Math.max makes it 1.
                while (!isReady()) {
                    if (failure != null) {
                        throw new Failure(failure);
                    }
                    if (!owned()) {
                        throw new Failure("staleOwner");
                    }
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        throw new Failure("timedOut");
                    }
                    try {
                        wait(Math.max(1, Math.min(
                                50L, TimeUnit.NANOSECONDS.toMillis(remaining))));
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        throw new Failure("cancelled");
                    }
                }
                check();
            }
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    synchronized boolean isReady() {
        return owned() && opened && acknowledged && failure == null
                && clock.millis() - rosterAt <= 12_000L;
    }

    /**
     * A stored failure code is reported first. Then loss of ownership, which also closes the
     * lease, and last a missing or stale roster, as connectionUnavailable.
     */
    synchronized void check() throws IOException {
        if (failure != null) {
            throw new Failure(failure);
        }
        if (!owned()) {
            close();
            throw new Failure("staleOwner");
        }
        if (!isReady()) {
            throw new Failure("connectionUnavailable");
        }
    }

    private boolean owned() {
        return !closed && current.current(authorization.profile.id, generation)
                && authorization.valid(login, clock.seconds());
    }

    /**
     * The hello goes out at most once, and only when the lease is still owned, the socket is open
     * and assigned, and it has not been sent before. A send failure turns into a lease failure.
     */
    private synchronized void sendHello() {
        if (!owned() || !opened || socket == null || helloSent) {
            return;
        }
        helloSent = true;
        try {
            send(AccountProtocol.map(
                    "t", "hi",
                    "id", authorization.profile.id,
                    "rom", authorization.profile.rom,
                    "recovery_nonce", nonce));
        } catch (IOException ignored) {
            fail("connectionUnavailable");
        }
    }

    private synchronized void receive(String text) {
        // Messages that arrive before the hello is sent are ignored rather than treated as errors.
        if (!owned() || !opened || !helloSent) {
            return;
        }
        try {
            Map<String, Object> value = AccountJson.object(AccountJson.parse(
                    text.getBytes(StandardCharsets.UTF_8),
                    PresenceProtocol.MAX_INCOMING, 4096));
            // The ack must have exactly the keys t, id, rom and nonce, and echo this profile's id
            // and ROM and this lease's nonce. Any extra key or mismatch fails the lease.
            if ("recovery_ready".equals(value.get("t"))) {
                if (!value.keySet().equals(new HashSet<>(Arrays.asList(
                        "t", "id", "rom", "nonce")))
                        || !authorization.profile.id.equals(value.get("id"))
                        || !authorization.profile.rom.equals(value.get("rom"))
                        || !nonce.equals(value.get("nonce"))) {
                    fail("invalidHandshake");
                    return;
                }
                acknowledged = true;
                rosterAt = clock.millis();
                // Wakes startBlocking so it can see the lease is now ready.
                notifyAll();
            } else if (acknowledged && "peers".equals(value.get("t"))
                    && value.get("peers") instanceof List
                    && ((List<?>) value.get("peers")).size() <= 255) {
                rosterAt = clock.millis();
            }
        } catch (IOException | RuntimeException ignored) {
            fail("invalidHandshake");
        }
    }

    /**
     * Runs once a second on the heartbeat thread. Before the hello nothing is sent, and the
     * 12-second roster check applies only after the ack.
     */
    synchronized void tick() {
        if (!owned()) {
            fail("staleOwner");
            return;
        }
        if (!opened || !helloSent) {
            return;
        }
        if (acknowledged && clock.millis() - rosterAt > 12_000L) {
            fail("timedOut");
            return;
        }
        try {
            // Sends a p frame for this profile with fixed g, m, x, y, f and o values.
            send(AccountProtocol.map(
                    "t", "p",
                    "id", authorization.profile.id,
                    "rom", authorization.profile.rom,
                    "g", -1,
                    "m", -1,
                    "x", 0,
                    "y", 0,
                    "f", 1,
                    "o", false));
        } catch (IOException ignored) {
            fail("connectionUnavailable");
        }
    }

    /**
     * Encoded frames above 4096 bytes are rejected. A missing socket, or a send the socket
     * refuses, is reported as connectionUnavailable.
     */
    private void send(Map<String, Object> value) throws IOException {
        byte[] encoded = AccountJson.encode(value);
        AccountProtocol.require(encoded.length <= 4096);
        if (socket == null || !socket.send(
                new String(encoded, StandardCharsets.UTF_8))) {
            throw new Failure("connectionUnavailable");
        }
    }

    /**
     * Only the first code is kept: close sets closed, so later calls return at once.
     */
    private synchronized void fail(String code) {
        if (closed) {
            return;
        }
        failure = code;
        close();
        notifyAll();
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        opened = false;
        acknowledged = false;
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        factory.close();
        notifyAll();
    }

    /**
     * The code field carries the short reason, such as staleOwner or timedOut, without parsing the
     * message.
     */
    static final class Failure extends IOException {
        final String code;

        Failure(String value) {
            super("Recovery connection: " + value);
            code = value;
        }
    }

    /**
     * millis is used only for intervals such as roster age, and seconds is compared with the
     * authorization and login expiry times.
     */
    interface Clock {
        long millis();

        long seconds();
    }

    /**
     * Connects a socket for an authorization and reports events to the listener; close releases
     * whatever the factory holds.
     */
    interface Factory extends AutoCloseable {
        Socket connect(
                NuzlockeProtocol.RecoveryAuthorization authorization,
                Listener listener
        ) throws IOException;

        @Override
        void close();
    }

    interface Socket {
        void cancel();

        boolean send(String message);
    }

    interface Listener {
        void opened();

        void message(String text);

        void failed(String code);
    }

    private static final class TLSFactory implements Factory {
        /**
         * Redirects and retries are disabled and the read timeout is 0, so an idle long-lived
         * socket is not dropped. Pings every 5 seconds keep the link checked instead.
         */
        private final OkHttpClient client = LocalServerOkHttp.pin(new OkHttpClient.Builder())
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(5, TimeUnit.SECONDS)
                .build();

        @Override
        public Socket connect(
                NuzlockeProtocol.RecoveryAuthorization authorization,
                Listener listener
        ) {
            Request request = new Request.Builder()
                    .url(KoloEndpoints.presence())
                    .header(
                            "Authorization",
                            "Bearer " + authorization.recoveryBearer())
                    .header(
                            "Sec-WebSocket-Protocol",
                            "ghostworld.presence.v2")
                    .header("Cache-Control", "no-store")
                    .build();
            WebSocket connection = client.newWebSocket(
                    request,
                    new WebSocketListener() {
                        @Override
                        public void onOpen(
                                WebSocket socket,
                                Response response
                        ) {
                            // The upgrade must return 101 with exactly one subprotocol header
                            // equal to the requested one; anything else cancels the socket.
                            if (response.code() != 101
                                    || response.headers(
                                    "Sec-WebSocket-Protocol").size() != 1
                                    || !"ghostworld.presence.v2"
                                    .equals(response.header(
                                            "Sec-WebSocket-Protocol"))) {
                                socket.cancel();
                                listener.failed("invalidHandshake");
                                return;
                            }
                            listener.opened();
                        }

                        @Override
                        public void onMessage(WebSocket socket, String text) {
                            // The character-length test is a cheap first reject, since the UTF-8
                            // byte count is never below the char count. The byte test then applies
                            // the exact limit.
                            if (text.length() > PresenceProtocol.MAX_INCOMING
                                    || text.getBytes(
                                    StandardCharsets.UTF_8).length
                                    > PresenceProtocol.MAX_INCOMING) {
                                socket.cancel();
                                listener.failed("invalidHandshake");
                                return;
                            }
                            listener.message(text);
                        }

                        @Override
                        public void onMessage(
                                WebSocket socket,
                                ByteString bytes
                        ) {
                            // This protocol uses text frames only, so any binary frame ends the
                            // connection.
                            socket.cancel();
                            listener.failed("invalidHandshake");
                        }

                        @Override
                        public void onClosing(
                                WebSocket socket,
                                int code,
                                String reason
                        ) {
                            // Echoes the server's close code. 1005 means no status code and may
                            // not be sent in a close frame, so 1000 is sent instead. 4401 and 4001
                            // map to credentialRejected and replaced.
                            socket.close(code == 1005 ? 1000 : code, null);
                            listener.failed(code == 4401
                                    ? "credentialRejected"
                                    : code == 4001
                                    ? "replaced" : "connectionUnavailable");
                        }

                        @Override
                        public void onFailure(
                                WebSocket socket,
                                Throwable error,
                                Response response
                        ) {
                            // Only an HTTP 401 on the failed upgrade maps to credentialRejected;
                            // every other failure is connectionUnavailable.
                            listener.failed(response != null
                                    && response.code() == 401
                                    ? "credentialRejected"
                                    : "connectionUnavailable");
                        }
                    });
            return new Socket() {
                @Override
                public boolean send(String message) {
                    // OkHttp's queueSize counts queued bytes, so sends are refused once more than
                    // 8192 bytes are waiting.
                    return connection.queueSize() <= 8_192L
                            && connection.send(message);
                }

                @Override
                public void cancel() {
                    connection.cancel();
                }
            };
        }

        @Override
        public void close() {
            // Cancels running calls, drops pooled connections and stops the dispatcher threads,
            // since this client serves only one lease.
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
            client.dispatcher().executorService().shutdown();
        }
    }
}
