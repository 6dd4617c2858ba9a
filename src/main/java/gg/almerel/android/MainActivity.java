/*
 * Runs the app's lobby screen: sign-in and sign-up, the character list and detail pages, character
 * creation, the community tabs, game-file import and the hand-off into the game activity. Every
 * page is drawn by render(), which throws away the whole view tree and rebuilds it from plain
 * boolean page flags plus the state held in the shared account repository. The repository calls
 * accountChanged() whenever its state moves, and that rerenders and may launch the game. File
 * checks, imports, region preparation and pre-launch checks run one at a time on a single worker
 * thread. Each worker task takes a fresh filesRevision value, and its result is applied on the UI
 * thread only if that value is still current. Two main-looper runnables poll for app updates and
 * refresh the community tabs while the activity is in the foreground.
 */
package gg.almerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MainActivity extends Activity implements AccountRepository.Listener {
    /**
     * Request code passed to startActivityForResult by pickFiles; onActivityResult ignores any
     * result that carries a different code.
     */
    private static final int IMPORT = 10;
    /**
     * Upper bound on URIs taken in one picker result, and on the combined size of the
     * pendingImports queue while a file task is running.
     */
    private static final int MAX_IMPORTS = 16;
    private AccountRepository accounts;
    private AccountSecurityPanel accountSecurity;
    private LobbyCommunityPanel communityPanel;
    /**
     * The lobby tab currently shown. CHARACTERS is the normal page flow; any other tab hands the
     * content area to communityPanel and blocks automatic launching.
     */
    private LobbyCommunityPanel.Tab lobbyTab = LobbyCommunityPanel.Tab.CHARACTERS;
    private boolean showModeRules = false;
    /**
     * Time, from AccountTransport.now(), of the last community load that refreshLobbyTab started;
     * communityTick uses it to throttle reloads. Logging out sets it to 0 so the next visit to a
     * tab loads at once.
     */
    private long communityAttemptAt;
    private KoloUpdateCheck updates;
    /**
     * Latest update reported by the update checker. It is kept here because render() builds a new
     * update notice each time and must show it again.
     */
    private KoloUpdateCheck.Update availableUpdate;
    private AndroidUpdateNotice updateNotice;
    private RegionFerryFlow regionFerry;
    private final Handler updateTimer = new Handler(Looper.getMainLooper());
    /**
     * Polls every 5 000 ms while in the foreground and reloads the visible community tab once
     * enough time has passed since the last attempt: 30 for ONLINE, 60 for the other tabs. For
     * example, if the last ONLINE attempt was at 1 000 and now() is 1 030, the difference of 30
     * meets the limit and a reload starts. The early return does not re-post, so the chain stops
     * after pausing, and onResume starts it again.
     */
    private final Runnable communityTick = new Runnable() {
        @Override public void run() {
            if (!foreground || isFinishing() || isDestroyed()) return;
            if (showLobbyTabs() && lobbyTab != LobbyCommunityPanel.Tab.CHARACTERS && !busy()
                    && AccountTransport.now() - communityAttemptAt
                    >= (lobbyTab == LobbyCommunityPanel.Tab.ONLINE ? 30 : 60)) refreshLobbyTab();
            updateTimer.postDelayed(this, 5_000L);
        }
    };
    /**
     * Runs an update check and schedules itself again 15 minutes later (15 × 60 × 1000 ms).
     * onResume calls run() directly, so a check happens on every resume.
     */
    private final Runnable updateTick = new Runnable() {
        @Override public void run() {
            if (!foreground || isFinishing() || isDestroyed()) return;
            if (updates != null) updates.check();
            updateTimer.postDelayed(this, 15L * 60L * 1000L);
        }
    };
    private KoloLobbyStyle style;
    private ScrollView scroll;
    private LinearLayout content;
    private boolean securityPage;
    private boolean resetPasswordPage;
    private boolean nuzlockePage;
    private GameFileRequirements fileStore;
    private GameFileRequirements.Snapshot requiredFiles;
    private boolean filesPage;
    private boolean guidePage;
    private boolean createPage;
    private boolean nuzlocke;
    private boolean createAccount;
    private boolean filesBusy;
    private boolean foreground;
    private boolean validatingEntry;
    /**
     * URIs picked while a file task was running; the next file task to finish drains this queue
     * before it renders. It is touched only on the UI thread.
     */
    private final List<Uri> pendingImports = new ArrayList<>();
    /**
     * Message from the last file operation. It is shown on the files page and the create page and
     * kept until another operation replaces it.
     */
    private String filesNotice = "";
    /**
     * Draft values bound to the sign-in fields, so they survive each render(). The password and
     * confirmation are set to empty after a submit, on page switches and in onDestroy.
     */
    private String loginName = "", loginPassword = "", confirmation = "";
    private String signupEmail = "";
    private String characterName = "";
    private AccountProtocol.Region startingRegion = AccountProtocol.Region.KANTO;
    /**
     * A single thread, so snapshots, imports, preparation and launch checks never overlap on the
     * lazily built file store.
     */
    private final ExecutorService filesWorker = Executors.newSingleThreadExecutor(task ->
            new Thread(task, "kolo-game-files"));
    // Bumped for every worker task so that stale results are ignored.
    private long filesRevision;
    /**
     * True from the moment maybeLaunch hands work to the worker until its result arrives; it stops
     * a second launch from starting during that time.
     */
    private boolean launching;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        style = new KoloLobbyStyle(this);
        // From API 33 the back gesture reaches backPressed through the dispatcher. Older versions
        // use the onBackPressed override further down.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::backPressed);
        getWindow().setStatusBarColor(KoloLobbyStyle.BACKGROUND);
        getWindow().setNavigationBarColor(KoloLobbyStyle.BACKGROUND);
        // If any step here throws IOException, accounts stays null and only a static error text is
        // shown. Every method that touches accounts checks it first, and onResume then starts
        // neither timer nor file check.
        try {
            importValidationLogin();
            KoloApplication app = (KoloApplication) getApplication();
            accounts = app.accounts();
            accountSecurity = new AccountSecurityPanel(this, style, accounts);
            communityPanel = new LobbyCommunityPanel(this, style, accounts,
                    this::render, this::refreshLobbyTab);
            // Tells the repository whether the native game state is free for it: true when no game
            // host exists or the host is parked.
            accounts.nativeOwnership(() -> {
                ProfileGameHost host = app.profileHost();
                return host == null || host.isParked();
            });
            // Registers this activity as the listener, so repository changes arrive through
            // accountChanged().
            accounts.bind(this);
        } catch (IOException ignored) {
            TextView message = style.text("Kolo could not open secure account storage. "
                    + "Your game files have not been changed.", 17);
            message.setPadding(style.dp(24), style.dp(48), style.dp(24), 0);
            message.setBackgroundColor(KoloLobbyStyle.BACKGROUND);
            setContentView(message);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (accounts != null) {
            accounts.active(this, true);
            // Checks the game files on every resume. In validation builds this also imports the
            // fixture files that validationImports() collects.
            refreshFiles(validationImports());
            // The update checker is created once per activity instance and posts its callback
            // through runOnUiThread. The notice is shown only if the activity is still visible;
            // otherwise the update is just stored and render() shows it later.
            if (updates == null) updates = new KoloUpdateCheck(45,
                    MainActivity.this::runOnUiThread, update -> {
                        availableUpdate = update;
                        if (foreground && !isFinishing() && !isDestroyed() && updateNotice != null)
                            updateNotice.show(availableUpdate, false);
                    });
            // Removing each runnable before restarting it keeps exactly one chain of each. Without
            // this, an extra resume would double the poll rate.
            updateTimer.removeCallbacks(updateTick);
            updateTick.run();
            updateTimer.removeCallbacks(communityTick);
            updateTimer.postDelayed(communityTick, 1_000L);
            // The ferry flow reports whether a game is open, and gets a callback that starts entry
            // verification for a profile. The callback returns false when the lobby is busy or not
            // in the foreground, so the flow knows the request was not taken.
            if (regionFerry == null) regionFerry = new RegionFerryFlow(this, accounts,
                    () -> retainedGame() != null, profile -> {
                        if (busy() || !foreground) return false;
                        verifyEntry(false, profile);
                        return true;
                    });
            regionFerry.resume();
        }
    }

    /**
     * Only in validation-ready builds, and only when the launching intent asks for it, a login is
     * seeded from a JSON fixture file in app storage. Any failed check throws IOException, which
     * onCreate turns into the storage error screen.
     */
    private void importValidationLogin() throws IOException {
        if (!NuzlockeProtocol.VALIDATION_READY
                || !getIntent().getBooleanExtra("validation_login_fixture", false)) return;
        // The extra is removed before any work, so a recreated activity using the same intent does
        // not try the import again.
        getIntent().removeExtra("validation_login_fixture");
        File fixture = new File(getFilesDir(), ".kolo-account-validation.json");
        // Accepts only a regular file that is not a symbolic link and is at most 32 768 bytes;
        // anything else is rejected before it is read.
        if (!fixture.isFile() || Files.isSymbolicLink(fixture.toPath())
                || fixture.length() > 32_768L) throw new IOException("Invalid validation fixture.");
        byte[] source = Files.readAllBytes(fixture.toPath());
        try {
            Map<String, Object> root = AccountJson.object(AccountJson.parse(source));
            Map<String, Object> server = AccountJson.object(root.get("server"));
            // The fixture must name the expected server origin and path prefix. The stored login
            // must also still be unexpired by AccountTransport.now().
            AccountProtocol.require("https://accounts.example".equals(server.get("origin"))
                    && "/kolo-nuzlocke-validation-20260928"
                    .equals(server.get("pathPrefix")));
            AccountProtocol.Login login = AccountProtocol.login(AccountJson.object(
                    root.get("login")));
            AccountProtocol.require(login.expires > AccountTransport.now());
            new AccountVault(this).saveLogin(login);
            // The fixture is deleted only after the login has been saved. If an earlier step
            // throws, the file stays in place.
            Files.delete(fixture.toPath());
        } finally {
            // Runs whether or not parsing succeeded, so the raw fixture bytes, which include login
            // data, are overwritten with zeros.
            Arrays.fill(source, (byte) 0);
        }
    }

    /**
     * Gated in the same way as importValidationLogin. It returns file URIs for whichever of four
     * fixed names exist as regular, non-symlink files in the validation folder. Missing names are
     * skipped, so the list can hold zero to four entries.
     */
    private List<Uri> validationImports() {
        if (!NuzlockeProtocol.VALIDATION_READY
                || !getIntent().getBooleanExtra("validation_import_game_files", false))
            return Collections.emptyList();
        getIntent().removeExtra("validation_import_game_files");
        List<Uri> imports = new ArrayList<>();
        File directory = new File(getFilesDir(), "ValidationGameFiles");
        for (String name : Arrays.asList("FireRed.gba", "LiquidCrystal.gba",
                "Emerald.gba", "SoulSilver.nds")) {
            File file = new File(directory, name);
            if (file.isFile() && !Files.isSymbolicLink(file.toPath())) imports.add(Uri.fromFile(file));
        }
        return imports;
    }

    @Override protected void onPause() {
        // Stops both polling chains before clearing foreground. Clearing secrets here means the
        // security panel's typed values do not outlive the visible session.
        updateTimer.removeCallbacks(updateTick);
        updateTimer.removeCallbacks(communityTick);
        foreground = false;
        if (accountSecurity != null) accountSecurity.clearSecrets();
        if (accounts != null) accounts.active(this, false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (regionFerry != null) regionFerry.close();
        updateTimer.removeCallbacks(updateTick);
        updateTimer.removeCallbacks(communityTick);
        if (updates != null) updates.close();
        if (accounts != null) accounts.detach(this);
        // Bumping the revision makes any worker result still in flight fail its revision check.
        // shutdown() lets a queued task finish but takes no new ones.
        filesRevision++;
        filesWorker.shutdown();
        loginPassword = "";
        confirmation = "";
        super.onDestroy();
    }

    /** Rebuilds the lobby for the new configuration. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        accountChanged();
    }

    /**
     * Called by the repository on every state change, and by onConfigurationChanged. On logout it
     * resets every page flag and the state tied to the old account. On login it closes the
     * password-reset page. It then rerenders and lets maybeLaunch continue a pending join.
     */
    @Override public void accountChanged() {
        if (accounts == null || isFinishing() || isDestroyed()) return;
        if (accounts.login == null) {
            createPage = false; securityPage = false;
            nuzlockePage = false; nuzlocke = false;
            lobbyTab = LobbyCommunityPanel.Tab.CHARACTERS;
            communityAttemptAt = 0L;
            if (communityPanel != null) communityPanel.statsProfile = null;
            if (accountSecurity != null) accountSecurity.clearConsent();
        } else resetPasswordPage = false;
        // Once the repository has a selected profile, the create page is closed and its draft name
        // and mode are cleared, so the next visit starts empty.
        if (accounts.selected != null && createPage) {
            createPage = false;
            characterName = ""; nuzlocke = false;
        }
        render();
        maybeLaunch();
    }

    /**
     * The UI is busy when the repository has a request in flight or a file task is running. Nearly
     * every button's enabled state uses this value.
     */
    private boolean busy() { return accounts.busy() || filesBusy; }

    /**
     * The bottom tab bar exists only on the signed-in home flow. It is hidden while security setup
     * is required, on any secondary page, and while a game is still open.
     */
    private boolean showLobbyTabs() {
        return accounts != null && accounts.login != null && !accounts.securityRequired()
                && !securityPage && !filesPage && !guidePage && !createPage
                && retainedGame() == null;
    }

    /**
     * Starts one load for the active community tab. The attempt time is stored first, so
     * communityTick waits its full interval even if the load fails. On RANKINGS, the panel's flags
     * choose between battle rankings, the Nuzlocke leaderboard and the general community data. Any
     * other tab loads community data, and STATS asks for the stats variant.
     */
    private void refreshLobbyTab() {
        if (!foreground || !showLobbyTabs() || busy()
                || lobbyTab == LobbyCommunityPanel.Tab.CHARACTERS) return;
        communityAttemptAt = AccountTransport.now();
        if (lobbyTab == LobbyCommunityPanel.Tab.RANKINGS && communityPanel.battles)
            accounts.loadBattleRankings();
        else if (lobbyTab == LobbyCommunityPanel.Tab.RANKINGS && communityPanel.nuzlocke)
            accounts.loadNuzlockeLeaderboard();
        else accounts.loadCommunity(lobbyTab == LobbyCommunityPanel.Tab.STATS);
    }

    private void render() {
        if (accounts == null || isDestroyed()) return;
        // The old scroll position is saved before the ScrollView is replaced, then restored
        // through post() once the new tree has been laid out. A rerender caused by typing or
        // toggling therefore does not jump back to the top.
        int restoreY = scroll == null ? 0 : scroll.getScrollY();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(KoloLobbyStyle.BACKGROUND);
        scroll.setClipToPadding(false);
        FrameLayout page = new FrameLayout(this);
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        content = style.column();
        content.setPadding(style.dp(24), style.dp(24), style.dp(24), style.dp(32));
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The content column is centered and at most 700 dp wide. For example, a 1 200 px screen
        // at 2× density is capped at 1 400 px, so it stays 1 200 px wide.
        page.addView(content, new FrameLayout.LayoutParams(
                java.lang.Math.min(screenWidth, style.dp(700)), -2, Gravity.TOP
                | Gravity.CENTER_HORIZONTAL));
        // Pads the scroll view by the system bar, keyboard and cutout insets. When the tab bar is
        // shown, 78 dp more is added at the bottom so the last card is not hidden behind it. The
        // width is computed again without the side insets.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            final int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                left = bars.left; top = bars.top; right = bars.right; bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, top, right, bottom + (showLobbyTabs() ? style.dp(78) : 0));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            lp.width = java.lang.Math.min(screenWidth - left - right, style.dp(700));
            content.setLayoutParams(lp);
            return insets;
        });
        branding();
        style.gap(content, 26);
        // Page choice in fixed order: guide, files, open game, password reset (only without a
        // login and when the server offers email recovery), sign-in, security, create, community
        // tab, selected character, character list. The first condition that holds decides the
        // page.
        if (guidePage) guide();
        else if (filesPage) files();
        else if (retainedGame() != null) retainedGameCard();
        else if (accounts.login == null && resetPasswordPage
                && accounts.capabilities != null && accounts.capabilities.emailRecovery)
            accountSecurity.renderReset(content, () -> navigate(() -> resetPasswordPage = false));
        else if (accounts.login == null) authentication();
        else if (accounts.securityAvailable() && (securityPage || accounts.securityRequired()))
            accountSecurity.render(content, () -> navigate(() -> securityPage = false));
        else if (createPage) creation();
        else if (lobbyTab != LobbyCommunityPanel.Tab.CHARACTERS)
            communityPanel.show(content, lobbyTab);
        else if (accounts.selected != null) details();
        else characters();
        // Shows the repository's status message under the page. It skips the plain sign-in prompt
        // and shows the text "Game Profile" as "Character".
        if (!filesPage && !guidePage && !accounts.message.isEmpty()
                && !accounts.message.equals("Sign in to choose your Game Profile.")) {
            style.gap(content, 18);
            style.add(content, style.text(accounts.message.replace("Game Profile", "Character"),
                    15, KoloLobbyStyle.NOTICE, false));
        }
        // When the repository reports a character that was moved, a shortcut opens it. The
        // shortcut also returns to the character tab and leaves the create page, so the opened
        // details are visible.
        if (!filesPage && !guidePage && accounts.login != null && retainedGame() == null
                && accounts.movedCharacter != null) {
            AccountTransport.Moved move = accounts.movedCharacter;
            style.gap(content, 12);
            style.add(content, style.button("Open " + move.username + " in "
                    + move.regionTitle(), true, () -> navigate(() -> {
                lobbyTab = LobbyCommunityPanel.Tab.CHARACTERS;
                createPage = false;
                accounts.openMoved();
            }), !busy()));
        }
        if (busy()) {
            style.gap(content, 16);
            ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminateTintList(ColorStateList.valueOf(KoloLobbyStyle.ACCENT));
            LinearLayout.LayoutParams spinner = new LinearLayout.LayoutParams(
                    style.dp(28), style.dp(28));
            spinner.gravity = Gravity.CENTER_HORIZONTAL;
            content.addView(progress, spinner);
        }
        style.gap(content, 20);
        FrameLayout shell = new FrameLayout(this);
        shell.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        if (showLobbyTabs())
            shell.addView(lobbyTabs(), new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // A new notice view is built on every render and placed over the whole screen above the
        // other views. The stored update is shown on it again, since setContentView discards the
        // previous one.
        updateNotice = new AndroidUpdateNotice(this, false);
        updateNotice.show(availableUpdate, false);
        shell.addView(updateNotice, new FrameLayout.LayoutParams(-1, -1));
        setContentView(shell);
        // The null check covers a later render() that has replaced or cleared the field before
        // this post runs.
        scroll.post(() -> { if (scroll != null) scroll.scrollTo(0, restoreY); });
    }

    /**
     * Builds one equal-width button for each Tab value, in enum order, with a 6 dp gap between
     * buttons. The selected tab uses the accent color and the field background.
     */
    private LinearLayout lobbyTabs() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(style.dp(12), style.dp(10), style.dp(12), style.dp(10));
        bar.setBackgroundColor(KoloLobbyStyle.CARD);
        for (LobbyCommunityPanel.Tab tab : LobbyCommunityPanel.Tab.values()) {
            final boolean selected = lobbyTab == tab;
            // navigate() switches the tab first, so refreshLobbyTab then sees the new tab. A
            // non-character tab starts its load right away instead of waiting for communityTick.
            Button button = style.button(tab.title, false, () -> {
                navigate(() -> { lobbyTab = tab; accounts.message = ""; });
                if (tab != LobbyCommunityPanel.Tab.CHARACTERS) refreshLobbyTab();
            }, !busy());
            // This local hides the foreground field; here it only means the tab's text and icon
            // color.
            final int foreground = selected ? KoloLobbyStyle.ACCENT : KoloLobbyStyle.SECONDARY;
            LobbyTabIcon icon = new LobbyTabIcon(tab, foreground);
            icon.setBounds(0, 0, style.dp(21), style.dp(21));
            button.setCompoundDrawables(null, icon, null, null);
            button.setCompoundDrawablePadding(style.dp(4));
            button.setTextColor(foreground);
            button.setBackground(style.rounded(selected ? KoloLobbyStyle.FIELD : KoloLobbyStyle.CARD, 14));
            button.setTextSize(12);
            button.setPadding(style.dp(3), style.dp(6), style.dp(3), style.dp(6));
            button.setMinHeight(style.dp(56));
            button.setMinimumHeight(style.dp(56));
            button.setContentDescription(tab.title + ", "
                    + (selected ? "selected" : "tab"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (bar.getChildCount() > 0) lp.leftMargin = style.dp(6);
            bar.addView(button, lp);
        }
        // Raises the bar's bottom padding by the navigation bar inset, so the buttons sit above
        // the gesture area.
        bar.setOnApplyWindowInsetsListener((view, insets) -> {
            final int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()).bottom
                    : insets.getSystemWindowInsetBottom();
            view.setPadding(style.dp(12), style.dp(10), style.dp(12), style.dp(10) + bottom);
            return insets;
        });
        return bar;
    }

    private void branding() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ghost = new ImageView(this); ghost.setImageResource(R.drawable.kolo_ghost);
        ghost.setColorFilter(KoloLobbyStyle.TEXT, PorterDuff.Mode.SRC_IN);
        ghost.setScaleType(ImageView.ScaleType.FIT_CENTER); ghost.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams ghostSize = new LinearLayout.LayoutParams(style.dp(46), style.dp(46));
        ghostSize.setMargins(0, 0, style.dp(14), 0); row.addView(ghost, ghostSize);
        LinearLayout words = style.column();
        TextView title = style.text("KOLO", 29, KoloLobbyStyle.TEXT, true);
        title.setLetterSpacing(.12f); style.add(words, title); style.gap(words, 5);
        style.add(words, style.text("Your next chapter starts here.", 13, KoloLobbyStyle.SECONDARY, false));
        row.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        if (!filesPage && !guidePage) {
            // The options button is created with an empty action, and its listener is then
            // replaced, because appOptions needs the clicked view as the popup's anchor.
            Button settings = style.button("•••", false, () -> { }, !busy());
            settings.setOnClickListener(this::appOptions);
            settings.setTextSize(22);
            settings.setPadding(0, 0, 0, 0);
            settings.setContentDescription("App options");
            row.addView(settings, new LinearLayout.LayoutParams(style.dp(50), style.dp(50)));
        }
        style.add(content, row);
    }

    /**
     * Builds the options popup each time it is opened. The security entry appears only for a
     * signed-in account where security is available. Clicks are matched by item title: two titles
     * set a page flag through navigate(), and any other title opens the open-source notices.
     */
    private void appOptions(View anchor) {
        final PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("Manage Game Files");
        if (accounts.login != null && accounts.securityAvailable())
            menu.getMenu().add("Account Security");
        menu.getMenu().add("Open Source Notices");
        menu.setOnMenuItemClickListener(item -> {
            final String title = item.getTitle().toString();
            final Runnable change = title.equals("Manage Game Files")
                    ? () -> filesPage = true
                    : title.equals("Account Security")
                            ? () -> securityPage = true : null;
            if (change == null) { OpenSourceNotices.show(this); return true; }
            navigate(change); return true;
        });
        menu.show();
    }

    private void authentication() {
        LinearLayout card = style.card();
        heading(card, createAccount ? "Create Account" : "Account Login", 23);
        style.gap(card, 20);
        // Each field writes its text back into a draft field as the user types, so the values
        // survive the full rebuild that any other action triggers.
        EditText username = input(card, "Account username", false, loginName, value -> loginName = value);
        style.gap(card, 12);
        EditText password = input(card, "Password", true, loginPassword,
                value -> loginPassword = value);
        style.gap(card, 12);
        EditText repeated = createAccount ? input(card, "Confirm password", true, confirmation,
                value -> confirmation = value) : null;
        if (createAccount) {
            style.gap(card, 12);
            style.add(card, style.text("Use at least 12 characters. Your characters each have "
                    + "their own unique username.", 13, KoloLobbyStyle.SECONDARY, false));
            style.gap(card, 16);
        }
        // Sign-up asks for an email only when the server's capabilities say it is required. If
        // capabilities are still unknown (null), no email field is shown.
        final boolean emailRequiredForSignup = createAccount
                && accounts.capabilities != null && accounts.capabilities.signupEmailRequired;
        EditText email = null;
        if (emailRequiredForSignup) email = input(card,
                "Email for verification and recovery", false, signupEmail, value -> signupEmail = value);
        if (email != null) {
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
            style.gap(card, 14);
            style.add(card, style.text("Verify your email before creating a character. "
                    + "Your account username stays separate from your email.",
                    13, KoloLobbyStyle.SECONDARY, false));
            style.gap(card, 14);
        }
        // The password match is checked here, not on the server. The draft secrets are copied to
        // locals and cleared before authenticate() is called, so they are not kept in the activity
        // after a submit.
        Button submit = style.button(createAccount ? "Create Account" : "Log In", true, () -> {
            if (createAccount && !loginPassword.equals(confirmation)) {
                accounts.notice("The passwords do not match."); return;
            }
            final String candidate = loginName, secret = loginPassword;
            loginPassword = ""; confirmation = "";
            hideKeyboard(); accounts.authenticate(createAccount, candidate, secret, signupEmail);
        }, !busy() && !loginName.isEmpty() && !loginPassword.isEmpty()
                && (!createAccount || !confirmation.isEmpty())
                && (!emailRequiredForSignup || !signupEmail.trim().isEmpty()));
        style.add(card, submit);
        final EditText currentEmail = email;
        // Typing does not rerender, so this runnable checks the live field text on every change to
        // enable or disable the submit button. The initial enabled value above does the same check
        // using the stored drafts.
        final Runnable enabled = () -> style.enable(submit,
                !busy() && !username.getText().toString().trim().isEmpty()
                        && !password.getText().toString().isEmpty()
                        && (repeated == null || !repeated.getText().toString().isEmpty())
                        && (currentEmail == null || !currentEmail.getText().toString().trim().isEmpty()));
        observe(username, enabled); observe(password, enabled);
        if (repeated != null) observe(repeated, enabled);
        if (email != null) observe(email, enabled);
        if (!createAccount && accounts.capabilities != null
                && accounts.capabilities.emailRecovery) {
            style.gap(card, 14);
            style.add(card, style.button("Forgot password?", false, () -> navigate(() -> {
                resetPasswordPage = true;
                loginPassword = ""; confirmation = "";
            }), !busy()));
        }
        style.gap(card, 14);
        style.add(card, style.button(createAccount ? "Already have an account? Log In" : "Create an account",
                false, () -> navigate(() -> {
            createAccount = !createAccount; loginPassword = ""; confirmation = "";
            accounts.message = "";
        }), !busy()));
        // Without capabilities, the page offers a retry that asks the server for its account
        // options again.
        if (accounts.capabilities == null) {
            style.gap(card, 12);
            style.add(card, style.button("Refresh account options", false,
                    accounts::discoverSecurity, !busy()));
        }
        style.add(content, card);
    }

    private void characters() {
        heading(content, "Your characters", 28);
        style.gap(content, 8);
        style.add(content, style.text("Choose a story. Pick up where you left off.", 15,
                KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 20);
        // Creating is disabled once the account holds AccountProtocol.MAX_PROFILES characters.
        style.add(content, style.button("＋  Create Character", true,
                () -> navigate(() -> { createPage = true; showModeRules = false; }),
                !busy() && accounts.profiles.size() < AccountProtocol.MAX_PROFILES));
        style.gap(content, 22);
        if (accounts.profiles.isEmpty() && !accounts.busy()) {
            LinearLayout empty = style.card();
            heading(empty, "Your first chapter", 22);
            style.gap(empty, 10);
            style.add(empty, style.text("Choose a name, a region and a game mode. "
                    + "Your saved progress will live here.", 16, KoloLobbyStyle.SECONDARY, false));
            style.add(content, empty);
            style.gap(content, 18);
        }
        // Uses two columns when the screen is at least 600 dp wide. For example, with 5 profiles
        // and 2 columns, rows start at index 0, 2 and 4. The last row pads its missing slot with
        // an empty weighted view, so the fifth tile keeps half the width instead of stretching.
        final int columnCount = getResources().getConfiguration().screenWidthDp >= 600 ? 2 : 1;
        for (int i = 0; i < accounts.profiles.size(); i += columnCount) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < columnCount; c++) {
                if (i + c >= accounts.profiles.size()) {
                    row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                    continue;
                }
                AccountProtocol.Profile profile = accounts.profiles.get(i + c);
                LinearLayout tile = style.card();
                // State label in order of priority: an ended run, then a pending ferry journey,
                // then a fresh profile, and otherwise saved progress.
                final String state = profile.runEnded ? "Finished run"
                        : profile.travel != null ? "Journey recovery"
                                : profile.fresh() ? "New adventure" : "Saved progress ready";
                tile.setContentDescription(profile.username + ", " + profile.region.title
                        + ", " + (profile.nuzlocke ? "Iron Man Nuzlocke" : "Normal") + ", " + state);
                LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
                ImageView placeholder = style.characterPlaceholder();
                top.addView(placeholder, new LinearLayout.LayoutParams(style.dp(34), style.dp(34)));
                TextView region = style.text(profile.region.title.toUpperCase(Locale.ROOT), 12,
                        KoloLobbyStyle.ACCENT, true);
                region.setLetterSpacing(.08f);
                LinearLayout.LayoutParams regionLp = new LinearLayout.LayoutParams(0, -2, 1);
                regionLp.leftMargin = style.dp(12);
                top.addView(region, regionLp);
                top.addView(style.text("›", 28, KoloLobbyStyle.SECONDARY, false));
                style.add(tile, top); style.gap(tile, 16);
                heading(tile, profile.username, 24); style.gap(tile, 10);
                style.add(tile, style.text(profile.nuzlocke ? "◆  Iron Man Nuzlocke"
                        : "●  Normal", 13, profile.nuzlocke ? KoloLobbyStyle.PINK
                        : KoloLobbyStyle.ACCENT, true));
                style.gap(tile, 18);
                LinearLayout stats = new LinearLayout(this);
                miniMetric(stats, "Badges",
                        number(profile.stats.badges));
                miniMetric(stats, "Party",
                        number(profile.stats.party));
                miniMetric(stats, "Played",
                        playtime(profile.stats.playtime));
                style.add(tile, stats); style.gap(tile, 16);
                style.add(tile, style.text(state, 13, KoloLobbyStyle.SECONDARY, false));
                tile.setClickable(true); tile.setFocusable(true);
                // Opening a tile scrolls to the top and asks the repository for the profile's
                // details. The repository's change callback then renders the details page.
                tile.setOnClickListener(view -> {
                    if (busy()) return; resetScroll(); accounts.details(profile);
                });
                style.enable(tile, !busy());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                if (c > 0) lp.leftMargin = style.dp(14);
                row.addView(tile, lp);
            }
            style.add(content, row); style.gap(content, 14);
        }
        style.gap(content, 4);
        LinearLayout accountActions = new LinearLayout(this);
        Button refresh = style.button("Refresh", false, accounts::refresh, !busy());
        Button logout = style.button("Log Out", false, () -> { hideKeyboard(); accounts.logout(); }, !busy());
        accountActions.addView(refresh, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams logoutLp = new LinearLayout.LayoutParams(0, -2, 1);
        logoutLp.leftMargin = style.dp(12);
        accountActions.addView(logout, logoutLp);
        style.add(content, accountActions);
        if (accounts.securityAvailable()) {
            style.gap(content, 12);
            style.add(content, style.button("Account Security", false,
                    () -> navigate(() -> securityPage = true), !busy()));
        }
    }

    private void miniMetric(LinearLayout row, String label, String value) {
        LinearLayout copy = style.column();
        style.add(copy, style.text(value, 17, KoloLobbyStyle.TEXT, true));
        style.gap(copy, 4); style.add(copy, style.text(label, 12, KoloLobbyStyle.SECONDARY, false));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Renders the selected character. Until the repository marks its data fresh, only a refresh
     * prompt is shown and the method returns early. After that, exactly one action block appears:
     * a join issue with optional run recovery, the ferry recovery card, or the join controls. The
     * progress card and deletion follow.
     */
    private void details() {
        AccountProtocol.Profile selected = accounts.selected;
        style.add(content, style.button("‹  Characters", false,
                () -> { resetScroll(); accounts.back(); }, !busy()));
        style.gap(content, 22);
        heading(content, selected.username, 30);
        style.gap(content, 10);
        style.add(content, style.text(selected.region.title + "  ·  "
                + (selected.nuzlocke ? "Iron Man Nuzlocke" : "Normal"), 16,
                selected.nuzlocke ? KoloLobbyStyle.PINK : KoloLobbyStyle.ACCENT, true));
        style.gap(content, 18);
        if (!accounts.selectedFresh) {
            style.add(content, style.text("Refreshing this character’s latest server progress…",
                    16, KoloLobbyStyle.SECONDARY, false));
            style.gap(content, 18);
            style.add(content, style.button("Refresh details", false,
                    () -> accounts.details(selected), !busy()));
            return;
        } else {
            final String joinIssue = NuzlockeProtocol.joinIssue(selected);
            if (joinIssue != null) {
                style.add(content, style.text(joinIssue, 16, KoloLobbyStyle.NOTICE, false));
                style.gap(content, 18);
                // The recovery text appears when recovery is pending on the profile or the
                // repository could perform it. The button is enabled only in the second case, and
                // the follow-up line explains when recovery is not possible.
                if (selected.runRecoveryPending
                        || accounts.canRecoverNuzlocke(selected)) {
                    style.add(content, style.text("The run is finished. Its final save needs "
                                    + "synchronization; recovery does not resume play.",
                            15, KoloLobbyStyle.SECONDARY, false));
                    style.gap(content, 14);
                    style.add(content, style.button("Finish Run Synchronization", true,
                            accounts::recoverEndedNuzlocke,
                            !busy() && accounts.canRecoverNuzlocke(selected)));
                    style.gap(content, 16);
                    if (!accounts.canRecoverNuzlocke(selected))
                        style.add(content, style.text("Recovery requires an update "
                                        + "with full Nuzlocke support.",
                                14, KoloLobbyStyle.SECONDARY, false));
                }
            } else if (accounts.ferryRecovery != null && accounts.login != null
                    && accounts.ferryRecovery.matches(accounts.login.account,
                    selected.id) && accounts.ferryRecovery.blocked) ferryRecovery();
            else {
                style.add(content, style.text(selected.fresh()
                                ? "Your adventure begins in " + selected.region.title + "."
                                : "Continue from your latest synchronized save.",
                        16, KoloLobbyStyle.SECONDARY, false));
                style.gap(content, 18); requirement(content, selected.region, true);
                // A join authorization that is still valid for the current login means the server
                // side is under way. Without a bootstrap result the user can start the join again.
                // Once a result exists, "Continue joining" calls maybeLaunch directly.
                if (accounts.authorized != null
                        && accounts.authorized.valid(accounts.login, AccountTransport.now())) {
                    style.add(content, style.text(accounts.bootstrapResult == null
                            ? "Preparing your verified server save…"
                            : accounts.bootstrapResult.state == SaveBootstrapProtocol.State.TRADE_RECOVERY
                                    ? "Restoring your trade before play."
                                    : "Your server save is ready.", 15, KoloLobbyStyle.SECONDARY, false));
                    style.gap(content, 14);
                    if (accounts.bootstrapResult == null)
                        style.add(content, style.button("▶  Join Server", true,
                                () -> verifyEntry(false, selected), canEnter(selected.region)));
                    else style.add(content, style.button("Continue joining", true,
                            this::maybeLaunch, canEnter(selected.region)));
                } else style.add(content, style.button("▶  Join Server", true,
                        () -> verifyEntry(false, selected), canEnter(selected.region)));
            }
        }
        style.gap(content, 16);
        style.add(content, style.button("Refresh details", false,
                () -> accounts.details(selected), !busy()));
        style.gap(content, 24);
        LinearLayout progress = style.card();
        heading(progress, "Saved progress", 21);
        style.gap(progress, 18);
        AccountProtocol.Stats stats = selected.stats;
        stat(progress, "Play time", playtime(stats.playtime));
        stat(progress, "Party Pokémon", number(stats.party));
        // Shows earned badges with the capacity when it is known, for example 3 and 8 give "3 /
        // 8". Either a missing count or a missing capacity is handled.
        stat(progress, "Badges", stats.badges == null ? "—"
                : stats.badges + (stats.badgeCapacity == null ? "" : " / " + stats.badgeCapacity));
        stat(progress, "Unique species caught", number(stats.caught));
        stat(progress, "Unique species seen", number(stats.seen));
        // Grouped in the device locale, so 12345 shows as "12,345" in an English locale.
        stat(progress, "Money", stats.money == null ? "—" : "₽" + String.format(
                java.util.Locale.getDefault(), "%,d", stats.money));
        if (selected.runCard != null) stat(progress, "Permanent faints", String.valueOf(selected.runCard.deaths));
        if (selected.battle != null) stat(progress, "Battle rating",
                selected.battle.rating + " · " + selected.battle.record());
        style.add(progress, style.text(selected.fresh()
                        ? "Your milestones appear after the first synchronized save."
                        : "Synchronized save. — means unavailable.",
                13, KoloLobbyStyle.SECONDARY, false));
        style.add(content, progress);
        style.gap(content, 22);
        if (accounts.characterDeletionAvailable()) {
            Button deleteCharacter = style.button("Delete Character", false,
                    () -> confirmCharacterDeletion(selected), !busy());
            deleteCharacter.setTextColor(KoloLobbyStyle.PINK);
            style.add(content, deleteCharacter);
        }
    }

    /**
     * Asks for confirmation only while the same profile object is still selected, its data is
     * fresh and nothing is busy. Building the confirmation can throw IOException, and that case
     * asks the user to refresh first instead of opening a dialog.
     */
    private void confirmCharacterDeletion(AccountProtocol.Profile selected) {
        if (busy() || accounts == null || !accounts.selectedFresh
                || accounts.selected != selected) return;
        try {
            final CharacterDeletion.Confirmation approval = new CharacterDeletion.Confirmation(
                    accounts.login, selected, AccountTransport.now());
            new AlertDialog.Builder(this)
                    .setTitle(approval.title())
                    .setMessage(approval.message())
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete Character",
                            (dialog, which) -> accounts.deleteCharacter(approval))
                    .show();
        } catch (IOException stale) {
            accounts.notice("Refresh this character before deleting it.");
        }
    }

    /**
     * Renders the blocked ferry journey. The three repair actions (status, retry, cancel) appear
     * only when the recovery reports itself repairable; the status refresh is always offered.
     */
    private void ferryRecovery() {
        FerryStoppedRecovery.View recovery = accounts.ferryRecovery;
        LinearLayout card = style.card();
        heading(card, "Ferry journey recovery", 22);
        style.gap(card, 12);
        style.add(card, style.text(recovery.message, 15, KoloLobbyStyle.SECONDARY, false));
        style.gap(card, 16);
        if (recovery.repairable) {
            style.add(card, style.button("Check saved journey", true,
                    () -> accounts.recoverFerry(FerryStoppedRecovery.Action.STATUS),
                    !busy()));
            style.gap(card, 10);
            style.add(card, style.button("Retry exact saved request", false,
                    () -> accounts.recoverFerry(FerryStoppedRecovery.Action.RETRY),
                    !busy()));
            style.gap(card, 10);
            style.add(card, style.button("Cancel journey and return", false,
                    () -> accounts.recoverFerry(FerryStoppedRecovery.Action.CANCEL),
                    !busy()));
        }
        style.gap(card, 12);
        style.add(card, style.button("Refresh recovery status", false,
                accounts::inspectFerryRecovery, !busy()));
        style.add(content, card);
    }

    /**
     * Renders per-region activity cards for a profile: online count, number of resident
     * characters, the collector ranking, and the first explorer and badge leaders when present. A
     * null activity gives a single fallback line.
     */
    private void worldActivity(AccountProtocol.Profile selected) {
        heading(content, "Standard play · Around the regions", 23);
        style.gap(content, 12);
        AccountProtocol.WorldActivity activity = selected.worldActivity;
        if (activity == null) {
            style.add(content, style.text("Region activity is unavailable. You can still join your adventure.", 14, KoloLobbyStyle.SECONDARY, false));
            style.gap(content, 18);
            return;
        }
        style.add(content, style.text("Online now includes players in dialogue and battles. Rankings use each character’s latest synchronized save in their current region.", 13, KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 16);
        for (AccountProtocol.WorldActivity.Area region : activity.regions) {
            LinearLayout card = style.card();
            heading(card, region.region.title, 21);
            style.gap(card, 8);
            style.add(card, style.text(region.online == null ? "Online count unavailable" : region.online + " online", 16, KoloLobbyStyle.ACCENT, true));
            style.gap(card, 8);
            style.add(card, style.text(region.characters + " characters call this region home", 13, KoloLobbyStyle.SECONDARY, false));
            style.gap(card, 16); heading(card, "Top collectors", 17); style.gap(card, 10);
            // Three collector cases: rankings not offered for the region, offered but empty, or
            // one stat row per leader.
            if (!region.collectorsAvailable) {
                style.add(card, style.text("Collector rankings are not available for this region yet.", 14, KoloLobbyStyle.SECONDARY, false));
            } else if (region.collectors.isEmpty()) {
                style.add(card, style.text("No saved catches yet. Be the first!", 14, KoloLobbyStyle.SECONDARY, false));
            } else for (AccountProtocol.WorldActivity.Leader leader : region.collectors)
                stat(card, "#" + leader.rank + "  " + leader.username, leader.value + " species");
            if (!region.explorers.isEmpty()) {
                AccountProtocol.WorldActivity.Leader explorer = region.explorers.get(0);
                style.gap(card, 12); style.add(card, style.text("Explorer spotlight: " + explorer.username
                        + " has seen " + explorer.value + " species.", 14));
            }
            if (!region.badges.isEmpty()) {
                AccountProtocol.WorldActivity.Leader badges = region.badges.get(0);
                style.gap(card, 12); style.add(card, style.text("Badge spotlight: " + badges.username
                        + " has earned " + badges.value + " badges.", 14));
            }
            style.add(content, card); style.gap(content, 14);
        }
        // generatedAt is multiplied by 1 000 to get Date milliseconds, so a value of 1 000 000
        // becomes 1 000 000 000 ms. It is shown as a short local time.
        String generated = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(activity.generatedAt * 1_000L));
        style.add(content, style.text("Unique species, not total captures. Ties share a rank; "
                + "tied names are alphabetical. Refresh for the latest counts; rankings may lag "
                + "by a minute. Snapshot: " + generated + ".", 12, KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 18);
    }

    /**
     * Renders the creation form: username field, a starting region picker, a mode picker, file
     * status for the chosen region, and the create button. Picking a tile or mode sets a field and
     * calls render() again.
     */
    private void creation() {
        style.add(content, style.button("‹  Characters", false, () -> navigate(() -> createPage = false), !busy()));
        style.gap(content, 22); heading(content, "Create Character", 27); style.gap(content, 20);
        LinearLayout idCard = style.card(); heading(idCard, "Character Username", 19); style.gap(idCard, 14);
        EditText name = input(idCard, "Unique username", false, characterName, value -> characterName = value);
        style.gap(idCard, 12); style.add(idCard, style.text("Your username stays with this character. "
                + "Use 3–24 letters, numbers, periods, underscores or hyphens.", 14, KoloLobbyStyle.SECONDARY, false));
        style.add(content, idCard); style.gap(content, 18);
        LinearLayout regionCard = style.card(); heading(regionCard, "Starting Region", 19); style.gap(regionCard, 16);
        final List<AccountProtocol.Region> startingRegions = AccountProtocol.Region
                .creatable("gg.almerel.android.foundation");
        // If the stored region is no longer creatable, the first creatable region is used instead.
        if (!startingRegions.contains(startingRegion)) startingRegion = startingRegions.get(0);
        for (final AccountProtocol.Region option : startingRegions) {
            LinearLayout tile = style.column(); tile.setPadding(style.dp(14), style.dp(14), style.dp(14), style.dp(14));
            GradientDrawable tileShape = style.rounded(option == startingRegion ? -13622206 : KoloLobbyStyle.FIELD, 12);
            if (option == startingRegion) tileShape.setStroke(style.dp(1), KoloLobbyStyle.ACCENT);
            tile.setBackground(tileShape);
            style.add(tile, style.text((option == startingRegion ? "●  " : "○  ") + option.title, 17,
                    option == startingRegion ? KoloLobbyStyle.ACCENT : KoloLobbyStyle.TEXT, true));
            style.gap(tile, 5);
            style.add(tile, style.text(option.game + " · "
                    + (requiredFiles != null && requiredFiles.hasRegion(option)
                            ? "Ready" : "Import required"), 13, KoloLobbyStyle.SECONDARY, false));
            tile.setContentDescription(option.title + ", " + option.game + ", "
                    + (option == startingRegion ? "selected" : "not selected"));
            tile.setFocusable(true); tile.setClickable(true);
            tile.setOnClickListener(view -> { if (busy()) return; startingRegion = option;
                hideKeyboard(); render(); });
            style.enable(tile, !busy());
            style.add(regionCard, tile); style.gap(regionCard, 10);
        }
        style.add(regionCard, style.text("Choose this character’s starting region. "
                + "Travel to another region later by ferry.", 14, KoloLobbyStyle.SECONDARY, false));
        style.add(content, regionCard); style.gap(content, 18);
        LinearLayout modeCard = style.card(); heading(modeCard, "Choose your game mode", 19); style.gap(modeCard, 14);
        modeChoice(modeCard, "Normal", "Your journey, your pace. Explore, trade and battle across regions.", false, true);
        style.gap(modeCard, 12);
        modeChoice(modeCard, "Iron Man Nuzlocke", "Randomized species. Permanent faints. One eligible catch per area.",
                true, accounts.nuzlockeCreationAvailable(startingRegion));
        style.gap(modeCard, 12);
        style.add(modeCard, style.button(showModeRules ? "Hide Nuzlocke rules  ▴" : "Read Nuzlocke rules  ▾",
                false, () -> { showModeRules = !showModeRules; hideKeyboard(); render(); }, !busy()));
        if (showModeRules) {
            style.gap(modeCard, 14);
            for (String rule : Arrays.asList(
                    "Randomized starters, wild Pokémon and trainer parties. Each character has its "
                            + "own fixed wild encounter pool in each area; battles do not reroll it. "
                            + "Levels and held items stay the same; moves match the resulting species and level.",
                    "Only the first eligible encounter per area can be caught. Fleeing, defeat or a "
                            + "restart still uses the attempt. Duplicate evolution lines do not use it; shiny encounters are exempt.",
                    "Faints are permanent. Losing the whole party ends the run. Player trading is disabled.",
                    "This choice is permanent for this character. Nuzlocke has its own leaderboard."
            )) {
                style.add(modeCard, style.text("•  " + rule, 15, KoloLobbyStyle.SECONDARY, false));
                style.gap(modeCard, 12);
            }
        }
        if (!accounts.nuzlockeCreationAvailable(startingRegion)) {
            style.gap(modeCard, 10);
            style.add(modeCard, style.text("Nuzlocke creation is not available on this server yet.", 14, KoloLobbyStyle.SECONDARY, false));
        }
        style.add(content, modeCard); style.gap(content, 18);
        LinearLayout files = style.card(); heading(files, "Required Game Files", 19); style.gap(files, 14);
        style.add(files, style.text((requiredFiles != null && requiredFiles.soulSilverReady
                        ? "✓  SoulSilver ready" : "↓  SoulSilver required"), 16,
                requiredFiles != null && requiredFiles.soulSilverReady
                        ? KoloLobbyStyle.ACCENT : KoloLobbyStyle.NOTICE, false));
        style.gap(files, 12); style.add(files, style.text("Import the selected region’s supported game "
                + "file and SoulSilver USA revision 0. SoulSilver supplies follower artwork.", 14, KoloLobbyStyle.SECONDARY, false));
        style.gap(files, 14); requirement(files, startingRegion, false);
        if (!filesNotice.isEmpty()) { style.add(files, style.text(filesNotice, 14, KoloLobbyStyle.NOTICE, false)); style.gap(files, 12); }
        style.add(files, style.button("Import Game Files", false, this::pickFiles, !busy()));
        style.gap(files, 12); liquidCrystalSetup(files);
        style.add(content, files); style.gap(content, 20);
        // The create button needs all required files for the region and a non-blank name. It is
        // then kept up to date from the live field text, like the sign-in button.
        Button create = style.button("Create Character", true, this::confirmCreation, canEnter(startingRegion)
                && !characterName.trim().isEmpty());
        style.add(content, create);
        observe(name, () -> style.enable(create, canEnter(startingRegion)
                && !name.getText().toString().trim().isEmpty()));
    }

    /**
     * Draws one of the two mode tiles. It is marked selected when its choice value equals the
     * current nuzlocke flag, so exactly one of the two tiles is selected. An unavailable tile
     * ignores taps and is drawn disabled.
     */
    private void modeChoice(LinearLayout parent, String title, String detail, boolean choice, boolean available) {
        LinearLayout option = style.column(); option.setPadding(style.dp(14), style.dp(14), style.dp(14), style.dp(14));
        GradientDrawable shape = style.rounded(choice == nuzlocke ? -13622206 : KoloLobbyStyle.FIELD, 14);
        shape.setStroke(style.dp(1), choice == nuzlocke ? KoloLobbyStyle.ACCENT : KoloLobbyStyle.STROKE);
        option.setBackground(shape);
        style.add(option, style.text((choice == nuzlocke ? "●  " : "○  ") + title, 17,
                choice ? KoloLobbyStyle.PINK : KoloLobbyStyle.ACCENT, true)); style.gap(option, 8);
        style.add(option, style.text(detail, 14, KoloLobbyStyle.SECONDARY, false));
        option.setContentDescription(title + ", " + (choice == nuzlocke ? "selected" : "not selected")
                + (available ? "" : ", unavailable"));
        option.setFocusable(true); option.setClickable(true);
        option.setOnClickListener(view -> { if (busy() || !available) return;
            nuzlocke = choice; hideKeyboard(); render(); });
        style.enable(option, !busy() && available); style.add(parent, option);
    }

    /**
     * A normal character goes straight to verification. A Nuzlocke character is checked for
     * availability again, then needs a dialog confirmation because the mode is permanent.
     */
    private void confirmCreation() {
        if (!nuzlocke) { verifyEntry(true, null); return; }
        if (!accounts.nuzlockeCreationAvailable(startingRegion)) {
            accounts.notice("Nuzlocke creation requires an update with full rules support."); return;
        }
        new AlertDialog.Builder(this).setTitle("Create a permanent Nuzlocke character?")
                .setMessage("This character will always use randomized Nuzlocke rules. Fainted Pokémon stay dead, a party wipe permanently ends the run, and player trading is disabled.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create Nuzlocke Character", (dialog, value) -> verifyEntry(true, null)).show();
    }

    /**
     * Renders the Nuzlocke leaderboard page from the repository's last loaded board. A null board
     * shows an unavailable message only when nothing is loading. board.next being non-null adds a
     * note that only the top entries are listed.
     */
    private void nuzlockeLeaderboard() {
        style.add(content, style.button("‹  Characters", false, () -> navigate(() -> nuzlockePage = false), !busy()));
        style.gap(content, 22); heading(content, "Nuzlocke Leaderboard", 27); style.gap(content, 16);
        style.add(content, style.text("A separate leaderboard for randomized Nuzlocke characters. Ranked by synchronized badges across regions, then fewer deaths. Standard characters are excluded.", 15, KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 18); NuzlockeProtocol.Leaderboard board = accounts.nuzlockeLeaderboard;
        if (board != null) {
            if (board.players.isEmpty()) style.add(content, style.text("No ranked Nuzlocke runs yet.", 16));
            for (NuzlockeProtocol.Player player : board.players) {
                LinearLayout rank = style.card();
                heading(rank, "#" + player.rank + "  " + player.username, 19); style.gap(rank, 10);
                // Uses the singular for exactly one death, for example "4 badges · 1 death" or "4
                // badges · 2 deaths".
                style.add(rank, style.text(player.result.badges + " badges · " + player.result.deaths
                        + (player.result.deaths == 1 ? " death" : " deaths"), 16)); style.gap(rank, 8);
                List<String> regions = new ArrayList<>(); for (AccountProtocol.Region region : player.result.regions) regions.add(region.title);
                style.add(rank, style.text((player.result.ended ? "Finished run" : "Active run") + " · "
                        + TextUtils.join(" · ", regions), 13, KoloLobbyStyle.SECONDARY, false));
                style.add(content, rank);
                style.gap(content, 14);
            }
            if (board.next != null) style.add(content, style.text("Showing the top " + board.players.size()
                    + " runs.", 13, KoloLobbyStyle.SECONDARY, false));
        } else if (!busy()) style.add(content, style.text("Rankings are unavailable. Refresh to try again.", 15, KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 18); style.add(content, style.button("Refresh", false, accounts::loadNuzlockeLeaderboard, !busy()));
    }

    /**
     * Entry needs an idle UI, a finished file snapshot, and an empty missing-files text for the
     * region. A snapshot still loading (null) counts as not ready.
     */
    private boolean canEnter(AccountProtocol.Region region) {
        return !busy() && requiredFiles != null && requiredFiles.missing(region).isEmpty();
    }

    /**
     * An empty missing-files text means the region is ready and nothing is drawn. The import
     * shortcut is added only where setup is true, which is on the details page.
     */
    private void requirement(LinearLayout parent, AccountProtocol.Region region, boolean setup) {
        String missing = requiredFiles == null ? "Checking required game files…" : requiredFiles.missing(region);
        if (missing.isEmpty()) return;
        style.add(parent, style.text(missing, 15, KoloLobbyStyle.NOTICE, false)); style.gap(parent, 14);
        if (setup) { style.add(parent, style.button("Import Required Game Files", false,
                () -> navigate(() -> filesPage = true), !busy())); style.gap(parent, 18); }
    }

    /**
     * Checks the region's files on the worker thread before creating or joining. The account
     * fingerprint, name, region and mode are captured first. Afterwards, the action runs only if
     * the result is still current and none of these inputs changed; otherwise the page is just
     * rendered again. For a join, the selection must still be the same profile id, region revision
     * and region.
     */
    private void verifyEntry(boolean create, AccountProtocol.Profile selected) {
        if (busy() || !foreground || accounts.login == null) return;
        final boolean intendedNuzlocke = nuzlocke;
        final String account = accounts.login.fingerprint();
        final String name = characterName;
        final AccountProtocol.Region region = create ? startingRegion : selected.region;
        // validatingEntry, together with filesBusy, makes backPressed ignore the back key until
        // the check returns.
        final long revision = ++filesRevision;
        filesBusy = true; validatingEntry = true; hideKeyboard(); render();
        filesWorker.execute(() -> {
            GameFileRequirements.Snapshot result = null; String block = null;
            // An empty missing-files text is turned into null, so a non-null block always means
            // entry is refused. Any exception turns into a generic refusal instead of escaping the
            // worker.
            try { result = fileStore().snapshot(); block = result.missing(region);
            if (block.isEmpty()) block = null;
            } catch (IOException | RuntimeException | LinkageError failed) {
                block = "Required game files could not be verified. Import them again; your saved progress was preserved.";
            }
            final GameFileRequirements.Snapshot files = result; final String failure = block;
            runOnUiThread(() -> {
                if (isDestroyed() || revision != filesRevision) return;
                filesBusy = false; validatingEntry = false; requiredFiles = files;
                // Bails out to a plain render when the activity is in the background, the
                // repository is busy, or a different account (or none) is signed in.
                if (!foreground || accounts.busy() || accounts.login == null
                        || !accounts.login.fingerprint().equals(account)) render();
                else if (failure != null) { filesNotice = failure; accounts.notice(failure); }
                else if (create) { if (!createPage || startingRegion != region
                        || !characterName.equals(name)
                        || nuzlocke != intendedNuzlocke) render();
                    else accounts.create(name, region, intendedNuzlocke); }
                else { AccountProtocol.Profile current = accounts.selected;
                    if (current == null || !current.id.equals(selected.id)
                            || current.regionRevision != selected.regionRevision
                            || current.region != region) render();
                    else accounts.join(); }
            });
        });
    }

    /**
     * Renders the file management page: import and guide buttons, follower-artwork file status,
     * the region-preparation block, and one status tile per visible region. Debug validation
     * builds also get an entry point to development mode.
     */
    private void files() {
        style.add(content, style.button("‹  Back", false, () -> navigate(() -> filesPage = false), !filesBusy));
        style.gap(content, 22); heading(content, "Manage Game Files", 26); style.gap(content, 12);
        style.add(content, style.text("Import the game files required by your characters. "
                + "Select a character to join its region.", 16, KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 18); style.add(content, style.button("＋  Import Game Files", true,
                this::pickFiles, !busy())); style.gap(content, 12);
        style.add(content, style.button("Game File Setup Guide", false, () -> navigate(() -> guidePage = true), !busy()));
        style.gap(content, 24); heading(content, "Required for Every Character", 18); style.gap(content, 14);
        fileTile("Pokémon SoulSilver", "Follower artwork · USA revision 0", requiredFiles != null && requiredFiles.soulSilverReady); style.gap(content, 12);
        style.add(content, style.text("SoulSilver and the selected region’s supported game file are required.", 14, KoloLobbyStyle.SECONDARY, false));
        style.gap(content, 24); liquidCrystalSetup(content); heading(content, "Region Files", 18); style.gap(content, 14);
        for (AccountProtocol.Region option : AccountProtocol.Region.visible("gg.almerel.android.foundation")) {
            fileTile(option.title, option.game, requiredFiles != null && requiredFiles.hasRegion(option));
            style.gap(content, 12); }
        if (!filesNotice.isEmpty()) { style.gap(content, 8); style.add(content, style.text(filesNotice, 15, KoloLobbyStyle.NOTICE, false)); }
        if (BuildConfig.DEBUG && KoloEndpoints.validation()) {
            style.gap(content, 24); style.add(content, style.button("Development mode", false, this::development, !busy()));
        }
    }

    /**
     * Explains region preparation. When the snapshot lists prepared regions that are missing, it
     * offers a button that runs a file refresh with no imports and forced preparation. The button
     * label names all such regions, joined with commas.
     */
    private void liquidCrystalSetup(LinearLayout parent) {
        style.add(parent, style.text("Import FireRed USA 1.0 to prepare Kanto and Johto: the "
                + "Radical Red 4.1, Crystal Advance Redux and Liquid Crystal 3.3.00512 patches "
                + "are applied on this device. Import Emerald USA to prepare Hoenn with Inclement "
                + "Emerald (Kolo edition). " + "Imported games and saves are kept.", 14, KoloLobbyStyle.SECONDARY, false));
        style.gap(parent, 12);
        List<RegionPatch> preparable = requiredFiles == null
                ? Collections.emptyList() : requiredFiles.missingPrepared();
        if (!preparable.isEmpty()) {
            List<String> labels = new ArrayList<>();
            for (RegionPatch patch : preparable) labels.add(patch.title);
            style.add(parent, style.button("Create " + TextUtils.join(", ", labels)
                    + " from Imported Games", false,
                    () -> refreshFiles(Collections.emptyList(), true), !busy()));
            style.gap(parent, 12); }
    }

    /**
     * A tile reads "Checking…" only while no snapshot exists. Otherwise it shows Ready or Import
     * required.
     */
    private void fileTile(String title, String subtitle, boolean ready) {
        LinearLayout tile = style.card(); heading(tile, title, 18); style.gap(tile, 6);
        style.add(tile, style.text(subtitle, 14, KoloLobbyStyle.SECONDARY, false)); style.gap(tile, 12);
        style.add(tile, style.text(ready ? "✓  Ready" : (requiredFiles == null ? "Checking…" : "↓  Import required"),
                14, ready ? KoloLobbyStyle.ACCENT : KoloLobbyStyle.SECONDARY, false));
        style.add(content, tile);
    }

    /**
     * Static setup guide. Its back button is always enabled, because the guide starts no work.
     */
    private void guide() {
        style.add(content, style.button("‹  Game Files", false, () -> navigate(() -> guidePage = false), true));
        style.gap(content, 22); heading(content, "Game File Setup", 27); style.gap(content, 20);
        guideCard("Bring Your Game Files", "Kolo does not include commercial game files. Import files you are entitled to use. Importing does not share your ROM with other players.");
        guideCard("What You Need", "SoulSilver USA revision 0 (.nds) supplies follower artwork for every character. It is not a playable region. Black and White are not required.\n\nChoose Kanto with FireRed USA 1.0, Johto with Liquid Crystal 3.3.00512 (created automatically when you import FireRed USA 1.0), or Hoenn with Emerald. Only the file for your character’s current region is required; import another region’s file before travelling there.");
        guideCard("Already Imported FireRed or Emerald?", "Choose Create … from Imported Games in Manage Game Files. This prepares Radical Red, Crystal Advance Redux, Liquid Crystal and Inclement Emerald without replacing FireRed or Emerald or changing any character or save.");
        guideCard("Import and Play", "1. Keep SoulSilver and your regional .gba file on this device. Extract ZIP archives first.\n\n2. Choose Manage Game Files → Import Game Files, then select your files on this device. You can select multiple files.\n\n3. Check that SoulSilver and your region say Ready. Renaming an unsupported file does not change its version.\n\n4. Log in, create or select a character, then choose Join Server.");
    }

    private void guideCard(String heading, String body) {
        LinearLayout card = style.card(); heading(card, heading, 20); style.gap(card, 14);
        style.add(card, style.text(body, 15, KoloLobbyStyle.SECONDARY, false)); style.add(content, card); style.gap(content, 18);
    }

    /**
     * Opens the system document picker for any file type and allows multiple selection. The result
     * arrives in onActivityResult with request code IMPORT.
     */
    private void pickFiles() {
        if (busy()) return;
        hideKeyboard();
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(request, IMPORT);
    }

    /**
     * Collects picked URIs in a LinkedHashSet, so duplicates are dropped and the pick order is
     * kept. A selection of more than MAX_IMPORTS items is refused as a whole with a notice. Null
     * URIs are removed before the list is handed to refreshFiles.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || isDestroyed()) return;
        if (request != IMPORT) return;
        LinkedHashSet<Uri> selected = new LinkedHashSet<>();
        if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            if (clip.getItemCount() > MAX_IMPORTS) {
                filesNotice = "Choose up to " + MAX_IMPORTS + " game files at a time.";
                render();
                return;
            }
            for (int i = 0; i < clip.getItemCount(); i++) selected.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) selected.add(data.getData());
        selected.remove(null);
        refreshFiles(new ArrayList<>(selected));
    }

    /**
     * Created lazily on first use. All callers run on filesWorker, so it is only ever built and
     * used on that thread.
     */
    private GameFileRequirements fileStore() throws IOException {
        if (fileStore == null) fileStore = new GameFileRequirements(getFilesDir());
        return fileStore;
    }

    private void refreshFiles(List<Uri> imports) { refreshFiles(imports, false); }

    /**
     * Imports the given URIs, then takes a snapshot of the required files. Missing prepared
     * regions are built when asked to or when at least one file was imported. If another file task
     * is running, non-empty imports are queued only if the queue stays within MAX_IMPORTS;
     * otherwise they are dropped. A call with no imports is simply skipped.
     */
    private void refreshFiles(List<Uri> imports, boolean prepareMissingRegions) {
        if (isDestroyed()) return;
        if (filesBusy) {
            if (!imports.isEmpty() && pendingImports.size() + imports.size() <= MAX_IMPORTS)
                pendingImports.addAll(imports);
            return;
        }
        final long revision = ++filesRevision; filesBusy = true; render();
        filesWorker.execute(() -> {
            GameFileRequirements.Snapshot result = null; String notice = ""; int imported = 0;
            try {
                GameFileRequirements store = fileStore();
                // Imports stop at the first failure. The count tells the error text how many files
                // were already imported; for example, a fourth file failing after three succeed
                // gives "3 file(s) imported. " followed by the reason.
                for (Uri uri : imports) { store.importFile(getContentResolver(), uri); imported++; }
                result = store.snapshot();
                List<RegionPatch> missingPreparation = result.missingPrepared();
                if ((prepareMissingRegions || imported > 0) && !missingPreparation.isEmpty()) {
                    List<String> prepared = new ArrayList<>();
                    IOException preparationFailure = null;
                    // Each region is tried even after an earlier one fails, and only the first
                    // failure is kept. A new snapshot is then taken, so the status shows the
                    // regions that were built before the error.
                    for (RegionPatch region : missingPreparation) {
                        try {
                            store.prepareRegion(region, getAssets().open(region.asset));
                            prepared.add(region.title);
                        } catch (IOException | RuntimeException | OutOfMemoryError expected) {
                            // An IOException that has its own message keeps it. Other failures,
                            // including out-of-memory, get a message naming the region. Wrapping
                            // the message in PrepareFailure lets the outer catch show it instead
                            // of the generic rejection text.
                            if (preparationFailure == null) preparationFailure = new PrepareFailure(
                                    expected instanceof IOException && expected.getMessage() != null
                                            ? expected.getMessage() : "There was not enough space or memory to create "
                                            + region.title + ". Existing data was preserved.");
                        }
                    }
                    result = store.snapshot();
                    if (preparationFailure != null) throw preparationFailure;
                    notice = TextUtils.join(", ", prepared) + " created on this device. Existing saves were preserved.";
                }
                else if (imported > 0) notice = imported == 1
                        ? "Game file imported. Existing saves were preserved."
                        : imported + " game files imported. Existing saves were preserved.";
            } catch (IOException | RuntimeException | LinkageError rejected) {
                notice = (imported > 0 ? imported + " file(s) imported. " : "")
                        + (rejected instanceof PrepareFailure ? rejected.getMessage()
                                : "The remaining file could not be verified. Use the supported "
                                + "SoulSilver, FireRed 1.0, Liquid Crystal or Emerald version. "
                                + "Existing data was preserved.");
                // After a failure a snapshot is tried again, so the page still shows current file
                // status. If that also fails, the snapshot stays null and tiles show "Checking…".
                try { result = fileStore().snapshot(); } catch (IOException ignored) { }
                catch (RuntimeException | LinkageError ignored) { }
            }
            final GameFileRequirements.Snapshot snapshot = result; final String message = notice;
            runOnUiThread(() -> {
                if (isDestroyed() || revision != filesRevision) return;
                filesBusy = false; requiredFiles = snapshot;
                if (!message.isEmpty()) filesNotice = message;
                // Queued picks start the next task right away. Rendering and maybeLaunch are left
                // to that task's own completion.
                if (!pendingImports.isEmpty()) { List<Uri> next = new ArrayList<>(pendingImports);
                    pendingImports.clear(); refreshFiles(next); }
                else { render(); maybeLaunch(); }
            });
        });
    }

    /**
     * Returns the application's game host only while it is running and not parked. A non-null
     * result means a game is still open, which switches the lobby to the resume card.
     */
    private ProfileGameHost retainedGame() {
        ProfileGameHost host = ((KoloApplication) getApplication()).profileHost();
        return host == null || host.isParked() ? null : host;
    }

    private void retainedGameCard() {
        ProfileGameHost host = retainedGame();
        if (host == null) return;
        LinearLayout card = style.card(); heading(card, host.username(), 25); style.gap(card, 14);
        style.add(card, style.text("Your current game is still open. Resume it to finish saving "
                + "before changing characters.", 16, KoloLobbyStyle.SECONDARY, false));
        style.gap(card, 20); style.add(card, style.button("Resume Game", true,
                () -> startActivity(new Intent(this, ProfileGameActivity.class)), !busy()));
        style.gap(card, 12); style.add(card, style.button("Reconnect This Character", false,
                () -> renewCurrent(host), !busy()));
        style.add(content, card);
    }

    /**
     * Reconnects the open game's character. If the current login is valid and belongs to the
     * account that owns the game, it renews without asking. Otherwise it asks for that account's
     * password in a dialog. Before renewing, the host is checked again in case the game changed
     * while the dialog was open.
     */
    private void renewCurrent(ProfileGameHost host) {
        if (busy() || host != retainedGame()) return;
        if (accounts.login != null && accounts.login.valid(AccountTransport.now())
                && accounts.login.account.equals(host.owningAccount())) {
            accounts.renew(host, null); return; }
        EditText password = new EditText(this); style.field(password);
        password.setHint("Password"); password.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout prompt = style.column(); prompt.setPadding(style.dp(24), style.dp(12),
                style.dp(24), 0); style.add(prompt, style.text(host.owningLogin(), 16));
        style.gap(prompt, 12); style.add(prompt, password);
        new AlertDialog.Builder(this).setTitle("Reconnect Your Character")
                .setMessage("Sign in to the same account. Your current game stays open.")
                .setView(prompt).setNegativeButton("Cancel", null)
                .setPositiveButton("Reconnect", (dialog, value) -> {
                    String typed = password.getText().toString();
                    // The typed password is copied out and the field cleared before the repository
                    // is called.
                    password.setText("");
                    if (host == retainedGame()) accounts.renew(host, typed);
                }).show();
    }

    /**
     * Starts the game once the repository holds both a join authorization and a bootstrap result.
     * Nothing must be busy, no game open, and the character tab shown with no file page open. A
     * final file check runs on the worker first. The launch grant is then consumed only if the
     * authorization and bootstrap are still the same objects, so a newer or cancelled join is not
     * launched by mistake.
     */
    private void maybeLaunch() {
        if (!foreground || launching || busy() || accounts == null
                || accounts.bootstrapResult == null || accounts.authorized == null
                || retainedGame() != null || filesPage || guidePage
                || lobbyTab != LobbyCommunityPanel.Tab.CHARACTERS) return;
        final AccountProtocol.Joined joined = accounts.authorized;
        final SaveBootstrapProtocol.Result bootstrap = accounts.bootstrapResult;
        final long revision = ++filesRevision;
        launching = true; filesBusy = true; render();
        filesWorker.execute(() -> {
            GameFileRequirements.Snapshot result = null; String block = null;
            try { result = fileStore().snapshot(); block = result.missing(joined.profile.region);
            if (block.isEmpty()) block = null;
            } catch (IOException | RuntimeException | LinkageError rejected) {
                block = "Required files could not be verified. Your saved progress was preserved.";
            }
            final GameFileRequirements.Snapshot files = result; final String failure = block;
            runOnUiThread(() -> {
                if (isDestroyed() || revision != filesRevision) return;
                launching = false; filesBusy = false; requiredFiles = files;
                if (!foreground || accounts.authorized != joined
                        || accounts.bootstrapResult != bootstrap || retainedGame() != null) render();
                else if (failure != null) { accounts.cancelLaunch();
                    accounts.notice(failure); }
                else try { ProfileLaunchGrant grant = accounts.consumeLaunch();
                        ((KoloApplication) getApplication()).openProfile(grant);
                        startActivity(new Intent(this, ProfileGameActivity.class)); }
                catch (IOException | RuntimeException expected) {
                    accounts.cancelLaunch();
                    accounts.notice("The game could not be opened. Saved progress and recovery data were preserved."); }
            });
        });
    }

    /**
     * Refuses while a game is open. Otherwise it asks for confirmation before starting the
     * separate development activity.
     */
    private void development() {
        if (retainedGame() != null) { accounts.notice("Resume and save the current character first."); return; }
        new AlertDialog.Builder(this).setTitle("Local development mode").setMessage("This separate test host uses local development saves. It does not join the server or use your character’s progress.")
                .setNegativeButton("Cancel", null).setPositiveButton("Open development host", (dialog, value) ->
                startActivity(new Intent(this, DevelopmentGameActivity.class)
                        .putExtra("development_mode", true))).show();
    }

    /**
     * Builds a bound text field: every edit is pushed into the changed callback, so its draft
     * field always matches the text. Password fields get the new-password autofill hint while
     * creating an account and the password hint otherwise; other fields get the username hint and
     * no suggestions.
     */
    private EditText input(LinearLayout parent, String hint, boolean password, String value, Consumer<String> changed) {
        EditText field = new EditText(this); style.field(field); field.setHint(hint);
        field.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
        field.setText(value);
        field.setEnabled(!busy());
        field.setAutofillHints(password ? createAccount ? "newPassword"
                : View.AUTOFILL_HINT_PASSWORD : View.AUTOFILL_HINT_USERNAME);
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { changed.accept(text.toString()); }
            @Override public void afterTextChanged(android.text.Editable text) { } });
        style.add(parent, field); return field;
    }

    /**
     * Adds a listener that runs the callback on every text change, without rendering again.
     */
    private void observe(EditText text, Runnable changed) { text.addTextChangedListener(new android.text.TextWatcher() {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence text, int start, int before, int count) { changed.run(); }
        @Override public void afterTextChanged(android.text.Editable text) { } }); }

    private void stat(LinearLayout card, String name, String value) {
        LinearLayout row = new LinearLayout(this); TextView label = style.text(name, 15, KoloLobbyStyle.SECONDARY, false);
        TextView amount = style.text(value, 16); amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        style.add(card, row); style.gap(card, 14);
    }

    private void heading(LinearLayout parent, String text, int size) { style.add(parent, style.text(text, size, KoloLobbyStyle.TEXT, true)); }

    /**
     * Both helpers show "—" for a missing value. playtime splits seconds into hours and minutes;
     * for example, 3725 seconds gives 1h 2m.
     */
    private static String number(Long value) { return value == null ? "—" : Long.toString(value); }
    private static String playtime(Long seconds) { return seconds == null ? "—" :
            seconds / 3600 + "h " + (seconds / 60) % 60 + "m"; }

    private void resetScroll() { if (scroll != null) scroll.scrollTo(0, 0); }

    /**
     * Shared page switch: it hides the keyboard and scrolls to the top before changing state, so
     * render() saves scroll position 0 and the new page opens at the top.
     */
    private void navigate(Runnable change) { hideKeyboard(); resetScroll(); change.run(); render(); }

    /**
     * Clearing focus as well as hiding the keyboard stops the next rebuilt page from reopening the
     * keyboard on a stale field.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { backPressed(); }

    /**
     * Ignores back while a file task or entry check is running. A community tab returns to
     * characters first. Otherwise one open secondary page closes, chosen in a fixed order.
     * Required security cannot be left. Leaving the security page clears its secrets. A selected
     * character goes back to the list, sign-up returns to sign-in, and with nothing left the
     * activity finishes.
     */
    private void backPressed() {
        if (validatingEntry || filesBusy) return;
        if (lobbyTab != LobbyCommunityPanel.Tab.CHARACTERS && !filesPage && !guidePage
                && !securityPage) {
            navigate(() -> lobbyTab = LobbyCommunityPanel.Tab.CHARACTERS); return;
        }
        final Runnable navigation = nuzlockePage ? () -> nuzlockePage = false
                : resetPasswordPage ? () -> resetPasswordPage = false
                : securityPage && !accounts.securityRequired() ? () -> {
                    securityPage = false; accountSecurity.clearSecrets(); } : guidePage ?
                () -> guidePage = false : filesPage ? () -> filesPage = false
                : createPage ? () -> createPage = false : accounts != null && accounts.selected
                != null ? null : !createAccount ? null
                : () -> { createAccount = false; loginPassword = ""; confirmation = ""; };
        // A null navigation means either a selected character, which is handed to the repository's
        // back(), or nothing left to close, which finishes the activity.
        if (navigation == null) { if (accounts != null && accounts.selected != null) {
            resetScroll(); accounts.back(); } else finish(); return; }
        navigate(navigation);
    }

    /**
     * Marks preparation errors, so the catch in refreshFiles shows their message instead of the
     * generic file rejection text.
     */
    private static final class PrepareFailure extends IOException {
        PrepareFailure(String message) { super(message); }
    }
}
