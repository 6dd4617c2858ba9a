/*
 * Decides whether a source game can hand off, and whether a handed-off save has settled. Both
 * first require an unchanged owner snapshot, an accepted save that directly succeeds its base, and
 * a current base equal to that save.
 */
package gg.almerel.android;

import java.io.IOException;

final class FerrySourceReadiness {
    static boolean ready(
            FerrySourcePreparation.Scope before,
            FerrySourcePreparation.Scope now,
            FerrySourcePreparation.Accepted accepted,
            boolean nativeConnected,
            boolean receiverReady,
            boolean currentRegistered,
            int pendingPeerJobs) throws IOException {
        AccountProtocol.require(before.sameOwner(now));
        // Having no accepted save yet means not ready, rather than an error.
        if (accepted == null) {
            return false;
        }
        before.accepted(accepted);
        AccountProtocol.require(now.base.same(accepted.receipt));
        return nativeConnected
                && receiverReady
                && currentRegistered
                && pendingPeerJobs == 0;
    }

    static boolean settle(
            FerrySourcePreparation.Scope before,
            FerrySourcePreparation.Scope now,
            FerrySourcePreparation.Accepted accepted,
            String acceptedDigest,
            int gameplayConfirmation) throws IOException {
        AccountProtocol.require(before != null
                && accepted != null
                && before.sameOwner(now));
        before.accepted(accepted);
        AccountProtocol.require(now.base.same(accepted.receipt)
                && accepted.receipt.digest.equals(acceptedDigest));
        // gameplayConfirmation must be exactly 4, and the current frame must not be before the
        // accepted frame.
        return gameplayConfirmation == 4
                && now.frame >= accepted.frame
                // The current frame must lie less than 600 frames past the accepted save.
                && now.frame - accepted.frame < 600;
    }
}
