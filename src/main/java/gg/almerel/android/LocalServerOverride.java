/*
 * Reads a small JSON fixture from the app files directory and, when it names a local HTTPS origin
 * with SHA-256 public-key pins, builds a TLS socket factory that accepts a server only if its leaf
 * key matches a pin. install loads the file into a volatile field, and active and apply read that
 * field later, both rechecking the build flags. Any missing, oversized or malformed fixture, and
 * any parse or crypto failure, produces no override instead of an error.
 */
package gg.almerel.android;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Development-only fixture override. Release builds ignore the file. */
final class LocalServerOverride {
    static final String APPLICATION_ID = "gg.almerel.android" + ".foundation.chatvalidation";
    static final String FIXTURE = ".kolo-account-validation.json";
    private static final List<String> HOSTS = Arrays.asList("localhost", "127.0.0.1", "10.0.2.2");
    /**
     * Null means no override; volatile lets a Config stored by install become visible to threads
     * that later call active or apply.
     */
    private static volatile Config active;

    private LocalServerOverride() {}
    static boolean eligible(boolean debug, String packageName) {
        return debug && APPLICATION_ID.equals(packageName);
    }

    static Config load(File files, boolean debug, String packageName) {
        // Eligibility is checked first, so an ineligible build never touches the file.
        if (!eligible(debug, packageName) || files == null) return null;
        File file = new File(files, FIXTURE);
        // A missing file, a directory, or anything over 64 KiB yields null without reading.
        if (!file.isFile() || file.length() > 65536) return null;
        // RuntimeException is caught too, so a badly formed origin rejected by URI.create also
        // gives null.
        try { return parse(Files.readAllBytes(file.toPath())); }
        catch (IOException | GeneralSecurityException | RuntimeException e) { return null; }
    }

    static Config parse(byte[] raw) throws IOException, GeneralSecurityException {
        Object root = AccountJson.parse(raw);
        if (!(root instanceof Map)) throw new IOException("fixture");
        Object value = ((Map<?, ?>) root).get("server");
        if (!(value instanceof Map)) throw new IOException("server");
        Map<?, ?> server = (Map<?, ?>) value;
        if (!"pinnedSPKI".equals(server.get("trust")) || !(server.get("origin") instanceof String)) {
            throw new IOException("trust");
        }
        String origin = (String) server.get("origin");
        URI uri = URI.create(origin);
        if (!"https".equals(uri.getScheme()) || !HOSTS.contains(uri.getHost())
                || uri.getPort() < 1 || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
                || !origin.equals("https://" + uri.getHost() + ":" + uri.getPort())) throw new IOException("origin");

        // The pin may be given as one string or as a list of strings; any other type leaves the
        // set empty, which fails below, and duplicate entries collapse into one.
        Object pinValue = server.get("spkiSHA256");
        Set<String> pins = new HashSet<>();
        if (pinValue instanceof String) {
            pins.add((String) pinValue);
        } else if (pinValue instanceof List) {
            for (Object item : (List<?>) pinValue) {
                if (!(item instanceof String)) throw new IOException("pin");
                pins.add((String) item);
            }
        }
        // One to four distinct pins are allowed, each 64 lowercase hex characters, the hex length
        // of a SHA-256 digest.
        if (pins.isEmpty() || pins.size() > 4) throw new IOException("pin");
        for (String pin : pins) {
            if (!pin.matches("[0-9a-f]{64}")) throw new IOException("pin");
        }
        return new Config(origin, pins);
    }

    static void install(File files) {
        // Each call replaces the earlier config, so a failed load clears it to null.
        active = load(files, BuildConfig.DEBUG, BuildConfig.APPLICATION_ID);
    }
    static Config active() {
        Config current = active;
        return current != null && eligible(BuildConfig.DEBUG, BuildConfig.APPLICATION_ID) ? current : null;
    }

    static void apply(HttpsURLConnection connection) {
        Config config = active();
        if (config != null && connection.getURL().toString().startsWith(config.prefix())) {
            connection.setSSLSocketFactory(config.sockets);
        }
    }

    static final class Config {
        final String origin;
        final Set<String> pins;
        final X509TrustManager trust;
        final SSLSocketFactory sockets;

        private Config(String origin, Set<String> pins) throws GeneralSecurityException {
            this.origin = origin;
            this.pins = Collections.unmodifiableSet(pins);
            trust = new PinnedTrust(this.pins);
            SSLContext context = SSLContext.getInstance("TLS");
            // The pin check is the only trust manager, so sockets from this context accept a
            // server only when its leaf key is pinned.
            context.init(null, new TrustManager[] { trust }, null);
            sockets = context.getSocketFactory();
        }
        String prefix() { return origin + "/"; }
    }

    private static final class PinnedTrust implements X509TrustManager {
        private final Set<String> pins;
        PinnedTrust(Set<String> pins) { this.pins = pins; }

        @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
            // This manager only verifies servers, so every client certificate is rejected.
            throw new CertificateException("client");
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("empty");
            // Only the leaf is examined: first its validity dates, then the SHA-256 of its encoded
            // public key in lowercase hex, looked up in the pins.
            chain[0].checkValidity();
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(chain[0].getPublicKey().getEncoded());
                StringBuilder out = new StringBuilder();
                // Masking with 0xff stops negative bytes from sign-extending, so each byte becomes
                // exactly two hex digits, the same format parse requires.
                for (byte b : digest) out.append(String.format("%02x", b & 0xff));
                if (!pins.contains(out.toString())) throw new CertificateException("pin");
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
        }

        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
