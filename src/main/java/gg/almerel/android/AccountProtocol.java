/*
 * Validates and builds the JSON messages exchanged with the account service. Action factories
 * check user input and assemble request fields, bytes() serializes them, and decode parses each
 * reply according to the action's Kind into a Login, Profile, Joined or other record. Every
 * constructor checks its map through require, so any missing, out-of-range or inconsistent field
 * throws the same IOException instead of yielding a partly checked object. Login and Joined hold
 * bearer tokens. A Joined records its parent login's account and token hash so it can be rechecked
 * later, and both can be re-encoded and restored through encodeLogin, encodeJoin and storedJoin.
 * Region uses one shared launched flag to decide which entries are shown, creatable and ranked.
 */
package gg.almerel.android;

import static gg.almerel.android.AccountJson.integer;
import static gg.almerel.android.AccountJson.nullableString;
import static gg.almerel.android.AccountJson.object;
import static gg.almerel.android.AccountJson.string;
import static gg.almerel.android.AccountJson.validUnicode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AccountProtocol {
    static final String ORIGIN = "https://game.example";
    static final String ENDPOINT = ORIGIN + "/kolo/v3/account";
    /**
     * Upper bound on the profiles list in a PROFILES reply; a longer list makes decode throw.
     */
    static final int MAX_PROFILES = 12;

    /**
     * The kind chooses the endpoint in Action.endpoint, whether requiresAccount is true, and which
     * branch of decode parses the reply.
     */
    enum Kind {
        NUZLOCKE_RECOVERY, NUZLOCKE_LEADERBOARD, BATTLE_RANKINGS, TRADE_CAPABILITIES,
        SIGNUP, LOGIN, PROFILES, PROFILE, CREATE, DELETE_PROFILE, JOIN,
        LOGOUT, CAPABILITIES, SECURITY_STATUS, VERIFY_EMAIL, RESET_REQUEST,
        ACCEPT_POLICIES, COMMUNITY
    }

    /**
     * Each entry holds a wire name, a display title, a game label and a rom string. The wire name
     * is what requests send and what Region.read matches. A profile's rom field and a server
     * region table must match the rom string exactly.
     */
    enum Region {
        KANTO("kanto", "Classic Kanto", "FireRed 1.0",
                "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc"),
        JOHTO("johto", "Classic Johto", "Liquid Crystal",
                "7acf9d4c14b570a375402cb4dd2619f910a8a45b"),
        HOENN("hoenn", "Classic Hoenn", "Emerald",
                "f3ae088181bf583e55daf962a92bb46f4f1d07b7"),
        HOENN_INCLEMENT("hoenn-inclement", "Hoenn", "Inclement Emerald",
                "207ed266cf2ebd209da0c0076eeda9c828d880f1"),
        JOHTO_REDUX("johto-redux", "Johto", "Crystal Advance Redux",
                "891496dd316484c2bc99d63abe64b35a13ba34ce"),
        KANTO_RADICAL("kanto-radical", "Kanto", "Radical Red 4.1",
                "964f951a0fdaf209e4ea1344883ef0d557bb3a80");

        /**
         * CATALOG is compared with the capabilities field region_catalog to set
         * Capabilities.replacementRegions.
         */
        static final String CATALOG = "replacement-v1",
                CATALOG_HEADER = "X-Kolo-Regions",
                TEST_GAMES_APPLICATION_ID = "gg.almerel.android.foundation.chatvalidation";
        /**
         * Static and volatile, so one process-wide value is seen by all threads; flipping it
         * changes visible, creatable and boards together.
         */
        static volatile boolean launched;
        final String wire, title, game, rom;
        Region(String w, String t, String g, String r) { wire = w; title = t; game = g; rom = r; }
        /**
         * The three regions named here form the replacement set; standard() returns the other
         * three.
         */
        boolean test() {
            return this == HOENN_INCLEMENT || this == JOHTO_REDUX || this == KANTO_RADICAL;
        }
        /**
         * Keeps declaration order, so the result is KANTO, JOHTO, HOENN.
         */
        static List<Region> standard() {
            List<Region> out = new ArrayList<>();
            for (Region region : values()) if (!region.test()) out.add(region);
            return out;
        }
        static List<Region> replacements() {
            return Arrays.asList(KANTO_RADICAL, JOHTO_REDUX, HOENN_INCLEMENT);
        }
        // Before launch, only the test application id sees the replacement regions.
        static List<Region> visible(String applicationId) {
            // Before launch, a caller with any other application id gets only the three standard
            // regions, while the test id gets all six in declaration order.
            return launched || TEST_GAMES_APPLICATION_ID.equals(applicationId)
                    ? Arrays.asList(values()) : standard();
        }
        // After launch, only the replacement regions can be created.
        static List<Region> creatable(String applicationId) {
            // Before launch this is the same as visible(applicationId); after launch every caller
            // gets the three replacements, whatever its id.
            return launched ? replacements() : visible(applicationId);
        }
        static List<Region> boards() {
            // Before launch all six regions have boards; after launch only the replacements do.
            return launched ? replacements() : Arrays.asList(values());
        }
        static Region read(String value) throws IOException {
            // Matching is exact and case sensitive on the wire name; an unknown value throws the
            // generic validation error.
            for (Region region : values()) if (region.wire.equals(value)) return region;
            throw invalid();
        }
        static boolean coversStandard(Collection<Region> regions) { return regions.containsAll(standard()); }
        /**
         * Checks that a wire-name-to-rom table agrees with this enum. Each standard region must be
         * present with an equal rom. A test region may be absent, but if present it must be equal.
         * Keys that name no region are ignored. For example, a table holding only the three
         * standard entries passes, and a table without the kanto entry fails.
         */
        static boolean validTable(Map<String, Object> regions) {
            for (Region region : values()) {
                Object rom = regions.get(region.wire);
                if (region.test() ? rom != null && !region.rom.equals(rom) : !region.rom.equals(rom)) return false;
            }
            return true;
        }
    }

    /**
     * Authenticated account session. The token is private and toString is redacted, so logging a
     * Login does not print the bearer.
     */
    static final class Login {
        final String account;
        final String login;
        private final String token;
        final long expires;
        Login(String a, String l, String t, long e) throws IOException {
            // The account must be an identifier, the login a display name, the token a printable
            // bearer string, and the expiry positive; otherwise nothing is constructed.
            require(identifier(a) && displayName(l) && AccountProtocol.bearer(t) && e > 0);
            account = a;
            login = l;
            token = t;
            expires = e;
        }
        /**
         * Strictly greater, so a session whose expiry equals now already counts as expired;
         * callers must pass now in the same unit as expires_at.
         */
        boolean valid(long now) { return expires > now; }
        String bearer() { return token; }
        /**
         * Lowercase hex SHA-256 of the token. Joined stores this hash rather than the token to tie
         * itself to the login that created it.
         */
        String fingerprint() { return hash(token); }
        @Override public String toString() { return "AccountSession(<redacted>)"; }
    }

    /**
     * One character as the server reports it. The constructor checks the run flags first, then
     * identity, then the save-state combination. It keeps a read-only copy of the input map in
     * wire so encodeJoin can write the profile back unchanged.
     */
    static final class Profile {
        final boolean nuzlocke, runEnded, runRecoveryPending;
        final Long seedVersion, rulesVersion;
        final NuzlockeProtocol.RunCard runCard;
        final BattleRankingsProtocol.Record battle;
        final String id, username;
        final Region region;
        final String rom;
        final long regionRevision;
        final String state, resume, campaign;
        final MigrationObedienceRecord migrationObedience;
        final Travel travel;
        final Long counter, saveRevision;
        private final Map<String, Object> wire;

        Profile(Map<String, Object> v) throws IOException {
            nuzlocke = optionalBool(v, "nuzlocke");
            runEnded = optionalBool(v, "run_ended");
            runRecoveryPending = optionalBool(v, "run_recovery_pending");
            // A recovery can only be pending once the run has ended.
            require(!runRecoveryPending || runEnded);
            // Absent and explicit null both give null here; a present value goes through integer's
            // own checks.
            seedVersion = v.containsKey("seed_version") ? integer(v, "seed_version", true) : null;
            rulesVersion = v.containsKey("rules_version") ? integer(v, "rules_version", true) : null;
            runCard = v.get("run_card") == null ? null
                    : new NuzlockeProtocol.RunCard(object(v.get("run_card")));
            // Taken together, these rules say three things. A normal profile carries no seed
            // version, rules version or run card. A nuzlocke profile needs both versions positive.
            // The card's ended flag must equal run_ended, and with no card the run cannot be
            // ended.
            require(!runEnded || nuzlocke);
            require(nuzlocke
                    || (seedVersion == null && rulesVersion == null && runCard == null));
            require(!nuzlocke
                    || (seedVersion != null && seedVersion > 0
                            && rulesVersion != null && rulesVersion > 0));
            require(runCard == null ? !runEnded : runCard.ended == runEnded);
            battle = v.get("battle") == null ? null
                    : new BattleRankingsProtocol.Record(object(v.get("battle")));
            // Battle records are allowed only on normal profiles.
            require(!nuzlocke || battle == null);
            id = string(v, "profile");
            username = string(v, "username");
            region = Region.read(string(v, "region"));
            rom = string(v, "rom");
            regionRevision = integer(v, "region_revision", false);
            state = string(v, "state");
            resume = string(v, "resume_mode");
            campaign = nullableString(v, "campaign");
            counter = integer(v, "save_counter", true);
            saveRevision = integer(v, "save_revision", true);
            // Parsed into a local first so the final field is assigned exactly once even when
            // parsing throws.
            WorldActivity localWorldActivity = null;
            try {
                if (v.get("world_activity") != null) {
                    localWorldActivity = new WorldActivity(object(v.get("world_activity")));
                }
            } catch (IOException ignored) {
                // A malformed activity report is ignored; the profile still loads.
            }
            worldActivity = localWorldActivity;
            // Unlike world_activity, stats is parsed unconditionally, so a bad stats object fails
            // the whole profile.
            stats = new Stats(object(v.get("stats")));
            // The reported rom must be the one tied to the region, so a profile cannot pair one
            // region with another region's rom.
            require(identifier(id) && displayName(username) && rom.equals(region.rom) && regionRevision > 0);
            // Built only after id, rom and regionRevision have passed the check above, because the
            // record receives them.
            migrationObedience = v.get("migration_obedience") == null ? null
                : new MigrationObedienceRecord(v.get("migration_obedience"), id, rom, regionRevision);
            // Exactly one of three state combinations must hold. For example, state initialized
            // with resume authoritative_continue, a campaign identifier, save_counter 70000 and
            // save_revision 3 is a valid saved profile. The same input with save_counter null
            // fails. The counter must fit in an unsigned 32-bit range.
            boolean initializing = state.equals("initializing") && resume.equals("fresh_intro")
                    && campaign == null && counter == null && saveRevision == null;
            boolean saved = state.equals("initialized") && resume.equals("authoritative_continue")
                    && identifier(campaign) && counter != null && counter >= 0 && counter <= 0xffff_ffffL
                    && saveRevision != null && saveRevision > 0;
            boolean pending = state.equals("travel_pending") && resume.equals("ferry_recovery")
                    && identifier(campaign) && counter != null && counter >= 0 && counter <= 0xffff_ffffL
                    && saveRevision != null && saveRevision > 0;
            // Travel is parsed only for travel_pending; in the other states any travel key is
            // ignored and the field stays null, which Joined requires.
            travel = pending ? new Travel(object(v.get("travel")), region) : null;
            require(initializing || saved || pending);
            // A stats status of no_saved_game is required for a fresh profile and forbidden for
            // every other state.
            require(initializing ? stats.status.equals("no_saved_game")
                    : !stats.status.equals("no_saved_game"));
            wire = Collections.unmodifiableMap(new LinkedHashMap<>(v));
        }
        boolean fresh() { return state.equals("initializing"); }
        Object sharedDex() { return wire.get("shared_dex"); }
        /**
         * Only seed and rules version 1 are supported; join and recoverNuzlocke refuse nuzlocke
         * profiles that fail this.
         */
        boolean supportsNuzlockeRules() {
            return nuzlocke && Long.valueOf(1L).equals(seedVersion)
                    && Long.valueOf(1L).equals(rulesVersion);
        }
        final Stats stats;
        final WorldActivity worldActivity;
    }

    /**
     * Snapshot of activity per region and per play mode, rejected as a whole if any entry fails.
     */
    static final class WorldActivity {
        final long generatedAt; final List<Area> regions; final List<Mode> modes;
        WorldActivity(Map<String, Object> v) throws IOException {
            generatedAt = integer(v, "generated_at", false);
            require(generatedAt > 0 && v.get("regions") instanceof List); List<?> values = (List<?>) v.get("regions");
            // Needs at least three areas and no duplicate region, and the standard regions must
            // all appear; replacement regions may be added.
            require(values.size() >= 3);
            List<Area> out = new ArrayList<>(); Set<Region> ids = new HashSet<>();
            for (Object value : values) { Area area = new Area(object(value)); require(ids.add(area.region)); out.add(area); }
            require(Region.coversStandard(ids)); regions = Collections.unmodifiableList(out);
            List<Mode> modes = new ArrayList<>(); Set<String> modeNames = new HashSet<>();
            // The modes key is optional and gives an empty list when absent. When present it holds
            // at most two entries with distinct names.
            if (v.containsKey("modes")) {
                require(v.get("modes") instanceof List && ((List<?>) v.get("modes")).size() <= 2);
                for (Object value : (List<?>) v.get("modes")) {
                    Mode item = new Mode(object(value)); require(modeNames.add(item.mode)); modes.add(item);
                }
            }
            this.modes = Collections.unmodifiableList(modes);
        }
        static final class Mode {
            final String mode; final long characters; final Long savedCharacters; final boolean collectorsAvailable, rankingAvailable;
            final List<Leader> collectors, explorers, badges;
            Mode(Map<String, Object> v) throws IOException {
                mode = string(v, "mode"); require(mode.equals("normal") || mode.equals("nuzlocke"));
                characters = integer(v, "characters", false); savedCharacters = integer(v, "saved_characters", true);
                // A saved count, when present, may not exceed the total character count.
                require(characters >= 0 && (savedCharacters == null || savedCharacters >= 0 && savedCharacters <= characters));
                collectorsAvailable = bool(v, "collectors_available"); rankingAvailable = bool(v, "ranking_available");
                // Mode lists allow up to 50 leaders each. Collectors and explorers values are
                // capped at 493, badges at 32.
                collectors = leaders(v.get("collectors"), 493, 50); explorers = leaders(v.get("explorers"), 493, 50);
                badges = leaders(v.get("badge_leaders"), 32, 50);
            }
        }
        static final class Area {
            final Region region; final Long online; final long characters; final boolean collectorsAvailable, rankingAvailable;
            final List<Leader> collectors, explorers, badges;
            Area(Map<String, Object> v) throws IOException {
                region = Region.read(string(v, "region")); online = integer(v, "online", true);
                characters = integer(v, "characters", false);
                require(characters >= 0 && (online == null || online >= 0 && online <= Integer.MAX_VALUE)
                        && v.get("collectors_available") instanceof Boolean);
                // Defaults to true when the key is absent; if present it must be a Boolean.
                rankingAvailable = !v.containsKey("ranking_available") || bool(v, "ranking_available");
                // The cast relies on the instanceof check in the require above.
                collectorsAvailable = (Boolean) v.get("collectors_available");
                // Area lists use the two-argument overload, so each list and each rank is limited
                // to five.
                collectors = leaders(v.get("collectors"), 493);
                explorers = leaders(v.get("explorers"), 493); badges = leaders(v.get("badge_leaders"), 16);
            }
        }
        private static List<Leader> leaders(Object value, int maximum) throws IOException {
            return leaders(value, maximum, 5);
        }
        /**
         * The limit caps both the list length and every rank. For example, with limit 5 a list of
         * two entries where one has rank 6 fails. Ranks are not checked for order or uniqueness.
         */
        private static List<Leader> leaders(Object value, int maximum, int limit) throws IOException {
            require(value instanceof List && ((List<?>) value).size() <= limit); List<Leader> out = new ArrayList<>();
            for (Object raw : (List<?>) value) out.add(new Leader(object(raw), maximum, limit));
            return Collections.unmodifiableList(out);
        }
        static final class Leader {
            final long rank, value; final String username;
            Leader(Map<String, Object> v, int maximum) throws IOException {
                this(v, maximum, 5);
            }
            Leader(Map<String, Object> v, int maximum, int limit) throws IOException {
                rank = integer(v, "rank", false); value = integer(v, "value", false); username = string(v, "username");
                // Values must be positive, so a zero score is rejected, as is a rank above the
                // list limit.
                require(rank >= 1 && rank <= limit && value > 0 && value <= maximum && displayName(username));
            }
        }
    }

    /**
     * Save statistics; each numeric field is optional but range-checked when present.
     */
    static final class Stats {
        final String status; final String scope; final Long playtime, party, badges, badgeCapacity, money, seen, caught;
        Stats(Map<String, Object> v) throws IOException {
            status = string(v, "status"); scope = nullableString(v, "pokedex_scope");
            require(Arrays.asList("available", "partial", "no_saved_game", "not_yet_decoded").contains(status));
            playtime = bounded(v, "playtime_seconds", 0, 3_599_999); party = bounded(v, "party_count", 0, 6);
            badges = bounded(v, "badges", 0, 16); badgeCapacity = bounded(v, "badge_capacity", 1, 16);
            money = bounded(v, "money", 0, 999_999);
            // The seen and caught cap follows the scope: national_898 gives 898, national_493
            // gives 493, and anything else gives 386. An unrecognised scope reaches the 386 branch
            // but is then rejected by the scope check below.
            int dex = "national_898".equals(scope) ? 898
                    : "national_493".equals(scope) ? 493 : 386;
            seen = bounded(v, "pokedex_seen", 0, dex); caught = bounded(v, "pokedex_caught", 0, dex);
            require(scope == null || scope.equals("national_386") || scope.equals("national_898")
                    || scope.equals("national_493"));
            // Cross-field limits apply only when both values are present.
            require(badges == null || badgeCapacity == null || badges <= badgeCapacity);
            require(seen == null || caught == null || caught <= seen);
            // A status of no_saved_game forbids every count except badgeCapacity.
            require(!status.equals("no_saved_game")
                    || (playtime == null && party == null && badges == null
                            && money == null && seen == null && caught == null));
        }
        /**
         * Absent or null passes as null; otherwise the value must lie in the inclusive range.
         */
        private static Long bounded(Map<String, Object> v, String key, long minimum, long maximum)
                throws IOException { Long value = integer(v, key, true);
                require(value == null || value >= minimum && value <= maximum); return value; }
    }

    /**
     * Server feature flags. Fields read with optionalBool default to false when missing, while
     * fields read with bool must be present.
     */
    static final class Capabilities {
        final boolean nuzlocke, nuzlockeReplacement, characterDeletion, community,
            replacementRegions, emailRecovery, signupEmailRequired, policiesRequired;
        final String termsVersion, privacyVersion, termsURL, privacyURL, supportEmail;
        Capabilities(Map<String, Object> o) throws IOException {
            nuzlocke = optionalBool(o, "nuzlocke");
            nuzlockeReplacement = optionalBool(o, "nuzlocke_replacement");
            characterDeletion = optionalBool(o, "character_deletion");
            community = optionalBool(o, "community");
            // True only for the exact catalog string; any other or missing value gives false
            // without an error.
            replacementRegions = Region.CATALOG.equals(o.get("region_catalog"));
            emailRecovery = bool(o, "email_recovery");
            signupEmailRequired = bool(o, "signup_email_required");
            policiesRequired = bool(o, "policies_required");
            termsVersion = string(o, "terms_version");
            privacyVersion = string(o, "privacy_version");
            termsURL = string(o, "terms_url");
            privacyURL = string(o, "privacy_url");
            supportEmail = string(o, "support_email");
            // Requiring an email at signup only makes sense when email recovery is offered.
            require(!signupEmailRequired || emailRecovery);
            // The support email must equal the fixed value. The four policy fields are fully
            // checked when policies are required or any of them is non-empty; when all four are
            // empty and policies are not required, they pass unchecked. For example, a terms
            // version of 2 with an empty terms URL fails.
            require("support@policy-site.example".equals(supportEmail)); boolean anyPolicyField = !termsVersion.isEmpty() || !privacyVersion.isEmpty() || !termsURL.isEmpty() || !privacyURL.isEmpty(); if (policiesRequired || anyPolicyField) require(version(termsVersion) && version(privacyVersion) && policyURL(termsURL) && policyURL(privacyURL));
        }
        boolean available() { return emailRecovery || policiesRequired; }
        private static boolean version(String value) { return value.matches("[A-Za-z0-9._-]{1,64}"); }
        static boolean policyURL(String value) {
            // Accepts only https on one of two hosts, with no user info, the default or 443 port,
            // and no query or fragment, up to 2048 characters; unparsable input returns false.
            try { URI uri = new URI(value); return value.length() <= 2048 && "https".equals(uri.getScheme())
                && Arrays.asList("policy-site.example", "www.policy-site.example").contains(uri.getHost())
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawFragment() == null && uri.getRawQuery() == null; }
            catch (URISyntaxException ignored) { return false; }
        }
    }

    static final class SecurityStatus {
        final Capabilities capabilities;
        final boolean emailVerified, emailRequired, policiesAccepted;
        /**
         * Capability fields are read from the same object as the account flags, so the reply must
         * satisfy every Capabilities check too.
         */
        SecurityStatus(Map<String, Object> o) throws IOException {
            capabilities = new Capabilities(o); emailVerified = bool(o, "email_verified");
            emailRequired = bool(o, "email_required"); policiesAccepted = bool(o, "policies_accepted");
            require(!emailRequired || capabilities.emailRecovery);
        }
        /**
         * The account is blocked while a required email is unverified or required policies are
         * unaccepted.
         */
        boolean blocked() {
            return (emailRequired && !emailVerified) || (capabilities.policiesRequired && !policiesAccepted);
        }
    }

    static final class TradeCapabilities {
        static final String POLICY = "gen3-trade-evolution-v1";
        final boolean evolution;
        TradeCapabilities(Map<String, Object> body) throws IOException {
            // The body must have exactly these two keys. A null policy means trade evolution is
            // off, and any other non-null value is rejected.
            require(body.keySet().equals(new HashSet<>(Arrays.asList("state", "evolution_policy")))
                    && "trade_capabilities".equals(body.get("state")));
            Object policy = body.get("evolution_policy");
            require(policy == null || POLICY.equals(policy));
            evolution = policy != null;
        }
    }

    /**
     * One request. fields comes from map() as a mutable LinkedHashMap, so factories such as
     * signup, create and join add entries after building the action, and decode later reads them
     * back to check the reply.
     */
    static final class Action {
        final Kind kind;
        final String profile;
        private final Map<String, Object> fields;
        private Action(Kind k, String p, Map<String, Object> f) { kind = k; profile = p; fields = f; }
        /**
         * The password is checked but never trimmed or normalized, unlike the login. Length counts
         * code points while the limit counts UTF-8 bytes. So 12 characters outside the Basic
         * Multilingual Plane pass, even though the string has 24 chars, and 300 such characters
         * fail at 1200 bytes.
         */
        static Action auth(boolean signup, String login, String password) throws IOException {
            require(password != null);
            validUnicode(password);
            require(password.codePointCount(0, password.length()) >= 12
                    && password.getBytes(StandardCharsets.UTF_8).length <= 1024);
            return new Action(signup ? Kind.SIGNUP : Kind.LOGIN, null, map(
                "action", signup ? "signup" : "login", "login", normalizedName(login), "password", password));
        }
        static Action signup(String login, String password, String email) throws IOException {
            // Reuses auth for the login and password checks, then adds the canonical email.
            Action action = auth(true, login, password); action.fields.put("email", email(email)); return action;
        }
        static Action simple(Kind kind) throws IOException {
            // Only these six kinds take no parameters; any other kind throws.
            String name; switch (kind) {
                case PROFILES: name = "profiles"; break;
                case LOGOUT: name = "logout"; break;
                case CAPABILITIES: name = "capabilities"; break;
                case TRADE_CAPABILITIES: name = "trade_capabilities"; break;
                case SECURITY_STATUS: name = "security_status"; break;
                case COMMUNITY: name = "community"; break;
                default: throw invalid();
            }
            return new Action(kind, null, map("action", name));
        }
        static Action verifyEmail(String password, String email) throws IOException {
            // Called only to run the password checks; the fixed login just has to pass
            // normalizedName, and the returned action is discarded.
            auth(false, "validation", password);
            return new Action(Kind.VERIFY_EMAIL, null, map("action", "request_email_verification",
                    "password", password, "email", email(email)));
        }
        static Action resetRequest(String login, String email) throws IOException {
            return new Action(Kind.RESET_REQUEST, null, map("action", "request_password_reset",
                    "login", normalizedName(login), "email", email(email)));
        }
        static Action acceptPolicies(Capabilities capabilities, String eligibility) throws IOException {
            // The terms and privacy versions are taken from the capabilities the caller passes, so
            // what gets accepted is what the server advertised.
            require(capabilities != null && capabilities.policiesRequired
                    && Arrays.asList("us-adult", "us-minor-parent-approved").contains(eligibility));
            return new Action(Kind.ACCEPT_POLICIES, null, map("action", "accept_policies",
                    "terms", capabilities.termsVersion, "privacy", capabilities.privacyVersion,
                    "eligibility", eligibility));
        }
        static Action profile(Kind kind, String profile) throws IOException {
            // Accepts only PROFILE or JOIN; the profile id is stored on the action so decode can
            // match it against the reply.
            require((kind == Kind.PROFILE || kind == Kind.JOIN) && identifier(profile));
            return new Action(kind, profile, map("action", kind == Kind.JOIN ? "join" : "profile", "profile", profile));
        }
        static Action deleteProfile(String profile, String username) throws IOException {
            // Deletion requires a 32-character lowercase hex id and the display name; decode
            // checks that the reply echoes both.
            require(profile != null && profile.matches("[0-9a-f]{32}") && displayName(username));
            return new Action(Kind.DELETE_PROFILE, profile, map("action", "delete_profile",
                "profile", profile, "confirm_username", username));
        }
        static Action create(String username, Region region) throws IOException {
            return create(username, region, false);
        }
        static Action create(String username, Region region, boolean nuzlocke) throws IOException {
            require(region != null);
            // The username is sent in normalized form, and decode compares the created profile
            // against this stored value.
            Map<String, Object> value = map("action", "create_profile",
                "username", normalizedName(username), "region", region.wire);
            // Nuzlocke creation adds the flag and the rom's mode; decode then requires the created
            // profile's nuzlocke flag to match.
            if (nuzlocke) {
                value.put("nuzlocke", true);
                value.put("modes", NuzlockeProtocol.mode(region.rom));
            }
            return new Action(Kind.CREATE, null, value);
        }
        static Action join(Profile profile) throws IOException {
            // Ended runs and nuzlocke profiles with unsupported rule versions cannot be joined.
            // For nuzlocke the rom's mode is added, and decode requires the reply to match it.
            require(!profile.runEnded
                    && (!profile.nuzlocke || profile.supportsNuzlockeRules()));
            Action action = profile(Kind.JOIN, profile.id);
            if (profile.nuzlocke) action.fields.put("modes", NuzlockeProtocol.mode(profile.rom));
            return action;
        }
        static Action recoverNuzlocke(Profile profile) throws IOException {
            // Recovery applies only to ended runs in the initializing or initialized state, so
            // travel_pending profiles are excluded. It is sent as an ordinary join, but the
            // NUZLOCKE_RECOVERY kind makes decode return a recovery authorization instead of a
            // Joined.
            require(profile.supportsNuzlockeRules() && profile.runEnded
                    && ("initializing".equals(profile.state)
                            || "initialized".equals(profile.state)));
            return new Action(Kind.NUZLOCKE_RECOVERY, profile.id, map(
                    "action", "join",
                    "profile", profile.id,
                    "modes", "nuzlocke-area-pools-recovery-v1"));
        }
        static Action nuzlockeLeaderboard(int limit, int offset) throws IOException {
            // The offset is sent under the key after; decode later casts both values back to
            // Integer, which works because map stores them as boxed ints.
            require(limit >= 1 && limit <= 100 && offset >= 0);
            return new Action(Kind.NUZLOCKE_LEADERBOARD, null, map(
                    "v", 1, "action", "leaderboard", "limit", limit, "after", offset));
        }
        static Action battleRankings(Region region, int limit, int offset, String profile) throws IOException {
            require(limit >= 1 && limit <= 100 && offset >= 0
                    && (profile == null || profile.matches("[0-9a-f]{32}")));
            // A null region is sent as all, and decode turns all back into null for the board.
            Map<String, Object> value = map("v", 1, "region", region == null ? "all" : region.wire,
                "limit", limit, "offset", offset);
            if (profile != null) value.put("profile", profile);
            return new Action(Kind.BATTLE_RANKINGS, profile, value);
        }
        /**
         * Leaderboard and ranking requests go to their own paths on the same origin; every other
         * kind uses ENDPOINT.
         */
        String endpoint() { return kind == Kind.NUZLOCKE_LEADERBOARD ? ORIGIN + "/kolo/v3/nuzlocke"
                : kind == Kind.BATTLE_RANKINGS ? ORIGIN + "/kolo/v3/rankings" : ENDPOINT; }
        boolean requiresAccount() {
            // Only login, signup, capability lookups and reset requests go without an account
            // session.
            return kind != Kind.LOGIN && kind != Kind.SIGNUP && kind != Kind.CAPABILITIES
                && kind != Kind.TRADE_CAPABILITIES
                && kind != Kind.RESET_REQUEST;
        }
        /**
         * The encoded body may be at most 8192 bytes; a larger one throws before sending.
         */
        byte[] bytes() throws IOException { byte[] out = AccountJson.encode(fields); require(out.length <= 8192); return out; }
        @Override public String toString() { return "AccountAction(<redacted>)"; }
    }

    /**
     * Session for one joined profile, bound to the login that was current when it was created.
     */
    static final class Joined {
        final Profile profile;
        final String authorityAccount;
        private final String token;
        final long expires;
        final String parentAccount, parentFingerprint;

        Joined(Profile profile, String authorityAccount, String token, long expires,
               Login parent, long now) throws IOException {
            // A joined session cannot outlive its parent login, and cannot start for an ended run
            // or a profile in transit.
            require(!profile.runEnded && profile.travel == null
                    && identifier(authorityAccount) && AccountProtocol.bearer(token)
                    && parent != null && parent.valid(now) && expires > now && expires <= parent.expires);
            this.profile = profile; this.authorityAccount = authorityAccount;
            this.token = token; this.expires = expires;
            parentAccount = parent.account; parentFingerprint = parent.fingerprint();
        }
        boolean valid(Login parent, long now) {
            // The parent must be the same account with the same token hash, so a fresh login for
            // the same account, with a new token, invalidates this join.
            return parent != null && parent.valid(now) && expires > now
                    && parentAccount.equals(parent.account)
                    && parentFingerprint.equals(parent.fingerprint());
        }
        String bearer() { return token; }
        String saveScopeKey() {
            // NUL separators keep the parts from running together, so account ab with profile c
            // and account a with profile bc give different keys.
            return hash(authorityAccount + '\0' + profile.id + '\0' + profile.rom);
        }
        @Override public String toString() { return "JoinedProfile(<redacted>)"; }
    }

    static final class Travel {
        final String transfer; final Region destination; final String phase;
        /**
         * Exactly three keys; transfer is 32 hex characters, and the destination must differ from
         * the profile's current region.
         */
        Travel(Map<String, Object> value, Region current) throws IOException {
            ServiceSaveProtocol.keys(value, "transfer", "destination", "phase");
            transfer = ServiceSaveProtocol.hex(value, "transfer", 32);
            destination = Region.read(string(value, "destination")); phase = string(value, "phase");
            require(current != destination && Arrays.asList("awaiting_initialization", "awaiting_arrival_validation").contains(phase));
        }
    }

    static final class DeletedProfile {
        final String profile, username;
        /**
         * Accepts the deletion only when the reply echoes the profile id and confirmation name
         * that the action sent.
         */
        private DeletedProfile(Map<String, Object> value, Action action) throws IOException {
            ServiceSaveProtocol.keys(value, "state", "profile", "username");
            profile = string(value, "profile"); username = string(value, "username");
            require("profile_deleted".equals(value.get("state")) && profile.equals(action.profile)
                    && username.equals(action.fields.get("confirm_username")));
        }
    }

    static Login login(Map<String, Object> value) throws IOException {
        return new Login(string(value, "account"), string(value, "login"),
            string(value, "token"), integer(value, "expires_at", false));
    }

    static byte[] encodeLogin(Login login) throws IOException {
        // The output contains the raw bearer token, so these bytes carry the session secret.
        return AccountJson.encode(map("account", login.account, "login", login.login,
            "token", login.bearer(), "expires_at", login.expires));
    }

    static byte[] encodeJoin(Joined joined) throws IOException {
        return AccountJson.encode(map("profile", joined.profile.wire,
                "authority_account", joined.authorityAccount, "token", joined.bearer(),
                "expires_at", joined.expires, "parent_account", joined.parentAccount,
                "parent_fingerprint", joined.parentFingerprint));
    }

    /**
     * The stored parent account and fingerprint are checked first. The Joined constructor then
     * rechecks expiry against now, so a stored join that has expired, or outlives its parent,
     * throws.
     */
    static Joined storedJoin(byte[] raw, Login parent, long now) throws IOException {
        Map<String, Object> value = object(AccountJson.parse(raw));
        require(parent.account.equals(string(value, "parent_account"))
                && parent.fingerprint().equals(string(value, "parent_fingerprint")));
        return new Joined(new Profile(object(value.get("profile"))),
            string(value, "authority_account"), string(value, "token"),
            integer(value, "expires_at", false), parent, now);
    }

    static Object decode(byte[] bytes, Action action, Login parent, long now) throws IOException {
        // Every branch either returns the type tied to the action's kind or throws the generic
        // validation error.
        Map<String, Object> value = object(AccountJson.parse(bytes));
        switch (action.kind) {
            // At most MAX_PROFILES entries are accepted, and profile ids must be unique.
            case PROFILES: { Object list = value.get("profiles"); require(list instanceof List && ((List<?>) list).size() <= MAX_PROFILES); List<Profile> out = new ArrayList<>(); Set<String> ids = new HashSet<>(); for (Object item : (List<?>) list) { Profile profile = new Profile(object(item)); require(ids.add(profile.id)); out.add(profile); } return Collections.unmodifiableList(out); }
            case LOGOUT: require("logged_out".equals(string(value, "state"))); return Boolean.TRUE;
            case CAPABILITIES: require("capabilities".equals(string(value, "state"))); return new Capabilities(value);
            case TRADE_CAPABILITIES: return new TradeCapabilities(value);
            case SECURITY_STATUS: require("security_status".equals(string(value, "state"))); return new SecurityStatus(value);
            case COMMUNITY: return new LobbyCommunity(value);
            case SIGNUP: case LOGIN:
                // A login that has already expired at now is rejected.
                require("authenticated".equals(string(value, "state"))); Login login = login(value); require(login.valid(now)); return login;
            case PROFILE: case CREATE: {
                Profile profile = new Profile(object(value.get("profile")));
                // For PROFILE the returned id must match the request. CREATE carries no id, so
                // instead the profile must be fresh, with the sent username and region, a matching
                // nuzlocke flag, and an unended run.
                require(action.profile == null || action.profile.equals(profile.id));
                if (action.kind == Kind.CREATE) require(!(!profile.fresh() || !profile.username.equals(action.fields.get("username")) || !profile.region.wire.equals(action.fields.get("region"))
                        || profile.nuzlocke != Boolean.TRUE.equals(action.fields.get("nuzlocke")) || profile.runEnded));
                return profile;
            }
            case JOIN: case NUZLOCKE_RECOVERY: {
                require("joined".equals(string(value, "state")));
                Profile profile = new Profile(object(value.get("profile")));
                Map<String, Object> service = object(value.get("service"));
                // The service block must agree with the profile on id, name, rom, region and
                // region revision.
                require(profile.id.equals(action.profile) && profile.id.equals(string(service, "player"))
                    && profile.username.equals(string(service, "name"))
                    && profile.rom.equals(string(service, "rom"))
                    && profile.region.wire.equals(string(service, "region"))
                    && profile.regionRevision == integer(service, "region_revision", false));
                // Recovery returns before the run-ended check below, because a recovery join is
                // made for an ended run.
                if (action.kind == Kind.NUZLOCKE_RECOVERY) {
                    return new NuzlockeProtocol.RecoveryAuthorization(profile,
                            string(service, "account"), string(service, "token"),
                            integer(service, "expires_at", false), parent, now);
                }
                // A normal join must not be for an ended run, and a nuzlocke join must use
                // supported rules and echo the same mode that join() sent.
                require(!(profile.runEnded || (profile.nuzlocke
                        && (!profile.supportsNuzlockeRules() || !NuzlockeProtocol.mode(profile.rom)
                        .equals(action.fields.get("modes"))))));
                return new Joined(profile, string(service, "account"), string(service, "token"),
                        integer(service, "expires_at", false), parent, now);
            }
            case DELETE_PROFILE:
                return new DeletedProfile(value, action);
            case NUZLOCKE_LEADERBOARD:
                // The casts rely on nuzlockeLeaderboard having stored both values as Integer.
                return new NuzlockeProtocol.Leaderboard(value, (Integer) action.fields.get("limit"),
                        (Integer) action.fields.get("after"));
            case BATTLE_RANKINGS: return new BattleRankingsProtocol.Board(value,
                    "all".equals(action.fields.get("region"))
                            ? null : Region.read((String) action.fields.get("region")),
                    (Integer) action.fields.get("limit"), (Integer) action.fields.get("offset"),
                    action.profile);
            case VERIFY_EMAIL: require("verification_requested".equals(string(value, "state"))); return Boolean.TRUE;
            case RESET_REQUEST: require("reset_requested".equals(string(value, "state"))); return Boolean.TRUE;
            case ACCEPT_POLICIES: require("policies_accepted".equals(string(value, "state"))); return Boolean.TRUE;
            default: throw invalid();
        }
    }

    static String email(String value) throws IOException {
        require(value != null); value = value.trim();
        // Trimmed first, so surrounding spaces do not count toward the 254-character limit or fail
        // the pattern.
        require(value.length() <= 254 && value.matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]{1,64}"
                + "@[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?"));
        int index = value.lastIndexOf('@'); String local = value.substring(0, index);
        String domain = value.substring(index + 1);
        require(!local.startsWith(".") && !local.endsWith(".") && !local.contains("..") && domain.contains("."));
        // The limit of -1 keeps empty labels, so a doubled or trailing dot in the domain is caught
        // here.
        for (String label : domain.split("\\.", -1)) require(!label.isEmpty() && label.length() <= 63 && !label.startsWith("-") && !label.endsWith("-"));
        // Only the domain is lowercased; the local part keeps its case.
        return local + "@" + domain.toLowerCase(Locale.ROOT);
    }

    static String normalizedName(String value) throws IOException {
        // The length limit applies to the raw input, before NFKC normalization can change the
        // length.
        require(value != null && value.codePointCount(0, value.length()) <= 96);
        // NFKC folds compatibility forms such as fullwidth letters into plain ones, so they can
        // then pass displayName.
        value = Normalizer.normalize(value, Normalizer.Form.NFKC);
        int start = 0, end = value.length();
        while (start < end && (Character.isWhitespace(value.charAt(start)) || Character.isSpaceChar(value.charAt(start)))) start++;
        while (end > start && (Character.isWhitespace(value.charAt(end - 1)) || Character.isSpaceChar(value.charAt(end - 1)))) end--;
        value = value.substring(start, end); require(displayName(value)); return value;
    }

    /**
     * Three to 24 ASCII characters, where the first may not be a dot or hyphen.
     */
    static boolean displayName(String value) { return value != null && value.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{2,23}"); }
    static boolean identifier(String value) { return value != null && value.matches("[A-Za-z0-9_.-]{1,64}"); }
    static boolean bearer(String value) {
        // Printable ASCII with no spaces or control characters, from 16 to 4096 characters.
        return value != null && value.length() >= 16 && value.length() <= 4096
            && value.chars().allMatch(c -> c >= 0x21 && c <= 0x7e);
    }
    private static boolean bool(Map<String, Object> value, String key) throws IOException {
        Object result = value.get(key); require(result instanceof Boolean); return (Boolean) result;
    }
    /**
     * A missing key gives false; a present key must hold a Boolean, so an explicit null fails.
     */
    private static boolean optionalBool(Map<String, Object> value, String key) throws IOException {
        return value.containsKey(key) && bool(value, key);
    }
    static void require(boolean value) throws IOException { if (!value) throw invalid(); }
    /**
     * Every failed check throws this one message, so callers cannot tell which field failed.
     */
    static IOException invalid() {
        return new IOException("The account response or fields could not be validated.");
    }
    static Map<String, Object> map(Object... values) {
        // Arguments alternate key and value; keys are cast to String, and an odd count runs past
        // the end of the array.
        Map<String, Object> out = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); return out;
    }
    static String hash(String value) {
        try { StringBuilder out = new StringBuilder();
            // Each byte is masked to unsigned and printed as two lowercase hex digits, giving 64
            // characters. SHA-256 is required on every Java platform, so the catch is treated as
            // impossible.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString(); }
        catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
}
