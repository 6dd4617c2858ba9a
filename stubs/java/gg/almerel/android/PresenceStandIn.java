package gg.almerel.android;

/*
 * Stand-in for the game server's presence service: the WebSocket at KoloEndpoints.presence()
 * (wss://service.example/app/v2/presence), which is not part of this project and is not rebuilt.
 * ServerStandIn hands it an upgrade request on its one TLS listener. It accepts a live join token
 * (401 otherwise) and the subprotocol ghostworld.presence.v2, keeps each connection's `hi` and
 * latest `p` frame, answers pings, and pushes every connection a `peers` roster of the other
 * characters online in real time, four times a second, so the client's 12-second roster age
 * holds even while Robolectric's clock runs several times faster than real time. A second connection of the same
 * character closes the first with 4001 (duplicate owner). Characters the stand-in holds as
 * present in the world (ServerStandIn.putPresent) are in every roster (see putPresent). After
 * `hi` it offers Local and Global chat, relays chat lines (see chat) and sends announcements and
 * maintenance notices to every client.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class PresenceStandIn {
    static final String SUBPROTOCOL = "ghostworld.presence.v2";

    private final class Connection {
        final Socket socket;
        final String profile;
        volatile Map<String, Object> hello, position;
        long chatAt;
        Connection(Socket socket, String profile) { this.socket = socket; this.profile = profile; }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) out.write(payload.length);
            else if (payload.length < 65536) out.write(new byte[] {126, (byte) (payload.length >> 8), (byte) payload.length});
            else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >>> (8 * i))); }
            out.write(payload);
            out.flush();
        }

        void close(int code) {
            try { send(8, new byte[] {(byte) (code >> 8), (byte) code}); } catch (IOException ignored) { }
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private final ServerStandIn server;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** Characters held as present in the world (putPresent), as their roster entries. */
    private final List<Map<String, Object>> present = new CopyOnWriteArrayList<>();
    private final AtomicLong rows = new AtomicLong();
    /** The chat channels offered to clients that connect from now on. */
    private volatile boolean local = true, global = true;
    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "presence-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    PresenceStandIn(ServerStandIn server) {
        this.server = server;
        pusher.scheduleAtFixedRate(() -> { for (Connection c : connections) roster(c); }, 250, 250, TimeUnit.MILLISECONDS);
    }

    void stop() {
        pusher.shutdownNow();
        for (Connection c : connections) c.close(1001);
    }

    /** The character's connection drops, as when the network goes away (close 1001). */
    void drop(String profile) {
        for (Connection c : connections) if (c.profile.equals(profile)) { connections.remove(c); c.close(1001); }
    }

    /** Offers chat to the character's connections: Local and Global, neither while it is muted. */
    void offerChat(String profile) {
        boolean open = !server.muted(profile);
        broadcast(rom -> ServerStandIn.Json.encode(ServerStandIn.map("t", "chat_capabilities", "v", 1, "local", local && open,
                "global", global && open, "max_length", ChatProtocol.MAX_TEXT, "local_hops", 0)), profile);
    }

    /** Sends every character online (or the ones named) the text frame made for its rom. */
    void broadcast(java.util.function.Function<String, String> frame, String... profiles) {
        for (Connection c : connections) {
            Map<String, Object> hello = c.hello;
            if (hello == null || profiles.length > 0 && !List.of(profiles).contains(c.profile)) continue;
            try {
                c.send(1, frame.apply(String.valueOf(hello.get("rom"))).getBytes(StandardCharsets.UTF_8));
            } catch (IOException gone) {
                // The reader's end of this connection removes it.
            }
        }
    }

    /** Serves one upgrade request on its connection until either side closes it. */
    void serve(Socket socket, String path, Map<String, String> headers, String bearer) throws IOException {
        OutputStream out = socket.getOutputStream();
        String key = headers.get("sec-websocket-key");
        String profile;
        try {
            profile = server.playing(bearer).id;
        } catch (ServerStandIn.Refusal refused) {
            profile = null;
        }
        String protocols = headers.getOrDefault("sec-websocket-protocol", "");
        int status = profile == null ? 401 : !path.equals(java.net.URI.create(KoloEndpoints.presence()).getPath())
                ? 404 : key == null || !List.of(protocols.split("\\s*,\\s*")).contains(SUBPROTOCOL) ? 400 : 101;
        if (status != 101) {
            out.write(("HTTP/1.1 " + status + " Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: " + SUBPROTOCOL + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        socket.setSoTimeout(0);
        Connection connection = new Connection(socket, profile);
        for (Connection other : connections)
            if (other.profile.equals(profile)) { connections.remove(other); other.close(4001); }
        connections.add(connection);
        try {
            read(connection);
        } finally {
            connections.remove(connection);
        }
    }

    private void read(Connection connection) throws IOException {
        InputStream in = connection.socket.getInputStream();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = in.read(), second = in.read();
            if (first < 0 || second < 0) return;
            long length = second & 0x7f;
            if (length >= 126) {
                int bytes = length == 126 ? 2 : 8;
                length = 0;
                for (int i = 0; i < bytes; i++) length = length << 8 | in.read();
            }
            if (length > PresenceProtocol.MAX_INCOMING) { connection.close(1009); return; }
            byte[] mask = (second & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
            byte[] payload = in.readNBytes((int) length);
            if (payload.length != length) return;
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            int opcode = first & 0x0f;
            if (opcode == 8) { connection.close(payload.length >= 2 ? (payload[0] & 0xff) << 8 | payload[1] & 0xff : 1000); return; }
            if (opcode == 9) { connection.send(10, payload); continue; }
            if (opcode == 10) continue;
            message.write(payload);
            if ((first & 0x80) == 0) continue;
            String text = message.toString(StandardCharsets.UTF_8);
            message.reset();
            frame(connection, text);
        }
    }

    /** The client's frames: `hi` once, then `p` with its position; `bye` leaves. */
    private void frame(Connection connection, String text) {
        Map<String, Object> frame;
        try {
            frame = ServerStandIn.Json.object(ServerStandIn.Json.parse(text));
        } catch (IOException malformed) {
            return;
        }
        Object kind = frame.get("t");
        if ("chat".equals(kind) && connection.hello != null) chat(connection, frame);
        if (!connection.profile.equals(frame.get("id"))) return;
        if ("hi".equals(kind)) {
            connection.hello = frame;
            roster(connection);
            offerChat(connection.profile);
        } else if ("p".equals(kind)) {
            connection.position = frame;
        } else if ("bye".equals(kind)) {
            connection.hello = null;
        }
    }

    /**
     * The character is present in the world: every roster lists it on map 0.0, where the native
     * stand-in's player stands (x 10, y 10, facing down), facing up, the newest first. The newest
     * stands on the tile in front of the player (x 10, y 11), the one the player's A faces; the
     * older ones fill that row outwards (x 11, 9, 12, 8, 13, 7), then the rows below. Returns its
     * tile {x, y}.
     */
    int[] putPresent(ServerStandIn.Character c) {
        present.add(0, ServerStandIn.map("id", c.id, "name", c.username, "rom", c.region.rom, "nuzlocke", c.nuzlocke,
                "g", 0, "m", 0, "f", 2, "o", true));
        return tile(0);
    }

    /** The tile of the present character at this place in the rosters. */
    private static int[] tile(int slot) {
        int column = slot % 7;
        return new int[] {10 + (column + 1) / 2 * (column % 2 == 1 ? 1 : -1), 11 + slot / 7};
    }

    /** The chat channels offered to clients that connect from now on. */
    void channels(boolean local, boolean global) { this.local = local; this.global = global; }

    /** The latest `p` frame of the character's connection; null when it is not connected. */
    Map<String, Object> position(String profile) {
        for (Connection c : connections) if (c.profile.equals(profile)) return c.position;
        return null;
    }

    /**
     * A chat line from the client: refused with the client's own codes (a bad text, an unknown
     * channel, a local line with no place on a map, more than one a second), else sent to every
     * client in its scope (global: all; local: the same game and map) and echoed to the sender
     * with its nonce.
     */
    private void chat(Connection connection, Map<String, Object> frame) {
        Object nonce = frame.get("nonce"), channel = frame.get("channel");
        if (!(nonce instanceof String) || !((String) nonce).matches("[A-Za-z0-9_.-]{1,64}")) return;
        Map<String, Object> at = connection.position, hello = connection.hello;
        boolean placed = at != null && Boolean.TRUE.equals(at.get("o"));
        long now = System.currentTimeMillis();
        String code = null;
        try {
            ChatProtocol.checkedText(frame.get("text") instanceof String text ? text : null);
        } catch (IOException invalid) {
            code = "invalid_message";
        }
        if (code == null && !("local".equals(channel) && local || "global".equals(channel) && global))
            code = "channel_unavailable";
        else if (code == null && "local".equals(channel) && !placed) code = "not_ready";
        else if (code == null && now - connection.chatAt < 1_000) code = "rate_limited";
        if (code != null) {
            send(connection, ServerStandIn.map("t", "chat_error", "v", 1, "code", code, "nonce", nonce));
            return;
        }
        connection.chatAt = now;
        Map<String, Object> row = ServerStandIn.map("t", "chat", "v", 1, "id", "chat-" + rows.incrementAndGet(),
                "player", connection.profile, "name", hello.get("name"), "text", frame.get("text"),
                "rom", hello.get("rom"), "channel", channel, "sent_at", now / 1_000,
                "g", placed ? at.get("g") : -1, "m", placed ? at.get("m") : -1, "nonce", nonce);
        for (Connection other : connections) {
            Map<String, Object> there = other.position, them = other.hello;
            boolean near = placed && them != null && there != null && hello.get("rom").equals(them.get("rom"))
                    && Boolean.TRUE.equals(there.get("o")) && there.get("g").equals(at.get("g"))
                    && there.get("m").equals(at.get("m"));
            if (other == connection || them != null && ("global".equals(channel) || near)) send(other, row);
        }
    }

    /** A server announcement: a system row on the global channel to every connected client. */
    void announce(String text, long shutdownAt) {
        long id = rows.incrementAndGet();
        for (Connection c : connections) {
            Map<String, Object> hello = c.hello;
            if (hello == null) continue;
            Map<String, Object> row = ServerStandIn.map("t", "chat", "v", 1, "id", "system-" + id, "player", "kolo",
                    "name", "Kolo", "text", text, "rom", hello.get("rom"), "channel", "global",
                    "sent_at", System.currentTimeMillis() / 1_000, "g", -1, "m", -1, "system", "announcement-" + id);
            if (shutdownAt > 0) row.put("shutdown_at", shutdownAt);
            send(c, row);
        }
    }

    /** Maintenance: each client is told when to come back, and its socket is closed with 1012. */
    void maintenance(int retryAfter) {
        for (Connection c : connections) {
            send(c, ServerStandIn.map("t", "maintenance", "v", 1, "retry_after", retryAfter));
            connections.remove(c);
            c.close(1012);
        }
    }

    private void send(Connection connection, Map<String, Object> frame) {
        try {
            connection.send(1, ServerStandIn.Json.encode(frame).getBytes(StandardCharsets.UTF_8));
        } catch (IOException gone) {
            connections.remove(connection);
            try { connection.socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Sends the connection the other characters online, each at its latest reported position. */
    private void roster(Connection connection) {
        if (connection.hello == null) return;
        List<Object> peers = new ArrayList<>();
        for (Connection other : connections) {
            Map<String, Object> at = other.position, hello = other.hello;
            if (other == connection || hello == null || at == null) continue;
            Map<String, Object> peer = ServerStandIn.map("id", other.profile, "name", hello.get("name"), "rom", hello.get("rom"));
            for (String key : new String[] {"g", "m", "x", "y", "f", "o"}) peer.put(key, at.get(key));
            peers.add(peer);
        }
        List<Map<String, Object>> held = List.copyOf(present);
        for (int slot = 0; slot < held.size(); slot++) {
            if (held.get(slot).get("id").equals(connection.profile)) continue;
            Map<String, Object> peer = server.withParty(held.get(slot));
            int[] tile = tile(slot);
            peer.put("x", tile[0]);
            peer.put("y", tile[1]);
            peers.add(peer);
        }
        try {
            connection.send(1, ServerStandIn.Json.encode(ServerStandIn.map("t", "peers", "peers", peers))
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException gone) {
            connections.remove(connection);
            try { connection.socket.close(); } catch (IOException ignored) { }
        }
    }
}
