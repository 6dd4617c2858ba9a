package gg.almerel.android;

/*
 * Stand-in for the game's server, which is not part of this project and is not rebuilt. It
 * answers the client's lobby protocol on 127.0.0.1:443 over TLS: the account endpoint
 * (/kolo/v3/account), battle rankings (/kolo/v3/rankings), the Nuzlocke leaderboard
 * (/kolo/v3/nuzlocke) and the update manifest that KoloUpdateCheck reads. Every reply is
 * computed from accounts, sign-ins, characters and their progress kept in memory. What a joined
 * game talks to is answered by the stand-in files beside this one, reached from route() and
 * serve(): SaveStandIn (/kolo/v2/save), SocialExchangeStandIn (/kolo/v1/social-exchange),
 * TradeStandIn (/kolo/v3/trade, and the other player that present characters are), BattleStandIn
 * (/kolo/v3/battle), PresenceStandIn (the presence WebSocket, on this same listener), AdminStandIn
 * (/kolo/v3/admin's private administration actions), FerryStandIn (ferry_capabilities,
 * /kolo/v2/ferry and /kolo/v2/region-ferry), NuzlockeStandIn (the Nuzlocke rules and an ended
 * run's recovery join), CommunityStandIn (friends and direct messages, the Nuzlocke area tracker)
 * and PlayStandIn (the regional manifest, encounter gifts, read-aloud audio).
 *
 * The client's URLs stay as they are. The JVM settings -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore name two files that start() writes before the client's first
 * lookup: the hosts file maps the client's host names to 127.0.0.1, and the trust store holds
 * the certificate made here with keytool. Host names that are not *.example come from the
 * client's own constants at run time.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.function.UnaryOperator;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class ServerStandIn {
    private static final String PASSWORD = "stand-in";
    private static final String TERMS = "terms-1", PRIVACY = "privacy-1";
    private static final String RECOVERY_MODE = "nuzlocke-area-pools-recovery-v1";
    /**
     * A refused credential is answered with 403, not 401: on the JVM, HttpURLConnection drops a
     * 401 reply to a fixed-length (streaming) POST and gives no error stream, so the client could
     * not read the "error" code. The client takes the code from the body either way.
     */
    private static final int REJECTED = 403;
    private static final String NAME = "[A-Za-z0-9_][A-Za-z0-9_.-]{2,23}";
    private static final long LOGIN_SECONDS = 86_400, JOIN_SECONDS = 3_600;

    private static ServerStandIn running;

    static final class Account {
        final String id, login;
        final byte[] salt, hash;
        String email;
        boolean emailVerified;
        String termsAccepted, privacyAccepted, eligibility;
        Account(String id, String login, byte[] salt, byte[] hash) {
            this.id = id; this.login = login; this.salt = salt; this.hash = hash;
        }
    }

    static final class Character {
        final String id, account, username;
        AccountProtocol.Region region;
        final boolean nuzlocke;
        long regionRevision = 1;
        boolean ended, recoveryPending;
        String campaign;
        long counter, revision;
        int badges, seen, caught, deaths;
        int rating = 1000, wins, losses, draws;
        Character(String id, String account, String username, AccountProtocol.Region region, boolean nuzlocke) {
            this.id = id; this.account = account; this.username = username; this.region = region;
            this.nuzlocke = nuzlocke;
        }
        boolean saved() { return campaign != null; }
        long rated() { return wins + losses + draws; }
    }

    record Session(String account, long expires) {}
    record Join(String profile, String login, long expires) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Character> characters = new LinkedHashMap<>();
    final Map<String, Session> logins = new HashMap<>();
    final Map<String, Join> joins = new HashMap<>();
    final FerryStandIn ferry = new FerryStandIn(this);
    final NuzlockeStandIn nuzlocke = new NuzlockeStandIn(this);
    /** Profile ids of characters that moved region, with the character each became. */
    private final Map<String, Character> moves = new HashMap<>();
    /** Usernames of deleted characters, which stay reserved. */
    private final Set<String> reserved = new HashSet<>();
    /** Characters this stand-in plays as online (putPresent), with their money. */
    private final Map<String, Long> presentCharacters = new LinkedHashMap<>();
    /** Verification and reset emails that could not be sent from here. */
    private final List<Map<String, Object>> mail = new ArrayList<>();
    private final AdminStandIn admin = new AdminStandIn(this);
    final BattleStandIn battles = new BattleStandIn(this);
    final SocialExchangeStandIn social = new SocialExchangeStandIn(this);
    private int versionCode = BuildConfig.VERSION_CODE;
    private String versionName = BuildConfig.VERSION_NAME, releaseNotes = "";
    private SSLServerSocket socket;
    final SaveStandIn saves = new SaveStandIn();
    final PresenceStandIn presence = new PresenceStandIn(this);
    final TradeStandIn trades = new TradeStandIn(new TradeStandIn.Saves() {
        public Map<String, Object> head(String profile) { return saves.head(characters.get(profile)); }
        public byte[] image(String profile) { return saves.image(characters.get(profile)); }
        public void deliver(String profile, Map<String, Object> receipt, byte[] image) {
            saves.put(characters.get(profile), receipt, image);
        }
        public String region(String profile) { return characters.get(profile).region.wire; }
        public String name(String profile) { return characters.get(profile).username; }
        public boolean present(String profile) { return presentCharacters.containsKey(profile); }
    });
    final CommunityStandIn community = new CommunityStandIn(this);
    final PlayStandIn play = new PlayStandIn(this);
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "server-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    // ---------------------------------------------------------------- start and seeding

    /**
     * Starts the stand-in once and returns it; later calls return the same instance. A copy of
     * this class in another class loader of the same JVM (a Robolectric sandbox) is stopped first,
     * since only one can hold the port.
     */
    static synchronized ServerStandIn start() throws Exception {
        if (running != null) return running;
        String key = ServerStandIn.class.getName();
        if (System.getProperties().get(key) instanceof Runnable other) other.run();
        ServerStandIn server = new ServerStandIn();
        server.listen();
        running = server;
        System.getProperties().put(key, (Runnable) () -> {
            synchronized (ServerStandIn.class) {
                try { server.socket.close(); } catch (IOException ignored) { }
                server.workers.shutdownNow();
                server.presence.stop();
                if (running == server) running = null;
            }
        });
        return server;
    }

    /** For the start command: runs the stand-in until the process ends. */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** An account with current policies accepted; returns its account id. */
    synchronized String putAccount(String login, String password) throws Exception {
        Account account = newAccount(login, password);
        account.termsAccepted = TERMS;
        account.privacyAccepted = PRIVACY;
        account.eligibility = "us-adult";
        return account.id;
    }

    /** The account's recovery email is verified, as when its owner opened the link. */
    synchronized void putEmail(String login, String email) throws Exception {
        Account account = accountByLogin(login);
        account.email = email(email);
        account.emailVerified = true;
    }

    /** The verification and reset emails asked for so far, oldest first. */
    synchronized List<Map<String, Object>> mail() {
        return new ArrayList<>(mail);
    }

    /** A fresh character of the named account; returns its profile id. */
    synchronized String putCharacter(String login, String username, String region, boolean nuzlocke)
            throws Exception {
        Account account = accountByLogin(login);
        if (account == null) throw new IllegalArgumentException("no account " + login);
        return newCharacter(account, username, region(region), nuzlocke).id;
    }

    /** A synchronized save with this progress; Nuzlocke runs also count their deaths. */
    synchronized void putProgress(String profile, int badges, int seen, int caught, int deaths) {
        Character character = characters.get(profile);
        if (!character.saved()) character.campaign = hex(16);
        character.counter++;
        character.revision++;
        character.badges = badges; character.seen = seen; character.caught = caught;
        character.deaths = deaths;
    }

    /** The character's rated player battles. */
    synchronized void putBattle(String profile, int rating, int wins, int losses, int draws) {
        Character character = characters.get(profile);
        character.rating = rating; character.wins = wins; character.losses = losses; character.draws = draws;
    }

    /** The character's saved game as edited, e.g. with a bag (SocialExchangeStandIn.withBag). */
    synchronized void putSave(String profile, UnaryOperator<byte[]> edit) throws IOException {
        Character character = characters.get(profile);
        saves.putImage(character, edit.apply(saves.image(character)));
    }

    /** The character is in play on some device for the next hour. */
    synchronized void putOnline(String profile) {
        joins.put(token(), new Join(characters.get(profile).id, null, now() + JOIN_SECONDS));
    }

    /**
     * The character moved to another region: it becomes a new character of the same account under
     * the given name, and requests naming the old profile are answered profile_moved. Returns the
     * new profile id.
     */
    synchronized String putMove(String profile, String username, String region) throws Exception {
        Character old = characters.remove(profile);
        Character moved = newCharacter(accounts.get(old.account), username, region(region), old.nuzlocke);
        moves.put(old.id, moved);
        return moved.id;
    }

    /** The account's sign-ins end, as after its password changed on another device. */
    synchronized void putSignedOut(String login) {
        String account = accountByLogin(login).id;
        logins.values().removeIf(session -> session.account().equals(account));
    }

    /** The account may use the private administration controls (AdminStandIn). */
    synchronized void putAdmin(String login) {
        admin.putAdmin(accountByLogin(login).id);
    }

    /** The next moderation replies are lost after the change is applied (AdminStandIn). */
    synchronized void putLostAdminReplies(int count) {
        admin.putLostReplies(count);
    }

    /** The character may not chat: it or its account is muted (AdminStandIn). */
    synchronized boolean muted(String profile) {
        Character character = characters.get(profile);
        return character != null && admin.muted(character.account, character.id);
    }

    /**
     * The character, saved, is on a ferry journey to the destination that has not arrived: its
     * profile reads travel_pending until the journey arrives or is cancelled. Returns the transfer.
     */
    synchronized String putJourney(String profile, String destination) throws Exception {
        return ferry.journey(characters.get(profile), region(destination));
    }

    /** The account's capabilities announce the replacement regions' catalogue. */
    synchronized void putCatalog(String login) {
        ferry.catalog.add(accountByLogin(login).id);
    }

    /** The Iron Man run has ended; with recovery pending its final save still needs synchronizing. */
    synchronized void putEnded(String profile, boolean recoveryPending) {
        Character character = characters.get(profile);
        character.ended = true;
        character.recoveryPending = recoveryPending;
    }

    /** The character is granted a gift for its next wild encounter (PlayStandIn). */
    synchronized void putGift(String profile) { play.putGift(profile); }

    /** The character's region has moved on to this revision: its regional rules come from the server. */
    synchronized void putRegionRevision(String profile, long revision) { characters.get(profile).regionRevision = revision; }

    /** The id of the character with this name. */
    synchronized String profileOf(String username) {
        for (Character c : characters.values()) if (c.username.equalsIgnoreCase(username)) return c.id;
        throw new IllegalArgumentException("no character " + username);
    }

    /** The version the update manifest offers. */
    synchronized void putUpdate(int versionCode, String versionName, String releaseNotes) {
        this.versionCode = versionCode; this.versionName = versionName; this.releaseNotes = releaseNotes;
    }

    /**
     * The saved character is online, played by this stand-in, and present in the world: every
     * presence roster lists it, the newest first, with its party and money, on the map where the
     * native stand-in's player stands (PresenceStandIn.putPresent). Returns its tile {x, y}.
     */
    synchronized int[] putPresent(String profile, long money) {
        presentCharacters.put(profile, money);
        putOnline(profile);
        return presence.putPresent(characters.get(profile));
    }

    /** The character's saved game now holds this party: rows "species:level:name[:becomes:move]". */
    synchronized void putParty(String profile, String... rows) throws IOException {
        Character character = characters.get(profile);
        saves.putImage(character, TradeStandIn.withParty(saves.image(character), rows));
    }

    /** The present character declines (true) or accepts (false) the trade requests sent to it. */
    synchronized void putTradeAnswer(String profile, boolean decline) { trades.putAnswer(profile, decline); }

    /** The present character asks the player for a trade: its party slot for the player's. */
    synchronized void putTradeRequest(String peer, String player, int peerSlot, int playerSlot) {
        trades.putRequest(peer, player, peerSlot, playerSlot);
    }

    /** The next count trade requests find the service unavailable. */
    synchronized void putTradeOutage(int count) { trades.putOutage(count); }

    /** A present character's roster entry with its party, from its held save, and its money. */
    synchronized Map<String, Object> withParty(Map<String, Object> entry) {
        Map<String, Object> out = new LinkedHashMap<>(entry);
        out.put("pt", TradeStandIn.party(saves.image(characters.get((String) entry.get("id")))));
        out.put("money", presentCharacters.get((String) entry.get("id")));
        return out;
    }

    // ---------------------------------------------------------------- transport

    private List<String> hosts() throws Exception {
        Set<String> hosts = new LinkedHashSet<>(List.of("game.example", "service.example", "api.example",
                new URI(AccountProtocol.ORIGIN).getHost(), new URI(KoloUpdateCheck.MANIFEST_URL).getHost()));
        return new ArrayList<>(hosts);
    }

    private void listen() throws Exception {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        String trustFile = System.getProperty("javax.net.ssl.trustStore");
        if (hostsFile == null || trustFile == null)
            throw new IllegalStateException("Set -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.");
        List<String> hosts = hosts();
        File hostsPath = new File(hostsFile);
        hostsPath.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(hostsPath.toPath(), "127.0.0.1 localhost " + String.join(" ", hosts) + "\n");
        File trust = new File(trustFile).getAbsoluteFile();
        trust.getParentFile().mkdirs();
        File keys = new File(trust.getParentFile(), "stand-in-server.p12");
        if (!current(keys, hosts) || !trust.exists()) {
            keys.delete();
            StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String host : hosts) names.append(",dns:").append(host);
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=server stand-in", "-ext", names.toString(), "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(null, null);
            store.setCertificateEntry("stand-in", certificate(keys));
            try (OutputStream out = new FileOutputStream(trust)) { store.store(out, PASSWORD.toCharArray()); }
        }
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { server.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(server, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        workers.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /** A certificate made earlier is kept while it covers the same names and is in date. */
    private static boolean current(File keys, List<String> hosts) {
        try {
            X509Certificate certificate = certificate(keys);
            certificate.checkValidity();
            Set<String> names = new HashSet<>();
            for (List<?> name : certificate.getSubjectAlternativeNames()) names.add(String.valueOf(name.get(1)));
            return names.containsAll(hosts);
        } catch (Exception missing) {
            return false;
        }
    }

    private static X509Certificate certificate(File keys) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD.toCharArray()); }
        return (X509Certificate) store.getCertificate("stand-in");
    }

    /** One HTTP/1.1 exchange per connection; the reply closes it. */
    private void serve(Socket client) {
        try (Socket connection = client) {
            connection.setSoTimeout(15_000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int tail = 0; tail != 0x0d0a0d0a; ) {
                int next = in.read();
                if (next < 0 || head.size() > 16_384) return;
                head.write(next);
                tail = tail << 8 | next;
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String[] request = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(Math.min(length, 1 << 20));
            String authorization = headers.get("authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : null;
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                presence.serve(connection, URI.create(request[1]).getPath(), headers, bearer);
                return;
            }
            Reply reply;
            try {
                reply = route(request[0], URI.create(request[1]).getPath(), body, bearer, headers.get("x-kolo-save-session"));
            } catch (Refusal refusal) {
                reply = new Reply(refusal.status, refusal.moved == null ? Map.of("error", refusal.code)
                        : map("error", refusal.code, "moved", refusal.moved), refusal.rejected);
            } catch (Exception malformed) {
                reply = new Reply(400, Map.of("error", "invalid_request"), false);
            }
            // A trade refusal is bodiless, its reason in a header.
            boolean refused = reply.body instanceof String;
            byte[] json = refused ? new byte[0] : reply.body instanceof byte[] raw ? raw : Json.encode(reply.body).getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + (reply.body instanceof byte[] ? "audio/mpeg" : "application/json; charset=utf-8") + "\r\n"
                    + "Content-Length: " + json.length + "\r\n"
                    + "Cache-Control: no-store\r\n"
                    + (reply.rejected ? "X-Ghostworld-Auth: rejected\r\n" : "")
                    + (refused ? "X-Kolo-Trade-Refusal: " + reply.body + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(json);
            out.flush();
        } catch (IOException | RuntimeException dropped) {
            // The client went away or spoke something other than HTTP.
        }
    }

    private record Reply(int status, Object body, boolean rejected) {}

    static final class Refusal extends IOException {
        final int status; final String code; final boolean rejected;
        Map<String, Object> moved;
        Refusal(int status, String code) { this(status, code, false); }
        Refusal(int status, String code, boolean rejected) {
            super(code); this.status = status; this.code = code; this.rejected = rejected;
        }
    }

    private Reply route(String method, String path, byte[] body, String bearer, String session) throws Exception {
        if (method.equals("GET") && path.equals(new URI(KoloUpdateCheck.MANIFEST_URL).getPath())) {
            synchronized (this) {
                return new Reply(200, map("versionCode", versionCode, "versionName", versionName,
                        "pageUrl", KoloUpdateCheck.DOWNLOAD_PAGE, "releaseNotes", releaseNotes), false);
            }
        }
        if (!method.equals("POST")) throw new Refusal(405, "method_not_allowed");
        Map<String, Object> request = Json.object(Json.parse(new String(body, StandardCharsets.UTF_8)));
        synchronized (this) {
            switch (path) {
                case "/kolo/v3/account": return new Reply(200, account(request, bearer), false);
                case "/kolo/v3/rankings": return new Reply(200, battleRankings(request, signedIn(bearer)), false);
                case "/kolo/v3/nuzlocke": return new Reply(200, "leaderboard".equals(request.get("action"))
                        ? leaderboard(request, bearer) : "state".equals(request.get("action"))
                        ? community.nuzlockeState(request, bearer) : nuzlocke.rules(request, bearer), false);
                case "/kolo/v2/ferry": return new Reply(200, ferry.ferry(request, signedIn(bearer)), false);
                case "/kolo/v2/region-ferry": return new Reply(200, ferry.regionFerry(request, signedIn(bearer)), false);
                case "/kolo/v3/battle": return new Reply(200, battles.answer(request, owned(signedIn(bearer), request)), false);
                case "/kolo/v2/regional-manifest": return new Reply(200, play.manifest(request, bearer), false);
                case "/kolo/v1/audio/speech": return new Reply(200, play.speech(request, bearer), false);
                case "/kolo/v2/save": return new Reply(200, saves.save(request, playing(bearer)), false);
                case "/kolo/v1/social-exchange":
                    if (social.outage) return new Reply(503, map(), false);
                    return new Reply(200, social.answer(request, playing(bearer)), false);
                case "/kolo/v3/trade":
                    try {
                        return new Reply(200, trades.answer(playing(bearer).id, request, session), false);
                    } catch (TradeStandIn.Refused refused) {
                        return new Reply(409, refused.getMessage(), false);
                    }
                case "/kolo/v3/admin":
                    if (AdminStandIn.ACTIONS.contains(request.get("action")))
                        return new Reply(200, admin.answer(request, bearer), false);
                    if (PlayStandIn.handlesAdmin(request.get("action")))
                        return new Reply(200, play.encounter(request, signedIn(bearer)), false);
                    throw new Refusal(400, "unsupported_action");
                default: throw new Refusal(404, "not_found");
            }
        }
    }

    // ---------------------------------------------------------------- account endpoint

    private Map<String, Object> account(Map<String, Object> request, String bearer) throws Exception {
        String action = text(request, "action");
        switch (action) {
            case "capabilities": return capabilities("capabilities");
            case "trade_capabilities": return map("state", "trade_capabilities", "evolution_policy", TradeStandIn.POLICY);
            case "ferry_capabilities": return ferry.capabilities();
            case "signup": {
                Account account = newAccount(text(request, "login"), text(request, "password"));
                if (request.get("email") != null) requestVerification(account, email(text(request, "email")));
                return session(account);
            }
            case "login": {
                Account account = accountByLogin(text(request, "login"));
                if (account == null || !MessageDigest.isEqual(account.hash,
                        hash(text(request, "password"), account.salt))
                        || admin.banned(account.id, null)) throw new Refusal(REJECTED, "credential_rejected");
                return session(account);
            }
            case "request_password_reset": {
                Account account = accountByLogin(text(request, "login"));
                String email = email(text(request, "email"));
                mail.add(map("kind", "password_reset", "login", text(request, "login"), "email", email,
                        "sent", account != null && account.emailVerified && email.equals(account.email),
                        "at", now()));
                return map("state", "reset_requested");
            }
            default: break;
        }
        Account account = signedIn(bearer);
        switch (action) {
            case "security_status": {
                Map<String, Object> out = capabilities("security_status");
                if (ferry.catalog.contains(account.id)) out.put("region_catalog", AccountProtocol.Region.CATALOG);
                out.put("email_verified", account.emailVerified);
                out.put("email_required", false);
                out.put("policies_accepted", policiesAccepted(account));
                return out;
            }
            case "request_email_verification": {
                if (!MessageDigest.isEqual(account.hash, hash(text(request, "password"), account.salt)))
                    throw new Refusal(REJECTED, "credential_rejected");
                String email = email(text(request, "email"));
                if (account.emailVerified && email.equals(account.email))
                    throw new Refusal(409, "email_already_verified");
                requestVerification(account, email);
                return map("state", "verification_requested");
            }
            case "accept_policies": {
                if (!TERMS.equals(request.get("terms")) || !PRIVACY.equals(request.get("privacy")))
                    throw new Refusal(409, "policies_changed");
                Object eligibility = request.get("eligibility");
                if (!"us-adult".equals(eligibility) && !"us-minor-parent-approved".equals(eligibility))
                    throw new Refusal(400, "eligibility_required");
                account.termsAccepted = TERMS;
                account.privacyAccepted = PRIVACY;
                account.eligibility = (String) eligibility;
                return map("state", "policies_accepted");
            }
            case "profiles": {
                List<Object> out = new ArrayList<>();
                for (Character character : characters.values())
                    if (character.account.equals(account.id)) out.add(profile(character, false));
                return map("profiles", out);
            }
            case "profile": return map("profile", profile(owned(account, request), true));
            case "create_profile": {
                if (!policiesAccepted(account)) throw new Refusal(403, "policies_required");
                AccountProtocol.Region region = region(text(request, "region"));
                boolean nuzlocke = Boolean.TRUE.equals(request.get("nuzlocke"));
                if (nuzlocke && !NuzlockeProtocol.mode(region.rom).equals(request.get("modes")))
                    throw new Refusal(409, "update_required");
                return map("profile", profile(newCharacter(account, text(request, "username"), region, nuzlocke), false));
            }
            case "join": {
                Character character = owned(account, request);
                if (!policiesAccepted(account)) throw new Refusal(403, "policies_required");
                if (admin.banned(account.id, character.id)) throw new Refusal(403, "profile_unavailable");
                if (RECOVERY_MODE.equals(request.get("modes"))) return nuzlocke.recoveryJoin(character, account,
                        bearer, logins.get(bearer).expires());
                if (character.nuzlocke && !NuzlockeProtocol.mode(character.region.rom).equals(request.get("modes")))
                    throw new Refusal(409, "update_required");
                String token = token();
                long expires = Math.min(now() + JOIN_SECONDS, logins.get(bearer).expires());
                joins.put(token, new Join(character.id, bearer, expires));
                return map("state", "joined", "profile", profile(character, false), "service", map(
                        "player", character.id, "name", character.username, "rom", character.region.rom,
                        "region", character.region.wire, "region_revision", character.regionRevision, "account", account.id,
                        "token", token, "expires_at", expires));
            }
            case "delete_profile": {
                Character character = owned(account, request);
                if (!character.username.equals(request.get("confirm_username")))
                    throw new Refusal(409, "profile_confirmation_mismatch");
                characters.remove(character.id);
                reserved.add(character.username.toLowerCase(Locale.ROOT));
                joins.values().removeIf(join -> join.profile().equals(character.id));
                return map("state", "profile_deleted", "profile", character.id, "username", character.username);
            }
            case "logout": {
                logins.remove(bearer);
                joins.values().removeIf(join -> bearer.equals(join.login()));
                return map("state", "logged_out");
            }
            case "community": return community();
            default:
                if (CommunityStandIn.handles(action)) return community.account(action, request, account);
                throw new Refusal(400, "unsupported_action");
        }
    }

    private Map<String, Object> capabilities(String state) {
        return map("state", state, "email_recovery", true, "signup_email_required", false,
                "policies_required", true, "terms_version", TERMS, "privacy_version", PRIVACY,
                "terms_url", "https://policy-site.example/terms", "privacy_url", "https://policy-site.example/privacy",
                "support_email", "support@policy-site.example", "nuzlocke", true, "nuzlocke_replacement", true,
                "character_deletion", true, "community", true);
    }

    private static boolean policiesAccepted(Account account) {
        return TERMS.equals(account.termsAccepted) && PRIVACY.equals(account.privacyAccepted);
    }

    private Account newAccount(String login, String password) throws Exception {
        if (!login.matches(NAME)) throw new Refusal(400, "invalid_name");
        if (password.codePointCount(0, password.length()) < 12
                || password.getBytes(StandardCharsets.UTF_8).length > 1024) throw new Refusal(400, "invalid_password");
        if (accountByLogin(login) != null) throw new Refusal(409, "name_unavailable");
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        Account account = new Account(hex(16), login, salt, hash(password, salt));
        accounts.put(account.id, account);
        return account;
    }

    private Character newCharacter(Account account, String username, AccountProtocol.Region region,
                                   boolean nuzlocke) throws Refusal {
        if (!username.matches(NAME)) throw new Refusal(400, "invalid_name");
        for (Character other : characters.values())
            if (other.username.equalsIgnoreCase(username)) throw new Refusal(409, "name_unavailable");
        if (reserved.contains(username.toLowerCase(Locale.ROOT))) throw new Refusal(409, "name_unavailable");
        if (characters.values().stream().filter(c -> c.account.equals(account.id)).count()
                >= AccountProtocol.MAX_PROFILES) throw new Refusal(409, "profile_limit");
        Character character = new Character(hex(16), account.id, username, region, nuzlocke);
        characters.put(character.id, character);
        return character;
    }

    private void requestVerification(Account account, String email) {
        account.email = email;
        account.emailVerified = false;
        mail.add(map("kind", "email_verification", "account", account.id, "email", email, "at", now()));
    }

    private Account accountByLogin(String login) {
        for (Account account : accounts.values()) if (account.login.equalsIgnoreCase(login)) return account;
        return null;
    }

    Account signedIn(String bearer) throws Refusal {
        Session session = bearer == null ? null : logins.get(bearer);
        if (session == null || session.expires() <= now()) throw new Refusal(REJECTED, "credential_rejected", bearer != null);
        return accounts.get(session.account());
    }

    Character owned(Account account, Map<String, Object> request) throws Refusal {
        Character character = characters.get(String.valueOf(request.get("profile")));
        Character moved = moves.get(String.valueOf(request.get("profile")));
        if (character == null && moved != null && characters.containsKey(moved.id) && moved.account.equals(account.id)) {
            Refusal refusal = new Refusal(409, "profile_moved");
            refusal.moved = map("profile", moved.id, "username", moved.username, "region", moved.region.wire);
            throw refusal;
        }
        if (character == null || !character.account.equals(account.id)) throw new Refusal(404, "profile_unavailable");
        return character;
    }

    /** The character a join token plays, while the join lasts; 401 otherwise. */
    synchronized Character playing(String bearer) throws Refusal {
        Join join = bearer == null ? null : joins.get(bearer);
        if (join == null || join.expires() <= now() || !characters.containsKey(join.profile()))
            throw new Refusal(401, "gameplay_rejected");
        return characters.get(join.profile());
    }

    /** The character's save counter and revision as the server holds them. */
    synchronized long[] saveOf(String profile) {
        Character character = characters.get(profile);
        return new long[] {character.counter, character.revision};
    }

    Character character(String profile) throws Refusal {
        Character character = characters.get(profile);
        if (character == null) throw new Refusal(404, "profile_unavailable");
        return character;
    }

    /** The party area of the character's held save (the party layout: six 100-byte slots). */
    byte[] party(Character character) {
        byte[] image = image(character);
        return image == null ? new byte[600] : Arrays.copyOf(image, 600);
    }

    /** A character in play in this process (signed in through the app), not played here. */
    boolean played(Character character) {
        for (Join join : joins.values()) if (join.login() != null && join.profile().equals(character.id)) return true;
        return false;
    }

    /** The character's held save image, null without a saved game. */
    byte[] image(Character character) {
        return saves.image(character);
    }

    /** The character's held save moves to this image (a delivery of the given purpose). */
    Map<String, Object> moveSave(Character character, byte[] image, String purpose) throws IOException {
        return saves.move(character, image, purpose);
    }

    void consumeSocialPreparation(Character character, String preparation) throws IOException {
        trades.consumeSocial(character.id, preparation);
    }

    private Map<String, Object> session(Account account) {
        String token = token();
        long expires = now() + LOGIN_SECONDS;
        logins.put(token, new Session(account.id, expires));
        return map("state", "authenticated", "account", account.id, "login", account.login,
                "token", token, "expires_at", expires);
    }

    Map<String, Object> profile(Character c, boolean activity) {
        // The client reads every stats key, null when there is no saved game.
        Map<String, Object> stats = map("status", c.saved() ? "partial" : "no_saved_game", "pokedex_scope", null,
                "playtime_seconds", null, "party_count", null, "badges", c.saved() ? c.badges : null,
                "badge_capacity", null, "money", null, "pokedex_seen", c.saved() ? c.seen : null,
                "pokedex_caught", c.saved() ? c.caught : null);
        Map<String, Object> out = map("profile", c.id, "username", c.username, "region", c.region.wire,
                "rom", c.region.rom, "region_revision", c.regionRevision,
                "state", c.saved() ? "initialized" : "initializing",
                "resume_mode", c.saved() ? "authoritative_continue" : "fresh_intro",
                "campaign", c.campaign, "save_counter", c.saved() ? c.counter : null,
                "save_revision", c.saved() ? c.revision : null, "stats", stats,
                "nuzlocke", c.nuzlocke, "run_ended", c.ended, "run_recovery_pending", c.recoveryPending);
        if (c.nuzlocke) {
            out.put("seed_version", 1);
            out.put("rules_version", 1);
            out.put("run_card", runCard(c));
        }
        out.put("battle", c.nuzlocke || c.rated() == 0 ? null : record(c));
        if (activity) out.put("world_activity", worldActivity());
        ferry.travel(c, out);
        return out;
    }

    private static Map<String, Object> runCard(Character c) {
        return map("badges", c.badges, "deaths", c.deaths, "playtime_seconds", null,
                "end_reason", c.ended ? "party_fainted" : null, "ended", c.ended, "regions", List.of(c.region.wire));
    }

    private static Map<String, Object> record(Character c) {
        return map("rating", c.rating, "wins", c.wins, "losses", c.losses, "draws", c.draws,
                "rated", c.rated(), "delta", 0);
    }

    // ---------------------------------------------------------------- community and boards

    List<Character> online() {
        long now = now();
        joins.values().removeIf(join -> join.expires() <= now || !characters.containsKey(join.profile()));
        Set<String> ids = new HashSet<>();
        for (Join join : joins.values()) ids.add(join.profile());
        List<Character> out = new ArrayList<>();
        for (Character character : characters.values()) if (ids.contains(character.id)) out.add(character);
        out.sort(Comparator.comparing(c -> c.username.toLowerCase(Locale.ROOT)));
        return out;
    }

    private Map<String, Object> community() {
        List<Character> online = online();
        long nuzlocke = online.stream().filter(c -> c.nuzlocke).count();
        List<Object> regions = new ArrayList<>(), players = new ArrayList<>();
        for (AccountProtocol.Region region : AccountProtocol.Region.values()) {
            long total = online.stream().filter(c -> c.region == region).count();
            long ironman = online.stream().filter(c -> c.region == region && c.nuzlocke).count();
            regions.add(map("region", region.wire, "total", total, "normal", total - ironman, "nuzlocke", ironman));
        }
        for (Character c : online.subList(0, Math.min(100, online.size())))
            players.add(map("username", c.username, "region", c.region.wire, "nuzlocke", c.nuzlocke));
        return map("state", "community", "available", true, "generated_at", now(), "total", online.size(),
                "normal", online.size() - nuzlocke, "nuzlocke", nuzlocke, "complete", players.size() == online.size(),
                "regions", regions, "players", players, "world_activity", worldActivity());
    }

    private Map<String, Object> worldActivity() {
        List<Character> online = online();
        List<Object> areas = new ArrayList<>(), modes = new ArrayList<>();
        for (AccountProtocol.Region region : AccountProtocol.Region.values()) {
            Predicate<Character> home = c -> !c.nuzlocke && c.region == region;
            areas.add(map("region", region.wire, "online", online.stream().filter(c -> c.region == region).count(),
                    "characters", characters.values().stream().filter(home).count(),
                    "collectors_available", true, "ranking_available", true,
                    "collectors", leaders(home, c -> c.caught, 5), "explorers", leaders(home, c -> c.seen, 5),
                    "badge_leaders", leaders(home, c -> c.badges, 5)));
        }
        for (boolean nuzlocke : new boolean[] {false, true}) {
            Predicate<Character> mode = c -> c.nuzlocke == nuzlocke;
            modes.add(map("mode", nuzlocke ? "nuzlocke" : "normal",
                    "characters", characters.values().stream().filter(mode).count(),
                    "saved_characters", characters.values().stream().filter(mode.and(Character::saved)).count(),
                    "collectors_available", true, "ranking_available", true,
                    "collectors", leaders(mode, c -> c.caught, 50), "explorers", leaders(mode, c -> c.seen, 50),
                    "badge_leaders", leaders(mode, c -> c.badges, 50)));
        }
        return map("generated_at", now(), "regions", areas, "modes", modes);
    }

    /** Saved characters with a positive value, highest first; ties share a rank, by name. */
    private List<Object> leaders(Predicate<Character> which, ToLongFunction<Character> value, int limit) {
        List<Character> ranked = new ArrayList<>();
        for (Character c : characters.values()) if (c.saved() && which.test(c) && value.applyAsLong(c) > 0) ranked.add(c);
        ranked.sort(Comparator.comparingLong(value).reversed().thenComparing(c -> c.username.toLowerCase(Locale.ROOT)));
        List<Object> out = new ArrayList<>();
        long rank = 0;
        for (int i = 0; i < Math.min(limit, ranked.size()); i++) {
            if (i == 0 || value.applyAsLong(ranked.get(i)) != value.applyAsLong(ranked.get(i - 1))) rank = i + 1;
            out.add(map("rank", rank, "value", value.applyAsLong(ranked.get(i)), "username", ranked.get(i).username));
        }
        return out;
    }

    private Map<String, Object> battleRankings(Map<String, Object> request, Account account) throws Exception {
        String filter = text(request, "region");
        AccountProtocol.Region region = filter.equals("all") ? null : region(filter);
        long limit = number(request, "limit"), offset = number(request, "offset");
        if (number(request, "v") != 1 || limit < 1 || limit > 100 || offset < 0) throw new Refusal(400, "invalid_request");
        List<Character> ranked = new ArrayList<>();
        for (Character c : characters.values())
            if (!c.nuzlocke && c.rated() > 0 && (region == null || c.region == region)) ranked.add(c);
        ranked.sort(Comparator.comparingLong((Character c) -> c.rating).reversed()
                .thenComparing(Comparator.comparingLong((Character c) -> c.wins).reversed())
                .thenComparing(c -> c.username.toLowerCase(Locale.ROOT)));
        List<Object> players = new ArrayList<>();
        for (long i = offset; i < Math.min(ranked.size(), offset + limit); i++) players.add(player(ranked.get((int) i), i + 1));
        Map<String, Object> out = map("v", 1, "state", "battle_rankings", "league", "standard", "region", filter,
                "limit", limit, "offset", offset, "total", ranked.size(),
                "next", offset + limit < ranked.size() ? offset + limit : null,
                "generated_at", now(), "players", players);
        if (request.get("profile") != null) {
            Character me = owned(account, request);
            out.put("me", ranked.contains(me) ? player(me, ranked.indexOf(me) + 1) : null);
            out.put("me_record", record(me));
        } else {
            out.put("me", null);
            out.put("me_record", null);
        }
        return out;
    }

    private static Map<String, Object> player(Character c, long rank) {
        Map<String, Object> out = map("rank", rank, "profile", c.id, "username", c.username, "region", c.region.wire);
        out.putAll(record(c));
        return out;
    }

    private Map<String, Object> leaderboard(Map<String, Object> request, String bearer) throws Exception {
        signedIn(bearer);
        if (number(request, "v") != 1 || !"leaderboard".equals(request.get("action")))
            throw new Refusal(400, "unsupported_action");
        long limit = number(request, "limit"), after = number(request, "after");
        if (limit < 1 || limit > 100 || after < 0) throw new Refusal(400, "invalid_request");
        List<Character> runs = new ArrayList<>();
        for (Character c : characters.values()) if (c.nuzlocke) runs.add(c);
        runs.sort(Comparator.comparingLong((Character c) -> c.badges).reversed()
                .thenComparingLong(c -> c.deaths).thenComparing(c -> c.username.toLowerCase(Locale.ROOT)));
        List<Object> players = new ArrayList<>();
        long rank = 0;
        for (int i = 0; i < Math.min(runs.size(), after + limit); i++) {
            Character c = runs.get(i);
            if (i == 0 || c.badges != runs.get(i - 1).badges || c.deaths != runs.get(i - 1).deaths) rank = i + 1;
            if (i < after) continue;
            Map<String, Object> entry = map("rank", rank, "profile", c.id, "username", c.username);
            entry.putAll(runCard(c));
            players.add(entry);
        }
        return map("v", 1, "state", "nuzlocke_leaderboard", "ranking", "regional_badges_then_fewer_deaths",
                "players", players, "next", after + limit < runs.size() ? after + players.size() : null);
    }

    // ---------------------------------------------------------------- small helpers

    static AccountProtocol.Region region(String wire) throws Refusal {
        for (AccountProtocol.Region region : AccountProtocol.Region.values()) if (region.wire.equals(wire)) return region;
        throw new Refusal(400, "region_closed");
    }

    static long now() { return Instant.now().getEpochSecond(); }

    String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    String token() {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).getEncoded();
    }

    private static String email(String value) throws Refusal {
        value = value.trim();
        if (!value.matches("[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "invalid_email");
        int at = value.lastIndexOf('@');
        return value.substring(0, at) + value.substring(at).toLowerCase(Locale.ROOT);
    }

    static String text(Map<String, Object> request, String key) throws Refusal {
        if (!(request.get(key) instanceof String value)) throw new Refusal(400, "invalid_request");
        return value;
    }

    static long number(Map<String, Object> request, String key) throws Refusal {
        if (!(request.get(key) instanceof Long value)) throw new Refusal(400, "invalid_request");
        return value;
    }

    static Map<String, Object> map(Object... values) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }

    /** JSON as the client writes and reads it: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;
        private Json(String text) { this.text = text; }

        static Object parse(String text) throws IOException {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IOException("trailing data");
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) throws IOException {
            if (!(value instanceof Map)) throw new IOException("not an object");
            return (Map<String, Object>) value;
        }

        private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }

        private Object value() throws IOException {
            space();
            if (at >= text.length()) throw new IOException("end of data");
            char c = text.charAt(at);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> fields = new LinkedHashMap<>();
                List<Object> items = new ArrayList<>();
                at++; space();
                if (at < text.length() && text.charAt(at) == (object ? '}' : ']')) { at++; return object ? fields : items; }
                while (true) {
                    if (object) {
                        space();
                        if (!text.startsWith("\"", at)) throw new IOException("key");
                        String key = string();
                        space();
                        if (!text.startsWith(":", at++) || fields.containsKey(key)) throw new IOException("member");
                        fields.put(key, value());
                    } else {
                        items.add(value());
                    }
                    space();
                    if (text.startsWith(",", at)) { at++; continue; }
                    if (!text.startsWith(object ? "}" : "]", at++)) throw new IOException("unclosed");
                    return object ? fields : items;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            if (c == '-') at++;
            while (at < text.length() && java.lang.Character.isDigit(text.charAt(at))) at++;
            if (at == start) throw new IOException("number");
            // Fractions (the speech request's speed) are read as Double; integers as Long.
            if (at < text.length() && ".eE".indexOf(text.charAt(at)) >= 0) {
                while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) at++;
                return Double.valueOf(text.substring(start, at));
            }
            return Long.valueOf(text.substring(start, at));
        }

        private String string() throws IOException {
            StringBuilder out = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) throw new IOException("string");
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
        }

        static String encode(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
                out.append(value);
            } else if (value instanceof String s) {
                out.append('"');
                for (char c : s.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20 || c == 0x7f) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else if (value instanceof Map<?, ?> m) {
                out.append('{');
                Iterator<? extends Map.Entry<?, ?>> entries = m.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<?, ?> entry = entries.next();
                    write(out, entry.getKey());
                    out.append(':');
                    write(out, entry.getValue());
                    if (entries.hasNext()) out.append(',');
                }
                out.append('}');
            } else if (value instanceof List<?> l) {
                out.append('[');
                for (int i = 0; i < l.size(); i++) { if (i > 0) out.append(','); write(out, l.get(i)); }
                out.append(']');
            } else {
                throw new IllegalArgumentException("not JSON: " + value.getClass());
            }
        }
    }
}
