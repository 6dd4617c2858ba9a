/*
 * Handles a fenced ferry departure while the source game is stopped. inspect turns the journal
 * state into a View for display, and run drives FerryDepartureCoordinator to check status, retry
 * the saved request or cancel. run gives the coordinator an Owner that refuses to start a journey,
 * report a native scope or release RAM, so only journal-driven recovery can proceed. It also wraps
 * the transport so the guard is checked before and after each send.
 */
package gg.almerel.android;

import java.io.IOException;

final class FerryStoppedRecovery {
    enum Action {
        STATUS,
        RETRY,
        CANCEL
    }

    /**
     * Called around each network step and at the end of run; throwing aborts the recovery.
     */
    interface Guard {
        void check() throws IOException;
    }

    static final class View {
        final String account;
        final String profile;
        final boolean blocked;
        final boolean repairable;
        final String message;

        View(
                String newAccount,
                String newProfile,
                boolean newBlocked,
                boolean newRepairable,
                String newMessage) {
            account = newAccount;
            profile = newProfile;
            blocked = newBlocked;
            repairable = newRepairable;
            message = newMessage;
        }

        boolean matches(String expectedAccount, String expectedProfile) {
            return account.equals(expectedAccount)
                    && profile.equals(expectedProfile);
        }
    }

    /**
     * A fenced journal gives a view that is both blocked and repairable, with a message that
     * depends on whether a cancel is already recorded. An unfenced journal gives an unblocked view
     * with an empty message.
     */
    static View inspect(FerryDepartureJournal journal) {
        try {
            FerryDepartureJournal.State loaded =
                    journal.load();
            boolean blocked = loaded.fenced();
            return new View(
                    journal.account,
                    journal.profile,
                    blocked,
                    blocked,
                    blocked
                            ? loaded.cancel != null
                                    ? "Cancellation is waiting for server confirmation. Your source game stays closed."
                                    : "This character has an unfinished ferry journey. Check its progress, retry the saved request, or cancel the journey."
                            : "");
        } catch (IOException | RuntimeException failure) {
            return new View(
                    journal.account,
                    journal.profile,
                    true,
                    false,
                    "Ferry recovery data needs repair. Your saves are preserved. "
                            + "Contact support@app.example; do not clear app data.");
        }
    }

    static View run(
            FerryDepartureJournal journal,
            FerryDepartureCoordinator.Transport transport,
            Guard guard,
            AccountProtocol.Login owner,
            Action action) throws IOException {
        guard.check();
        // Recovery runs only for the journal's own account, with a valid login, and only while the
        // journal is fenced.
        AccountProtocol.require(
                owner.account.equals(journal.account)
                        && owner.valid(AccountTransport.now())
                        && journal.load().fenced());
        FerryDepartureCoordinator.Owner disabled =
                new FerryDepartureCoordinator.Owner() {
                    @Override
                    public FerrySourcePreparation.Scope freeze(
                            FerrySourcePreparation.Prepared ignored)
                            throws IOException {
                        throw new IOException(
                                "Stopped recovery cannot start a journey.");
                    }

                    @Override
                    public FerrySourcePreparation.Scope current()
                            throws IOException {
                        throw new IOException(
                                "Stopped recovery has no native owner.");
                    }

                    @Override
                    public void releaseUnsent() throws IOException {
                        throw new IOException(
                                "Stopped recovery cannot resume native RAM.");
                    }

                    // Nothing new is fenced here; the method only rechecks the guard and that the
                    // coordinator targets this journal's account and profile.
                    @Override
                    public void fenceRecovery(
                            String recoveryAccount,
                            String recoveryProfile)
                            throws IOException {
                        guard.check();
                        AccountProtocol.require(
                                journal.account.equals(recoveryAccount)
                                        && journal.profile.equals(
                                                recoveryProfile));
                    }
                };
        FerryDepartureCoordinator.Transport guarded =
                (request, expected) -> {
                    // Checking the guard on both sides of send means that if the guard fails
                    // during the request, the response is rejected.
                    guard.check();
                    FerryDepartureProtocol.Response response =
                            transport.send(request, expected);
                    guard.check();
                    return response;
                };
        FerryDepartureCoordinator coordinator =
                new FerryDepartureCoordinator(
                        journal,
                        guarded,
                        disabled);
        // STATUS and RETRY both go to recover, and the retry flag is true only for RETRY.
        if (action == Action.CANCEL) {
            coordinator.cancel(owner);
        } else {
            coordinator.recover(
                    owner,
                    action == Action.RETRY);
        }
        // A final guard check comes before the view is rebuilt from the reloaded journal.
        guard.check();
        return inspect(journal);
    }
}
