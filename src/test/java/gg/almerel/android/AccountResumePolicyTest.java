/*
 * Walks the resume policy through activations and suspensions. A vault restore is asked for on
 * every activation until one completes with the owner token of the current activation; after that,
 * activate(true) asks for a profile refresh and activate(false) for nothing.
 */
package gg.almerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountResumePolicyTest {
    @Test
    public void restoresUntilARestoreLandsInItsOwnActivationThenRefreshes() {
        AccountResumePolicy policy = new AccountResumePolicy();
        assertEquals(AccountResumePolicy.Action.RESTORE_VAULT, policy.activate(false));
        long stale = policy.restoreOwner();
        policy.suspend();
        // A restore that lands after a pause is refused and runs again on the next activation.
        assertFalse(policy.completeRestore(stale));
        assertEquals(AccountResumePolicy.Action.RESTORE_VAULT, policy.activate(true));
        // The stale token stays refused even while a new restore is running; only restoreOwner
        // from this activation is accepted.
        assertFalse(policy.completeRestore(stale));
        assertTrue(policy.completeRestore(policy.restoreOwner()));
        policy.suspend();
        assertEquals(AccountResumePolicy.Action.REFRESH_PROFILES, policy.activate(true));
        policy.suspend();
        assertEquals(AccountResumePolicy.Action.NONE, policy.activate(false));
    }
}
