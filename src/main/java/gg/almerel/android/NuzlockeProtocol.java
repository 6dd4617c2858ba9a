/*
 * Defines the Nuzlocke rule modes, the join gate for a character profile, and strict parsers for
 * leaderboard pages and run results from decoded JSON maps. Leaderboard reads each entry as a
 * Player, which reads its RunCard from the same map, and each step rejects out-of-range or
 * misordered data through AccountProtocol.require. RecoveryAuthorization binds a recovery bearer
 * token to the login that produced it, so a later login change makes it invalid.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NuzlockeProtocol {
    static final String MODE = "nuzlocke-area-pools-v1";

    static final String REPLACEMENT_MODE = "nuzlocke-replacement-v1";

    /**
     * Three fixed ROM identifiers select the replacement mode; any other value, including null,
     * does not.
     */
    static boolean replacement(String rom) {
        return "964f951a0fdaf209e4ea1344883ef0d557bb3a80".equals(rom)
                || "891496dd316484c2bc99d63abe64b35a13ba34ce".equals(rom)
                || "207ed266cf2ebd209da0c0076eeda9c828d880f1".equals(rom);
    }

    /**
     * Every ROM maps to exactly one of the two mode strings, so callers never get null.
     */
    static String mode(String rom) {
        return replacement(rom) ? REPLACEMENT_MODE : MODE;
    }

    static final boolean VALIDATION_READY = false;
    static final boolean RUNTIME_READY =
            VALIDATION_READY
                    || "gg.almerel.android.foundation".equals(
                    "gg.almerel.android.foundation")
                    && "".isEmpty()
                    || BuildConfig.DEBUG
                    && "gg.almerel.android.foundation".equals(
                    "gg.almerel.android.foundation.chatvalidation");

    /** Returns why the profile cannot join, or null when it can. */
    static String joinIssue(AccountProtocol.Profile profile) {
        if (profile.runEnded) {
            return "This run has ended. Its final results are preserved; it cannot be resumed.";
        }
        if (profile.nuzlocke && (!RUNTIME_READY
                || !profile.supportsNuzlockeRules())) {
            return "This character needs an update with full Nuzlocke support before it can join.";
        }
        return null;
    }

    private NuzlockeProtocol() {
    }

    static final class Leaderboard {
        final List<Player> players;
        final Long next;

        /**
         * Parses one page of the leaderboard: expected is the most players the page may hold, and
         * offset is the index of its first player in the full ranking.
         */
        Leaderboard(Map<String, Object> value, int expected, int offset)
                throws IOException {
            // Version 1, the leaderboard state and the named ranking rule must all match, or the
            // whole page is rejected.
            AccountProtocol.require(AccountJson.integer(value, "v",
                    false) == 1L
                    && "nuzlocke_leaderboard".equals(value.get("state"))
                    && "regional_badges_then_fewer_deaths".equals(
                    value.get("ranking")));
            Object list = value.get("players");
            AccountProtocol.require(list instanceof List
                    && ((List<?>) list).size() <= expected);
            List<Player> entries = new ArrayList<>();
            Set<String> profiles = new HashSet<>();
            Player previous = null;
            for (Object entry : (List<?>) list) {
                Player player = new Player(AccountJson.object(entry));
                // Set.add returns false on a repeat, so a profile that appears twice on one page
                // fails the parse.
                AccountProtocol.require(profiles.add(player.profile));
                // Enforces the ranking order: rank never decreases, badges never increase, and on
                // equal badges deaths never decrease. For example, (3 badges, 5 deaths) followed
                // by (3 badges, 2 deaths) is rejected.
                if (previous != null) {
                    AccountProtocol.require(previous.rank <= player.rank
                            && (previous.result.badges > player.result.badges
                            || previous.result.badges == player.result.badges
                            && previous.result.deaths <= player.result.deaths));
                }
                entries.add(player);
                previous = player;
            }
            players = Collections.unmodifiableList(entries);
            next = AccountJson.integer(value, "next", true);
            // next is null on the last page; otherwise it must equal offset plus the page size and
            // exceed offset, so an empty page cannot carry a next value. With offset 20 and 10
            // players, next must be 30.
            AccountProtocol.require(next == null || next > offset
                    && next == offset + players.size());
        }
    }

    static final class Player {
        final long rank;
        final String profile;
        final String username;
        final RunCard result;

        /**
         * Rank must be 1 or more, and the profile and username must pass the account identifier
         * and display-name checks. The run fields come from the same map.
         */
        Player(Map<String, Object> value) throws IOException {
            rank = AccountJson.integer(value, "rank", false);
            profile = AccountJson.string(value, "profile");
            username = AccountJson.string(value, "username");
            result = new RunCard(value);
            AccountProtocol.require(rank > 0
                    && AccountProtocol.identifier(profile)
                    && AccountProtocol.displayName(username));
        }
    }

    static final class RunCard {
        final long badges;
        final long deaths;
        final Long playtime;
        final String endReason;
        final boolean ended;
        final List<AccountProtocol.Region> regions;

        RunCard(Map<String, Object> value) throws IOException {
            badges = AccountJson.integer(value, "badges", false);
            deaths = AccountJson.integer(value, "deaths", false);
            playtime = AccountJson.integer(value, "playtime_seconds", true);
            endReason = AccountJson.nullableString(value, "end_reason");
            AccountProtocol.require(value.get("ended") instanceof Boolean);
            ended = (Boolean) value.get("ended");
            // Badges are capped at 32 and deaths at one million. Playtime may be absent, but if
            // present it must lie between 0 and 10_799_997 seconds.
            AccountProtocol.require(badges >= 0 && badges <= 32
                    && deaths >= 0 && deaths <= 1_000_000
                    && (playtime == null || playtime >= 0
                    && playtime <= 10_799_997L));
            AccountProtocol.require(endReason == null
                    || AccountProtocol.identifier(endReason));
            Object array = value.get("regions");
            // At most three regions are allowed. Each must be a string that Region.read accepts,
            // and a repeated region fails the parse.
            AccountProtocol.require(array instanceof List
                    && ((List<?>) array).size() <= 3);
            List<AccountProtocol.Region> values = new ArrayList<>();
            for (Object entry : (List<?>) array) {
                AccountProtocol.require(entry instanceof String);
                AccountProtocol.Region region =
                        AccountProtocol.Region.read((String) entry);
                AccountProtocol.require(!values.contains(region));
                values.add(region);
            }
            regions = Collections.unmodifiableList(values);
        }
    }

    /** Authorization to open a recovery presence connection for an ended run. */
    static final class RecoveryAuthorization {
        final AccountProtocol.Profile profile;
        final String authorityAccount;
        private final String token;
        final long expires;
        final String parentAccount;
        final String parentFingerprint;

        /**
         * The profile must have an ended run, Nuzlocke rule support and an initialized or
         * initializing state. The token must expire after now but no later than the login itself.
         */
        RecoveryAuthorization(
                AccountProtocol.Profile value,
                String authority,
                String recoveryToken,
                long recoveryExpires,
                AccountProtocol.Login login,
                long now
        ) throws IOException {
            AccountProtocol.require(value.supportsNuzlockeRules()
                    && value.runEnded
                    && ("initialized".equals(value.state)
                    || "initializing".equals(value.state))
                    && AccountProtocol.identifier(authority)
                    && AccountProtocol.bearer(recoveryToken)
                    && login != null && login.valid(now)
                    && recoveryExpires > now
                    && recoveryExpires <= login.expires);
            profile = value;
            authorityAccount = authority;
            token = recoveryToken;
            expires = recoveryExpires;
            // The account and fingerprint of the issuing login are kept so that valid() can detect
            // a different or refreshed login.
            parentAccount = login.account;
            parentFingerprint = login.fingerprint();
        }

        /**
         * Fails once the token expires, the login lapses, or the login's account or fingerprint
         * differs from the one captured at construction.
         */
        boolean valid(AccountProtocol.Login login, long now) {
            return login != null && login.valid(now) && expires > now
                    && parentAccount.equals(login.account)
                    && parentFingerprint.equals(login.fingerprint());
        }

        String recoveryBearer() {
            return token;
        }

        @Override
        public String toString() {
            return "NuzlockeRecoveryAuthorization(<redacted>)";
        }
    }
}
