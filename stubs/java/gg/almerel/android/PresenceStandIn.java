package gg.almerel.android;

/*
 * Stand-in for the game server's presence service: the WebSocket at KoloEndpoints.presence()
 * (wss://service.example/app/v2/presence), which is not part of this project and is not rebuilt.
 * ServerStandIn hands it an upgrade request on its one TLS listener. It accepts a live join token
 * (401 otherwise) and the subprotocol ghostworld.presence.v2, keeps each connection's `hi` and
 * latest `p` frame, answers pings, and pushes every connection a `peers` roster of the other
 * characters online in real time, once a second, so the client's 12-second roster age holds even
 * while Robolectric's clock runs faster than real time. A second connection of the same
 * character closes the first with 4001 (duplicate owner).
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

final class PresenceStandIn {
    static final String SUBPROTOCOL = "ghostworld.presence.v2";

    private final class Connection {
        final Socket socket;
        final String profile;
        volatile Map<String, Object> hello, position;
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
    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "presence-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    PresenceStandIn(ServerStandIn server) {
        this.server = server;
        pusher.scheduleAtFixedRate(() -> { for (Connection c : connections) roster(c); }, 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        pusher.shutdownNow();
        for (Connection c : connections) c.close(1001);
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
        if (!connection.profile.equals(frame.get("id"))) return;
        if ("hi".equals(kind)) {
            connection.hello = frame;
            roster(connection);
        } else if ("p".equals(kind)) {
            connection.position = frame;
        } else if ("bye".equals(kind)) {
            connection.hello = null;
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
        try {
            connection.send(1, ServerStandIn.Json.encode(ServerStandIn.map("t", "peers", "peers", peers))
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException gone) {
            connections.remove(connection);
            try { connection.socket.close(); } catch (IOException ignored) { }
        }
    }
}
