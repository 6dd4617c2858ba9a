package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Write-ahead journal of one profile's social exchange. It holds at most one pending mutation
 * (the exact bytes sent), the exchange being recovered, and the retained deliver request of each
 * unfinished exchange. Every file is replaced atomically, and the live controller and the stopped
 * session recovery share it for the same account and profile.
 */
final class SocialExchangeJournal {
    /** The largest request, deliver, is one base64 image plus a few fields. */
    private static final int LIMIT = ServiceSaveProtocol.MAXIMUM;
    /**
     * FileLock is held per JVM, and a second lock on the same file from this process fails instead
     * of waiting. This map gives each journal directory one in-process monitor.
     */
    private static final ConcurrentHashMap<String, Object> PROCESS_LOCKS =
            new ConcurrentHashMap<>();

    private final String profile;
    private final Path directory;

    SocialExchangeJournal(File root, String account, String profile) throws IOException {
        SocialExchangeProtocol.require(AccountProtocol.identifier(account)
                && AccountProtocol.identifier(profile));
        this.profile = profile;
        // Each account and profile combination gets its own directory, named by their digest.
        String scope = FerryDepartureProtocol.digest(FerryDepartureProtocol.canonical(
                AccountProtocol.map("account", account, "profile", profile)));
        Path base = root.toPath().resolve("social-exchange-v1");
        ensure(base);
        directory = base.resolve(scope);
        ensure(directory);
    }

    /**
     * Records the request as pending before it is sent and returns exactly the bytes to send.
     * Preparing the pending request again returns the same bytes; any other request waits until
     * the pending one is received or refused.
     */
    byte[] prepare(Map<String, Object> request) throws IOException {
        byte[] bytes = checked(request);
        return locked(() -> {
            byte[] pending = optional(directory.resolve("pending"));
            if (pending != null) {
                SocialExchangeProtocol.require(Arrays.equals(pending, bytes));
            } else {
                atomic(directory.resolve("pending"), bytes);
            }
            return bytes.clone();
        });
    }

    /** The request still waiting for an answer, or null. */
    Map<String, Object> pending() throws IOException {
        return locked(() -> {
            byte[] pending = optional(directory.resolve("pending"));
            return pending == null ? null : parse(pending);
        });
    }

    /** The answer to the pending request arrived and was accepted for it. */
    void received(Map<String, Object> request, byte[] body) throws IOException {
        SocialExchangeProtocol.require(body != null);
        resolve(request);
    }

    /** The service refused the pending request with a 4xx status, so it is not resent. */
    void refused(Map<String, Object> request, int status, byte[] body) throws IOException {
        SocialExchangeProtocol.require(status >= 400 && status <= 499 && body != null);
        resolve(request);
    }

    private void resolve(Map<String, Object> request) throws IOException {
        byte[] bytes = checked(request);
        locked(() -> {
            byte[] pending = optional(directory.resolve("pending"));
            SocialExchangeProtocol.require(pending != null && Arrays.equals(pending, bytes));
            delete(directory.resolve("pending"));
            return null;
        });
    }

    /** The exchange being recovered, or null. */
    String active() throws IOException {
        return locked(() -> {
            byte[] value = optional(directory.resolve("active"));
            return value == null ? null : hex(value);
        });
    }

    void active(String exchange) throws IOException {
        SocialExchangeProtocol.require(ServiceSaveProtocol.isHex(exchange, 32));
        locked(() -> {
            atomic(directory.resolve("active"), exchange.getBytes(StandardCharsets.US_ASCII));
            return null;
        });
    }

    /**
     * The exchange reached a final stage: its retained delivery is dropped, and it stops being the
     * active exchange.
     */
    void archived(String exchange) throws IOException {
        SocialExchangeProtocol.require(ServiceSaveProtocol.isHex(exchange, 32));
        locked(() -> {
            Path delivery = directory.resolve("delivery-" + exchange);
            if (Files.exists(delivery, LinkOption.NOFOLLOW_LINKS)) delete(delivery);
            byte[] active = optional(directory.resolve("active"));
            if (active != null && exchange.equals(hex(active))) delete(directory.resolve("active"));
            return null;
        });
    }

