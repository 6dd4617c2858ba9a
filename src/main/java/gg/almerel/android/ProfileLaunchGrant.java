/*
 * Checks an account join, login, save bootstrap and optional recovery and ferry arrival when
 * constructed, and keeps them as a Payload that consume returns once. A failed check throws
 * through ServiceSaveProtocol.require, so a grant is only built after its checks pass. consume and
 * retire synchronize on the grant, so only one caller can take the payload.
 */
package gg.almerel.android;

import java.io.IOException;

/**
 * One-shot launch payload, handed out at most once.
 */
final class ProfileLaunchGrant {
    static final class Payload {
        final AccountProtocol.Joined joined;
        final AccountProtocol.Login login;
        final SaveBootstrapProtocol.Result bootstrap;
        final OrdinarySaveSession.Recovery recovery;
        final FerryArrivalRecord ferryArrival;
        private Payload(AccountProtocol.Joined j, AccountProtocol.Login l,
                        SaveBootstrapProtocol.Result b, OrdinarySaveSession.Recovery r,
                        FerryArrivalRecord ferry) {
            joined = j; login = l; bootstrap = b; recovery = r; ferryArrival = ferry;
        }
    }

    /**
     * Only the constructor sets this; consume and retire set it to null, and consume fails after
     * that.
     */
    private Payload payload;

    ProfileLaunchGrant(AccountProtocol.Joined joined, AccountProtocol.Login login,
                       SaveBootstrapProtocol.Result bootstrap,
                       OrdinarySaveSession.Recovery recovery, long now) throws IOException {
        // Same checks as the full constructor, with no ferry arrival.
        this(joined, login, bootstrap, recovery, now, null);
    }

    ProfileLaunchGrant(AccountProtocol.Joined joined, AccountProtocol.Login login,
                       SaveBootstrapProtocol.Result bootstrap,
                       OrdinarySaveSession.Recovery recovery, long now,
                       FerryArrivalRecord ferryArrival)
            throws IOException {
        // The join must be valid for this login at now, and a null bootstrap is rejected before
        // its fields are read below.
        ServiceSaveProtocol.require(joined.valid(login, now) && bootstrap != null);
        // Runs before the snapshot checks below, so a ferry record is bound even when one of those
        // checks later throws.
        if (ferryArrival != null) ferryArrival.bindBootstrap(joined, login, bootstrap);
        // With a snapshot, it must belong to the joined save scope and the state must not be
        // AWAITING_INTRO. Without one, the profile must be fresh, the state AWAITING_INTRO, and
        // any recovery NONE.
        if (bootstrap.snapshot != null) {
            ServiceSaveProtocol.require(bootstrap.snapshot.scope.equals(joined.saveScopeKey())
                    && bootstrap.state != SaveBootstrapProtocol.State.AWAITING_INTRO);
        } else {
            ServiceSaveProtocol.require(joined.profile.fresh()
                    && bootstrap.state == SaveBootstrapProtocol.State.AWAITING_INTRO
                    && (recovery == null || recovery.state == OrdinarySaveSession.Recovery.State.NONE));
        }
        payload = new Payload(joined, login, bootstrap, recovery, ferryArrival);
    }

    synchronized Payload consume(long now) throws IOException {
        // Validity is checked again at consume time; when the check throws, the payload stays in
        // place.
        ServiceSaveProtocol.require(payload != null && payload.joined.valid(payload.login, now));
        Payload out = payload;
        payload = null;
        return out;
    }

    /**
     * Drops the payload without any checks.
     */
    synchronized void retire() { payload = null; }
}
