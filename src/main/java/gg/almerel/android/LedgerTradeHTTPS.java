/*
 * Sends one JSON POST over HTTPS to one of two fixed endpoints and returns the status, an
 * auth-rejection flag and the checked body as a KoloHTTPS.Reply. Each call has 15-second connect
 * and read timeouts, plus a 30-second overall deadline run on a shared scheduler thread. The
 * caller's ticket can cancel the call by disconnecting it. Reply headers are read through
 * oneHeader, which refuses duplicates. The body is read up to a limit chosen by the endpoint, and
 * problems surface as AccountTransport.Failure with a reason code.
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

final class LedgerTradeHTTPS {
    /**
     * One daemon thread, shared by every call on this instance, runs the deadline tasks that
     * disconnect overdue connections; as a daemon it does not keep the process alive.
     */
    private final ScheduledExecutorService deadlines =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "kolo-https-deadline");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Always uses the trade endpoint, so replies are capped at 176 KiB.
     */
    KoloHTTPS.Reply post(byte[] body, String bearer, String serviceSession,
                         AccountRequestGate.Ticket ticket) throws IOException {
        return post("https://game.example/kolo/v3/trade", body, bearer, serviceSession, ticket);
    }

    /** The exact URL chooses the response size limit. */
    KoloHTTPS.Reply post(String endpoint, byte[] body, String bearer, String serviceSession,
                         AccountRequestGate.Ticket ticket) throws IOException {
        AccountProtocol.require(endpoint.equals("https://game.example/kolo/v3/trade")
                || endpoint.equals("https://game.example/kolo/v1/social-exchange"));
        // Reply cap: 256 * 1024 = 262144 bytes for social-exchange, 176 * 1024 = 180224 for trade.
        final int limit = endpoint.equals("https://game.example/kolo/v1/social-exchange")
                ? 256 * 1024 : 176 * 1024;
        // The request body cap is 176 KiB for both endpoints and empty bodies are refused; a
        // session, when given, must pass isHex(…, 32).
        AccountProtocol.require(body.length > 0 && body.length <= 176 * 1024
                && AccountProtocol.bearer(bearer)
                && (serviceSession == null || ServiceSaveProtocol.isHex(serviceSession, 32)));
        // Checked before any connection is opened, so a call cancelled in advance costs no network
        // work.
        if (ticket.isCancelled()) throw new AccountTransport.Failure("cancelled");
        // This resolved address is what the final reply URL is compared against below.
        final String target = KoloEndpoints.https(endpoint);
        final HttpsURLConnection connection =
                (HttpsURLConnection) new URL(target).openConnection();
        LocalServerOverride.apply(connection);
        // Redirects are not followed, so a 3xx status reaches the check after getResponseCode.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Only identity encoding is accepted; a reply with any other Content-Encoding is refused
        // below.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-store");
        // Stream the body instead of buffering it inside the connection.
        connection.setFixedLengthStreamingMode(body.length);
        if (bearer != null) {
            AccountProtocol.require(AccountProtocol.bearer(bearer));
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (serviceSession != null) {
            connection.setRequestProperty("X-Kolo-Save-Session", serviceSession);
        }
        final AtomicBoolean timedOut = new AtomicBoolean();
        // The 30-second deadline bounds the whole exchange, while the 15-second timeouts only
        // bound each single connect or read.
        final ScheduledFuture<?> timer = deadlines.schedule(() -> {
            timedOut.set(true);
            connection.disconnect();
        }, 30, TimeUnit.SECONDS);
        // A cancellation disconnects the connection, which makes any blocked write or read fail
        // with an IOException that the catch below maps to "cancelled".
        ticket.cancellation(connection::disconnect);
        try {
            // The ticket is checked again just before the output stream is opened; a null resource
            // is allowed in try-with-resources and is skipped on close.
            try (OutputStream output = ticket.isCancelled()
                    ? null : connection.getOutputStream()) {
                if (output == null) throw new AccountTransport.Failure("cancelled");
                output.write(body);
            } finally {
                // Zeroed right after the write whether or not it succeeded; the outer finally
                // zeroes it again for paths that fail before this point.
                Arrays.fill(body, (byte) 0);
            }
            final int status = connection.getResponseCode();
            // Refuse redirects and any reply that does not come from the requested URL.
            if (!connection.getURL().toString().equals(target)
                    || (status >= 300 && status < 400)) {
                throw new AccountTransport.Failure("invalid_response");
            }
            final String contentType = oneHeader(connection, "Content-Type", false);
            final String contentEncoding = oneHeader(connection, "Content-Encoding", false);
            final String declaredLength = oneHeader(connection, "Content-Length", false);
            byte[] response;
            // Only an exact "0" takes this path: a 503 with Content-Length 0 is returned bodiless,
            // while a 503 with no Content-Length goes through the JSON checks below.
            if (status >= 400 && status <= 599 && "0".equals(declaredLength)) {
                // A bodiless HTTP failure, admitted only by its declared length.
                if ((contentType != null && !contentType.split(";", 2)[0].trim()
                        .equalsIgnoreCase("application/json"))
                        || (contentEncoding != null
                        && !contentEncoding.equalsIgnoreCase("identity"))) {
                    throw new AccountTransport.Failure("invalid_response");
                }
                // The error stream may be null when there is no body; otherwise its first read
                // must already be end of stream.
                try (InputStream bodyless = connection.getErrorStream()) {
                    if (bodyless != null && bodyless.read() != -1) {
                        throw new AccountTransport.Failure("invalid_response");
                    }
                }
                if (timedOut.get() || ticket.isCancelled()) {
                    throw new AccountTransport.Failure(timedOut.get() ? "timed_out" : "cancelled");
                }
                // The refusal header is read only for status 409 and is null for every other
                // status.
                return new KoloHTTPS.Reply(status, "rejected"
                        .equals(oneHeader(connection, "X-Ghostworld-Auth", false)),
                        new byte[0], status == 409
                        ? oneHeader(connection, "X-Kolo-Trade-Refusal", false)
                        : null);
            }
            // Splitting on the first ';' drops parameters, so "application/json; charset=utf-8"
            // compares as "application/json".
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")
                    || (contentEncoding != null
                    && !contentEncoding.equalsIgnoreCase("identity"))) {
                throw new AccountTransport.Failure("invalid_response");
            }
            int exactLength = -1;
            if (declaredLength != null) {
                // At most ten digits keeps the value within long range before it is compared with
                // the limit.
                if (!declaredLength.matches("[0-9]{1,10}")) {
                    throw new AccountTransport.Failure("invalid_response");
                }
                try {
                    long announced = Long.parseLong(declaredLength);
                    if (announced <= 0 || announced > limit) {
                        throw new AccountTransport.Failure("invalid_response");
                    }
                    // The narrowing cast keeps the value, because announced is at most the limit.
                    exactLength = (int) announced;
                } catch (NumberFormatException error) {
                    throw new AccountTransport.Failure("invalid_response");
                }
            }
            // Error statuses still carry a JSON body, read from the error stream.
            final InputStream source = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (source == null) throw new AccountTransport.Failure("invalid_response");
            try (InputStream input = source;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] scratch = new byte[4096];
                // The deadline flag is checked after each chunk, so a disconnected stream is
                // reported as timed out rather than as a short body.
                for (int read; (read = input.read(scratch)) != -1; ) {
                    if (timedOut.get()) throw new AccountTransport.Failure("timed_out");
                    // Written as a subtraction so the sum cannot overflow. With limit 180224,
                    // 178176 bytes buffered and a read of 4096, 178176 > 176128 refuses, because
                    // the total 182272 would exceed the limit.
                    if (output.size() > limit - read) throw new AccountTransport.Failure("invalid_response");
                    output.write(scratch, 0, read);
                }
                response = output.toByteArray();
            }
            if (timedOut.get() || ticket.isCancelled()) {
                Arrays.fill(response, (byte) 0);
                throw new AccountTransport.Failure(timedOut.get() ? "timed_out" : "cancelled");
            }
            // Without a Content-Length, exactLength stays -1 and any length up to the limit is
            // accepted.
            if (exactLength >= 0 && exactLength != response.length) {
                Arrays.fill(response, (byte) 0);
                throw new AccountTransport.Failure("invalid_response");
            }
            return new KoloHTTPS.Reply(status, "rejected"
                    .equals(oneHeader(connection, "X-Ghostworld-Auth", false)), response);
        } catch (SocketTimeoutException timeout) {
            throw new AccountTransport.Failure("timed_out");
        } catch (IOException error) {
            // A disconnect from the deadline or a cancellation unblocks the pending call with a
            // plain I/O error, reported here as the cause that triggered it.
            if (timedOut.get() || ticket.isCancelled()) {
                throw new AccountTransport.Failure(timedOut.get() ? "timed_out" : "cancelled");
            }
            // Other I/O errors propagate unchanged.
            throw error;
        } finally {
            Arrays.fill(body, (byte) 0);
            // cancel(false) does not interrupt a deadline task that is already running; both that
            // task and this line only disconnect.
            timer.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * Matches header names case-insensitively and skips the null key that holds the status line.
     * Every value counts, so two values under one name refuse the reply, and a required header
     * must appear exactly once. When the header is absent it returns null.
     */
    private static String oneHeader(HttpsURLConnection connection, String name, boolean required)
            throws IOException {
        String value = null;
        int count = 0;
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                for (String current : entry.getValue()) {
                    value = current;
                    count++;
                }
            }
        }
        if (count > 1 || (required && count != 1)) {
            throw new AccountTransport.Failure("invalid_response");
        }
        return value;
    }
}
