/*
 * Posts one request body over HTTPS with a bearer token and returns the status and reply bytes.
 * post checks its input and the URL, sets up a connection that follows no redirects and uses no
 * caches, writes the body, then checks the final URL, status and headers before reading the reply
 * under a size cap. A 30 second timer on a shared daemon scheduler and the ticket's cancellation
 * hook can each disconnect the connection mid-call. post then reports that as connectionFailed or
 * cancelled, not as a plain I/O error. Once the timer is armed, the finally block wipes the
 * request body and disconnects the connection.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS transport for Nuzlocke requests.
 *
 * <p>Redirects, compressed or non-JSON replies and replies larger than {@link #MAX_REPLY} are
 * rejected; an overall deadline disconnects a request that runs too long.</p>
 */
final class NuzlockeHTTPS {
    /**
     * Passed through KoloEndpoints.https before use; the result is later compared with the
     * connection's final URL.
     */
    static final String ENDPOINT = "https://game.example/kolo/v3/nuzlocke";
    static final int MAX_REQUEST = 8_192;
    /**
     * 32 MiB cap on a reply; NuzlockeCommandRunner applies the same cap to pump messages.
     */
    static final int MAX_REPLY = 33_554_432;

    /**
     * All calls share one daemon thread for deadline tasks, so pending timers don't keep the
     * process alive.
     */
    private static final java.util.concurrent.ScheduledExecutorService DEADLINES =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "kolo-rules-http-deadline");
                thread.setDaemon(true);
                return thread;
            });

    KoloHTTPS.Reply post(byte[] body, String bearer, AccountRequestGate.Ticket ticket) throws IOException {
        AccountProtocol.require(body != null && body.length > 0 && body.length <= MAX_REQUEST
                && AccountProtocol.bearer(bearer));
        if (ticket.isCancelled()) throw new ServiceNuzlockeClient.Failure("cancelled");
        final String endpoint = KoloEndpoints.https(ENDPOINT);
        final URL url = new URL(endpoint);
        // Only an https URL with no user info, query or fragment is accepted.
        AccountProtocol.require(url.getProtocol().equals("https") && url.getUserInfo() == null
                && url.getRef() == null && url.getQuery() == null);
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        LocalServerOverride.apply(connection);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Asking for identity matches the later check that rejects any other Content-Encoding.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-store");
        // A fixed length sends the body with a Content-Length header instead of chunking it.
        connection.setFixedLengthStreamingMode(body.length);
        final java.util.concurrent.atomic.AtomicBoolean deadline =
                new java.util.concurrent.atomic.AtomicBoolean();
        // The task sets the flag before disconnecting, so the I/O error the disconnect causes can
        // be reported as connectionFailed.
        final java.util.concurrent.ScheduledFuture<?> timer = DEADLINES.schedule(() -> {
            deadline.set(true);
            connection.disconnect();
        }, 30L, java.util.concurrent.TimeUnit.SECONDS);
        // A cancelled ticket unblocks a waiting call the same way, by disconnecting.
        ticket.cancellation(connection::disconnect);
        try {
            // Checked again after the hook is registered, in case the ticket was cancelled in
            // between.
            if (ticket.isCancelled()) throw new ServiceNuzlockeClient.Failure("cancelled");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // A changed final URL or any 3xx status counts as a redirect and is rejected.
            if (!endpoint.equals(connection.getURL().toString()) || status >= 300 && status < 400) {
                throw new ServiceNuzlockeClient.Failure("invalidResponse");
            }
            String contentType = header(connection, "Content-Type");
            String contentEncoding = header(connection, "Content-Encoding");
            String rawLength = header(connection, "Content-Length");
            // A missing Content-Type passes here, and parameters after a semicolon are ignored, so
            // "application/json; charset=utf-8" is accepted.
            if (!(contentType == null || contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
                    || !(contentEncoding == null || contentEncoding.equalsIgnoreCase("identity"))) {
                throw new ServiceNuzlockeClient.Failure("invalidResponse");
            }
            int expected = -1;
            if (rawLength != null) {
                // Ten digits at most always fit a long; a value above MAX_REPLY, such as
                // 4294967296, is routed through NumberFormatException to the same invalidResponse.
                if (!rawLength.matches("[0-9]{1,10}")) throw new ServiceNuzlockeClient.Failure("invalidResponse");
                try {
                    long length = Long.parseLong(rawLength);
                    if (length > MAX_REPLY) throw new NumberFormatException();
                    expected = (int) length;
                } catch (NumberFormatException cause) {
                    throw new ServiceNuzlockeClient.Failure("invalidResponse");
                }
            }
            // A 200 reply must name its content type and must not declare an empty body; other
            // statuses may be empty.
            if (status == 200 && (contentType == null || expected == 0)) {
                throw new ServiceNuzlockeClient.Failure("invalidResponse");
            }
            byte[] reply;
            // Statuses of 400 and above are read from the error stream, so their body still
            // reaches the caller.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) {
                    // A missing stream is allowed only for a non-200 status with no declared
                    // length or a declared length of zero.
                    if (status != 200 && expected <= 0) {
                        reply = new byte[0];
                    } else {
                        throw new ServiceNuzlockeClient.Failure("invalidResponse");
                    }
                } else {
                    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[4_096];
                        int count;
                        while ((count = input.read(chunk)) != -1) {
                            // The check is written as a subtraction so it cannot overflow: with
                            // 33,554,000 bytes stored, a 4,096-byte chunk exceeds the 432 bytes of
                            // room left and is rejected.
                            if (stream.size() > MAX_REPLY - count) {
                                throw new ServiceNuzlockeClient.Failure("invalidResponse");
                            }
                            stream.write(chunk, 0, count);
                        }
                        reply = stream.toByteArray();
                    }
                }
            }
            // Cancellation is reported first, then the deadline, then a byte count that differs
            // from Content-Length; the reply is wiped before any of these failures.
            if (ticket.isCancelled() || deadline.get() || expected >= 0 && reply.length != expected) {
                java.util.Arrays.fill(reply, (byte) 0);
                throw new ServiceNuzlockeClient.Failure(!ticket.isCancelled()
                        ? (deadline.get() ? "connectionFailed" : "invalidResponse")
                        : "cancelled");
            }
            return new KoloHTTPS.Reply(status, false, reply);
        } catch (IOException error) {
            // A disconnect from the deadline or a cancel unblocks a pending call with a plain I/O
            // error, reported like the checks after reading.
            if (ticket.isCancelled() || deadline.get()) {
                throw new ServiceNuzlockeClient.Failure(ticket.isCancelled() ? "cancelled" : "connectionFailed");
            }
            throw error;
        } finally {
            // Runs on every exit, so the timer never fires after return and the connection is
            // always released.
            java.util.Arrays.fill(body, (byte) 0);
            timer.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * Returns a header's only value, matching its name case-insensitively, or null when it is
     * absent; the null key, which holds the status line, is skipped. A name that appears twice, or
     * one that holds more than one value, counts as a repeat and is rejected.
     */
    private static String header(HttpsURLConnection connection, String wanted) throws IOException {
        String value = null;
        int seen = 0;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(wanted)) {
                for (String candidate : header.getValue()) {
                    value = candidate;
                    seen++;
                }
            }
        }
        if (seen > 1) throw new ServiceNuzlockeClient.Failure("invalidResponse");
        return value;
    }
}
