/*
 * Runs gameplay for the profile host that the application holds, and layers overlays above the
 * gameplay layout inside one FrameLayout: update notice, chat, trade, social exchange, ferry,
 * follower talk and battle. The activity registers as the host's listener, and each host callback
 * stores its latest view state in a field, so that buildLayout can rebuild every view after a
 * configuration change and replay that state. The game menu, trade menu and community dialog share
 * the single menu field, whose value gates chat, the community buttons and the update notice. Back
 * gestures go through showMenu, which first closes the topmost open surface. Resume and pause
 * switch the controllers on and off, drive a periodic update check, and release held controls.
 */
package gg.almerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;

/** Full-screen gameplay screen for the active profile. */
public final class ProfileGameActivity extends Activity implements ProfileGameHost.Listener {
  /**
   * Comes from the application; when it is null, onCreate finishes at once and every lifecycle
   * method skips host work.
   */
  private ProfileGameHost host;
  private KoloGameplayLayout layout;
  /**
   * Cached so that a rebuilt layout and each newly built menu status line start from the latest
   * status text.
   */
  private String currentStatus = "Opening your game…";
  /**
   * These three flags mirror the last presentation() call, so buildLayout can replay them onto a
   * fresh layout.
   */
  private boolean connected;
  private boolean playable;
  private boolean gameplayVisible;
  private PresenceSession.ChatView chatView;
  /**
   * A single instance is handed to every chat overlay that buildLayout creates, so chat state
   * outlives layout rebuilds.
   */
  private final AndroidChatOverlay.State chatState = new AndroidChatOverlay.State();
  private AndroidChatOverlay chatOverlay;
  private AndroidSocialController social;
  private LobbyCommunityPanel communityPanel;
  private LinearLayout communityBody;
  private LobbyCommunityPanel.Tab communityTab;
  private AndroidSocialExchangeOverlay socialExchangeOverlay;
  private AndroidSocialExchangeOverlay.State socialExchangeView;
  private SocialExchangeValidation socialValidation;
  private AndroidFollowerTalkOverlay followerTalkOverlay;
  private AndroidFollowerTalk followerTalkView;
  private BattleOverlay battleOverlay;
  private AndroidTradeSession.View tradeView;
  private AndroidTradeOverlay tradeOverlay;
  /**
   * Holds whichever dialog is open: the game menu, the trade menu or the community dialog. While
   * it is non-null, chat and community cannot open, and the update notice is told the game is
   * covered.
   */
  private AlertDialog menu;
  /**
   * Non-null only while the trade menu is the open dialog; trade() uses it to re-render that menu
   * in place instead of opening a new one.
   */
  private LinearLayout tradeMenuBody;
  /**
   * The status line inside the open menu, kept current by status().
   */
  private TextView menuStatus;
  private AndroidAdminController administration;
  private AndroidAdminPanel adminPanel;
  private Button adminEntry;
  /**
   * True from onResume until onPause; updateTick stops rescheduling once this is false.
   */
  private boolean foreground;
  /**
   * The last unread count reported by the chat overlay; chat() reuses it when the chat view
   * changes.
   */
  private int chatUnread;
  private KoloUpdateCheck updates;
  private KoloUpdateCheck.Update availableUpdate;
  private AndroidUpdateNotice updateNotice;
  /**
   * Runs on the main looper, so the tick and the UI it refreshes share one thread.
   */
  private final Handler updateTimer = new Handler(Looper.getMainLooper());
  private final Runnable updateTick = new Runnable() {
    @Override public void run() {
      // The tick ends its chain when the activity is backgrounded or going away; otherwise it
      // checks and schedules itself again in 15 × 60,000 = 900,000 ms.
      if (!foreground || isFinishing() || isDestroyed()) return;
      if (updates != null) updates.check();
      updateTimer.postDelayed(this, 15 * 60_000L);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);

    // The host must exist before configureAdministration and configureSocial, because both read
    // its profile ID and owning account.
    host = ((KoloApplication) getApplication()).profileHost();
    if (host == null) { finish(); return; }
    configureAdministration();
    configureSocial();
    configureWindow();

    // Only debug builds pointed at the validation endpoint get this helper. The suppliers read the
    // overlay fields lazily, because buildLayout creates the overlay later and replaces it on
    // every rebuild.
    if (BuildConfig.DEBUG && KoloEndpoints.validation()) {
      socialValidation = new SocialExchangeValidation(
	  this, host, () -> socialExchangeOverlay, () -> socialExchangeView);
    }
    // Android 13+ delivers back gestures to this callback; older systems use onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
	  OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> showMenu());
    }
    // Binding happens before the layout exists. Callbacks that arrive in between only store their
    // fields, because each one null-checks the views it touches.
    host.bind(this);
    buildLayout();
  }

  // Admin controls exist only while the signed-in account still owns this profile.
  private void configureAdministration() {
    try {
      KoloApplication application = (KoloApplication) getApplication();
      AccountRepository accounts = application.accounts();
      AccountProtocol.Login session = accounts.login;
      String actor = host.profileID();
      // No controller is created without a login, when the login belongs to another account, or
      // when the session is no longer valid at the current time. administration then stays null,
      // and the menu shows no admin entry.
      if (session == null || !session.account.equals(host.owningAccount())
	  || !session.valid(AccountTransport.now())) return;
      // The eligibility supplier re-checks on every call that the very same login object, the same
      // host, the same profile ID and the same owning account still apply. Any switch after
      // construction therefore makes it false.
      administration = new AndroidAdminController(session, actor,
	  () -> accounts.login == session && application.profileHost() == host
	      && actor.equals(host.profileID()) && session.account.equals(host.owningAccount()));
      // Either view may be null here, because the admin entry exists only while the game menu is
      // built and the panel only while it is shown.
      administration.listener(() -> {
	if (adminEntry != null) {
	  adminEntry.setVisibility(administration.eligible() ? View.VISIBLE : View.GONE);
	}
	if (adminPanel != null) adminPanel.render();
      });
    } catch (IOException exception) { /* Admin controls stay unavailable. */ }
  }

  // If the social controller cannot start, community features stay unavailable.
  private void configureSocial() {
    try {
      KoloApplication application = (KoloApplication) getApplication();
      AccountRepository accounts = application.accounts();
      String profile = host.profileID();
      // The first supplier is true only while this host is still the application's profile host
      // and is owned by the current login; a missing login is mapped to an empty string instead of
      // being dereferenced. The second supplier exposes the host's joined state.
      social = new AndroidSocialController(accounts, profile, () -> application.profileHost() == host
	  && host.owningAccount().equals(accounts.login == null ? "" : accounts.login.account),
	  () -> host.joined);
      // Social updates refresh the chat overlay and redraw the community dialog; renderCommunity
      // returns at once when that dialog is closed.
      social.listener(() -> {
	if (chatOverlay != null) chatOverlay.socialChanged();
	renderCommunity();
      });
    } catch (IOException exception) { social = null; }
  }

  /**
   * False while any dialog is open, a ferry is shown, a trade page is not CLOSED or the battle
   * overlay is visible. The Stats, Friends and High Scores buttons all check it.
   */
  private boolean communityAllowed() {
    return menu == null && ferryView == null && (tradeView == null
	|| tradeView.page == AndroidTradeSession.Page.CLOSED)
	&& (battleOverlay == null || battleOverlay.getVisibility() != View.VISIBLE);
  }

  private void showCommunity(LobbyCommunityPanel.Tab tab) {
    if (!communityAllowed()) return;
    // Chat is closed, held controls are released and the host is told a menu is open before the
    // dialog appears; the dismiss listener reverses the host flag.
    chatOverlay.opened(false);
    layout.controls.releaseAll();
    host.menu(this, true);
    KoloLobbyStyle style = new KoloLobbyStyle(this);
    ScrollView scroll = new ScrollView(this);
    communityBody = style.column();
    communityBody.setPadding(style.dp(18), style.dp(14), style.dp(18), style.dp(20));
    scroll.addView(communityBody);
    communityTab = tab;
    // If the panel cannot be built it stays null, renderCommunity then draws nothing, and the
    // dialog opens empty.
    try {
      communityPanel = new LobbyCommunityPanel(this, style, ((KoloApplication) getApplication()).accounts(),
	  this::renderCommunity,
	  () -> { if (social != null) social.community(tab == LobbyCommunityPanel.Tab.RANKINGS); });
    } catch (IOException exception) { communityPanel = null; }
    AlertDialog dialog = new AlertDialog.Builder(this)
	.setTitle(tab == LobbyCommunityPanel.Tab.STATS ? "Stats" : "High Scores").setView(scroll)
	.setPositiveButton("Back to Game", (ignored, which) -> {}).create();
    // Set before show() so that communityAllowed and refreshUpdateNotice already see a covering
    // dialog.
    menu = dialog;
    dialog.setOnDismissListener(dismissed -> {
      host.menu(this, false);
      // menu is cleared only if it still points at this dialog, so another dialog that has
      // replaced it is left untouched. The body and panel are dropped so that later social updates
      // skip rendering.
      if (menu == dismissed) menu = null;
      communityBody = null;
      communityPanel = null;
      refreshUpdateNotice();
    });
    renderCommunity();
    dialog.show();
    refreshUpdateNotice();
    // Asks the social controller to load community data; the flag is true only for the RANKINGS
    // tab.
    if (social != null) social.community(tab == LobbyCommunityPanel.Tab.RANKINGS);
  }

  /**
   * Rebuilds the body from scratch on every call: an optional social notice, then, for the Stats
   * tab of a Nuzlocke profile, the area tracker card, then the panel's own content.
   */
  private void renderCommunity() {
    if (communityBody == null || communityPanel == null) return;
    communityBody.removeAllViews();
    if (social != null && !social.notice.isEmpty()) {
      KoloLobbyStyle style = new KoloLobbyStyle(this);
      style.add(communityBody, style.text(social.notice, 14, KoloLobbyStyle.NOTICE, false));
    }
    if (communityTab == LobbyCommunityPanel.Tab.STATS && host.joined != null
	&& host.joined.profile.nuzlocke) {
      KoloLobbyStyle style = new KoloLobbyStyle(this);
      LinearLayout tracker = style.card();
      style.add(tracker, style.text("Nuzlocke area tracker · " + host.username(), 22,
	  KoloLobbyStyle.TEXT, true));
      style.gap(tracker, 10);
      style.add(tracker, style.text("Server-confirmed encounters for this character. Once "
	  + "catching is unlocked, the first eligible encounter reserves its area, including a "
	  + "flee or defeat. Earlier encounters do not spend an area.", 14, KoloLobbyStyle.SECONDARY, false));
      style.gap(tracker, 12);
      // With tracker data loaded, each reserved area becomes a title and a detail line, or a
      // single "No areas" line when the list is empty. Without data, the tracker notice or a
      // refresh prompt is shown instead.
      if (social != null && social.tracker != null) {
	if (social.tracker.areas.isEmpty()) {
	  style.add(tracker, style.text("No areas reserved yet.", 15));
	}
	for (NuzlockeAreaTracker.Area area : social.tracker.areas) {
	  style.add(tracker, style.text(area.title(), 16, KoloLobbyStyle.TEXT, true));
	  style.add(tracker, style.text(area.detail(), 14, KoloLobbyStyle.SECONDARY, false));
	  style.gap(tracker, 10);
	}
      } else {
	style.add(tracker, style.text(social != null && !social.trackerNotice.isEmpty()
	    ? social.trackerNotice : "Refresh Stats to load encounter reservations.", 14));
      }
      style.add(tracker, style.text("Unlisted areas have no recorded reservation. Duplicate "
	  + "evolution lines and special encounters still follow the run rules.", 12,
	  KoloLobbyStyle.SECONDARY, false));
      style.add(communityBody, tracker);
      style.gap(communityBody, 16);
    }
    communityPanel.show(communityBody, communityTab);
  }

  private void configureWindow() {
    Window window = getWindow();
    // Lays content out behind the system bars: from Android R via
    // setDecorFitsSystemWindows(false), and on older versions through the legacy layout flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
    } else {
      window.getDecorView().setSystemUiVisibility(
	  View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    // Opaque black status bar and a fully transparent navigation bar, in ARGB.
    window.setStatusBarColor(0xff000000);
    window.setNavigationBarColor(0x00000000);
    // From API 29, the system contrast scrims are turned off so the bar colours stay exactly as
    // set.
    if (Build.VERSION.SDK_INT >= 29) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    // From API 28, content may extend into the display cutout along the short edges.
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.layoutInDisplayCutoutMode =
	  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attributes);
    }
  }

  private void buildLayout() {
    // Releases inputs held on the old layout before it is replaced, so no control stays pressed
    // through a rebuild.
    if (layout != null) layout.controls.releaseAll();
    ProfileFrameView display = new ProfileFrameView(this);
    layout = new KoloGameplayLayout(this, host.keys, host.shellTone(),
	this::showMenu, display);
    layout.extendedView(KoloExtendedViewSetting.enabled(this), (left, right, top, bottom) -> {
      if (host != null) host.extendedView(this, left, right, top, bottom);
    });
    // Replays the cached status and presentation onto the new layout.
    layout.status(currentStatus);
    layout.presentation(connected, playable, gameplayVisible);
    chatOverlay = new AndroidChatOverlay(this, chatState, new AndroidChatOverlay.Actions() {
      @Override public void opened(boolean open) {
	layout.controls.releaseAll();
	host.chatOpen(ProfileGameActivity.this, open);
	refreshUpdateNotice();
      }
      @Override public void send(ChatProtocol.Channel channel, String message, String clientID) {
	host.sendChat(ProfileGameActivity.this, channel, message, clientID);
      }
      @Override public void unread(int count) {
	chatUnread = count;
	// Reflects the unread count on the chat button only when a chat view exists and is available.
	if (layout != null) layout.chatState(chatView != null && chatView.available, count);
      }
    }, social);
    layout.chatButton(() -> {
      // The chat button does nothing while a dialog is open, a ferry is shown or a trade is
      // active.
      if (menu != null || ferryView != null || (tradeView != null
	  && tradeView.page != AndroidTradeSession.Page.CLOSED)) return;
      chatOverlay.toggle();
    });
    layout.communityButtons(() -> showCommunity(LobbyCommunityPanel.Tab.STATS),
	() -> { if (communityAllowed()) chatOverlay.friends(); },
	() -> showCommunity(LobbyCommunityPanel.Tab.RANKINGS));
    // Replays the cached chat, social exchange, ferry, follower talk and trade state into the new
    // overlays as each one is created.
    chatOverlay.show(chatView);
    tradeOverlay = new AndroidTradeOverlay(this, new AndroidTradeOverlay.Actions() {
      @Override public void action(AndroidTradeSession.ActionStamp stamp,
	  AndroidTradePresentation.Action action) {
	host.tradeAction(ProfileGameActivity.this, stamp, action);
      }
      @Override public void choose(AndroidTradeSession.ActionStamp stamp, boolean own,
	  String reference, boolean peerSelects) {
	host.tradeChoose(ProfileGameActivity.this, stamp, own, reference, peerSelects);
      }
      @Override public void social(AndroidTradeSession.ActionStamp stamp) {
	host.openSocialExchange(ProfileGameActivity.this, stamp);
      }
      @Override public void evolutionMove(AndroidTradeSession.ActionStamp stamp, Integer move) {
	host.tradeEvolutionMove(ProfileGameActivity.this, stamp, move);
      }
    });
    socialExchangeOverlay = new AndroidSocialExchangeOverlay(this,
	new AndroidSocialExchangeOverlay.Actions() {
      @Override public void action(long revision, String action) {
	host.socialExchangeAction(ProfileGameActivity.this, revision, action);
      }
      @Override public void send(long revision, SocialExchangeProtocol.Offer give,
	  SocialExchangeProtocol.Offer want) {
	host.sendSocialExchange(ProfileGameActivity.this, revision, give, want);
      }
    });
    socialExchangeOverlay.show(socialExchangeView);
    ferryOverlay = new AndroidFerryOverlay(this,
	(ticket, revision, action, destination) -> host.ferryAction(
	    this, ticket, revision, action, destination));
    // Later children draw above earlier ones. The gameplay layout is at the bottom, followed by
    // the update notice, chat, trade, social exchange, ferry and follower talk, with the battle
    // overlay on top.
    FrameLayout content = new FrameLayout(this);
    content.addView(layout, new FrameLayout.LayoutParams(-1, -1));
    updateNotice = new AndroidUpdateNotice(this, true);
    content.addView(updateNotice, new FrameLayout.LayoutParams(-1, -1));
    content.addView(chatOverlay, new FrameLayout.LayoutParams(-1, -1));
    content.addView(tradeOverlay, new FrameLayout.LayoutParams(-1, -1));
    content.addView(socialExchangeOverlay, new FrameLayout.LayoutParams(-1, -1));
    content.addView(ferryOverlay, new FrameLayout.LayoutParams(-1, -1));
    ferryOverlay.show(ferryView);
    followerTalkOverlay = new AndroidFollowerTalkOverlay(this, () -> {
      if (host != null) host.followerTalkClose(this);
    });
    content.addView(followerTalkOverlay, new FrameLayout.LayoutParams(-1, -1));
    followerTalkOverlay.show(followerTalkView);
    try {
      // The battle overlay is created once and survives rebuilds. On a rebuild it is first
      // detached from its old parent, because a View with a parent cannot be added to another.
      if (battleOverlay == null) {
	battleOverlay = new BattleOverlay(this, host);
      } else if (battleOverlay.getParent() != null) {
	((ViewGroup) battleOverlay.getParent()).removeView(battleOverlay);
      }
      content.addView(battleOverlay, new FrameLayout.LayoutParams(-1, -1));
    } catch (IOException exception) { /* The game stays usable without the battle overlay. */ }
    tradeOverlay.show(tradeView == null ? null : new AndroidTradePresentation(tradeView));
    // Hands the new frame view to the host before the content tree is swapped in.
    host.display(this, display);
    setContentView(content);
    refreshUpdateNotice();
  }

  /**
   * The battle overlay is activated before super.onResume; the other controllers follow after it.
   */
  @Override protected void onResume() {
    if (battleOverlay != null) battleOverlay.active(true);
    super.onResume();
    // Must be true before updateTick.run() below, or the tick's foreground guard would stop it
    // immediately.
    foreground = true;
    if (socialValidation != null) socialValidation.active(true);
    if (social != null) social.active(true);
    if (administration != null) {
      administration.active(true);
      administration.refreshAccess();
    }
    if (host != null) {
      host.foreground(this, true);
      // The update checker is created once, on the first resume with a host; its results are
      // delivered through runOnUiThread.
      if (updates == null) updates = new KoloUpdateCheck(45, this::runOnUiThread, update -> {
	availableUpdate = update;
	refreshUpdateNotice();
      });
      // Removing any pending tick before running it directly keeps only one scheduling chain alive
      // across repeated resumes.
      updateTimer.removeCallbacks(updateTick);
      updateTick.run();
      refreshUpdateNotice();
    }
  }

  @Override protected void onPause() {
    if (socialValidation != null) socialValidation.active(false);
    if (social != null) social.active(false);
    if (battleOverlay != null) battleOverlay.active(false);
    if (administration != null) administration.active(false);
    updateTimer.removeCallbacks(updateTick);
    // foreground becomes false before refreshUpdateNotice, so the notice is refreshed with the
    // backgrounded state. Chat is then closed and controls released, so nothing stays held while
    // the screen is paused.
    foreground = false;
    refreshUpdateNotice();
    if (chatOverlay != null) chatOverlay.opened(false);
    if (layout != null) layout.controls.releaseAll();
    if (host != null) host.foreground(this, false);
    super.onPause();
  }

  /**
   * Shuts down every controller and overlay, stops the update chain so no tick runs afterwards,
   * and detaches from the host last.
   */
  @Override protected void onDestroy() {
    if (socialValidation != null) socialValidation.active(false);
    if (social != null) social.close();
    if (battleOverlay != null) battleOverlay.close();
    if (adminPanel != null) adminPanel.dismiss();
    if (administration != null) administration.close();
    updateTimer.removeCallbacks(updateTick);
    if (updates != null) updates.close();
    if (menu != null) menu.dismiss();
    if (layout != null) layout.controls.releaseAll();
    if (host != null) host.detach(this);
    super.onDestroy();
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    // Configuration changes are handled in place by rebuilding the layout.
    super.onConfigurationChanged(configuration);
    if (host != null) {
      // Open dialogs and the admin panel are dismissed before buildLayout rebuilds every view.
      if (adminPanel != null) adminPanel.dismiss();
      if (menu != null) menu.dismiss();
      buildLayout();
    }
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Losing window focus releases every held control, so a button pressed when focus moved away
    // does not stay down.
    if (!focused && layout != null) layout.controls.releaseAll();
  }

  @SuppressWarnings("MissingSuperCall") // Back opens the game menu instead of leaving.
  @Override public void onBackPressed() { showMenu(); }

  @Override public void instruction(String text) {
    // The toast is skipped while the activity is finishing.
    if (!isFinishing()) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override public void status(String text) {
    currentStatus = text;
    if (layout != null) layout.status(text);
    if (menuStatus != null) menuStatus.setText(text);
  }

  @Override public void presentation(boolean online, boolean input, boolean visible) {
    connected = online; playable = input; gameplayVisible = visible;
    if (layout != null) layout.presentation(online, input, visible);
  }

  /**
   * The chat button is enabled only for an available view, combined with the last known unread
   * count.
   */
  @Override public void chat(PresenceSession.ChatView view) {
    chatView = view;
    if (chatOverlay != null) chatOverlay.show(view);
    if (layout != null) layout.chatState(view != null && view.available, chatUnread);
  }

  @Override public void trade(AndroidTradeSession.View view) {
    // An open trade page closes chat first, so the two overlays never compete.
    if (view != null && view.page != AndroidTradeSession.Page.CLOSED && chatOverlay != null) {
      chatOverlay.opened(false);
    }
    tradeView = view;
    if (layout != null) layout.controls.releaseAll();
    if (tradeOverlay != null) tradeOverlay.show(
	view == null ? null : new AndroidTradePresentation(view));
    // If the trade menu is open it is re-rendered in place. If another dialog is open during an
    // active trade, that dialog is swapped for the trade menu: menu and menuStatus are cleared
    // before dismiss, so showTradeMenu's menu != null guard passes and the old dismiss listener's
    // identity check ignores the change.
    if (tradeMenuBody != null) renderTradeMenu();
    else if (menu != null && view != null && view.page != AndroidTradeSession.Page.CLOSED) {
      AlertDialog dialog = menu;
      menu = null; menuStatus = null;
      dialog.dismiss();
      showTradeMenu();
    }
    refreshUpdateNotice();
  }

  @Override public void socialExchange(AndroidSocialExchangeOverlay.State view) {
    socialExchangeView = view;
    if (layout != null) layout.controls.releaseAll();
    // An incoming exchange closes chat and dismisses any open dialog, so the exchange overlay is
    // the only surface in front.
    if (view != null) {
      if (chatOverlay != null) chatOverlay.opened(false);
      if (menu != null) menu.dismiss();
    }
    if (socialExchangeOverlay != null) socialExchangeOverlay.show(view);
  }

  /**
   * ferryView is also read by communityAllowed, the chat button, showMenu and refreshUpdateNotice.
   */
  private AndroidFerryOverlay ferryOverlay;
  private AndroidFerryPresentation ferryView;
  @Override public void ferry(AndroidFerryPresentation view) {
    ferryView = view;
    if (layout != null) layout.controls.releaseAll();
    if (view != null) {
      if (chatOverlay != null) chatOverlay.opened(false);
      if (menu != null) menu.dismiss();
    }
    if (ferryOverlay != null) ferryOverlay.show(view);
    refreshUpdateNotice();
  }

  @Override public void followerTalk(AndroidFollowerTalk view) {
    followerTalkView = view;
    if (layout != null) layout.controls.releaseAll();
    // A follower conversation closes chat and dismisses any open dialog before it is shown.
    if (view != null) {
      if (chatOverlay != null) chatOverlay.opened(false);
      if (menu != null) menu.dismiss();
    }
    if (followerTalkOverlay != null) followerTalkOverlay.show(view);
  }

  @Override public void home(boolean saved) {
    // Dismisses any open dialog and finishes the activity, whatever the saved flag says.
    if (menu != null) menu.dismiss();
    finish();
  }

  @Override public void battleChallenge(String challenger) {
    if (battleOverlay != null) battleOverlay.challenge(challenger);
  }

  /**
   * Back is handled in priority order. A social exchange consumes it and sends "close" only in a
   * complete, cancelled or expired phase. A visible battle ignores it. Follower talk is closed. A
   * ferry is exited only when canExit is true. Open chat is closed, and an open dialog is
   * dismissed. An active trade opens the trade menu. Only otherwise is the game menu built. For
   * example, during a trade, back opens the trade menu, and a second back dismisses it.
   */
  private void showMenu() {
    if (socialExchangeView != null) {
      if (socialExchangeView.phase.equals("complete") || socialExchangeView.phase.equals("cancelled")
	  || socialExchangeView.phase.equals("expired")) {
	host.socialExchangeAction(this, socialExchangeView.revision, "close");
      }
      return;
    }
    if (battleOverlay != null && battleOverlay.getVisibility() == View.VISIBLE) return;
    if (host == null || isFinishing() || isDestroyed()) return;
    if (followerTalkView != null) { host.followerTalkClose(this); return; }
    if (ferryView != null) {
      if (ferryView.canExit) host.ferryAction(this, ferryView.ticket, ferryView.revision,
	  AndroidFerryPresentation.Action.EXIT, null);
      return;
    }
    if (chatOverlay != null && chatOverlay.isOpen()) { chatOverlay.opened(false); return; }
    if (menu != null) { menu.dismiss(); return; }
    if (tradeView != null && tradeView.page != AndroidTradeSession.Page.CLOSED) {
      showTradeMenu();
      return;
    }
    layout.controls.releaseAll();
    host.menu(this, true);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    // Converts 16 dp to pixels; at a density of 2.0 that gives 32 px on the sides and bottom and
    // 16 px at the top.
    int pad = Math.round(16f * getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad / 2, pad, pad);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(host.username()).setView(box)
	.setOnDismissListener(dismissed -> {
      // The host's menu flag is always cleared, but menu and menuStatus only when this dialog is
      // still current.
      host.menu(this, false);
      if (menu == dismissed) { menu = null; menuStatus = null; }
      refreshUpdateNotice();
    }).create();
    menu = dialog;
    Switch speech = new Switch(this);
    speech.setText("Read Aloud");
    speech.setTextColor(0xffffffff);
    speech.setChecked(host.readAloudEnabled());
    speech.setOnCheckedChangeListener((button, enabled) -> host.readAloud(this, enabled));
    box.addView(speech, new LinearLayout.LayoutParams(-1, -2));
    // The follower switch appears only when the host does not use the native Pokémon follower.
    if (!host.usesNativePokemonFollower()) {
      Switch follower = new Switch(this);
      follower.setText("Your Pokémon Follower");
      follower.setTextColor(0xffffffff);
      follower.setChecked(host.followerEnabled());
      follower.setOnCheckedChangeListener((button, enabled) -> host.follower(this, enabled));
      box.addView(follower, new LinearLayout.LayoutParams(-1, -2));
    }
    Switch extended = new Switch(this);
    extended.setText("Extended view");
    extended.setTextColor(0xffffffff);
    extended.setChecked(layout.extendedView());
    extended.setOnCheckedChangeListener((button, enabled) -> extendedView(enabled));
    box.addView(extended, new LinearLayout.LayoutParams(-1, -2));
    TextView extendedDetail = new TextView(this);
    extendedDetail.setText("Show more of the map around the screen.");
    extendedDetail.setTextColor(0xb3ffffff);
    extendedDetail.setTextSize(12);
    extendedDetail.setPadding(0, 0, 0, pad / 2);
    box.addView(extendedDetail, new LinearLayout.LayoutParams(-1, -2));
    // The entry is added even when the account is not eligible, but hidden with GONE. The
    // controller's listener flips its visibility once refreshAccess answers, and a click re-checks
    // eligibility before opening the panel.
    if (administration != null) {
      adminEntry = new Button(this);
      adminEntry.setText("Admin Controls");
      adminEntry.setAllCaps(false);
      adminEntry.setVisibility(administration.eligible() ? View.VISIBLE : View.GONE);
      adminEntry.setOnClickListener(ignored -> {
	if (!administration.eligible()) return;
	// The panel's close callback clears the field, so onDestroy and onConfigurationChanged dismiss
	// only a live panel.
	adminPanel = new AndroidAdminPanel(this, administration, () -> adminPanel = null);
	adminPanel.show();
      });
      box.addView(adminEntry, new LinearLayout.LayoutParams(-1, -2));
      administration.refreshAccess();
    }
    // Travel entries go before the fixed buttons and receive the dialog, so they can dismiss it.
    GameMenuTravel.add(this, host, box, dialog);
    action(box, "Return to Game", () -> dialog.dismiss());
    action(box, "Save and Return to Profiles", () -> { dialog.dismiss(); host.requestHome(this); });
    action(box, "Retry Connection", () -> { dialog.dismiss(); host.retry(this); });
    action(box, "Open Source Notices", () -> OpenSourceNotices.show(this));
    TextView text = new TextView(this);
    text.setText(currentStatus);
    text.setTextColor(0xffffffff);
    text.setPadding(0, pad / 2, 0, 0);
    box.addView(text);
    // Keeps this line live, because status() writes to menuStatus while the menu is open.
    menuStatus = text;
    dialog.show();
    refreshUpdateNotice();
  }

  private void showTradeMenu() {
    // Never opens over another dialog. Unlike the game menu, it does not call host.menu.
    if (menu != null || host == null || isFinishing() || isDestroyed()) return;
    layout.controls.releaseAll();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(16f * getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad / 2, pad, pad);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(box);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Trade in progress").setView(scroll)
      .create();
    menu = dialog;
    tradeMenuBody = box;
    dialog.setOnDismissListener(dismissed -> {
      // Clearing tradeMenuBody stops trade() from re-rendering into a closed dialog.
      if (menu == dismissed) { menu = null; tradeMenuBody = null; menuStatus = null; }
      refreshUpdateNotice();
    });
    renderTradeMenu();
    dialog.show();
    refreshUpdateNotice();
  }

  /**
   * Redraws title, message and buttons from the latest tradeView on each trade() update. Each
   * button captures the state snapshot used to draw it.
   */
  private void renderTradeMenu() {
    if (menu == null || tradeMenuBody == null) return;
    AlertDialog dialog = menu;
    AndroidTradeMenuState state = new AndroidTradeMenuState(tradeView);
    dialog.setTitle(state.title);
    tradeMenuBody.removeAllViews();
    TextView overview = new TextView(this);
    overview.setText(state.message);
    overview.setTextColor(0xffffffff);
    overview.setPadding(0, 0, 0, 12);
    tradeMenuBody.addView(overview, new LinearLayout.LayoutParams(-1, -2));
    if (state.canRetry) {
      action(tradeMenuBody, "Retry Saved Trade", () -> tradeMenuAction(
	  dialog, state, AndroidTradePresentation.Action.RETRY));
    }
    if (state.canExit)
      action(tradeMenuBody, "Close Trade Safely", () -> tradeMenuAction(
	  dialog, state, AndroidTradePresentation.Action.EXIT));
    // Labelled "Return to Trade" while the trade is active and "Return to Game" otherwise; either
    // way it only dismisses.
    action(tradeMenuBody, state.active ? "Return to Trade" : "Return to Game", () -> dialog.dismiss());
    // A fresh status line is made on every render, replacing the one removed with the old views.
    menuStatus = new TextView(this);
    menuStatus.setText(currentStatus);
    menuStatus.setTextColor(0xb3ffffff);
    menuStatus.setPadding(0, 12, 0, 0);
    tradeMenuBody.addView(menuStatus, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Sends the action with the stamp from the snapshot state that drew the button.
   */
  private void tradeMenuAction(AlertDialog dialog, AndroidTradeMenuState state,
      AndroidTradePresentation.Action action) {
    // Ignore taps from a replaced menu or from a state that no longer allows the action.
    if (menu != dialog || !state.allows(action, tradeView)) return;
    host.tradeAction(this, state.stamp, action);
  }

  /**
   * Persists the setting, reapplies it to the layout with the same inset callback buildLayout
   * uses, and tells the battle overlay.
   */
  private void extendedView(boolean enabled) {
    KoloExtendedViewSetting.set(this, enabled);
    if (layout != null) layout.extendedView(enabled, (left, right, top, bottom) -> {
      if (host != null) host.extendedView(this, left, right, top, bottom);
    });
    if (battleOverlay != null) battleOverlay.extendedView(enabled);
  }

  /**
   * The second argument is true while the game is backgrounded, a dialog or chat is open, a ferry
   * is shown or a trade page is not CLOSED.
   */
  private void refreshUpdateNotice() {
    if (updateNotice != null) updateNotice.show(availableUpdate, !foreground || menu != null
	|| (chatOverlay != null && chatOverlay.isOpen()) || ferryView != null
	|| (tradeView != null && tradeView.page != AndroidTradeSession.Page.CLOSED));
  }

  /**
   * Adds a full-width, wrap-height button (-1 is MATCH_PARENT, -2 is WRAP_CONTENT) that runs the
   * given work on each click.
   */
  private static void action(LinearLayout parent, String text, Runnable work) {
    Button button = new Button(parent.getContext());
    button.setText(text);
    button.setAllCaps(false);
    button.setOnClickListener(ignored -> work.run());
    parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
  }
}