    /** The retained deliver request of this exchange, byte for byte, or null. */
    byte[] delivery(String exchange) throws IOException {
        SocialExchangeProtocol.require(ServiceSaveProtocol.isHex(exchange, 32));
        return locked(() -> {
            byte[] bytes = optional(directory.resolve("delivery-" + exchange));
            if (bytes == null) return null;
            Map<String, Object> request = parse(bytes);
            SocialExchangeProtocol.require("deliver".equals(request.get("action"))
                    && exchange.equals(request.get("exchange")));
            return bytes;
        });
    }

    /**
     * Keeps the deliver request so a retry resends the same candidate. The file is write-once: a
     * second call must carry identical bytes.
     */
    byte[] retainDelivery(Map<String, Object> request) throws IOException {
        byte[] bytes = checked(request);
        SocialExchangeProtocol.require("deliver".equals(request.get("action"))
                && request.get("exchange") instanceof String exchange
                && ServiceSaveProtocol.isHex(exchange, 32));
        Path path = directory.resolve("delivery-" + request.get("exchange"));
        return locked(() -> {
            byte[] retained = optional(path);
            if (retained != null) {
                SocialExchangeProtocol.require(Arrays.equals(retained, bytes));
            } else {
                atomic(path, bytes);
            }
            return bytes.clone();
        });
    }

    /** A request belongs here only if it names this journal's profile. */
    private byte[] checked(Map<String, Object> request) throws IOException {
        SocialExchangeProtocol.require(request != null && profile.equals(request.get("profile")));
        byte[] bytes = SocialExchangeProtocol.encode(request);
        SocialExchangeProtocol.require(bytes.length <= LIMIT);
        return bytes;
    }

    /** Stored bytes must be the canonical encoding of a request for this profile. */
    private Map<String, Object> parse(byte[] bytes) throws IOException {
        Map<String, Object> request = AccountJson.object(AccountJson.parse(bytes, LIMIT,
                SocialExchangeProtocol.MAX_STRING));
        SocialExchangeProtocol.require(profile.equals(request.get("profile"))
                && Arrays.equals(SocialExchangeProtocol.encode(request), bytes));
        return request;
    }

    private static String hex(byte[] value) throws IOException {
        String text = new String(value, StandardCharsets.US_ASCII);
        SocialExchangeProtocol.require(ServiceSaveProtocol.isHex(text, 32));
        return text;
    }

    // Serialises work within this process and, via a file lock, across processes.
    private <T> T locked(Work<T> work) throws IOException {
        synchronized (PROCESS_LOCKS.computeIfAbsent(
                directory.toAbsolutePath().normalize().toString(),
                ignored -> new Object()
        )) {
            safe(directory);
            Path file = directory.resolve("lock");
            SocialExchangeProtocol.require(!Files.isSymbolicLink(file));
            try (FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return work.run();
            }
        }
    }

    private static byte[] optional(Path path) throws IOException {
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS) ? readFile(path, LIMIT) : null;
    }

    private static void safe(Path path) throws IOException {
        SocialExchangeProtocol.require(!Files.isSymbolicLink(path)
                && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS));
    }

    private static void ensure(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            safe(path);
            return;
        }
        Files.createDirectory(path);
        // The parent is synced so the new directory entry survives a crash.
        sync(path.getParent());
    }

    private static byte[] readFile(Path path, int limit) throws IOException {
        SocialExchangeProtocol.require(!Files.isSymbolicLink(path)
                && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && Files.size(path) <= limit);
        try (InputStream input = Files.newInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The file may grow after the size check, so the limit is checked while reading.
                SocialExchangeProtocol.require(output.size() <= limit - read);
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void atomic(Path destination, byte[] value) throws IOException {
        SocialExchangeProtocol.require(!Files.isSymbolicLink(destination));
        Path parent = destination.getParent();
        // The temporary file sits beside the destination so the move is a rename within one
        // directory. The data is synced before the rename, and the directory after it.
        Path temporary = Files.createTempFile(parent, "write-", ".pending");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                output.write(value);
                output.getFD().sync();
            }
            Files.move(temporary, destination,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            sync(parent);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void delete(Path path) throws IOException {
        Files.delete(path);
        // Makes the removal durable.
        sync(path.getParent());
    }

    private static void sync(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private interface Work<T> { T run() throws IOException; }
}
