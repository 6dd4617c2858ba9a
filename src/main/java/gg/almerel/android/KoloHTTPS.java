/*
 * Sends one JSON POST over HTTPS to a fixed set of game-server endpoints and returns the status,
 * an auth-rejection flag and a size-bounded response body. post checks the endpoint, body size and
 * the caller's response cap against responseMaximum. It then sets up a connection that follows no
 * redirects and uses no caches, arms a 30-second deadline on the shared scheduler, and makes the
 * ticket's cancellation disconnect it. Reply headers are read through oneHeader, and the body is
 * read under a running size cap. Once the request is under way, the request body array is zeroed
 * whatever the outcome. Failures surface as AccountTransport.Failure with reasons such as
 * invalid_response, timed_out and cancelled.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class KoloHTTPS {
    static final class Reply {
        final int status;
        final boolean rejected;
        final byte[] body;
        final String refusal;

        Reply(int status, boolean rejected, byte[] body) {
            this(status, rejected, body, null);
        }

        Reply(int status, boolean rejected, byte[] body, String refusal) {
            this.status = status;
            this.rejected = rejected;
            this.body = body;
            // Keeps the refusal only if, after trimming, it is 1 to 200 printable ASCII characters
            // (space through tilde); for example "  busy  " becomes "busy", while a 250-character
            // or empty string becomes null.
            this.refusal = refusal != null && refusal.trim().matches("[ -~]{1,200}") ? refusal.trim() : null;
        }
    }

    /**
     * One scheduler per instance serves the deadlines of all its posts; the daemon thread keeps a
     * pending deadline from holding the process open.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "kolo-https-deadline");
        t.setDaemon(true);
        return t;
    });
    /** Returns the protocol response ceiling for this exact post. */
    static int responseMaximum(String endpoint, byte[] body) throws IOException {
        // A ferry body of at most 16384 bytes whose restored action is "quote" gets 524288; a body
        // that fails to restore falls through to the default 180224, since ferry is not
        // region-ferry.
        if (endpoint.equals("https://game.example/kolo/v2/ferry") && body.length <= 16384) {
            try {
                if (FerryDepartureProtocol.Request.restore(body).action.equals("quote"))
                    return 524288;
            } catch (IOException ignored) { }
        }
        if (endpoint.equals("https://game.example/kolo/v2/region-ferry"))
            return 262144;
        return 180224;
    }

    static boolean allowedEndpoint(String endpoint) {
        // Exact string comparison, so a trailing slash or different letter case does not match.
        return endpoint.equals("https://game.example/kolo/v3/battle")
                || endpoint.equals("https://game.example/kolo/v3/account")
                || endpoint.equals("https://game.example/kolo/v3/admin")
                || endpoint.equals("https://game.example/kolo/v2/save")
                || endpoint.equals("https://game.example/kolo/v2/ferry")
                || endpoint.equals("https://game.example/kolo/v2/regional-manifest")
                || endpoint.equals("https://game.example/kolo/v3/nuzlocke")
                || endpoint.equals("https://game.example/kolo/v3/rankings")
                || endpoint.equals("https://game.example/kolo/v2/region-ferry");
    }

    Reply post(String endpoint, byte[] body, String bearer, AccountRequestGate.Ticket ticket,
               int maximumResponseBytes) throws IOException {
        try {
            // Bodies may reach 180224 bytes for save, ferry and region-ferry and 8192 for the
            // rest, so a 10000-byte account body fails here; the caller's cap must also lie
            // between 1 and this body's responseMaximum.
            AccountProtocol.require(allowedEndpoint(endpoint) && maximumResponseBytes > 0
                    && maximumResponseBytes <= responseMaximum(endpoint, body)
                    && body.length <= (
                            endpoint.equals("https://game.example/kolo/v2/save")
                                    || endpoint.equals("https://game.example/kolo/v2/ferry")
                                    || endpoint.equals("https://game.example/kolo/v2/region-ferry")
                                    ? 180224 : 8192));
        // Checked before any connection is opened, so a request cancelled in advance costs no
        // network work.
        if (ticket.isCancelled()) throw new AccountTransport.Failure("cancelled");
        // The resolved URL is kept so the reply's URL can be compared with it after the response
        // arrives.
        String actualEndpoint = KoloEndpoints.https(endpoint);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(actualEndpoint).openConnection();
        LocalServerOverride.apply(connection);
        // Redirects are not followed, so a 3xx status reaches the check below and is rejected
        // rather than silently retargeted.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Asking for identity encoding lets Content-Length be compared with the raw byte count;
        // any other Content-Encoding is rejected later.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-store");
        // Streams exactly body.length bytes without buffering the whole request, which suits the
        // Content-Length already known.
        connection.setFixedLengthStreamingMode(body.length);
        if (endpoint.equals("https://game.example/kolo/v3/account")) {
            connection.setRequestProperty(
                    "X-Kolo-Regions",
                    "replacement-v1");
        }
        if (bearer != null) {
            // The bearer token is validated before it is placed into the Authorization header.
            AccountProtocol.require(AccountProtocol.bearer(bearer));
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }

        AtomicBoolean timeout = new AtomicBoolean();
        // The 30-second deadline covers the whole exchange on top of the 15-second connect and
        // read timeouts; disconnecting unblocks a stalled read, and the flag lets the catch below
        // report timed_out instead of a plain I/O error.
        ScheduledFuture<?> timer = deadlines.schedule(() -> {
            timeout.set(true);
            connection.disconnect();
        }, 30L, TimeUnit.SECONDS);
        // A cancel from the ticket disconnects the connection, unblocking any pending read or
        // write.
        ticket.cancellation(connection::disconnect);
        try {
            // Checked again after the hook is registered, so a cancel that arrived between the
            // first check and the registration is still honoured.
            if (ticket.isCancelled()) throw new AccountTransport.Failure("cancelled");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // The body is zeroed as soon as it is sent; the caller's array does not keep its
            // contents after this call.
            Arrays.fill(body, (byte) 0);
            int status = connection.getResponseCode();
            if (!connection.getURL().toString().equals(actualEndpoint)
                    || status >= 300 && status < 400) {
                throw new AccountTransport.Failure("invalid_response");
            }
            // oneHeader returns null for an absent header and fails if a header appears more than
            // once.
            String type = oneHeader(connection, "Content-Type", false);
            String encoding = oneHeader(connection, "Content-Encoding", false);
            String length = oneHeader(connection, "Content-Length", false);
            /* Error replies declared empty must really be empty and yield an empty body. */
            if (!endpoint.equals("https://game.example/kolo/v3/account") && status >= 400 && status <= 599
                    && "0".equals(length)) {
                if (type != null && !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")
                        || encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new AccountTransport.Failure("invalid_response");
                }
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    try (InputStream closed = errorStream) {
                        // A single byte on an error stream declared as zero length counts as a
                        // malformed reply.
                        if (closed.read() != -1) throw new AccountTransport.Failure("invalid_response");
                    }
                }
                if (timeout.get() || ticket.isCancelled()) {
                    throw new AccountTransport.Failure(timeout.get() ? "timed_out" : "cancelled");
                }
                // The rejection flag is set only when X-Ghostworld-Auth is exactly "rejected".
                return new Reply(status,
                        "rejected".equals(oneHeader(connection, "X-Ghostworld-Auth", false)), new byte[0]);
            }
            // Parameters after the first semicolon are ignored, so "application/json;
            // charset=utf-8" passes.
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")
                    || encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new AccountTransport.Failure("invalid_response");
            }
            int expected = -1;
            if (length != null) {
                // Up to ten digits always fit in a long; a zero length is rejected here because
                // only the error branch above accepts an empty reply, so a 200 with Content-Length
                // 0 fails.
                if (!length.matches("[0-9]{1,10}")) {
                    throw new AccountTransport.Failure("invalid_response");
                }
                try {
                    long decoded = Long.parseLong(length);
                    if (decoded <= 0 || decoded > maximumResponseBytes) {
                        throw new AccountTransport.Failure("invalid_response");
                    }
                    // The cast cannot lose bits because the value was just bounded by the int cap.
                    expected = (int) decoded;
                } catch (NumberFormatException invalid) {
                    throw new AccountTransport.Failure("invalid_response");
                }
            }
            // For 4xx and 5xx statuses the error stream is read, so error bodies reach the caller
            // along with their status.
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (source == null) throw new AccountTransport.Failure("invalid_response");
            byte[] response;
            try (InputStream in = source;
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1;) {
                    // The deadline flag is checked between reads, so a deadline that fires
                    // mid-body stops the loop as soon as the pending read returns.
                    if (timeout.get()) throw new AccountTransport.Failure("timed_out");
                    // Written as a subtraction to avoid int overflow: with a 180224 cap, 178176
                    // bytes already read and 4096 more, 178176 > 176128 rejects a total of 182272.
                    if (out.size() > maximumResponseBytes - count) {
                        throw new AccountTransport.Failure("invalid_response");
                    }
                    out.write(buffer, 0, count);
                }
                response = out.toByteArray();
            }
            // A reply that completed while the deadline or a cancel fired is wiped and discarded
            // rather than returned.
            if (timeout.get() || ticket.isCancelled()) {
                Arrays.fill(response, (byte) 0);
                throw new AccountTransport.Failure(timeout.get() ? "timed_out" : "cancelled");
            }
            // Without a Content-Length, expected stays -1 and any length within the cap is
            // accepted.
            if (expected >= 0 && expected != response.length) {
                Arrays.fill(response, (byte) 0);
                throw new AccountTransport.Failure("invalid_response");
            }
            return new Reply(status,
                    "rejected".equals(oneHeader(connection, "X-Ghostworld-Auth", false)), response);
        } catch (SocketTimeoutException timedOut) {
            // Raised by the 15-second connect or read timeouts, as opposed to the 30-second
            // deadline.
            throw new AccountTransport.Failure("timed_out");
        } catch (IOException error) {
            // A disconnect from the deadline or a cancel unblocks a pending call with a plain I/O
            // error, reported here as the cause that triggered it.
            if (timeout.get() || ticket.isCancelled()) {
                throw new AccountTransport.Failure(timeout.get() ? "timed_out" : "cancelled");
            }
            throw error;
        } finally {
            // Zeroing again here covers exits before the write finished; cancel(false) stops a
            // deadline that has not yet fired without interrupting one already running.
            Arrays.fill(body, (byte) 0);
            timer.cancel(false);
            connection.disconnect();
        }
        } catch (Throwable thrown) {
            // Every exception, including those from the checks before the connection opens, leaves
            // through unchecked with its original type.
            throw unchecked(thrown);
        }
    }

    /**
     * Scans all header fields case-insensitively, skipping the null key that holds the status
     * line; values under differently cased keys are counted together, and the last one seen is
     * returned.
     */
    private static String oneHeader(HttpsURLConnection connection, String name, boolean required) throws IOException {
        String found = null;
        int count = 0;
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                for (String value : entry.getValue()) {
                    found = value;
                    count++;
                }
            }
        }
        if (count > 1 || required && count != 1) throw new AccountTransport.Failure("invalid_response");
        return found;
    }

    /** Rethrows any throwable without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException unchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
