/*
 * Fetches a small JSON update manifest over HTTPS, validates it strictly, and hands a newer
 * version to a listener through a caller-supplied executor. Each instance delegates to a
 * Coordinator, shared process-wide by default. The Coordinator runs at most one fetch at a time on
 * a single worker thread and queues instances weakly while that fetch is pending. It reuses the
 * last attempt's outcome for fifteen minutes, including a failed attempt, which is cached as null.
 * Results pass through deliver, which drops versions not above the installed one or already
 * delivered, then checks again on the executor before calling the listener.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks the Android update manifest on a background thread. Listener callbacks
 * are delivered on the caller supplied executor. {@link #close()} makes every
 * scheduled callback a no-op.
 */
public final class KoloUpdateCheck implements AutoCloseable {
    public static final String MANIFEST_URL =
            "https://auth.koloemulator.com/downloads/android-latest.json";
    public static final String DOWNLOAD_PAGE = "https://koloemulator.com/download/";

    /**
     * Upper bound in bytes for the manifest body, enforced by the Content-Length check, the read
     * loop and the parser call.
     */
    static final int MAX_BYTES = 16 * 1024;
    /**
     * Window in nanoseconds during which the previous attempt's outcome is reused instead of
     * fetching again.
     */
    static final long CACHE_NANOS = TimeUnit.MINUTES.toNanos(15);

    /**
     * Validated manifest contents; only parse constructs it, so every instance has a positive
     * version code, the fixed download page and checked strings.
     */
    public static final class Update {
        public final int versionCode;
        public final String versionName;
        public final String pageUrl;
        public final String releaseNotes;

        private Update(int versionCode, String versionName, String pageUrl, String releaseNotes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.pageUrl = pageUrl;
            this.releaseNotes = releaseNotes;
        }
    }

    private final int installedVersionCode;
    private Executor onMain;
    private Consumer<Update> listener;
    private boolean closed;
    /**
     * Highest version already passed to the listener, starting at zero; guarded by this object's
     * lock together with closed, listener and onMain.
     */
    private int deliveredVersion;
    private final Coordinator coordinator;

    /** Uses the process-wide shared coordinator. */
    public KoloUpdateCheck(
            int installedVersionCode,
            Executor onMain,
            Consumer<Update> listener
    ) {
        this(installedVersionCode, onMain, listener, SharedExecutors.cache);
    }

    /**
     * A negative installed version is rejected, while zero is accepted.
     */
    KoloUpdateCheck(
            int installedVersionCode,
            Executor onMain,
            Consumer<Update> listener,
            Coordinator coordinator
    ) {
        if (installedVersionCode < 0) {
            throw new IllegalArgumentException("Invalid installed version.");
        }
        this.installedVersionCode = installedVersionCode;
        this.onMain = Objects.requireNonNull(onMain);
        this.listener = Objects.requireNonNull(listener);
        this.coordinator = Objects.requireNonNull(coordinator);
    }

    /** Reuses the cached process result while it is fresh, otherwise starts a new fetch. */
    public void check() {
        // Only the closed test holds this object's lock; the coordinator call runs outside it, so
        // this lock and the coordinator's are not held together here.
        synchronized (this) {
            if (closed) {
                return;
            }
        }
        coordinator.check(this);
    }

    @Override
    public void close() {
        // Tasks already queued by deliver test closed before touching the listener, so once this
        // block runs they do nothing.
        synchronized (this) {
            closed = true;
            listener = null;
            onMain = null;
        }
        // Removes this instance from a pending fetch's waiting list; if complete has already taken
        // its snapshot, deliver still runs but returns because closed is set.
        coordinator.forget(this);
    }

