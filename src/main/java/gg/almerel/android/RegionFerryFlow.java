/*
 * Drives a modal ferry dialog that moves a character between regions. A static pending request is
 * picked up on resume and checked against the signed-in account and the known profiles, then
 * turned into a quote fetched on a single background thread. The quote is shown as destination
 * cards. Boarding may first build a save for a never-visited region, then sends the travel call.
 * After that it polls the account repository until the same profile shows up fresh in the expected
 * region, so it can be rejoined. A revision counter, bumped by each new step and by close, makes
 * stale background results and UI posts drop themselves.
 */
package gg.almerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the displayed ferry itinerary and restores the exact handed-over character. */
final class RegionFerryFlow {
    /**
     * Requests older than this, in AccountTransport.now() units, are dropped by take(): one made
     * at 1000 is still used at 1180 but not at 1181.
     */
    private static final long REQUEST_SECONDS = 180L;
    /**
     * One shared pending request guarded by the class lock; a newer request replaces an older one,
     * and take() consumes it.
     */
    private static Request request;

    private final Activity activity;
    private final AccountRepository accounts;
    private final GameOpen gameOpen;
    private final Rejoin rejoin;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread runs quote and travel work one job at a time, in submit order,
     * without keeping the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "kolo-region-ferry");
      t.setDaemon(true);
      return t;
    });
    private final RegionFerryClient client = new RegionFerryClient();
    private final KoloLobbyStyle style;

    private AlertDialog dialog;
    /**
     * Volatile because the intro cancellation check reads it from the worker thread.
     */
    private volatile boolean closed;
    /**
     * Ticket counter: each async step captures ++revision and applies its result only if the
     * counter is still equal when the result posts back to the UI thread.
     */
    private long revision;
    /**
     * Non-null while a rejoin poll is active; clearing it stops attemptRejoin.
     */
    private String rejoinProfile;
    private AccountProtocol.Region rejoinRegion;
    private int rejoinAttempts;

    static boolean available(AccountProtocol.Region region) {
      return region != null && region.test()
          && (AccountProtocol.Region.launched
              || "gg.almerel.android.foundation.chatvalidation".equals("gg.almerel.android.foundation"));
    }
    static synchronized void request(String account, String profile, AccountProtocol.Region destination) {
      request = new Request(account, profile, destination);
    }
    static synchronized void clearRequest() { request = null; }
    /**
     * Clears the request even when it is too old, so a stale request is never retried.
     */
    private static synchronized Request take() {
      Request pending = request;
      request = null;
      return pending != null && AccountTransport.now() - pending.at <= REQUEST_SECONDS ? pending : null;
    }

    RegionFerryFlow(Activity activity, AccountRepository accounts, GameOpen gameOpen, Rejoin rejoin) {
      this.activity = activity;
      this.accounts = accounts;
      this.gameOpen = gameOpen;
      this.rejoin = rejoin;
      style = new KoloLobbyStyle(activity);
    }

    void close() {
      closed = true;
      // Bumping revision before cancelling makes any result already in flight discard itself.
      revision++;
      client.cancel();
      // shutdownNow interrupts the worker; pending UI posts are then removed so no dialog
      // reappears after close.
      worker.shutdownNow();
      ui.removeCallbacksAndMessages(null);
      dismiss();
    }

    void resume() {
      // An open dialog leaves the request queued for a later resume. Once take() runs, any failed
      // check below drops the request for good.
      if (closed || dialog != null) return;
      Request pending = take();
      if (pending == null || gameOpen.open()) return;
      AccountProtocol.Login login = accounts.login;
      AccountProtocol.Profile profile = profile(pending.profile);
      // The request must match the current, still valid login and a profile whose region passes
      // available().
      if (login == null || !login.account.equals(pending.account) || !login.valid(AccountTransport.now())
          || profile == null || !available(profile.region)) return;
      quote(login, profile, pending.destination);
    }

    private void quote(AccountProtocol.Login login, AccountProtocol.Profile profile, AccountProtocol.Region only) {
      // Captured ticket; a later quote, board, stay or close makes this quote's result ignored.
      long ticket = ++revision;
      progress("Asking the ferry office…");
      worker.execute(() -> {
        RegionFerryClient.Quote result = null;
        String error = null;
        try { result = client.quote(login, profile.id); }
        catch (RegionFerryClient.Failure refusal) { error = refusal.message(); }
        catch (IOException | RuntimeException ex) { error = "The ferry is not available right now."; }
        RegionFerryClient.Quote finished = result;
        String message = error;
        ui.post(() -> {
          if (closed || ticket != revision) return;
          if (finished != null) review(login, profile, finished, only);
          else notice(profile, message);
        });
      });
    }

    /**
     * Narrows to destinations in the requested region, falling back to all when none match. With
     * all = [A in R1, B in R2] and only = R2 the result is [B]; with only null or R3 the original
     * list comes back unchanged.
     */
    static List<RegionFerryClient.Destination> shown(List<RegionFerryClient.Destination> all,
                                                     AccountProtocol.Region only) {
      ArrayList<RegionFerryClient.Destination> chosen = new ArrayList<>();
      for (RegionFerryClient.Destination d : all) if (only != null && d.region == only) chosen.add(d);
      return chosen.isEmpty() ? all : chosen;
    }

    private void review(AccountProtocol.Login login, AccountProtocol.Profile profile,
                        RegionFerryClient.Quote quote, AccountProtocol.Region only) {
      LinearLayout body = page("Ferry");
      // At the port the screen just names where the player is; otherwise it tells them where to go
      // before boarding can work.
      if (quote.atPort) style.add(body, style.text(quote.port + ", " + quote.display, 17, KoloLobbyStyle.TEXT, true));
      else style.add(body, style.text("The ferry leaves from " + quote.port
          + ". Stand next to the ferry attendant there, then talk to the Ferry Transport clerk.",
          15, KoloLobbyStyle.NOTICE, false));
      if (quote.blocked != null) {
        style.gap(body, 6);
        // The blocked reason is worded through Failure with status 409, so it reads like the
        // refusal travel would return.
        style.add(body, style.text(new RegionFerryClient.Failure(409, quote.blocked, false).message(),
            14, KoloLobbyStyle.NOTICE, false));
      }
      style.gap(body, 8);
      style.add(body, style.text("Your party, money and supported bag items travel. Your PC Pokémon and Pokédex are shared across regions. Key items, TMs/HMs and unsupported bag items stay in their region.", 13, KoloLobbyStyle.SECONDARY, false));
      for (RegionFerryClient.Destination d : shown(quote.destinations, only)) {
        style.gap(body, 16);
        LinearLayout card = style.card();
        style.add(body, card);
        style.add(card, style.text(d.display + " · " + d.port, 17, KoloLobbyStyle.TEXT, true));
        style.gap(card, 8);
        if (d.plan != null) {
          if (d.plan.pokemon.isEmpty()) style.add(card, style.text("No Pokémon in your party.", 14, KoloLobbyStyle.SECONDARY, false));
          for (RegionFerryClient.Pokemon mon : d.plan.pokemon) {
            // A species that arrives unchanged shows its level and egg flag; one that changes
            // shows the target, for example "Pichu Lv5 → Pikachu".
            String line = mon.species.equals(mon.arrivesAs)
                ? mon.species + " Lv" + mon.level + (mon.egg ? " (egg)" : "")
                : mon.species + " Lv" + mon.level + " → " + mon.arrivesAs;
            style.add(card, style.text(line, 15, KoloLobbyStyle.TEXT, true));
            for (String note : mon.notes) style.add(card, style.text("• " + note, 13, KoloLobbyStyle.SECONDARY, false));
            style.gap(card, 6);
          }
          // Carried items are joined with ", ", and an empty result prints "nothing travels".
          StringBuilder carried = new StringBuilder();
          for (RegionFerryClient.Item i : d.plan.carried) {
            if (carried.length() > 0) carried.append(", ");
            carried.append(i.line());
          }
          style.add(card, style.text("Bag: " + (carried.length() == 0 ? "nothing travels" : carried), 14));
          if (!d.plan.stay.isEmpty()) {
            StringBuilder stay = new StringBuilder();
            for (RegionFerryClient.Item i : d.plan.stay) {
              if (stay.length() > 0) stay.append(", ");
              stay.append(i.line());
            }
            style.add(card, style.text("Stays here: " + stay, 13, KoloLobbyStyle.SECONDARY, false));
          }
          style.add(card, style.text("Money: ₽" + d.plan.money, 14));
          if (d.plan.pc != null) style.add(card, style.text("PC: " + d.plan.pc, 13, KoloLobbyStyle.SECONDARY, false));
          if (d.plan.pokedex != null) style.add(card, style.text("Pokédex: " + d.plan.pokedex, 13, KoloLobbyStyle.SECONDARY, false));
        }
        if (d.refusal != null) {
          style.gap(card, 6);
          style.add(card, style.text(d.refusal, 14, KoloLobbyStyle.NOTICE, false));
        }
        style.gap(card, 10);
        style.add(card, style.text(d.firstVisit
            ? "First visit: a new adventure starts at its harbor, with your party."
            : "Returning: your story there continues, with this party.", 13, KoloLobbyStyle.SECONDARY, false));
        style.gap(card, 10);
        // The button's enabled state comes from quote.boardable(d); board() checks it again before
        // doing anything.
        style.add(card, style.button("Board for " + d.display, true, () -> board(login, profile, quote, d), quote.boardable(d)));
      }
      style.gap(body, 18);
      // Staying passes no expected region, so the dialog closes and only a plain rejoin of the
      // same profile is attempted.
      style.add(body, style.button("Stay in " + quote.display, false, () -> stay(profile.id, null), true));
      show(body);
    }

    private void board(AccountProtocol.Login login, AccountProtocol.Profile profile,
                       RegionFerryClient.Quote quote, RegionFerryClient.Destination d) {
      if (!quote.boardable(d)) return;
      long ticket = ++revision;
      progress("Sailing to " + d.display + (d.firstVisit
          ? "…\nFirst visit: your new adventure is being prepared." : "…"));
      Context app = activity.getApplicationContext();
      worker.execute(() -> {
        RegionFerryClient.Arrival done = null;
        String error = null;
        byte[] fresh = null;
        try {
          // A first visit needs the destination ROM on disk and a freshly built save, sent along
          // with the travel call.
          if (d.firstVisit) {
            byte[] rom;
            try {
              rom = new GameFileRequirements(app.getFilesDir()).regionROM(d.region);
            } catch (IOException missing) {
              throw new RegionFerryClient.Failure(0,
                  "Import the " + d.region.game + " game file to sail to " + d.display + ".", true);
            }
            try {
              // The cancel check lets close or a newer step stop the intro early.
              fresh = RegionFerryIntro.firstSave(rom, d.region.rom, profile.username,
                  () -> closed || ticket != revision);
            } catch (IOException | RuntimeException | LinkageError ex) {
              throw new RegionFerryClient.Failure(0, "The new region could not be prepared. Try again.", true);
            } finally {
              // The ROM bytes are zeroed once the intro is done, whether it succeeded or not.
              Arrays.fill(rom, (byte) 0);
            }
          }
          // The operation ID is fixed before the call, so the same trip can be looked up if its
          // outcome is unclear.
          String operation = RegionFerryClient.operationID();
          try {
            done = client.travel(login, quote, d, operation, fresh);
          } catch (RegionFerryClient.Failure ambiguous) {
            // Status 0 leaves the outcome unknown, so ask whether the trip went through.
            if (ambiguous.status != 0) throw ambiguous;
            try { done = client.status(login, profile.id, operation); }
            catch (IOException ignored) { throw ambiguous; }
          }
        } catch (RegionFerryClient.Failure refusal) {
          error = refusal.message();
        } catch (IOException | RuntimeException ex) {
          error = "The ferry could not sail.";
        } finally {
          // The built save is zeroed whatever the outcome, after it has been sent or abandoned.
          if (fresh != null) Arrays.fill(fresh, (byte) 0);
        }
        String message = error;
        RegionFerryClient.Arrival finished = done;
        ui.post(() -> {
          if (closed || ticket != revision) return;
          if (finished == null) { notice(profile, message); return; }
          progress("Arrived in " + d.display + ". Joining your character…");
          // The region from the arrival, not the one asked for, is what the rejoin waits to see on
          // the profile.
          stay(profile.id, finished.region);
        });
      });
    }

    /**
     * A null expected region means staying put, so the dialog closes at once; otherwise the
     * progress dialog stays until the rejoin ends. The revision bump voids any pending quote or
     * board result.
     */
    private void stay(String profile, AccountProtocol.Region expected) {
      revision++;
      rejoinProfile = profile;
      rejoinRegion = expected;
      rejoinAttempts = 0;
      if (expected == null) dismiss();
      AccountProtocol.Profile current = profile(profile);
      // A profile that is no longer known ends the flow without any rejoin.
      if (current == null) { rejoinProfile = null; dismiss(); return; }
      // Asks the repository to reload this profile; attemptRejoin waits until that result is
      // fresh.
      accounts.details(current);
      ui.postDelayed(this::attemptRejoin, 300L);
    }

    /**
     * Polls every 300 ms until the profile is selected, fresh, not busy and in the expected
     * region. After more than 100 misses, about 30 seconds, it gives up and asks the user to join
     * by hand.
     */
    private void attemptRejoin() {
      if (closed || rejoinProfile == null) return;
      AccountProtocol.Profile current = accounts.selected;
      boolean ready = !accounts.busy() && current != null && current.id.equals(rejoinProfile)
          && accounts.selectedFresh && (rejoinRegion == null || current.region == rejoinRegion);
      if (!ready) {
        if (++rejoinAttempts > 100) {
          rejoinProfile = null;
          dismiss();
          accounts.notice("Select your character and choose Join to continue.");
          return;
        }
        ui.postDelayed(this::attemptRejoin, 300L);
        return;
      }
      if (!rejoin.join(current)) {
        // A refused join counts against the same attempt budget, but giving up here closes the
        // dialog without a notice.
        if (++rejoinAttempts > 100) { rejoinProfile = null; dismiss(); return; }
        ui.postDelayed(this::attemptRejoin, 300L);
        return;
      }
      rejoinProfile = null;
      rejoinRegion = null;
      // Drops any other queued retry so the join happens only once.
      ui.removeCallbacksAndMessages(null);
      dismiss();
    }

    /**
     * Prefers the selected profile, falling back to a scan of all profiles; null when the ID is
     * unknown.
     */
    private AccountProtocol.Profile profile(String id) {
      AccountProtocol.Profile s = accounts.selected;
      if (s != null && s.id.equals(id)) return s;
      for (AccountProtocol.Profile p : accounts.profiles) if (p.id.equals(id)) return p;
      return null;
    }
    private void progress(String text) {
      LinearLayout body = page("Ferry");
      ProgressBar bar = new ProgressBar(activity);
      // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
      body.addView(bar, new LinearLayout.LayoutParams(-1, -2));
      style.gap(body, 14);
      style.add(body, style.text(text, 16));
      show(body);
    }
    private void notice(AccountProtocol.Profile profile, String text) {
      LinearLayout body = page("Ferry");
      style.add(body, style.text(text == null || text.isEmpty()
          ? "The ferry is not available right now." : text, 16));
      style.gap(body, 18);
      // Going back reuses stay() without a region, so it tries to rejoin the character as it is.
      style.add(body, style.button("Back to the game", true, () -> stay(profile.id, null), true));
      show(body);
    }
    private LinearLayout page(String title) {
      LinearLayout body = style.column();
      body.setPadding(style.dp(20.0F), style.dp(18.0F), style.dp(20.0F), style.dp(20.0F));
      style.add(body, style.text(title, 22, KoloLobbyStyle.TEXT, true));
      style.gap(body, 14);
      return body;
    }
    private void show(LinearLayout body) {
      // Nothing is shown once the flow or activity is closing, so no window is attached to a dead
      // activity.
      if (closed || activity.isFinishing() || activity.isDestroyed()) return;
      ScrollView scroll = new ScrollView(activity);
      scroll.setBackgroundColor(KoloLobbyStyle.BACKGROUND);
      scroll.addView(body);
      dismiss();
      // Each page replaces the previous dialog. It is not cancelable, so only its own buttons or
      // close() end it.
      dialog = new AlertDialog.Builder(activity).setView(scroll).setCancelable(false).create();
      dialog.show();
    }
    /**
     * The field is cleared before dismissing, so a later show() never dismisses the same dialog
     * twice.
     */
    private void dismiss() { AlertDialog d = dialog; dialog = null; if (d != null) d.dismiss(); }

    interface GameOpen { boolean open(); }
    interface Rejoin { boolean join(AccountProtocol.Profile p); }
    /**
     * Timestamped when created, so take() can enforce REQUEST_SECONDS.
     */
    private static final class Request {
      final String account;
      final String profile;
      final AccountProtocol.Region destination;
      final long at;
      Request(String account, String profile, AccountProtocol.Region destination) {
        this.account = account; this.profile = profile; this.destination = destination;
        at = AccountTransport.now();
      }
    }
}
