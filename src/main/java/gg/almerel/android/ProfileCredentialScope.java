package gg.almerel.android;

import java.io.IOException;

/**
 * Proves that newly received Profile credentials belong to the exact product scope.
 */
final class ProfileCredentialScope {
    final String parentAccount;
    final String saveScope;
    final String profile;
    final String rom;
    final long regionRevision;
    final boolean nuzlocke;

    /** Freezes the same scope facts that initiated a Profile action. */
    ProfileCredentialScope(AccountProtocol.Joined joined) {
        parentAccount = joined.parentAccount;
        saveScope = joined.saveScopeKey();
        profile = joined.profile.id;
        rom = joined.profile.rom;
        regionRevision = joined.profile.regionRevision;
        nuzlocke = joined.profile.nuzlocke;
    }

    /** Validates that a reset response names the same Parent Account and Nuzlocke profile. */
    void reset(String responseParent, String responseProfile) throws IOException {
        // Only a Nuzlocke profile can be reset.
        ServiceSaveProtocol.require(nuzlocke && parentAccount.equals(responseParent)
                && profile.equals(responseProfile));
    }

    /** Requires a response Login for the exact Parent Account. */
    void login(AccountProtocol.Login response, long now) throws IOException {
        ServiceSaveProtocol.require(response != null && response.valid(now)
                && parentAccount.equals(response.account));
    }

    /** Requires a Joined response for the same Parent, save scope, Profile, ROM, region revision, and Nuzlocke. */
    void joined(AccountProtocol.Joined response, AccountProtocol.Login freshLogin,
            ServiceSaveProtocol.Receipt freshNativeHead, long now) throws IOException {
        // The fresh Login is checked against the same Parent Account first, because the Joined
        // response is then validated against it.
        login(freshLogin, now);
        ServiceSaveProtocol.require(response.valid(freshLogin, now)
                && saveScope.equals(response.saveScopeKey())
                && profile.equals(response.profile.id)
                && rom.equals(response.profile.rom)
                && regionRevision == response.profile.regionRevision
                && nuzlocke == response.profile.nuzlocke
                && (!nuzlocke || (response.profile.supportsNuzlockeRules()
                        && !response.profile.runEnded)));
        if (freshNativeHead != null) {
            // The head is bound to the response before its campaign and revision are compared.
            freshNativeHead.bind(response);
            // The profile must be on the native head's campaign and not behind its revision.
            ServiceSaveProtocol.require(
                    freshNativeHead.campaign.equals(response.profile.campaign)
                            && response.profile.saveRevision != null
                            && response.profile.saveRevision.longValue()
                            >= freshNativeHead.revision);
        }
    }
}