    private void deliver(Update update) {
        // Null covers a failed fetch; with installed version 40, an update of 40 is dropped and 41
        // continues.
        if (update == null || update.versionCode <= installedVersionCode) {
            return;
        }
        Executor executor;
        // The executor is read under the lock because close may null it; the deliveredVersion test
        // is repeated inside the task because two deliveries can be queued before either runs.
        synchronized (this) {
            if (closed || update.versionCode <= deliveredVersion) return;
            executor = onMain;
        }
        try {
            executor.execute(() -> {
                synchronized (this) {
                    if (!closed && update.versionCode > deliveredVersion) {
                        deliveredVersion = update.versionCode;
                        listener.accept(update);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Main already stopped; an optional update offer cannot disrupt gameplay.
        }
    }

    static Update parse(byte[] bytes) throws IOException {
        Map<String, Object> object = AccountJson.object(AccountJson.parse(bytes, MAX_BYTES, 2048));
        Object versionCode = object.get("versionCode");
        // Only a Long is accepted, and the range 1 through Integer.MAX_VALUE makes the int cast on
        // return lossless; for example 2147483648 is rejected.
        if (!(versionCode instanceof Long)
                || (Long) versionCode <= 0
                || (Long) versionCode > Integer.MAX_VALUE) {
            throw invalid();
        }
        String versionName = string(object, "versionName", 120, false);
        String pageUrl = string(object, "pageUrl", 2048, false);
        // The page URL must equal the fixed download page exactly, so the manifest cannot point
        // elsewhere.
        if (!DOWNLOAD_PAGE.equals(pageUrl)) throw invalid();
        // Release notes may be absent and then default to empty, but a present key must hold a
        // valid string, so a null value fails.
        String releaseNotes = object.containsKey("releaseNotes")
                ? string(object, "releaseNotes", 2000, true) : "";
        return new Update((int) (long) (Long) versionCode, versionName, pageUrl, releaseNotes);
    }

    /**
     * Requires a string no longer than maxLength; single-line fields must also contain something
     * other than whitespace.
     */
    private static String string(
            Map<String, Object> object,
            String key,
            int maxLength,
            boolean allowMultiline
    ) throws IOException {
        Object raw = object.get(key);
        if (!(raw instanceof String)) throw invalid();
        String value = (String) raw;
        if (value.length() > maxLength
                || !allowMultiline && value.trim().isEmpty()) {
            throw invalid();
        }
        // Rejects DEL and every character below 0x20, except newline, carriage return and tab in
        // multiline fields; a tab in versionName therefore throws.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == 0x7f
                    || character < 0x20 && (!allowMultiline
                    || character != '\n' && character != '\r' && character != '\t')) {
                throw invalid();
            }
        }
        return value;
    }

    /**
     * Every rejection carries the same message, so a caller cannot tell which check failed.
     */
    private static IOException invalid() {
        return new IOException("Invalid public update metadata.");
    }

    /**
     * Holder class: the two daemon threads and the shared coordinator are created on first use,
     * and daemon status lets the process exit while a fetch is pending.
     */
    private static final class SharedExecutors {
        static final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "kolo-update-deadline");
            thread.setDaemon(true);
            return thread;
        });
        static final Executor worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "kolo-update-check");
            thread.setDaemon(true);
            return thread;
        });
        static final Coordinator cache = new Coordinator(worker, System::nanoTime, KoloUpdateCheck::fetch);
    }

    /**
     * Fetch source used by Coordinator; a thrown exception counts as a failed attempt and yields a
     * cached null.
     */
    interface Fetcher { Update fetch() throws IOException; }

    static final class Coordinator {
        private final Executor worker;
        private final LongSupplier now;
        private final Fetcher fetcher;
        /**
         * Instances awaiting the pending fetch, held weakly so an instance dropped without close
         * can still be collected; cleared entries are purged in add and forget.
         */
        private final List<WeakReference<KoloUpdateCheck>> waiting = new ArrayList<>();
        /**
         * attempted tells "never tried" apart from a cached null; inFlight marks a fetch that is
         * queued or running.
         */
        private boolean attempted, inFlight;
        private long lastAttempt;
        private Update cached;

        Coordinator(Executor worker, LongSupplier now, Fetcher fetcher) {
            this.worker = worker;
            this.now = now;
            this.fetcher = fetcher;
        }

        void check(KoloUpdateCheck checker) {
            Update deliver = null;
            boolean deliverNow = false;
            synchronized (this) {
                // While a fetch is pending, the caller only joins the waiting list and is served
                // later by complete.
                if (inFlight) {
                    add(checker);
                    return;
                }
                long now = this.now.getAsLong();
                // After an attempt at t=0, a check at ten minutes reuses the cached result, even a
                // null one, and a check at fifteen minutes fetches again; a negative age from a
                // clock going backwards also forces a fetch.
                long age = now - lastAttempt;
                if (attempted && age >= 0 && age < CACHE_NANOS) {
                    deliverNow = true;
                    deliver = cached;
                } else {
                    attempted = true;
                    lastAttempt = now;
                    inFlight = true;
                    cached = null;
                    add(checker);
                    try {
                        // Any IOException or RuntimeException becomes null, and complete still
                        // runs, so inFlight is reset and waiters are released.
                        worker.execute(() -> {
                            Update fetched = null;
                            try {
                                fetched = fetcher.fetch();
                            } catch (IOException | RuntimeException ignored) {
                                // Optional update discovery cannot disrupt gameplay.
                            }
                            complete(fetched);
                        });
                    } catch (RejectedExecutionException ignored) {
                        // A refused task returns to idle and drops waiters without a callback;
                        // attempted and lastAttempt stay set, so checks within fifteen minutes
                        // receive the cached null.
                        inFlight = false;
                        waiting.clear();
                    }
                }
            }
            // Delivery happens after the coordinator lock is released.
            if (deliverNow) checker.deliver(deliver);
        }

        /**
         * Called with the coordinator lock held; skips a checker already present, so repeated
         * checks by one instance do not queue a second delivery.
         */
        private void add(KoloUpdateCheck checker) {
            Iterator<WeakReference<KoloUpdateCheck>> iterator = waiting.iterator();
            while (iterator.hasNext()) {
                KoloUpdateCheck live = iterator.next().get();
                if (live == null) iterator.remove();
                else if (live == checker) return;
            }
            waiting.add(new WeakReference<>(checker));
        }

        synchronized void forget(KoloUpdateCheck checker) {
            waiting.removeIf(reference -> reference.get() == null || reference.get() == checker);
        }

        /**
         * State is reset under the lock, and delivery walks a copy outside it, so a check made
         * during delivery sees the cached result instead of altering the list being walked.
         */
        private void complete(Update update) {
            List<WeakReference<KoloUpdateCheck>> snapshot;
            synchronized (this) {
                cached = update;
                inFlight = false;
                snapshot = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (WeakReference<KoloUpdateCheck> reference : snapshot) {
                KoloUpdateCheck live = reference.get();
                if (live != null) live.deliver(update);
            }
        }
    }

    /**
     * Performs a single GET with redirects disabled, caching off and identity encoding requested;
     * any deviation in status, URL, headers, size or content throws.
     */
    private static Update fetch() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(MANIFEST_URL)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-store");
        // Besides the 4-second connect and read timeouts, this deadline disconnects after 8
        // seconds overall and sets expired, so a slowly trickling response cannot run
        // indefinitely.
        AtomicBoolean expired = new AtomicBoolean();
        ScheduledFuture<?> deadline = SharedExecutors.deadlines.schedule(() -> {
            expired.set(true);
            connection.disconnect();
        }, 8, TimeUnit.SECONDS);
        try {
            // Only status 200 is accepted, and the final URL must equal the manifest URL exactly.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || !MANIFEST_URL.equals(connection.getURL().toExternalForm())) {
                throw invalid();
            }
            String contentType = oneHeader(connection, "Content-Type");
            String contentEncoding = oneHeader(connection, "Content-Encoding");
            // Parameters after a semicolon are ignored, so "application/json; charset=utf-8"
            // passes; Content-Encoding may be absent or identity.
            if (contentType == null
                    || !contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/json")
                    || contentEncoding != null
                    && !contentEncoding.equalsIgnoreCase("identity")) {
                throw invalid();
            }
            String contentLength = oneHeader(connection, "Content-Length");
            int declaredLength = -1;
            if (contentLength != null) {
                // At most five digits keeps parseInt far from overflow; the value must then lie
                // between 1 and MAX_BYTES.
                if (!contentLength.matches("[0-9]{1,5}")) {
                    throw invalid();
                }
                declaredLength = Integer.parseInt(contentLength);
                if (declaredLength < 1 || declaredLength > MAX_BYTES) throw invalid();
            }
            byte[] bytes;
            try (InputStream source = connection.getInputStream();
                 ByteArrayOutputStream destination = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Tested before writing: with 16000 bytes buffered and a 2048-byte read, 16000
                    // exceeds 16384 - 2048 = 14336 and it throws; the subtraction form keeps the
                    // total at most MAX_BYTES.
                    if (expired.get() || destination.size() > MAX_BYTES - read) {
                        throw invalid();
                    }
                    destination.write(buffer, 0, read);
                }
                bytes = destination.toByteArray();
            }
            // The deadline can fire after the last read, so expired is tested again; a declared
            // length must match the bytes actually read.
            if (expired.get()
                    || declaredLength >= 0 && declaredLength != bytes.length) {
                throw invalid();
            }
            return parse(bytes);
        } finally {
            // Runs on every path, success or failure.
            deadline.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * Matches the name case-insensitively and skips the null key, which holds the status line;
     * more than one value across matching keys throws, and an absent header returns null.
     */
    private static String oneHeader(HttpsURLConnection connection, String name) throws IOException {
        String singular = null;
        int matches = 0;
        for (Map.Entry<String, List<String>> header
                : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)) {
                for (String value : header.getValue()) {
                    singular = value;
                    matches++;
                }
            }
        }
        if (matches > 1) throw invalid();
        return singular;
    }
}
