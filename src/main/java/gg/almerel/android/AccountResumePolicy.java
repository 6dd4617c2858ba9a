package gg.almerel.android;

/**
 * Decides what an activation of the account repository does. The stored sign-in is restored once;
 * later activations only refresh. UI thread only.
 */
final class AccountResumePolicy {
    enum Action { NONE, RESTORE_VAULT, REFRESH_PROFILES }

    /** Bumped on every activation and suspension, so a restore token names one activation. */
    private long activation;
    private boolean restored;

    /**
     * Until a restore has completed, every activation restores the vault. After that a signed-in
     * activation refreshes the profiles, and any other does nothing.
     */
    Action activate(boolean signedIn) {
        activation++;
        if (!restored) return Action.RESTORE_VAULT;
        return signedIn ? Action.REFRESH_PROFILES : Action.NONE;
    }

    /** A pause or detach voids every outstanding restore token. */
    void suspend() {
        activation++;
    }

    long restoreOwner() {
        return activation;
    }

    /**
     * True, and the restore counts as done, only while the activation that captured the token is
     * still the current one. A refused restore runs again on the next activation.
     */
    boolean completeRestore(long owner) {
        if (owner != activation) return false;
        restored = true;
        return true;
    }
}
