/*
 * Sends a speech request as an authenticated JSON POST through a pinned OkHttp client and hands
 * the audio bytes or a failure kind to a reply on the callbacks executor. start builds and
 * enqueues the request and returns a cancel handle. The asynchronous callback checks status,
 * headers and size, reads the body up to a 4 MiB cap, and validates it as audio. Results pass
 * through deliver, which drops them once the call is cancelled, the transport is closed, the
 * supplier reports not current, or the login stops being valid. close works once and stops
 * in-flight calls.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class AndroidSpeechTransport implements ReaderSpeechInterfaces.Transport {
    private final AccountProtocol.Joined joined;
    private final AccountProtocol.Login login;
    private final BooleanSupplier current;
    private final Executor callbacks;
    private final OkHttpClient client;
    private final AtomicBoolean closed = new AtomicBoolean();

    AndroidSpeechTransport(AccountProtocol.Joined joined, AccountProtocol.Login login,
                           BooleanSupplier current, Executor callbacks) {
        this.joined = joined;
        this.login = login;
        this.current = current;
        this.callbacks = callbacks;
        // Redirects and automatic retries are off, so the response comes from the URL that was
        // requested. The per-call deadline set in start bounds the whole exchange on top of these
        // per-phase timeouts.
        client = LocalServerOkHttp.pin(new OkHttpClient.Builder())
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The transport is usable only while it is not closed, the supplier reports it current, and
     * the joined account still accepts this login at the current time. Any of these can change
     * mid-request, so it is checked again at each step.
     */
    private boolean valid() {
        return !closed.get() && current.getAsBoolean() && joined.valid(login, AccountTransport.now());
    }

    private void deliver(AtomicBoolean cancelled, ReaderSpeechInterfaces.Reply reply, byte[] clip,
                         ReaderSpeechInterfaces.Failure failure) {
        // This is checked on the network thread first so nothing is queued for a result already
        // known to be stale. A rejected submission, such as to a shut-down executor, drops the
        // result silently.
        if (cancelled.get() || !valid()) return;
        try {
            callbacks.execute(() -> {
                // Close/cancel may race the executor submission; recheck before
                // completing so late results are dropped.
                if (!cancelled.get() && valid()) reply.complete(clip, failure);
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public ReaderSpeechInterfaces.Cancel start(ReaderSpeechProtocol.Request speech,
                                               ReaderSpeechInterfaces.Reply reply) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // An invalid transport still answers through the callbacks executor with
        // CREDENTIAL_REJECTED rather than calling the reply inside start. The inner check skips
        // valid() because it has just failed.
        if (!valid()) {
            try {
                callbacks.execute(() -> {
                    if (!closed.get() && !cancelled.get()) {
                        reply.complete(null, ReaderSpeechInterfaces.Failure.CREDENTIAL_REJECTED);
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
            return () -> cancelled.set(true);
        }
        final Request request;
        try {
            request = new Request.Builder()
                    .url(KoloEndpoints.https("https://api.example/kolo/v1/audio/speech"))
                    .header("Authorization", "Bearer " + joined.bearer())
                    .header("Accept", "audio/mpeg")
                    .header("Accept-Encoding", "identity")
                    .header("Cache-Control", "no-store")
                    .post(RequestBody.create(speech.body(),
                            MediaType.get("application/json")))
                    .build();
        } catch (IOException e) {
            // KoloEndpoints.https can throw while the request is built; that is reported as
            // UNAVAILABLE through the same stale-result checks.
            deliver(cancelled, reply, null, ReaderSpeechInterfaces.Failure.UNAVAILABLE);
            return () -> cancelled.set(true);
        }
        Call call = client.newCall(request);
        // Per-call timeout covers the whole speech request deadline.
        call.timeout().timeout(speech.deadlineMillis, TimeUnit.MILLISECONDS);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException error) {
                // Cancellation through the returned handle or close() arrives here as a canceled
                // call and is not reported as a failure.
                if (failedCall.isCanceled()) return;
                // OkHttp reports socket and call timeouts as InterruptedIOException, so those map
                // to TIMED_OUT and every other I/O error maps to UNAVAILABLE.
                deliver(cancelled, reply, null,
                        error instanceof InterruptedIOException
                                ? ReaderSpeechInterfaces.Failure.TIMED_OUT
                                : ReaderSpeechInterfaces.Failure.UNAVAILABLE);
            }

            @Override
            public void onResponse(Call responseCall, Response response) {
                // True only while a body read is in progress, so stream errors map like onFailure.
                boolean reading = false;
                try (Response resp = response) {
                    if (cancelled.get() || !valid()) return;
                    // A 429 maps to BUSY and a 401 to CREDENTIAL_REJECTED. Any other non-200 code,
                    // including other 2xx codes, maps to UNAVAILABLE.
                    if (resp.code() != 200) {
                        ReaderSpeechInterfaces.Failure failure;
                        if (resp.code() == 429) {
                            failure = ReaderSpeechInterfaces.Failure.BUSY;
                        } else if (resp.code() == 401) {
                            failure = ReaderSpeechInterfaces.Failure.CREDENTIAL_REJECTED;
                        } else {
                            failure = ReaderSpeechInterfaces.Failure.UNAVAILABLE;
                        }
                        deliver(cancelled, reply, null, failure);
                        return;
                    }
                    // The response must come from the requested endpoint and carry
                    // at most one of each content header.
                    if (!resp.request().url().toString()
                            .equals(KoloEndpoints.https("https://api.example/kolo/v1/audio/speech"))
                            || resp.headers("Content-Type").size() > 1
                            || resp.headers("Content-Encoding").size() > 1
                            || resp.headers("Content-Length").size() > 1) {
                        throw new IOException("Invalid speech response.");
                    }
                    String type = resp.header("Content-Type", "");
                    String encoding = resp.header("Content-Encoding", "identity");
                    // Reject compressed bodies so the in-memory cap applies to the
                    // raw bytes.
                    if (!encoding.equalsIgnoreCase("identity")
                            || type.length() > 256
                            || resp.body() == null) {
                        throw new IOException("Invalid speech response.");
                    }
                    // contentLength is -1 when unknown; in that case only the streaming cap below
                    // limits the size.
                    long declared = resp.body().contentLength();
                    if (declared > 4 * 1024 * 1024) {
                        throw new IOException("Oversized speech response.");
                    }
                    byte[] audio;
                    try (InputStream body = resp.body().byteStream();
                         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        // reading is true only around body.read, so the catch below can tell
                        // stream errors apart from the validation throws.
                        reading = true;
                        while ((read = body.read(buffer)) != -1) {
                            reading = false;
                            if (cancelled.get() || !valid()) {
                                // Stop network work once cancelled or no longer valid.
                                call.cancel();
                                return;
                            }
                            // The comparison is arranged so it cannot overflow. With 4,190,000
                            // bytes held and 8192 read, 4,190,000 > 4,194,304 - 8192 = 4,186,112,
                            // so it throws before the write and the buffer never passes 4 MiB.
                            if (bytes.size() > 4 * 1024 * 1024 - read) {
                                throw new IOException("Oversized speech response.");
                            }
                            bytes.write(buffer, 0, read);
                            reading = true;
                        }
                        reading = false;
                        audio = bytes.toByteArray();
                    }
                    // A declared length must equal the bytes actually received, which catches
                    // truncated bodies. looksLikeAudio then checks the bytes against the declared
                    // type.
                    if ((declared >= 0 && declared != audio.length)
                            || !ReaderSpeechProtocol.looksLikeAudio(audio, type)) {
                        throw new IOException("Invalid speech audio.");
                    }
                    deliver(cancelled, reply, audio, null);
                } catch (IOException error) {
                    // An IOException from body.read leaves reading true and is mapped like a
                    // transport failure. Throws from the header, size and audio checks happen
                    // while reading is false and become INVALID_AUDIO.
                    deliver(cancelled, reply, null, !reading
                            ? ReaderSpeechInterfaces.Failure.INVALID_AUDIO
                            : error instanceof InterruptedIOException
                                    ? ReaderSpeechInterfaces.Failure.TIMED_OUT
                                    : ReaderSpeechInterfaces.Failure.UNAVAILABLE);
                }
            }
        });
        // The flag is set before call.cancel(), so a result racing the cancel is still dropped by
        // deliver even if the network call has already finished.
        return () -> {
            cancelled.set(true);
            call.cancel();
        };
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller tear down. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        // After shutdown the client cannot run calls again; start checks closed through valid()
        // before it builds a request.
        client.dispatcher().executorService().shutdown();
    }
}
