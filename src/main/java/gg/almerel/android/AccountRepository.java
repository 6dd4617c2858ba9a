/*
 * Holds the account-screen state: sign-in, the Game Profile roster and selection, server
 * capabilities and security status, community and ranking boards, ferry travel recovery, and the
 * prepared save bootstrap that must exist before a game can launch. Each request takes a ticket
 * from AccountRequestGate and does its network and file work on one background worker. Results are
 * posted back through a main-looper Handler and applied only while gate.visible still accepts that
 * ticket. Listeners are told of every change through notifyState and then read the package-visible
 * fields. A launch follows a fixed order: a fresh profile read, join, prepareServerSave, then
 * consumeLaunch, which hands out a one-use grant.
 */
package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Fields without modifiers are read directly by the screen. Private fields hold the in-flight
 * launch and ferry work, which only this class changes.
 */
final class AccountRepository {
    /**
     * Carries no detail of what changed, so a listener rereads the package-visible fields each
     * time it is called.
     */
    interface Listener {
        void accountChanged();
    }

    private final AccountTransport transport = new AccountTransport();
    private final SaveBootstrapClient bootstrap = new SaveBootstrapClient();
    private final AccountVault vault;
    private final File gameFiles;
    private final File noBackup;
    /**
     * This class asks gate.busy before starting user actions. A finished task posts work that
     * first asks gate.visible(ticket), so a superseded request cannot overwrite newer state.
     */
    private final AccountRequestGate gate = new AccountRequestGate();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so background tasks run one after another in the order they were submitted.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "kolo-account"));
    private final SaveBootstrapCandidateStore candidates;
    private Listener listener;
    private boolean active;
    private NuzlockeRecoveryHandler nuzlockeRecoveryHandler;
    /**
     * Starts as a supplier that always answers true, so until nativeOwnership installs a real one
     * the native game counts as parked.
     */
    private BooleanSupplier nativeParked = () -> true;
    private final AccountResumePolicy resumePolicy = new AccountResumePolicy();
    /**
     * The prepared launch is held in pendingBootstrap, bootstrapResult, recoveryResult and
     * ferryArrival. retireBootstrap clears all four together, and consumeLaunch needs the first
     * two to be present.
     */
    private SaveBootstrapClient.PendingJoin pendingBootstrap;
    SaveBootstrapProtocol.Result bootstrapResult;
    private OrdinarySaveSession.Recovery recoveryResult;
    private FerryArrivalRecord ferryArrival;
    private FerryContinuation pendingFerryContinuation;
    /**
     * Set while a continuation runnable is queued on the main Handler, so repeated notifications
     * queue at most one.
     */
    private boolean ferryContinuationPosted;
    /**
     * Volatile because a worker checkpoint writes it while retireBootstrap on the main thread
     * reads it and suspends the session it finds.
     */
    private volatile OrdinarySaveSession preparingRecovery;

    AccountProtocol.Login login;
    AccountProtocol.Joined authorized;
    /**
     * Starts as an immutable empty list. Every reset also uses an immutable list, so callers
     * cannot change the roster in place.
     */
    List<AccountProtocol.Profile> profiles = Collections.emptyList();
    AccountProtocol.Profile selected;
    /** True once the selected profile comes from a fresh server read. */
    boolean selectedFresh;
    String message = "Sign in to choose your Game Profile.";
    AccountProtocol.Capabilities capabilities;
    AccountProtocol.SecurityStatus securityStatus;
    AccountTransport.Moved movedCharacter;
    LobbyCommunity community;
    /**
     * Set to AccountTransport.now() when a community snapshot is applied. Sign-in and sign-out
     * reset it to zero.
     */
    long communityUpdatedAt;
    String communityMessage = "";
    NuzlockeProtocol.Leaderboard nuzlockeLeaderboard;
    long nuzlockeUpdatedAt;
    BattleRankingsProtocol.Board battleRankings;
    long battleRankingsUpdatedAt;
    /**
     * Passed unchanged to the rankings request. This class never assigns it, so a null value is
     * forwarded as it is.
     */
    AccountProtocol.Region battleRegion;
    FerryStoppedRecovery.View ferryRecovery;
    private volatile FerryDestinationClient ferryDestinationClient;
    private volatile FerryDepartureClient ferryClient;
    /**
     * A counter that abandons ferry work. Each ferry task captures the value it produced with ++,
     * and its guard and posted result are dropped once anything bumps the counter again.
     */
    private volatile long ferryRevision;

    /**
     * The constructor installs a default that delegates to NuzlockeStoppedRecovery.finish with the
     * app's no-backup and files directories. The current supplier lets an implementation stop as
     * soon as the ticket or authorization lapses.
     */
    interface NuzlockeRecoveryHandler {
        void finish(NuzlockeProtocol.RecoveryAuthorization authorization, AccountProtocol.Login login,
                    AccountRequestGate.Ticket ticket,
                    BooleanSupplier current) throws IOException;
    }

    /**
     * Maps a failure code to text for the user. Codes produced locally but not listed here, such
     * as connection_failed and same_profile_reconnect_failed, fall through to the default text
     * that tells the user to refresh first. Switching on a null String throws
     * NullPointerException, so callers must always pass a code.
     */
    static String errorMessage(String code) {
        return switch (code) {
            case "name_unavailable" -> "That name is already in use. Choose another.";
            case "credential_rejected" -> "Your login or password was not accepted, or your sign-in expired.";
            case "invalid_name" -> "Use 3–24 letters, numbers, underscore, dot or hyphen; begin with a letter, number or underscore.";
            case "invalid_password" -> "Use a password of at least 12 characters and at most 1024 UTF-8 bytes.";
            case "profile_limit" -> "This account has reached its Game Profile limit.";
            case "session_limit" -> "This account has too many active sign-ins. Sign out another session before trying again.";
            case "try_later" -> "Too many requests. Wait a moment before trying again.";
            case "recovery_required" -> "This profile has unfinished save or trade recovery. Its progress has been preserved.";
            case "region_locked" -> "This profile is bound to its current region. Refresh its details.";
            case "region_closed" -> "New characters now start in Kanto, Johto or Hoenn. Your existing characters are kept.";
            case "profile_unavailable" -> "This Game Profile is unavailable. Refresh your profile list.";
            case "account_service_unavailable", "service_unavailable" ->
                    "Account login is temporarily unavailable. Existing progress has been preserved.";
            case "storage_unavailable" -> "Secure sign-in storage could not be opened. No save data was changed.";
            case "gameplay_rejected" -> "This profile's server access expired. Join again before checking its save.";
            case "profile_changed" ->
                    "This profile's server progress or region changed. Refresh its details, then Join again.";
            case "ferry_recovery_required" ->
                    "This character has an unfinished ferry journey. Its source game stays closed until travel recovery finishes.";
            case "social_recovery_required" ->
                    "Your exchange save is retained. Rejoin after the other player reconnects to finish synchronization.";
            case "bootstrap_recovery_required" ->
                    "This profile has unfinished server save or trade recovery. Its saves were preserved; gameplay has not started.";
            case "bootstrap_retired" -> "The pending Join ended. No game was started.";
            case "bootstrap_not_confirmed" ->
                    "The server save could not be confirmed or retained. Existing saves were preserved; gameplay has not started.";
            case "timed_out" -> "The request timed out. Refresh profiles before repeating a create or join action.";
            case "invalid_response" -> "The server response could not be validated. No game was started.";
            case "invalid_email" -> "Enter a valid email address.";
            case "email_required" -> "An email is required for new accounts. Refresh account options, then enter your email before signing up.";
            case "email_verification_required" -> "Verify your email before creating or joining a character. Open Account Security to finish.";
            case "email_already_verified" -> "This account already has a verified recovery email. Contact support@help-desk.example for help changing it.";
            case "invalid_policy_version", "policies_changed" -> "The policies have changed. Refresh Account Security and review the current versions.";
            case "eligibility_required" -> "Select your United States age and guardian eligibility before accepting the policies.";
            case "policies_required" -> "Review and accept the current Terms and Privacy Notice in Account Security before playing.";
            case "security_unavailable", "account_security_unavailable" ->
                    "Email recovery and policy services are temporarily unavailable. Your existing saves are unchanged.";
            case "nuzlocke_unavailable" -> "Nuzlocke mode is not available on this server yet.";
            case "profile_moved" ->
                    "This character moved to a new region. Your Pokémon are waiting in the PC of its new character. Refresh your characters to open it.";
            case "profile_reset" ->
                    "This Nuzlocke run was reset for the wild encounter update. Your account and character name are kept. Select the fresh character to begin again.";
            case "run_ended" -> "This Nuzlocke run has ended. Its final results are preserved.";
            case "nuzlocke_recovery_pending", "nuzlocke_recovery_unavailable" ->
                    "Final run synchronization is not confirmed yet. Refresh this character; do not create a replacement run.";
            case "update_required" -> "Update Kolo to play this character’s Nuzlocke mode.";
            case "character_deletion_unavailable" ->
                    "Character deletion is temporarily unavailable. Your characters are unchanged.";
            case "character_deletion_not_confirmed" ->
                    "Deletion could not be confirmed. Refresh your characters before trying again; your account and other characters were not changed.";
            case "profile_active" ->
                    "This character is still active on a device. Save and return to character selection there before deleting it.";
            case "battle_in_progress" ->
                    "Finish this character’s battle and return to character selection before deleting it.";
            case "profile_confirmation_mismatch" ->
                    "The character name changed or did not match. Refresh its details and confirm deletion again.";
            default -> "The request could not be confirmed. Refresh profiles before repeating a create or join action.";
        };
    }

    /**
     * Both the vault and the bootstrap candidate store live under the no-backup directory, so
     * credentials and retained save snapshots stay out of device backups. An IOException from
     * AccountVault aborts construction.
     */
    AccountRepository(Context context) throws IOException {
        noBackup = context.getNoBackupFilesDir();
        gameFiles = context.getFilesDir();
        vault = new AccountVault(context);
        candidates = new SaveBootstrapCandidateStore(context.getNoBackupFilesDir());
        nuzlockeRecoveryHandler = (authorization, login, ticket, current) ->
                NuzlockeStoppedRecovery.finish(
                        noBackup, gameFiles, authorization, login, current);
    }

    /** Supplies whether the native game is currently parked. */
    void nativeOwnership(BooleanSupplier parked) {
        nativeParked = parked;
    }

    /** Retires any pending Join preparation after an unconfirmed launch. */
    void cancelLaunch() {
        retireBootstrap();
    }

    void bind(Listener listener) {
        this.listener = listener;
        notifyState();
    }

    /**
     * Ignores calls from any listener other than the bound one, and calls that repeat the current
     * value, so a stale screen cannot toggle the state.
     */
    void active(Listener listener, boolean value) {
        if (this.listener != listener || active == value) return;
        active = value;
        gate.setActive(value);
        if (value) {
            // Reactivation drops the earlier freshness and grant, so a profile cached from before
            // has to be read again before join or deletion accepts it.
            selectedFresh = false;
            authorized = null;
            AccountResumePolicy.Action action = resumePolicy.activate(login != null);
            if (action == AccountResumePolicy.Action.RESTORE_VAULT) {
                restore();
            } else if (action == AccountResumePolicy.Action.REFRESH_PROFILES || login == null) {
                discoverSecurity();
            }
        } else {
            // Bumping the revision makes any ferry task still on the worker fail its guard, and
            // its posted view is discarded.
            ferryRevision++;
            stopFerryClient();
            resumePolicy.suspend();
            retireBootstrap();
            message = "";
        }
    }

    /**
     * Does the same cleanup as deactivating and then unbinds. The message is left as it was, and
     * later notifyState calls go to no listener.
     */
    void detach(Listener listener) {
        if (this.listener != listener) return;
        ferryRevision++;
        stopFerryClient();
        active = false;
        resumePolicy.suspend();
        gate.setActive(false);
        retireBootstrap();
        this.listener = null;
    }

    boolean busy() {
        return gate.busy();
    }

    /**
     * Every notification also tries the pending ferry continuation, so a continuation that was
     * blocked by a busy gate, a missing selection or an unparked game is tried again after each
     * state change.
     */
    private void notifyState() {
        if (listener != null) listener.accountChanged();
        scheduleFerryContinuation();
    }

    /** Foreground confirmation can arrive while another exchange still owns its
     *  account request. Keep it in memory, post only once, consume it only after
     *  the current login is verified, then use the normal Retry recovery. */
    void continueSavedFerry(String account, String profile, String beginOperation) {
        // Calls from other threads are re-posted, so pendingFerryContinuation and the posted flag
        // are only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(() -> continueSavedFerry(account, profile, beginOperation));
            return;
        }
        // If the constructor rejects the arguments with IllegalArgumentException, any earlier
        // pending continuation is also dropped rather than kept.
        try { pendingFerryContinuation = new FerryContinuation(account, profile, beginOperation); }
        catch (IllegalArgumentException invalid) {
            pendingFerryContinuation = null;
            return;
        }
        scheduleFerryContinuation();
    }

    private void scheduleFerryContinuation() {
        if (pendingFerryContinuation == null || ferryContinuationPosted) return;
        ferryContinuationPosted = true;
        // The runnable clears the posted flag before anything else, so a return on any path below
        // still lets a later notifyState queue it again.
        ui.post(() -> {
            ferryContinuationPosted = false;
            FerryContinuation pending = pendingFerryContinuation;
            if (pending == null) return;
            // A continuation for a different signed-in account, or for a different selected
            // profile, is discarded for good. With no login yet it is kept, because the account
            // cannot be compared.
            if (login != null && (!login.account.equals(pending.account) || selected != null &&
                    !selected.id.equals(pending.profile))) {
                pendingFerryContinuation = null;
                return;
            }
            // Any other condition that is not met leaves the continuation pending for the next
            // notification. For example, while a profile read is in flight gate.busy is true; once
            // that read posts its result, notifyState queues this check again.
            if (!active || gate.busy() || !nativeParked.getAsBoolean() || login == null ||
                    selected == null || !login.valid(AccountTransport.now()) ||
                    !pending.matches(login.account, selected.id) || ferryRecovery == null ||
                    !ferryRecovery.matches(pending.account, pending.profile) ||
                    !ferryRecovery.blocked || !ferryRecovery.repairable) return;
            // Cleared before recovery starts, so a saved continuation drives at most one RETRY.
            pendingFerryContinuation = null;
            recoverFerry(FerryStoppedRecovery.Action.RETRY, pending);
        });
    }

    /**
     * Loads the saved login and join on the worker. A login that is no longer valid at the current
     * time is treated as absent, and no join is read for it. The ticket never expires because
     * there is no session to bound it yet.
     */
    private void restore() {
        long restoreOwner = resumePolicy.restoreOwner();
        AccountRequestGate.Ticket ticket;
        // If the gate refuses the ticket the restore is simply skipped, without any message.
        try { ticket = gate.begin("restore", Long.MAX_VALUE, AccountTransport.now()); }
        catch (IOException exception) { return; }
        // Notifies before the work starts, so the screen can read busy() and show progress.
        notifyState();
        worker.execute(() -> {
            try {
                AccountProtocol.Login restored = vault.login();
                long now = AccountTransport.now();
                if (restored != null && !restored.valid(now)) restored = null;
                AccountProtocol.Joined joined = restored == null ? null : vault.joined(restored, now);
                AccountProtocol.Login value = restored;
                // The commit callback is empty because a restore writes nothing to the vault. A
                // false return drops the restored values without posting.
                if (!gate.commit(ticket, now, () -> {
                })) return;
                ui.post(() -> {
                    // completeRestore has to accept the owner token taken at the start, so a
                    // restore that belongs to an earlier activation cannot overwrite state after
                    // the policy has moved on.
                    if (!gate.visible(ticket) || !resumePolicy.completeRestore(restoreOwner)) return;
                    login = value;
                    authorized = null;
                    // The saved join only restores the selection. selectedFresh stays false and
                    // authorized stays null, so a fresh server read is still needed before join.
                    selected = joined != null ? joined.profile : null;
                    selectedFresh = false;
                    profiles = Collections.emptyList();
                    message = login == null ? "Sign in to choose your Game Profile." : "";
                    notifyState();
                    // Continues with capability discovery, which in turn chains to a
                    // security-status or roster read once a login is present.
                    discoverSecurity();
                });
            } catch (IOException exception) {
                fail(ticket, "storage_unavailable");
            }
        });
    }

    boolean securityAvailable() {
        return capabilities != null && capabilities.available();
    }

    boolean securityRequired() {
        // A server that predates account security must still be playable. Kolo
        // never treats an absent status as an accepted email or current policy.
        return login != null && securityAvailable() &&
                (securityStatus == null || securityStatus.blocked());
    }

    /**
     * perform returns without a request while inactive, busy or unparked. The catch only covers a
     * failure to start, and then a signed-in user falls back to a plain roster read.
     */
    void discoverSecurity() {
        try {
            perform(AccountProtocol.Action.simple(AccountProtocol.Kind.CAPABILITIES));
        } catch (IOException exception) {
            if (login != null) refreshProfiles();
        }
    }

    /**
     * Does nothing when the server has no security capability, so a caller on an older server
     * needs refresh() instead.
     */
    void refreshSecurity() {
        if (!securityAvailable()) return;
        try {
            perform(AccountProtocol.Action.simple(AccountProtocol.Kind.SECURITY_STATUS));
        } catch (IOException exception) {
            message = "Account security could not be refreshed.";
            notifyState();
        }
    }

    /**
     * Both branches end in a roster read, because a SecurityStatus result always triggers
     * refreshProfiles in perform's follow-up chain.
     */
    void refresh() {
        if (securityAvailable()) refreshSecurity(); else refreshProfiles();
    }

    private void refreshProfiles() {
        try {
            perform(AccountProtocol.Action.simple(AccountProtocol.Kind.PROFILES));
        } catch (IOException exception) {
            message = "Sign in again to refresh your profiles.";
            notifyState();
        }
    }

    /**
     * The result either replaces the selection or, for profile_reset or profile_moved, goes
     * through handleReset with this profile id.
     */
    void details(AccountProtocol.Profile profile) {
        try {
            perform(AccountProtocol.Action.profile(AccountProtocol.Kind.PROFILE, profile.id));
        } catch (IOException exception) {
            message = "This profile could not be opened.";
            notifyState();
        }
    }

    boolean communityAvailable() {
        return capabilities != null && capabilities.community;
    }

    void loadCommunity() {
        loadCommunity(false);
    }

    /**
     * The flag is carried to perform's follow-up step, which reads the roster after the community
     * result only when it is true. COMMUNITY is also the one action that leaves a prepared launch
     * and ferry state in place.
     */
    void loadCommunity(boolean refreshProfiles) {
        if (!communityAvailable()) {
            communityMessage = "Community information is not available on this server yet.";
            notifyState();
            return;
        }
        try {
            perform(AccountProtocol.Action.simple(AccountProtocol.Kind.COMMUNITY), refreshProfiles);
        } catch (IOException exception) {
            communityMessage = "Could not refresh community information. Try again.";
            notifyState();
        }
    }

    boolean characterDeletionAvailable() {
        return capabilities != null && capabilities.characterDeletion;
    }

    /**
     * Checks run in order, inactive or busy, capability, confirmation, parked game, pending
     * recovery, and the first that fails returns with its own notice, so only one reason is shown
     * at a time.
     */
    void deleteCharacter(CharacterDeletion.Confirmation confirmation) {
        if (!active || gate.busy()) return;
        if (!characterDeletionAvailable()) {
            notice(errorMessage("character_deletion_unavailable"));
            return;
        }
        // Deletion needs a selection read fresh from the server, and a confirmation that still
        // matches the current login, the selection and the current time.
        if (confirmation == null || !selectedFresh ||
                !confirmation.matches(login, selected, AccountTransport.now())) {
            notice("This character or account changed. Refresh its details and confirm deletion again.");
            return;
        }
        // perform checks this as well, but here it gets a message that is specific to deletion.
        if (!nativeParked.getAsBoolean()) {
            notice("Save and return to character selection before deleting a character.");
            return;
        }
        // Any unfinished recovery blocks deletion: travel reported on the profile, a pending run
        // recovery, local stopped-run data for a Nuzlocke profile, or a blocked ferry view for
        // this same account and profile.
        if (selected.travel != null || selected.runRecoveryPending ||
                (selected.nuzlocke && NuzlockeStoppedRecovery.hasLocal(noBackup, selected.id)) ||
                ferryRecovery != null && ferryRecovery.matches(login.account, selected.id) &&
                        ferryRecovery.blocked) {
            notice("Finish this character’s saved recovery before deleting it. Its progress has been kept.");
            return;
        }
        try { perform(AccountProtocol.Action.deleteProfile(confirmation.profile, confirmation.username)); }
        catch (IOException exception) {
            notice("Character deletion could not be started. Refresh its details and try again.");
        }
    }

    /**
     * The catch covers an IOException from building the action or from opening the gate ticket,
     * and shows the format rules for login and password.
     */
    void authenticate(boolean register, String name, String password) {
        try { perform(AccountProtocol.Action.auth(register, name, password)); }
        catch (IOException exception) {
            message = "Use a 3–24 character login and a password of at least 12 characters (up to 1024 UTF-8 bytes).";
            notifyState();
        }
    }

    /**
     * The email is used only when registering on a server that requires it at signup. With
     * capabilities still null, or for a plain sign-in, the call falls through to the form without
     * email and the email is ignored.
     */
    void authenticate(boolean register, String name, String password, String email) {
        if (register && capabilities != null && capabilities.signupEmailRequired) {
            try { perform(AccountProtocol.Action.signup(name, password, email)); }
            catch (IOException exception) {
                message = "Use a valid email, a 3–24 character account username and a password of at least 12 characters.";
                notifyState();
            }
            return;
        }
        authenticate(register, name, password);
    }

    /**
     * Ignored without any message when the server has no email recovery or capabilities have not
     * loaded.
     */
    void verifyEmail(String currentPassword, String email) {
        if (capabilities == null || !capabilities.emailRecovery) return;
        try { perform(AccountProtocol.Action.verifyEmail(currentPassword, email)); }
        catch (IOException exception) {
            message = "Enter your current password and a valid email address.";
            notifyState();
        }
    }

    void requestPasswordReset(String name, String email) {
        if (capabilities == null || !capabilities.emailRecovery) return;
        try { perform(AccountProtocol.Action.resetRequest(name, email)); }
        catch (IOException exception) {
            message = "Enter your account username and a valid email address.";
            notifyState();
        }
    }

    /**
     * Passes the current capabilities, which can still be null, to the action builder along with
     * the chosen eligibility.
     */
    void acceptPolicies(String eligibility) {
        try { perform(AccountProtocol.Action.acceptPolicies(capabilities, eligibility)); }
        catch (IOException exception) {
            message = "Review the current policies and select your eligibility before agreeing.";
            notifyState();
        }
    }

    void nuzlockeRecoveryHandler(NuzlockeRecoveryHandler handler) {
        nuzlockeRecoveryHandler = handler;
    }

    /**
     * True only for a finished run whose recovery is pending on the server or kept locally, whose
     * state is initialized or initializing, and only while a login exists, the game is parked and
     * a handler is installed.
     */
    boolean canRecoverNuzlocke(AccountProtocol.Profile profile) {
        return NuzlockeProtocol.RUNTIME_READY && nuzlockeRecoveryHandler != null && profile != null &&
                profile.supportsNuzlockeRules() && profile.runEnded &&
                (profile.runRecoveryPending ||
                        NuzlockeStoppedRecovery.hasLocal(noBackup, profile.id)) &&
                ("initialized".equals(profile.state) || "initializing".equals(profile.state)) &&
                login != null && nativeParked.getAsBoolean();
    }

    /**
     * Selection, login and handler are captured before any check, so the worker and its final
     * check all use this one snapshot even if the fields change later.
     */
    void recoverEndedNuzlocke() {
        AccountProtocol.Profile profile = selected;
        AccountProtocol.Login session = login;
        NuzlockeRecoveryHandler handler = nuzlockeRecoveryHandler;
        if (!active || gate.busy()) return;
        if (!canRecoverNuzlocke(profile)) {
            message = "Final-save recovery requires an update with full Nuzlocke recovery support. Your finished run is preserved.";
            notifyState(); return;
        }
        AccountRequestGate.Ticket ticket;
        try {
            // The tag names the profile, and the ticket expires together with the session that is
            // used for the request.
            ticket = gate.begin("nuzlocke-final-" + profile.id, session.expires,
                    AccountTransport.now());
        } catch (IOException exception) { return; }
        // Any prepared launch is retired and authorization cleared, so normal gameplay cannot
        // start while the final save is being synchronized.
        retireBootstrap();
        authorized = null;
        message = "Synchronizing this finished run. Normal gameplay stays closed…";
        notifyState();
        worker.execute(() -> {
            try {
                Object result = transport.request(AccountProtocol.Action.recoverNuzlocke(profile),
                        session, ticket);
                // require throws if the server answered with anything other than a recovery
                // authorization, and the generic catch then reports recovery as pending.
                AccountProtocol.require(result instanceof NuzlockeProtocol.RecoveryAuthorization);
                NuzlockeProtocol.RecoveryAuthorization authorization =
                        (NuzlockeProtocol.RecoveryAuthorization) result;
                // Still current only while this ticket owns the gate and the authorization is
                // valid for this session. The handler receives it so it can stop midway through.
                BooleanSupplier current = () -> gate.owns(ticket, AccountTransport.now()) &&
                        authorization.valid(session, AccountTransport.now());
                AccountProtocol.require(current.getAsBoolean());
                handler.finish(authorization, session, ticket, current);
                // Checked again after the handler returns, because a ticket or authorization that
                // lapsed during the handler must not be reported as finished.
                AccountProtocol.require(current.getAsBoolean());
                // Completion is confirmed by a fresh server read of the profile.
                Object refreshed = transport.request(AccountProtocol.Action.profile(
                        AccountProtocol.Kind.PROFILE, profile.id), session, ticket);
                AccountProtocol.require(refreshed instanceof AccountProtocol.Profile);
                AccountProtocol.Profile finalProfile = (AccountProtocol.Profile) refreshed;
                // The run counts as synchronized only when the fresh server read shows it ended
                // with no recovery pending. Anything else throws and is reported as pending.
                AccountProtocol.require(finalProfile.runEnded && !finalProfile.runRecoveryPending);
                // Nothing is written to the vault here. A false commit drops the confirmed profile
                // without posting.
                if (!gate.commit(ticket, AccountTransport.now(), () -> {
                })) return;
                ui.post(() -> {
                    // Compares the login by reference, so even a newer login for the same account
                    // discards this result, as does a change of selection.
                    if (!gate.visible(ticket) || login != session || selected == null ||
                            !selected.id.equals(profile.id)) return;
                    selected = finalProfile;
                    selectedFresh = true;
                    authorized = null;
                    message = "Final run progress synchronized. This finished run remains read-only.";
                    notifyState();
                });
            } catch (AccountTransport.Failure failure) {
                // Server failure codes are passed on as they are. Local I/O and runtime failures
                // are reported as nuzlocke_recovery_pending, whose text warns against creating a
                // replacement run.
                fail(ticket, failure.code);
            } catch (IOException | RuntimeException exception) {
                fail(ticket, "nuzlocke_recovery_pending");
            }
        });
    }

    boolean nuzlockeCreationAvailable() {
        return NuzlockeProtocol.RUNTIME_READY && capabilities != null && capabilities.nuzlocke;
    }

    /**
     * A null region is accepted. A region whose ROM counts as a replacement also needs the
     * server's nuzlockeReplacement capability.
     */
    boolean nuzlockeCreationAvailable(AccountProtocol.Region region) {
        return nuzlockeCreationAvailable() && (region == null ||
                !NuzlockeProtocol.replacement(region.rom) || capabilities.nuzlockeReplacement);
    }

    /**
     * Falls back to the first roster entry when nothing is selected, and returns null when the
     * roster is empty.
     */
    String battleRankingsProfile() {
        AccountProtocol.Profile source = selected != null ? selected :
                profiles.isEmpty() ? null : profiles.get(0);
        return source == null ? null : source.id;
    }

    /**
     * The old board is cleared first, so a failed request leaves no stale rankings. The request
     * asks for 50 entries from offset 0.
     */
    void loadBattleRankings() {
        battleRankings = null;
        try { perform(AccountProtocol.Action.battleRankings(
                battleRegion, 50, 0, battleRankingsProfile())); }
        catch (IOException exception) {
            message = "Battle rankings are unavailable.";
            notifyState();
        }
    }

    void loadNuzlockeLeaderboard() {
        nuzlockeLeaderboard = null;
        // Requests 20 leaderboard entries from offset 0 after clearing the old board.
        try { perform(AccountProtocol.Action.nuzlockeLeaderboard(20, 0)); }
        catch (IOException exception) {
            message = "The Nuzlocke leaderboard is unavailable.";
            notifyState();
        }
    }

    void create(String name, AccountProtocol.Region region, boolean nuzlocke) {
        // Checked before any request, so a Nuzlocke creation never reaches the server when this
        // client or the server lacks rules support for that region.
        if (nuzlocke && !nuzlockeCreationAvailable(region)) {
            message = "Nuzlocke creation requires an update with full rules support.";
            notifyState();
            return;
        }
        try { perform(AccountProtocol.Action.create(name, region, nuzlocke)); }
        catch (IOException exception) {
            message = "Choose a valid character name and region.";
            notifyState();
        }
    }

    /**
     * Builds the create action without the Nuzlocke flag.
     */
    void create(String name, AccountProtocol.Region region) {
        try { perform(AccountProtocol.Action.create(name, region)); }
        catch (IOException exception) {
            message = "Choose a 3–24 character username using letters, numbers, underscore, dot or hyphen.";
            notifyState();
        }
    }

    void join() {
        if (selected == null) return;
        // A selection restored from the vault or from an older read has to be refreshed by the
        // server first.
        if (!selectedFresh) {
            message = "Refresh this character’s latest server progress before joining.";
            notifyState();
            return;
        }
        // NuzlockeProtocol.joinIssue returns a message when this profile cannot be joined in its
        // current run state, and that message is shown instead.
        String nuzlockeIssue = NuzlockeProtocol.joinIssue(selected);
        if (nuzlockeIssue != null) {
            message = nuzlockeIssue;
            notifyState();
            return;
        }
        // The cached transfer state may be stale. Joining stays closed until the
        // current recovery facts have been checked.
        if (selected.travel != null) {
            inspectFerryRecovery();
            return;
        }
        // A blocked recovery view for this account and profile replaces the join with its own
        // message. A view for another profile is ignored.
        if (ferryRecovery != null && login != null &&
                ferryRecovery.matches(login.account, selected.id) && ferryRecovery.blocked) {
            message = ferryRecovery.message;
            notifyState();
            return;
        }
        // A Joined result is applied as authorization, and perform then calls prepareServerSave to
        // start the save bootstrap.
        try { perform(AccountProtocol.Action.join(selected)); }
        catch (IOException exception) {
            message = "Refresh this profile before joining.";
            notifyState();
        }
    }

    /**
     * perform clears the stored credentials inside the commit callback, and apply then clears
     * every per-account field.
     */
    void logout() {
        try { perform(AccountProtocol.Action.simple(AccountProtocol.Kind.LOGOUT)); }
        catch (IOException exception) {
            message = "Sign out could not be started.";
            notifyState();
        }
    }

    /** Reconnects the same account and Game Profile in the background. It never
     *  selects another profile; the current game stays open while it runs. */
    void renew(ProfileGameHost host, String password) {
        // Unlike most actions this needs the game to be running rather than parked, and to have an
        // owner, because it renews credentials under an open game.
        if (!active || gate.busy() || host == null || !host.hasOwner() || host.isParked()) return;
        AccountProtocol.Login existing = login;
        AccountRequestGate.Ticket ticket;
        // The ticket expires 120 units past the current AccountTransport.now() value, which bounds
        // how long the renewal can hold the gate.
        try { ticket = gate.begin("same-profile-renewal", AccountTransport.now() + 120,
                AccountTransport.now()); } catch (IOException failure) { return; }
        message = "Reconnecting the same character. Your current game stays open…";
        notifyState();
        worker.execute(() -> {
            // Holds the last login confirmed for the host's account, so a reset failure is cleared
            // against that session even when it was obtained here.
            AccountProtocol.Login resetLogin = existing;
            try {
                if (!gate.owns(ticket, AccountTransport.now())) throw new IOException("Renewal retired.");
                AccountProtocol.Login restored = existing;
                // The existing login is reused only if it is still valid and belongs to the
                // account that owns the running game. Otherwise the user signs in again with the
                // host's own login name.
                if (restored == null || !restored.valid(AccountTransport.now()) ||
                        !restored.account.equals(host.owningAccount())) {
                    if (password == null)
                        throw new AccountTransport.Failure("credential_rejected");
                    // Signs in without a session, and the result is cast to Login. Any other
                    // result type throws ClassCastException, which the generic catch reports as a
                    // failed reconnect.
                    restored = (AccountProtocol.Login) transport.request(AccountProtocol.Action.auth(
                            false, host.owningLogin(), password), null, ticket);
                }
                // A sign-in that lands on a different account is refused even though the password
                // was accepted.
                if (!restored.account.equals(host.owningAccount()) ||
                        !gate.owns(ticket, AccountTransport.now()))
                    throw new AccountTransport.Failure("credential_rejected");
                AccountProtocol.Login sameLogin = restored;
                resetLogin = sameLogin;
                // The result is not used. A profile_reset or profile_moved failure surfaces here,
                // before the running game is asked to prepare.
                transport.request(AccountProtocol.Action.profile(
                        AccountProtocol.Kind.PROFILE, host.profileID()), sameLogin, ticket);
                // Let the running game prepare for new credentials, then fetch a
                // current Join before committing anything.
                host.prepareCredentialRenewal().get(30L, TimeUnit.SECONDS);
                AccountProtocol.Joined sameProfile = requestCurrentJoin(sameLogin, host.profileID(), ticket);
                // The fresh join must match the profile and login the game is running with.
                // Otherwise the renewal reports profile_changed.
                if (!host.owns(sameProfile, sameLogin))
                    throw new AccountTransport.Failure("profile_changed");
                // The vault is written only inside the checkpoint and after ownership is checked
                // again. A false return abandons the renewal before the game receives new
                // credentials.
                if (!gate.checkpoint(ticket, AccountTransport.now(), () -> {
                    if (!host.owns(sameProfile, sameLogin)) throw new IOException("Native owner changed.");
                    vault.saveLogin(sameLogin);
                    vault.saveJoin(sameProfile);
                })) throw new IOException("Renewal retired.");
                // Waits up to 30 seconds. A timeout or an exception from the game is caught by the
                // generic handler and reported as same_profile_reconnect_failed.
                host.replaceCredentials(sameProfile, sameLogin).get(30L, TimeUnit.SECONDS);
                // The ticket is finished before the post, so the screen is no longer busy by the
                // time the renewed state is shown.
                gate.finish(ticket);
                ui.post(() -> {
                    // Checks the host rather than gate visibility, because the ticket has already
                    // been finished. The new state is applied only if the game still runs this
                    // exact join.
                    if (!host.owns(sameProfile, sameLogin)) return;
                    login = sameLogin;
                    authorized = sameProfile;
                    selected = sameProfile.profile;
                    selectedFresh = true;
                    // Any prepared launch from before is retired, since the running game now holds
                    // the renewed join.
                    retireBootstrap();
                    message = "Reconnected. Resume your current game.";
                    notifyState();
                });
            } catch (AccountTransport.Failure failure) {
                AccountProtocol.Login confirmedOwner = resetLogin;
                // Reset and moved failures go through handleReset with the host, so the running
                // game is retired before its join is cleared from the vault.
                if (failure.code.equals("profile_reset") || failure.code.equals("profile_moved")) {
                    handleReset(ticket, confirmedOwner, host.profileID(), host, failure);
                } else {
                    fail(ticket, failure.code);
                }
            } catch (Exception failure) {
                fail(ticket, "same_profile_reconnect_failed");
            }
        });
    }

    /**
     * Leaves the login and the roster in place and clears only selection, authorization, ferry
     * state and any pending continuation.
     */
    void back() {
        pendingFerryContinuation = null;
        ferryRevision++;
        stopFerryClient();
        ferryRecovery = null;
        retireBootstrap();
        selected = null;
        authorized = null;
        message = "";
        notifyState();
    }

    void notice(String value) {
        message = value;
        notifyState();
    }

    private void perform(AccountProtocol.Action action) throws IOException {
        perform(action, false);
    }

    private void perform(AccountProtocol.Action action, boolean refreshCommunityProfiles)
            throws IOException {
        // Returns silently while inactive or busy. Callers whose own catch only handles
        // IOException therefore show nothing in that case.
        if (!active || gate.busy()) return;
        if (!nativeParked.getAsBoolean()) {
            message = "Resume your current game and finish saving before changing characters or signing out.";
            notifyState();
            return;
        }
        // Every action other than COMMUNITY abandons a prepared launch and any ferry work, so
        // browsing the community view does not discard them.
        if (action.kind != AccountProtocol.Kind.COMMUNITY) {
            retireBootstrap();
            ferryRevision++;
            stopFerryClient();
            ferryRecovery = null;
        }
        AccountProtocol.Login session = login;
        long now = AccountTransport.now();
        // Fails locally when an account action finds no valid session. It clears the account state
        // and sends nothing to the server.
        if (action.requiresAccount() && (session == null || !session.valid(now))) {
            login = null;
            community = null;
            communityMessage = "";
            authorized = null;
            selected = null;
            profiles = Collections.emptyList();
            message = "Your sign-in expired. Sign in again; saved progress stays on the server.";
            notifyState();
            return;
        }
        // Anonymous requests are tagged anonymous and never expire. Signed-in requests use the
        // session fingerprint and expire with it.
        AccountRequestGate.Ticket ticket = gate.begin(session == null ? "anonymous" : session.fingerprint(),
                session == null ? Long.MAX_VALUE : session.expires, now);
        message = "";
        notifyState();
        worker.execute(() -> {
            try {
                // Uses the session captured on the main thread, so a login that changes while the
                // request runs does not affect it.
                Object result = transport.request(action, session, ticket);
                // The vault is written inside the commit before any UI change: a new login, a
                // join, removal of a deleted profile's join, or clearing the credentials on
                // logout.
                if (!gate.commit(ticket, AccountTransport.now(), () -> {
                    if (result instanceof AccountProtocol.Login next) {
                        vault.saveLogin(next);
                    } else if (result instanceof AccountProtocol.Joined joined) {
                        vault.saveJoin(joined);
                    } else if (result instanceof AccountProtocol.DeletedProfile deleted) {
                        vault.clearProfileJoin(session, deleted.profile);
                    } else if (action.kind == AccountProtocol.Kind.LOGOUT) {
                        vault.clearCredentials();
                    }
                })) {
                    // A refused commit is treated as a rejected credential, which signs the user
                    // out locally if the ticket is still visible.
                    fail(ticket, "credential_rejected");
                    return;
                }
                ui.post(() -> {
                    if (!gate.visible(ticket)) return;
                    apply(action, result);
                    notifyState();
                    // Follow-up requests form a chain. For example, a sign-in applies the Login,
                    // then reads security status, then the roster; apply has cleared the
                    // selection, so that roster read does not inspect ferry recovery.
                    if (result instanceof AccountProtocol.Login) {
                        if (securityAvailable()) refreshSecurity(); else refreshProfiles();
                    } else if (result instanceof AccountProtocol.Capabilities) {
                        if (login != null) { if (securityAvailable()) refreshSecurity(); else refreshProfiles(); }
                    } else if (result instanceof AccountProtocol.SecurityStatus) {
                        // A fresh security status is followed by a roster read.
                        refreshProfiles();
                    } else if (action.kind == AccountProtocol.Kind.ACCEPT_POLICIES) {
                        refreshSecurity();
                    } else if (result instanceof LobbyCommunity && refreshCommunityProfiles) {
                        refreshProfiles();
                    } else if (result instanceof AccountProtocol.Joined) {
                        // Save preparation starts straight after a successful join, so the join
                        // itself never launches a game.
                        prepareServerSave();
                    } else if (result instanceof AccountProtocol.Profile ||
                            action.kind == AccountProtocol.Kind.PROFILES && selected != null) {
                        // Any profile read may reveal or confirm a pending transfer.
                        inspectFerryRecovery();
                    }
                });
            } catch (AccountTransport.Failure failure) {
                // Reset or moved failures for an action that names a profile are handled by
                // handleReset, with no host because no game is running for it.
                if ((failure.code.equals("profile_reset") || failure.code.equals("profile_moved")) &&
                        action.profile != null) {
                    handleReset(ticket, session, action.profile, null, failure);
                    return;
                }
                // Capability failures are treated as a server without discovery. Community
                // failures other than a rejected credential keep the last snapshot. A rejected
                // credential falls to fail so the session is cleared.
                if (action.kind == AccountProtocol.Kind.CAPABILITIES) discoveryUnavailable(ticket);
                else if (action.kind == AccountProtocol.Kind.COMMUNITY &&
                        !failure.code.equals("credential_rejected")) communityFailure(ticket);
                else fail(ticket, failure.code);
            } catch (IOException | RuntimeException exception) {
                // Failures without a server code: a deletion becomes
                // character_deletion_not_confirmed, and other actions become connection_failed,
                // which gets the default text.
                if (action.kind == AccountProtocol.Kind.CAPABILITIES) discoveryUnavailable(ticket);
                else if (action.kind == AccountProtocol.Kind.COMMUNITY) communityFailure(ticket);
                else fail(ticket, action.kind == AccountProtocol.Kind.DELETE_PROFILE ?
                        "character_deletion_not_confirmed" : "connection_failed");
            }
        });
    }

    /**
     * Finishes the ticket without touching the community snapshot, so the last snapshot stays on
     * screen beside the new message.
     */
    private void communityFailure(AccountRequestGate.Ticket ticket) {
        gate.finish(ticket);
        ui.post(() -> {
            if (!gate.visible(ticket)) return;
            communityMessage = "Could not refresh. The last snapshot is shown when available.";
            notifyState();
        });
    }

    /**
     * Capabilities keep their earlier value, null at first, so the refresh below falls back to a
     * roster read when discovery fails.
     */
    private void discoveryUnavailable(AccountRequestGate.Ticket ticket) {
        gate.finish(ticket);
        ui.post(() -> {
            if (!gate.visible(ticket)) return;
            notifyState();
            if (login != null) refresh();
        });
    }

    /**
     * The branch order matters. A roster result is recognized by the PROFILES action kind before
     * the single-profile test, and the unchecked cast relies on that action returning a list.
     */
    @SuppressWarnings("unchecked")
    private void apply(AccountProtocol.Action action, Object result) {
        if (result instanceof LobbyCommunity next) {
            community = next;
            communityMessage = "";
            communityUpdatedAt = AccountTransport.now();
        } else if (result instanceof NuzlockeProtocol.Leaderboard board) {
            nuzlockeLeaderboard = board;
            nuzlockeUpdatedAt = AccountTransport.now();
        } else if (result instanceof BattleRankingsProtocol.Board board) {
            battleRankings = board;
            battleRankingsUpdatedAt = AccountTransport.now();
        } else if (result instanceof AccountProtocol.Login next) {
            // A new login drops every per-account value, including selection and roster, so
            // nothing from the earlier account carries over.
            movedCharacter = null;
            community = null;
            communityMessage = "";
            communityUpdatedAt = 0L; nuzlockeUpdatedAt = 0L; nuzlockeLeaderboard = null;
            battleRankings = null; battleRankingsUpdatedAt = 0L;
            login = next;
            securityStatus = null;
            selected = null;
            authorized = null;
            profiles = Collections.emptyList();
        } else if (action.kind == AccountProtocol.Kind.PROFILES) {
            profiles = (List<AccountProtocol.Profile>) result;
            // AccountProfileSelection.refreshed keeps the selection when it is still in the new
            // roster. selectedFresh then follows whether a selection survived.
            selected = AccountProfileSelection.refreshed(selected, profiles);
            selectedFresh = selected != null;
            authorized = null;
        } else if (result instanceof AccountProtocol.Profile profile) {
            selected = profile;
            // A single profile read both selects the profile and replaces its entry in the roster.
            profiles = AccountProfileSelection.updated(profiles, profile);
            selectedFresh = true;
            authorized = null;
        } else if (result instanceof AccountProtocol.DeletedProfile deleted) {
            // Removes the deleted profile from the roster and clears the selection, authorization
            // and pending continuation that pointed at it.
            profiles = CharacterDeletion.remaining(profiles, deleted);
            if (selected != null && selected.id.equals(deleted.profile)) {
                selected = null;
                selectedFresh = false;
            }
            if (authorized != null && authorized.profile.id.equals(deleted.profile)) authorized = null;
            if (pendingFerryContinuation != null && pendingFerryContinuation.matches(login.account,
                    deleted.profile)) pendingFerryContinuation = null;
            nuzlockeLeaderboard = null;
            message = deleted.username + " was deleted. Your account and other characters are unchanged.";
        } else if (result instanceof AccountProtocol.Joined joined) {
            authorized = joined;
            selected = joined.profile;
            selectedFresh = true;
            message = "Server access verified for this profile. Preparing authenticated gameplay.";
        } else if (action.kind == AccountProtocol.Kind.LOGOUT) {
            movedCharacter = null;
            community = null;
            communityMessage = "";
            communityUpdatedAt = 0L; nuzlockeUpdatedAt = 0L; nuzlockeLeaderboard = null;
            battleRankings = null; battleRankingsUpdatedAt = 0L;
            pendingFerryContinuation = null;
            login = null;
            securityStatus = null;
            authorized = null;
            selected = null;
            profiles = Collections.emptyList();
            message = "Signed out.";
        } else if (result instanceof AccountProtocol.Capabilities value) {
            // Writes the static Region.launched, so the set of replacement regions is shared by
            // every user of that class, not just this instance.
            capabilities = value;
            // The old status is cleared, so securityRequired treats the account as blocked until a
            // new status arrives.
            securityStatus = null;
            AccountProtocol.Region.launched = value.replacementRegions;
        } else if (result instanceof AccountProtocol.SecurityStatus value) {
            securityStatus = value;
            // A status carries its own capabilities, which replace those from discovery.
            capabilities = value.capabilities;
            AccountProtocol.Region.launched = capabilities.replacementRegions;
        } else if (action.kind == AccountProtocol.Kind.VERIFY_EMAIL) {
            message = "Check your inbox for a verification link. After opening it, return here and refresh email status. Your characters and saves stay with this account.";
        } else if (action.kind == AccountProtocol.Kind.RESET_REQUEST) {
            message = "If the account and verified email match, a password-reset link will arrive. Check your inbox and spam folder. The link expires in 15 minutes.";
        }
    }

    /**
     * Consumes the moved record once. It opens the new character if it is already in the roster,
     * and otherwise asks for a roster refresh.
     */
    void openMoved() {
        AccountTransport.Moved moved = movedCharacter;
        if (moved == null) return;
        movedCharacter = null;
        message = "";
        for (AccountProtocol.Profile profile : profiles) {
            if (profile.id.equals(moved.profile)) {
                details(profile);
                return;
            }
        }
        // The new character is not in the roster yet, so the user is told where it went while the
        // roster is read again.
        message = "Refresh your characters to find " + moved.username + " in " +
                moved.regionTitle() + ".";
        notifyState();
        refreshProfiles();
    }

    /**
     * Without move details, the generic profile_moved text is used.
     */
    static String movedMessage(AccountTransport.Moved moved) {
        return moved == null ? errorMessage("profile_moved") :
                "This character moved to " + moved.regionTitle() +
                        ". Your Pokémon are waiting in the PC of the new " +
                        moved.username + ". Open it to keep playing.";
    }

    private void handleReset(AccountRequestGate.Ticket ticket, AccountProtocol.Login session,
                             String retiredProfile, ProfileGameHost host,
                             AccountTransport.Failure reason) {
        // Any code other than profile_moved is handled as a reset.
        boolean moved = reason.code.equals("profile_moved");
        if (session == null) return;
        try {
            // Stops without side effects once the ticket no longer owns the gate.
            if (!gate.owns(ticket, AccountTransport.now())) return;
            // Retire the running game before its Join is cleared from the vault.
            if (host != null) host.retireAfterServerReset(session.account, retiredProfile)
                    .get(30L, TimeUnit.SECONDS);
            // The join of the retired profile is removed from the vault inside the commit. A false
            // return leaves the screen unchanged.
            if (!gate.commit(ticket, AccountTransport.now(), () ->
                    vault.clearProfileJoin(session, retiredProfile))) return;
            ui.post(() -> {
                // A reset is actionable only for the current account session,
                // even when no profile is on screen. A stale continuation from
                // a previous login must never erase a newer credential.
                if (!gate.visible(ticket) || login != null &&
                        !login.account.equals(session.account)) return;
                // If the user had signed out meanwhile, the login is null and this restores the
                // confirmed session. A login for another account returns earlier.
                login = session;
                retireBootstrap();
                stopFerryClient();
                ferryRevision++;
                ferryRecovery = null;
                pendingFerryContinuation = null;
                // Only the retired profile loses its selection and authorization. Another selected
                // profile is kept.
                if (selected != null && selected.id.equals(retiredProfile)) {
                    selected = null;
                    selectedFresh = false;
                }
                if (authorized != null && authorized.profile.id.equals(retiredProfile)) authorized = null;
                // Builds an immutable roster without the retired profile until the refresh below
                // brings the current roster.
                List<AccountProtocol.Profile> kept = new ArrayList<>();
                for (AccountProtocol.Profile candidate : profiles) {
                    if (!candidate.id.equals(retiredProfile)) kept.add(candidate);
                }
                profiles = Collections.unmodifiableList(kept);
                nuzlockeLeaderboard = null;
                // For a move, the details are kept so openMoved can take the user to the new
                // character.
                movedCharacter = moved ? reason.moved : null;
                message = moved ? movedMessage(reason.moved) :
                        errorMessage("profile_reset");
                notifyState();
                refreshProfiles();
            });
        } catch (Exception failure) {
            // Any error while retiring the game or committing reports the original reset or moved
            // code.
            fail(ticket, reason.code);
        }
    }

    private void fail(AccountRequestGate.Ticket ticket, String code) {
        // Visibility is read before finishing. A ticket that was not visible finishes quietly and
        // posts nothing.
        boolean visible = gate.visible(ticket);
        gate.finish(ticket);
        if (!visible) return;
        ui.post(() -> {
            if (!gate.visible(ticket)) return;
            // A rejected credential signs out locally and drops the per-account data. The vault is
            // not changed here.
            if (code.equals("credential_rejected") && login != null) {
                login = null;
                community = null;
                communityMessage = "";
                nuzlockeLeaderboard = null;
                authorized = null;
                selected = null;
                profiles = Collections.emptyList();
            }
            // A rejected or changed Join must not keep its earlier grant.
            if (code.equals("gameplay_rejected") || code.equals("profile_changed")) {
                // Authorization and any prepared launch are dropped when the server rejects or
                // changes the join.
                authorized = null;
                retireBootstrap();
            }
            message = errorMessage(code);
            notifyState();
            // The ferry journal is inspected so the screen shows the recovery view that blocks
            // this character.
            if (code.equals("ferry_recovery_required")) inspectFerryRecovery();
            // Email and policy failures start discovery again, so the screen shows current
            // security requirements.
            if (code.equals("email_required") || code.equals("email_verification_required") ||
                    code.equals("policies_required") || code.equals("policies_changed")) {
                discoverSecurity();
            }
        });
    }

    /**
     * Each volatile client is read once into a local, stopped and then cleared. A worker that
     * finishes later only clears its own client if it is still the current one.
     */
    private void stopFerryClient() {
        FerryDestinationClient destination = ferryDestinationClient;
        if (destination != null) destination.stop();
        ferryDestinationClient = null;
        FerryDepartureClient client = ferryClient;
        if (client != null) client.stop();
        ferryClient = null;
    }

    /**
     * One departure journal per account and profile, kept in the no-backup directory beside the
     * fixed ferry endpoint.
     */
    private FerryDepartureJournal ferryJournal(AccountProtocol.Login session,
                                               AccountProtocol.Profile profile) throws IOException {
        return new FerryDepartureJournal(noBackup,
                KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                session.account, profile.id);
    }

    void inspectFerryRecovery() {
        AccountProtocol.Login session = login;
        AccountProtocol.Profile profile = selected;
        // Inspection starts only while active, parked, not busy, with a valid session and a
        // selection. Otherwise it quietly does nothing.
        if (!active || !nativeParked.getAsBoolean() || gate.busy() || session == null ||
                profile == null || !session.valid(AccountTransport.now())) return;
        // The value captured here is what the guard and the posted result compare, so any later
        // bump from back, deactivation or another ferry action discards this inspection.
        long revision = ++ferryRevision;
        AccountRequestGate.Ticket ticket;
        try {
            ticket = gate.begin(session.fingerprint(), session.expires, AccountTransport.now());
        } catch (IOException exception) { return; }
        notifyState();
        worker.execute(() -> {
            // Throws IOException once the ticket, revision or parked state no longer holds. The
            // catch below turns that into a storage-failure view, which the post then discards if
            // the revision moved.
            FerryStoppedRecovery.Guard current = () -> {
                if (!gate.owns(ticket, AccountTransport.now()) || revision != ferryRevision ||
                        !nativeParked.getAsBoolean()) {
                    throw new IOException("Ferry recovery owner retired.");
                }
            };
            FerryStoppedRecovery.View next;
            try {
                FerryDepartureJournal journal = ferryJournal(session, profile);
                // The first inspection reads only the local journal. The destination is queried
                // only for the case described in the comment below.
                next = FerryStoppedRecovery.inspect(journal);
                // A reported transfer without a matching local anchor is verified
                // against the destination service and adopted into the journal.
                if (profile.travel != null && !next.blocked &&
                        (journal.load().anchor == null ||
                                !journal.load().anchor.transfer.equals(profile.travel.transfer))) {
                    // Stored in the volatile field so stopFerryClient on the main thread can stop
                    // it while a request is outstanding.
                    FerryDestinationClient client = new FerryDestinationClient();
                    ferryDestinationClient = client;
                    try {
                        current.check();
                        // Asks the destination service for the transfer's context and checks the
                        // guard again before using the answer.
                        FerryDestinationProtocol.Response context =
                                client.send(FerryDestinationProtocol.Request.make(
                                        session.account, profile.id, "context",
                                        profile.travel.transfer, Collections.emptyMap()),
                                        session);
                        current.check();
                        Map<String, Object> result = AccountJson.object(
                                context.result().get("intent"));
                        Map<String, Object> source = AccountJson.object(result.get("source"));
                        // The reported intent must match this profile's source region,
                        // destination, region revision, and source ROM, campaign, counter and save
                        // revision. Any mismatch throws and the anchor is not adopted.
                        AccountProtocol.require(profile.region.wire.equals(result.get("source_region")) &&
                                profile.travel.destination.wire.equals(result.get("destination")) &&
                                Long.valueOf(profile.regionRevision).equals(result.get("region_revision")) &&
                                profile.rom.equals(source.get("rom")) &&
                                profile.campaign.equals(source.get("campaign")) &&
                                profile.counter.equals(source.get("counter")) &&
                                profile.saveRevision.equals(source.get("revision")));
                        // The destination status is fetched, and both answers are recorded
                        // together as the local anchor.
                        FerryDestinationProtocol.Response status =
                                client.send(FerryDestinationProtocol.Request.make(
                                        session.account, profile.id, "status",
                                        profile.travel.transfer, Collections.emptyMap()),
                                        session);
                        current.check();
                        journal.adopt(new FerryRecoveryAnchor(
                                session.account, profile.id, context, status));
                        // The journal is inspected again, so the view reflects the newly adopted
                        // anchor.
                        next = FerryStoppedRecovery.inspect(journal);
                    } finally {
                        // Always stopped. The shared field is cleared only if it still points to
                        // this client.
                        client.stop();
                        if (ferryDestinationClient == client) ferryDestinationClient = null;
                    }
                }
            } catch (IOException exception) {
                // Storage or guard failures replace the inspected view with one that carries a
                // storage-failure message.
                next = new FerryStoppedRecovery.View(session.account, profile.id, true, false,
                        "Ferry recovery storage could not be opened. Your saves were kept; contact support@help-desk.example.");
            }
            FerryStoppedRecovery.View reviewed = next;
            // Finished rather than committed, since nothing is written to the vault.
            gate.finish(ticket);
            ui.post(() -> {
                // The view is applied only for the same revision and the same selected profile.
                if (!gate.visible(ticket) || revision != ferryRevision || selected == null ||
                        !selected.id.equals(profile.id)) return;
                ferryRecovery = reviewed;
                // A blocked view drops any prepared launch and authorization, so the character
                // cannot launch until recovery finishes.
                if (reviewed.blocked) {
                    retireBootstrap();
                    authorized = null;
                    message = reviewed.message;
                }
                notifyState();
            });
        });
    }

    void recoverFerry(FerryStoppedRecovery.Action action) {
        // A user-started recovery supersedes any saved foreground continuation.
        pendingFerryContinuation = null;
        recoverFerry(action, null);
    }

    private void recoverFerry(FerryStoppedRecovery.Action action, FerryContinuation continuation) {
        AccountProtocol.Login session = login;
        AccountProtocol.Profile profile = selected;
        // A Nuzlocke profile whose rules this build cannot run, or whose run has ended, is refused
        // before any ferry work.
        if (profile != null && profile.nuzlocke && (!NuzlockeProtocol.RUNTIME_READY ||
                !profile.supportsNuzlockeRules() || profile.runEnded)) {
            message = "This build cannot safely continue this run's region journey yet.";
            notifyState(); return;
        }
        // Recovery needs a repairable, blocked view for this exact account and profile, plus the
        // usual active, parked and idle checks. Otherwise it quietly returns.
        if (session == null || profile == null || ferryRecovery == null ||
                !ferryRecovery.matches(session.account, profile.id) || !ferryRecovery.blocked ||
                !ferryRecovery.repairable || !active || !nativeParked.getAsBoolean() || gate.busy()) return;
        // The captured revision ties the guard and every posted result to this recovery attempt.
        long revision = ++ferryRevision;
        AccountRequestGate.Ticket ticket;
        try { ticket = gate.begin(session.fingerprint(), session.expires, AccountTransport.now()); }
        catch (IOException exception) {
            message = "Sign in again to recover this journey.";
            notifyState();
            return;
        }
        // Authorization and any prepared launch are dropped while recovery runs.
        retireBootstrap();
        authorized = null;
        message = action == FerryStoppedRecovery.Action.CANCEL ?
                "Confirming cancellation with the server…" :
                "Checking the exact saved ferry request…";
        notifyState();
        worker.execute(() -> {
            // The departure client looks up the ROM for each region from the game's files.
            FerryDepartureClient client = new FerryDepartureClient(region ->
                    new GameFileRequirements(gameFiles).regionROM(region));
            ferryClient = client;
            try {
                // Throws IOException once this attempt no longer owns the gate or the revision
                // moved. The generic catch then keeps the saved request.
                FerryStoppedRecovery.Guard guard = () -> {
                    if (!gate.owns(ticket, AccountTransport.now()) || revision != ferryRevision ||
                            !nativeParked.getAsBoolean())
                        throw new IOException("Ferry recovery owner retired.");
                };
                FerryDepartureJournal source = ferryJournal(session, profile);
                FerryDepartureJournal.State first = source.load();
                // A continuation proceeds only if its begin operation matches the one saved in the
                // journal.
                if (continuation != null) {
                    continuation.requireExactBegin(session.account, profile.id, first.begin);
                }
                // A cancellation before any transfer exists is resolved directly
                // from the saved request below.
                if (first.transfer() != null ||
                        (first.cancel == null && action != FerryStoppedRecovery.Action.CANCEL)) {
                    // Without a recorded transfer, a RETRY on the source side runs first and the
                    // journal is reloaded to see whether a transfer now exists.
                    if (first.transfer() == null) {
                        // The departure is always retried here, whatever action was asked for,
                        // because this branch is reached only without a transfer and without a
                        // saved cancellation, or with a transfer already present.
                        FerryStoppedRecovery.run(source, client, guard, session,
                                FerryStoppedRecovery.Action.RETRY);
                        first = source.load();
                    }
                    // Destination coordination runs only when the source is fenced and a transfer
                    // exists.
                    if (first.fenced() && first.transfer() != null) {
                        FerryDestinationClient destinationClient = new FerryDestinationClient();
                        ferryDestinationClient = destinationClient;
                        try {
                            // The destination journal is keyed by the transfer as well as by
                            // account and profile.
                            FerryDestinationJournal destination = new FerryDestinationJournal(
                                    noBackup, KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                                    session.account, profile.id, first.transfer());
                            // Positive, nonzero random generation identifiers.
                            FerryDestinationCoordinator.Generations generations =
                                    () -> {
                                        long next;
                                        do {
                                            // Masking with Long.MAX_VALUE clears the sign bit, so
                                            // the value lies between 0 and Long.MAX_VALUE, and the
                                            // loop repeats on zero. For example, a draw of -5
                                            // masks to Long.MAX_VALUE - 4.
                                            next = new SecureRandom().nextLong() &
                                                    Long.MAX_VALUE;
                                        } while (next == 0L);
                                        return next;
                                    };
                            FerryDepartureClient.ROMs roms = region ->
                                    new GameFileRequirements(gameFiles).regionROM(region);
                            // Starts from the saved begin when there is no anchor, and from the
                            // adopted anchor otherwise.
                            FerryDestinationCoordinator coordinator = first.anchor == null ?
                                    new FerryDestinationCoordinator(guard::check, destinationClient,
                                            destination, first.begin, session,
                                            roms, generations, profile.username, profile.nuzlocke) :
                                    new FerryDestinationCoordinator(guard::check, destinationClient,
                                            destination, first.anchor, session,
                                            roms, generations, profile.username, profile.nuzlocke);
                            FerryDestinationCoordinator.Result destinationResult;
                            // Only a RETRY with no saved cancellation resumes the journey. CANCEL,
                            // STATUS, or a journey already cancelled only reads its status.
                            if (action == FerryStoppedRecovery.Action.RETRY && first.cancel == null) {
                                destinationResult = coordinator.resume();
                            } else {
                                destinationResult = coordinator.status();
                            }
                            guard.check();
                            // An arrival that still needs authoritative admission is kept in the
                            // source journal before the fresh join is prepared.
                            // prepareFerryArrival then finishes the request through its own
                            // commit.
                            if (destinationResult.phase ==
                                    FerryDestinationCoordinator.Phase.ARRIVED_REQUIRES_AUTHORITATIVE_ADMISSION) {
                                FerryArrivalRecord record = new FerryArrivalRecord(
                                        destination.load().context, destinationResult.terminal, false);
                                source.retainArrival(record);
                                guard.check();
                                prepareFerryArrival(session, profile, record, ticket, revision, guard);
                                return;
                            }
                            // A cancelled destination asks the source for its status, so the
                            // source can be rejoined.
                            if (destinationResult.phase ==
                                    FerryDestinationCoordinator.Phase.CANCELLED_REQUIRES_SOURCE_REJOIN) {
                                FerryStoppedRecovery.run(source, client, guard, session,
                                        FerryStoppedRecovery.Action.STATUS);
                            } else if (destinationResult.phase ==
                                    FerryDestinationCoordinator.Phase.PENDING &&
                                    action != FerryStoppedRecovery.Action.CANCEL &&
                                    first.cancel == null) {
                                // A pending destination keeps its saved state, and the user is
                                // told that Retry continues it.
                                gate.finish(ticket);
                                ui.post(() -> {
                                    if (!gate.visible(ticket) || revision != ferryRevision) return;
                                    message = "The saved journey is pending. Retry continues its exact saved progress; your source game stays closed.";
                                    notifyState();
                                });
                                return;
                            }
                        } finally {
                            destinationClient.stop();
                            if (ferryDestinationClient == destinationClient) {
                                ferryDestinationClient = null;
                            }
                        }
                    }
                }
                // Still fenced: the requested action is run on the source. Otherwise the journal
                // is only inspected.
                FerryStoppedRecovery.View view = source.load().fenced() ?
                        FerryStoppedRecovery.run(source, client, guard, session, action) :
                        FerryStoppedRecovery.inspect(source);
                gate.finish(ticket);
                ui.post(() -> {
                    if (!gate.visible(ticket) || revision != ferryRevision || selected == null ||
                            !selected.id.equals(profile.id)) return;
                    // The new view replaces the old one. An unblocked view means the journey is
                    // resolved, and a join is started for the captured profile.
                    ferryRecovery = view;
                    message = view.blocked ? view.message :
                            "Ferry cancellation confirmed. Rejoining this character from its verified source save…";
                    notifyState();
                    if (!view.blocked) {
                        // perform runs after the ticket has finished, so the gate is idle when the
                        // rejoin asks whether it is busy.
                        try { perform(AccountProtocol.Action.join(profile)); }
                        catch (IOException exception) {
                            message = "Cancellation is confirmed. Refresh this character to rejoin its saved source game.";
                            notifyState();
                        }
                    }
                });
            } catch (AccountTransport.Failure failure) {
                // Server failures are reported through fail, which for ferry_recovery_required
                // inspects the journal again.
                fail(ticket, failure.code);
            } catch (IOException | RuntimeException failure) {
                // An unconfirmed result keeps the saved request for Retry or Status.
                gate.finish(ticket);
                ui.post(() -> {
                    if (!gate.visible(ticket) || revision != ferryRevision) return;
                    message = "The ferry result is not confirmed. Your saved request and source progress are retained. Check again or cancel the journey; retrying never creates a second trip.";
                    notifyState();
                });
            } finally {
                // The departure client is always stopped, and the shared field is cleared only if
                // it still holds this client.
                client.stop();
                if (ferryClient == client) ferryClient = null;
            }
        });
    }

    /** Reads the current profile and requests a fresh Join for it while the
     *  ticket is still owned. */
    private AccountProtocol.Joined requestCurrentJoin(
            AccountProtocol.Login session, String profileID, AccountRequestGate.Ticket ticket)
            throws IOException {
        // Ownership is checked before each request. The casts throw ClassCastException for an
        // unexpected result, and each caller's catch handles that.
        if (!gate.owns(ticket, AccountTransport.now())) throw new IOException("Join refresh retired.");
        AccountProtocol.Profile next = (AccountProtocol.Profile) transport.request(
                AccountProtocol.Action.profile(AccountProtocol.Kind.PROFILE, profileID), session, ticket);
        if (!gate.owns(ticket, AccountTransport.now())) throw new IOException("Join refresh retired.");
        return (AccountProtocol.Joined) transport.request(
                AccountProtocol.Action.join(next), session, ticket);
    }

    /** Binds a verified destination arrival to a fresh Join and prepared
     *  bootstrap while this worker still owns the request. */
    private void prepareFerryArrival(AccountProtocol.Login session, AccountProtocol.Profile source,
                                     FerryArrivalRecord arrival, AccountRequestGate.Ticket ticket,
                                     long revision, FerryStoppedRecovery.Guard revisionGuard)
            throws IOException {
        revisionGuard.check();
        AccountProtocol.Joined joined = requestCurrentJoin(session, source.id, ticket);
        // The arrival record is bound to the fresh join before the bootstrap, and later to its
        // result, so the launch grant carries both.
        arrival.bindJoin(joined, session);
        revisionGuard.check();
        SaveBootstrapClient.PendingJoin pending =
                new SaveBootstrapClient.PendingJoin(joined, session);
        // Bootstrap preparation gets the gate and ticket, so it runs under the same ownership.
        SaveBootstrapProtocol.Result result = bootstrap.prepare(pending, gate, ticket);
        arrival.bindBootstrap(joined, session, result);
        revisionGuard.check();
        // Inside the commit the guard is checked again, the join is saved and the bootstrap
        // snapshot is kept as a candidate. A refused commit retires the pending join and throws.
        if (!gate.commit(ticket, AccountTransport.now(), () -> {
            revisionGuard.check();
            vault.saveJoin(joined);
            candidates.retain(result.snapshot);
        })) { pending.retire(); throw new IOException("Arrival account retired."); }
        ui.post(() -> {
            // If the selection or revision changed before the post ran, the pending join is
            // retired, so an unused join does not remain.
            if (!gate.visible(ticket) || revision != ferryRevision || selected == null ||
                    !selected.id.equals(source.id)) {
                pending.retire();
                return;
            }
            ferryArrival = arrival;
            // The arrival replaces the blocked recovery view and becomes the prepared launch.
            ferryRecovery = null;
            authorized = joined;
            selected = joined.profile;
            selectedFresh = true;
            pendingBootstrap = pending;
            bootstrapResult = result;
            recoveryResult = null;
            message = "Arrival save verified. Installing this region's Pokémon rules before playing…";
            notifyState();
        });
    }

    private void retireBootstrap() {
        ferryArrival = null;
        // The pending join is retired and the launch fields are cleared together, so no partial
        // launch is left behind.
        if (pendingBootstrap != null) pendingBootstrap.retire();
        pendingBootstrap = null;
        bootstrapResult = null;
        recoveryResult = null;
        // A save recovery still being prepared on the worker is suspended.
        if (preparingRecovery != null) preparingRecovery.suspend();
        preparingRecovery = null;
    }

    /** Hands out the prepared launch grant once and retires the pending Join. */
    ProfileLaunchGrant consumeLaunch() throws IOException {
        // A Nuzlocke issue is reported before the other checks, using its own message.
        String nuzlockeIssue = authorized == null ? null : NuzlockeProtocol.joinIssue(authorized.profile);
        if (nuzlockeIssue != null) throw new IOException(nuzlockeIssue);
        // The grant needs an active screen, fresh selection, parked game, idle gate, and a pending
        // join that is still current.
        if (!active || !selectedFresh || !nativeParked.getAsBoolean() || gate.busy() ||
                authorized == null || pendingBootstrap == null || bootstrapResult == null ||
                !pendingBootstrap.current(AccountTransport.now())) {
            throw new IOException("Join is no longer current.");
        }
        // Reads the ferry journal on the calling thread just before the grant is built.
        FerryDepartureJournal.State travel = new FerryDepartureJournal(noBackup,
                KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                login.account, authorized.profile.id).load();
        if (travel.fenced()) {
            // A fenced journey can launch only with an arrival both in memory and in the journal.
            if (ferryArrival == null || travel.arrival == null) {
                throw new IOException("Ferry recovery is required before this character can play.");
            }
            // Bind the arrival record to the prepared bootstrap before launch.
            ferryArrival.bindBootstrap(authorized, login, bootstrapResult);
        }
        // The grant is built before retireBootstrap clears the launch fields. A second call then
        // finds pendingBootstrap null and throws Join is no longer current.
        ProfileLaunchGrant grant = new ProfileLaunchGrant(authorized, login, bootstrapResult,
                recoveryResult, AccountTransport.now(), ferryArrival);
        retireBootstrap();
        return grant;
    }

    /** Prepares and retains the profile's server save before a launch grant
     *  can be issued. */
    void prepareServerSave() {
        // A profile that cannot be joined in its run state loses its authorization and gets the
        // issue as its message.
        String nuzlockeIssue = authorized == null ? null : NuzlockeProtocol.joinIssue(authorized.profile);
        if (nuzlockeIssue != null) {
            message = nuzlockeIssue;
            authorized = null;
            notifyState();
            return;
        }
        // The reference check on selected requires the authorized profile to still be the selected
        // one. That holds right after a join, because apply sets both from the same Joined.
        if (!active || !nativeParked.getAsBoolean() || gate.busy() || authorized == null ||
                selected != authorized.profile || !authorized.valid(login, AccountTransport.now()))
            return;
        // Any earlier preparation is retired before this one becomes the pending join.
        retireBootstrap();
        SaveBootstrapClient.PendingJoin owner =
                new SaveBootstrapClient.PendingJoin(authorized, login);
        pendingBootstrap = owner;
        AccountRequestGate.Ticket ticket;
        try {
            // The ticket is keyed by save scope and expires at the earlier of the login and join
            // expiry. For example, a login expiring at 900 with a join expiring at 600 gives 600.
            ticket = gate.begin(owner.joined.saveScopeKey(),
                    Math.min(owner.login.expires, owner.joined.expires), AccountTransport.now());
        } catch (IOException exception) { return; }
        // Notifies so the screen shows progress and busy() while the worker runs.
        message = "Checking this profile's server save…";
        notifyState();
        worker.execute(() -> {
            try {
                // A fenced ferry departure must finish travel recovery first.
                if (new FerryDepartureJournal(noBackup,
                        KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                        owner.login.account, owner.joined.profile.id).load().fenced())
                    throw new AccountTransport.Failure("ferry_recovery_required");
                // Only profiles that are not Nuzlocke run social-exchange recovery, gated on both
                // the join and the ticket staying current.
                boolean socialRecovered = false;
                if (!owner.joined.profile.nuzlocke) {
                    socialRecovered = new StoppedSocialEntry().prepare(owner,
                            () -> owner.current(AccountTransport.now()) &&
                                    gate.owns(ticket, AccountTransport.now()), noBackup, gameFiles);
                }
                OrdinarySaveSession recoverySession =
                        new OrdinarySaveSession(noBackup, owner.joined, owner.login, 0L, false, null);
                // The session is published to preparingRecovery inside a checkpoint, so
                // retireBootstrap can suspend it. If the checkpoint is refused, the session
                // suspends itself.
                if (!gate.checkpoint(ticket, AccountTransport.now(), () -> {
                    if (!owner.current(AccountTransport.now())) throw new IOException("Join retired.");
                    preparingRecovery = recoverySession;
                })) {
                    recoverySession.suspend();
                    throw new IOException("Join retired.");
                }
                OrdinarySaveSession.Recovery recovery = recoverySession.recover();
                SaveBootstrapClient.PendingJoin effectiveOwner = owner;
                // A recovered exchange or accepted save needs a renewed Join.
                if (socialRecovered ||
                        recovery.state == OrdinarySaveSession.Recovery.State.ACCEPTED) {
                    // The renewed join must keep the same save scope key and is saved to the vault
                    // before it becomes the owner used for the bootstrap.
                    AccountProtocol.Joined renewed = (AccountProtocol.Joined)
                            transport.request(AccountProtocol.Action.join(
                                    owner.joined.profile), owner.login, ticket);
                    if (!gate.checkpoint(ticket, AccountTransport.now(), () -> {
                        if (!owner.current(AccountTransport.now()) ||
                                !renewed.saveScopeKey().equals(owner.joined.saveScopeKey()))
                            throw new IOException("Join changed.");
                        vault.saveJoin(renewed);
                    })) throw new IOException("Join retired.");
                    effectiveOwner = new SaveBootstrapClient.PendingJoin(renewed, owner.login);
                }
                SaveBootstrapClient.PendingJoin cleanupOwner = effectiveOwner;
                SaveBootstrapProtocol.Result result;
                SaveBootstrapClient.PendingJoin readyOwner = cleanupOwner;
                try {
                    result = bootstrap.prepare(cleanupOwner, gate, ticket);
                } catch (AccountTransport.Failure failure) {
                    // Only bootstrap_recovery_required falls back to stopped-trade recovery. Every
                    // other failure is passed on.
                    if (!failure.code.equals("bootstrap_recovery_required")) throw failure;
                    ServiceLedgerTradeWire.Verified trade = new StoppedTradeEntry().prepare(
                            cleanupOwner, () -> owner.current(AccountTransport.now()) &&
                                    cleanupOwner.current(AccountTransport.now()) &&
                                    gate.owns(ticket, AccountTransport.now()), noBackup);
                    // With no trade to restore, the join is renewed and the bootstrap prepared
                    // again. Otherwise a trade-recovery result is built from the verified trade.
                    if (trade == null) {
                        AccountProtocol.Joined renewed = (AccountProtocol.Joined)
                                transport.request(AccountProtocol.Action.join(owner.joined.profile),
                                        owner.login, ticket);
                        if (!gate.checkpoint(ticket, AccountTransport.now(), () -> {
                            if (!owner.current(AccountTransport.now()) ||
                                    !renewed.saveScopeKey().equals(owner.joined.saveScopeKey()))
                                throw new IOException("Join changed.");
                            vault.saveJoin(renewed);
                        })) throw new IOException("Join retired.");
                        readyOwner = new SaveBootstrapClient.PendingJoin(renewed, owner.login);
                        result = bootstrap.prepare(readyOwner, gate, ticket);
                    } else {
                        readyOwner = cleanupOwner;
                        result = SaveBootstrapProtocol.tradeRecovery(cleanupOwner.joined, trade);
                    }
                }
                SaveBootstrapProtocol.Result finished = result;
                SaveBootstrapClient.PendingJoin prepared = readyOwner;
                // At commit the snapshot is kept and the ferry journal records that the
                // cancellation rejoin finished. A refused commit is reported as gameplay_rejected,
                // which also retires the prepared launch.
                if (!gate.commit(ticket, AccountTransport.now(), () -> {
                    if (!owner.current(AccountTransport.now()))
                        throw new IOException("Pending Join retired.");
                    if (finished.snapshot != null) {
                        candidates.retain(finished.snapshot);
                        new FerryDepartureJournal(noBackup,
                                KoloEndpoints.https("https://game.example/kolo/v2/ferry"),
                                prepared.login.account, prepared.joined.profile.id)
                                .finishCancellationRejoin(prepared.joined, prepared.login, finished);
                    }
                })) {
                    fail(ticket, "gameplay_rejected");
                    return;
                }
                ui.post(() -> {
                    // The result is applied only if this preparation is still the pending one by
                    // reference and its join is still current.
                    if (!gate.visible(ticket) || pendingBootstrap != owner ||
                            !owner.current(AccountTransport.now())) return;
                    AccountProtocol.Joined retainedJoin = prepared.joined;
                    authorized = retainedJoin;
                    selected = retainedJoin.profile;
                    pendingBootstrap = prepared;
                    bootstrapResult = finished;
                    recoveryResult = recovery;
                    // The message depends on whether the result restores a trade, awaits a new
                    // profile's introduction, or verifies an existing save.
                    message = finished.state == SaveBootstrapProtocol.State.TRADE_RECOVERY ?
                            "Restoring your saved trade and reconnecting your character…" :
                            finished.state == SaveBootstrapProtocol.State.AWAITING_INTRO ?
                                    "New profile confirmed. Its introduction has not started. Preparing authenticated gameplay." :
                            "Server save verified and retained privately. Existing local saves were preserved. Preparing authenticated gameplay.";
                    notifyState();
                });
            } catch (AccountTransport.Failure failure) {
                fail(ticket, failure.code);
            } catch (IOException | RuntimeException exception) {
                // The trace is logged only in debug builds with validation endpoints. It walks the
                // cause chain, adding four frames per cause, until the text passes 900 characters.
                if (BuildConfig.DEBUG && KoloEndpoints.validation()) {
                    StringBuilder trace = new StringBuilder("bootstrap");
                    Throwable current = exception;
                    while (current != null && trace.length() < 900) {
                        trace.append(" | ").append(current.getClass().getSimpleName())
                                .append(": ").append(String.valueOf(current.getMessage()));
                        StackTraceElement[] frames = current.getStackTrace();
                        for (int i = 0; i < Math.min(4, frames.length); i++) {
                            trace.append(" at ").append(frames[i].getClassName())
                                    .append('.').append(frames[i].getMethodName())
                                    .append(':').append(frames[i].getLineNumber());
                        }
                        current = current.getCause();
                    }
                    // Logging failures are ignored so they cannot hide the failure report below.
                    try { Log.w("KoloJoin", trace.toString()); } catch (RuntimeException ignored) { }
                }
                // Every local failure here is reported as bootstrap_not_confirmed, whose text says
                // existing saves were kept.
                fail(ticket, "bootstrap_not_confirmed");
            }
        });
    }
}
