/*
 * Sends account actions over HTTPS and turns replies into decoded results or typed failures.
 * request rejects account-bound actions without a currently valid login, attaches the bearer token
 * only for those actions, and maps non-200 replies to a Failure whose code comes from the status
 * unless the body names a short lowercase code. A profile_moved error also carries a Moved record
 * when its fields pass format checks.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

final class AccountTransport {
    static final class Moved {
        final String profile;
        final String username;
        final String region;

        Moved(String profile, String username, String region) {
            this.profile = profile;
            this.username = username;
            this.region = region;
        }

        /**
         * Falls back to the raw region string when Region.read rejects it.
         */
        String regionTitle() {
            try { return AccountProtocol.Region.read(region).title; }
            catch (IOException e) { return region; }
        }

        static Moved read(Map<String, Object> error) {
            try {
                Map<String, Object> value = AccountJson.object(error.get("moved"));
                String profile = AccountJson.string(value, "profile");
                String username = AccountJson.string(value, "username");
                String region = AccountJson.string(value, "region");
                // A malformed moved block yields null instead of an exception, so the Failure is
                // still thrown with its code.
                return profile.matches("[0-9a-f]{32}") && username.length() >= 1
                    && username.length() <= 24 && region.matches("[a-z-]{1,32}")
                    ? new Moved(profile, username, region) : null;
            } catch (IOException rejected) {
                return null;
            }
        }
    }

    static final class Failure extends IOException {
        final String code;
        final Moved moved;

        Failure(String code) { this(code, null); }

        Failure(String code, Moved moved) {
            super("Account or save request failed.");
            this.code = code;
            this.moved = moved;
        }
    }

    private final KoloHTTPS https = new KoloHTTPS();

    Object request(AccountProtocol.Action action,
                   AccountProtocol.Login login,
                   AccountRequestGate.Ticket ticket) throws IOException {
        if (action.requiresAccount() && (login == null || !login.valid(now())))
            throw new Failure("credential_rejected");
        KoloHTTPS.Reply reply = https.post(action.endpoint(), action.bytes(),
            action.requiresAccount() ? login.bearer() : null, ticket, 65_536);
        try {
            if (reply.status != 200) {
                // Status-derived default, kept if the body is unreadable: 401 gives
                // credential_rejected, 429 gives try_later, and anything else, such as 500, gives
                // service_unavailable.
                String code = reply.status == 401 ? "credential_rejected"
                    : reply.status == 429 ? "try_later" : "service_unavailable";
                Map<String, Object> error;
                String value;
                try {
                    error = AccountJson.object(AccountJson.parse(reply.body));
                    value = AccountJson.string(error, "error");
                } catch (IOException unreadable) {
                    throw new Failure(code);
                }
                // For example "profile_moved" replaces the default, while "Bad-Code" fails the
                // pattern and the status code stands.
                if (value.matches("[a-z_]{1,64}")) code = value;
                Moved moved = code.equals("profile_moved") ? Moved.read(error) : null;
                throw new Failure(code, moved);
            }
            return AccountProtocol.decode(reply.body, action, login, now());
        } finally {
            // Runs on success and failure alike, after decode has read the body.
            Arrays.fill(reply.body, (byte) 0);
        }
    }

    /**
     * Whole seconds since the epoch, used for both the login validity check and decoding.
     */
    static long now() { return System.currentTimeMillis() / 1000L; }
}
