/*
 * Builds the lobby's community screens into a caller-supplied LinearLayout: progress, battle and
 * Nuzlocke rankings, who is online per region, and saved statistics per character. show picks a
 * builder by tab, and each builder appends headings, cards and footers using the shared style
 * helper and data held by the AccountRepository. The panel keeps its choices in package-visible
 * fields (region, statsProfile, nuzlocke, battles) rather than in views. Button and spinner
 * callbacks change a field and then run render, so the next render rebuilds everything from those
 * fields. Switching ranking board or mode also runs refresh, which is the same action the Refresh
 * buttons trigger.
 */
package gg.almerel.android;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class LobbyCommunityPanel {
    /**
     * Each tab carries its display title; show gives RANKINGS and ONLINE their own builders, and
     * any other tab falls through to stats.
     */
    enum Tab {
        CHARACTERS("Characters"), RANKINGS("Rankings"), ONLINE("Online"), STATS("Stats");
        final String title;
        Tab(String title) { this.title = title; }
    }

    private final Activity activity;
    private final KoloLobbyStyle style;
    private final AccountRepository accounts;
    /**
     * Run after every selection change in this panel so the screen is rebuilt from the updated
     * fields.
     */
    private final Runnable render;
    /**
     * Run when the ranking board or mode changes, and wired to every Refresh button that refreshed
     * adds.
     */
    private final Runnable refresh;
    /**
     * Region shown on the Online tab; regionChoices replaces it with the first board region
     * whenever it is not among Region.boards().
     */
    AccountProtocol.Region region = AccountProtocol.Region.KANTO;
    /**
     * Id of the character shown on the Stats tab; null until stats first resolves a character, and
     * replaced whenever the id no longer matches a listed profile.
     */
    String statsProfile;
    /**
     * Chooses the Ironman Nuzlocke board over Normal progress; it only matters while battles is
     * false, because rankings checks battles first.
     */
    boolean nuzlocke;
    boolean battles;

    LobbyCommunityPanel(Activity activity, KoloLobbyStyle style, AccountRepository accounts,
                              Runnable render, Runnable refresh) {
        this.activity = activity;
        this.style = style;
        this.accounts = accounts;
        this.render = render;
        this.refresh = refresh;
    }

    void show(LinearLayout body, Tab tab) {
        if (tab == Tab.RANKINGS) rankings(body);
        else if (tab == Tab.ONLINE) online(body);
        else stats(body);
    }

    private void heading(LinearLayout body, String text, int size) {
        style.add(body, style.text(text, size, KoloLobbyStyle.TEXT, true));
    }
    private void body(LinearLayout body, String text) {
        style.add(body, style.text(text, 15, KoloLobbyStyle.SECONDARY, false));
    }
    /**
     * Shows a placeholder card with a title and an explanation, then adds 16 dp of spacing below
     * it so the next section stays separated.
     */
    private void empty(LinearLayout body, String title, String text) {
        LinearLayout card = style.card();
        heading(card, title, 19);
        style.gap(card, 8);
        body(card, text);
        style.add(body, card);
        style.gap(body, 16);
    }
    /**
     * generatedAt is read as seconds and multiplied by 1000 for Date, so 90 becomes 90000 ms,
     * formatted as a short time in the default locale; zero or any negative value shows the
     * no-snapshot text instead. The Refresh button gets the negated busy flag, so its state
     * follows accounts.busy().
     */
    private void refreshed(LinearLayout body, long generatedAt) {
        style.gap(body, 18);
        body(body, generatedAt > 0
                ? "Snapshot · " + DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(generatedAt * 1000))
                : "No snapshot yet");
        style.gap(body, 10);
        style.add(body, style.button("Refresh", false, refresh, !accounts.busy()));
    }
    /**
     * Shows any pending community message first, then returns true only when accounts.community is
     * present. Otherwise it adds a loading or unavailable card, chosen by accounts.busy(), plus a
     * Refresh footer, and returns false. Callers must return on false, because their later code
     * dereferences accounts.community.
     */
    private boolean communityReady(LinearLayout body) {
        if (!accounts.communityMessage.isEmpty()) {
            style.add(body, style.text(accounts.communityMessage, 14, KoloLobbyStyle.NOTICE, false));
            style.gap(body, 14);
        }
        if (accounts.community != null) return true;
        empty(body,
                accounts.busy() ? "Loading community…" : "Community unavailable",
                accounts.busy()
                ? "Getting the latest server snapshot."
                : "Refresh to check again. Your characters and saved progress are unchanged.");
        refreshed(body, 0);
        return false;
    }

    /**
     * Compact variant of the style button for toggle rows: smaller text and tighter padding, with
     * the same busy-driven flag as the other buttons.
     */
    private Button choice(String text, boolean selected, Runnable action) {
        Button button = style.button(text, selected, action, !accounts.busy());
        button.setTextSize(14);
        button.setPadding(style.dp(8), style.dp(10), style.dp(8), style.dp(10));
        return button;
    }

    /**
     * One equal-width button per board region, each given weight 1 with zero width, and 8 dp
     * between neighbours. A click only changes region and re-renders, without a refresh, because
     * it filters the snapshot already loaded.
     */
    private void regionChoices(LinearLayout body) {
        LinearLayout row = new LinearLayout(activity);
        // The KANTO default may not be a board region, so it falls back to the first entry; this
        // relies on boards() being non-empty, since get(0) would throw otherwise.
        if (!AccountProtocol.Region.boards().contains(region)) region = AccountProtocol.Region.boards().get(0);
        for (AccountProtocol.Region candidate : AccountProtocol.Region.boards()) {
            Button button = choice(candidate.title, region == candidate, () -> {
                region = candidate;
                render.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (row.getChildCount() > 0) params.leftMargin = style.dp(8);
            row.addView(button, params);
        }
        style.add(body, row);
        style.gap(body, 20);
    }

    /**
     * Two toggle rows pick the board. The battle board is checked first and skips the mode row
     * entirely. Of the remaining boards, only Normal progress needs the community snapshot;
     * Nuzlocke reads its own leaderboard.
     */
    private void rankings(LinearLayout body) {
        heading(body, "Make your mark", 28);
        style.gap(body, 8);
        body(body, "A place for every kind of adventure.");
        style.gap(body, 20);

        LinearLayout boards = new LinearLayout(activity);
        // Each toggle sets its flag before render and refresh, so the rebuilt screen and the
        // fetched data both follow the new choice.
        boards.addView(choice("Progress", !battles, () -> {
            battles = false; render.run(); refresh.run();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams secondBoard = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        secondBoard.leftMargin = style.dp(10);
        boards.addView(choice("Battle Rankings", battles, () -> {
            battles = true; render.run(); refresh.run();
        }), secondBoard);
        style.add(body, boards);
        style.gap(body, 14);
        if (battles) { battleRankings(body); return; }

        LinearLayout modes = new LinearLayout(activity);
        modes.addView(choice("Normal", !nuzlocke, () -> {
            nuzlocke = false; render.run(); refresh.run();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams nuzlockeMode = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nuzlockeMode.leftMargin = style.dp(10);
        modes.addView(choice("Ironman Nuzlocke", nuzlocke, () -> {
            nuzlocke = true; render.run(); refresh.run();
        }), nuzlockeMode);
        style.add(body, modes);
        style.gap(body, 18);
        if (nuzlocke) { nuzlockeRankings(body); return; }
        if (!communityReady(body)) return;

        // Looks for the entry whose mode is "normal"; if several match, the last one wins, and a
        // missing entry leads to the unavailable card below.
        AccountProtocol.WorldActivity.Mode normal = null;
        for (AccountProtocol.WorldActivity.Mode stats : accounts.community.activity.modes) {
            if (stats.mode.equals("normal")) normal = stats;
        }
        if (normal == null) {
            empty(body, "Rankings unavailable", "Refresh to load the unified server rankings.");
            return;
        }
        // An unavailable ranking gets its own message, so that a failed preparation is not shown
        // as empty boards; the snapshot time is still shown.
        if (!normal.rankingAvailable) {
            empty(body, "Rankings temporarily unavailable",
                    "The server could not prepare complete rankings. Refresh to check again; this does not mean no players have progressed.");
            refreshed(body, accounts.community.activity.generatedAt);
            return;
        }
        body(body, "Normal mode · all regions · top 50 per category");
        style.gap(body, 16);
        // Only collectors has an availability flag; explorers and badge leaders are always drawn,
        // and each shows its own empty note when it has no rows.
        if (normal.collectorsAvailable) {
            leaders(body, "Top collectors", "Unique Pokémon species caught", normal.collectors, "species");
        } else {
            empty(body, "Collectors not available", "The server has not provided these rankings yet.");
        }
        leaders(body, "Top explorers", "Unique Pokémon species seen", normal.explorers, "species");
        leaders(body, "Badge leaders", "Combined story progress across all regions", normal.badges, "badges");
        body(body, "Ties share a rank. Rankings may trail recent saves by a minute.");
        refreshed(body, accounts.community.activity.generatedAt);
    }

    /**
     * Lists rows in the order given, each as rank and username over the value and unit; rank
     * numbers come from the data, so tied rows share a rank. An empty list still yields the card,
     * with a single placeholder line.
     */
    private void leaders(LinearLayout body, String title, String detail,
                               List<AccountProtocol.WorldActivity.Leader> rows, String unit) {
        LinearLayout card = style.card();
        heading(card, title, 20);
        style.gap(card, 6);
        body(card, detail);
        style.gap(card, 18);
        if (rows.isEmpty()) body(card, "No ranked saves in this snapshot.");
        for (AccountProtocol.WorldActivity.Leader row : rows) {
            TextView rank = style.text("#" + row.rank + "  " + row.username, 16, KoloLobbyStyle.TEXT, true);
            style.add(card, rank);
            style.gap(card, 5);
            style.add(card, style.text(row.value + " " + unit, 14, KoloLobbyStyle.ACCENT, false));
            style.gap(card, 14);
        }
        style.add(body, card);
        style.gap(body, 14);
    }

    /**
     * Clears accounts.battleRegion every time this board is drawn, before reading the board. The
     * footer time comes from battleRankingsUpdatedAt, not from the community snapshot.
     */
    private void battleRankings(LinearLayout body) {
        accounts.battleRegion = null;
        body(body, "Normal mode · all regions");
        style.gap(body, 14);
        body(body, "Player battles, rated Elo-style. Standard characters only; everyone starts at 1000.");
        style.gap(body, 16);

        BattleRankingsProtocol.Board board = accounts.battleRankings;
        if (board == null) {
            empty(body, accounts.busy() ? "Loading battle rankings…" : "Battle rankings unavailable",
                    "Refresh when connected to load the latest ratings.");
            refreshed(body, accounts.battleRankingsUpdatedAt);
            return;
        }
        // The caller's own standing goes first. With a full board entry it uses the highlighted
        // row; with only a record it builds a card named after the matching local profile. If
        // neither exists, or no local profile id matches battleRankingsProfile(), nothing is shown
        // here.
        if (board.me != null) {
            battleRow(body, board.me, true);
        } else if (board.meRecord != null) {
            String name = null;
            // Keeps the last profile whose id matches; name stays null when none does.
            for (AccountProtocol.Profile profile : accounts.profiles) {
                if (profile.id.equals(accounts.battleRankingsProfile())) name = profile.username;
            }
            if (name != null) {
                LinearLayout mine = style.card();
                mine.setContentDescription("Your battle ranking");
                heading(mine, "—  " + name, 20);
                style.gap(mine, 8);
                // A rated count of zero means the character has no rated battle yet, so the entry
                // hint is shown instead of the win–loss record.
                style.add(mine, style.text(board.meRecord.rating + "  ·  " +
                        (board.meRecord.rated == 0
                            ? "Not rated yet · win a player battle to enter the board"
                            : "Not on this board · " + board.meRecord.record()), 15, KoloLobbyStyle.PINK, true));
                style.add(body, mine);
                style.gap(body, 14);
            }
        }

        if (board.players.isEmpty()) {
            empty(body, "The ring is open", "No rated player battles have been recorded here yet.");
        }
        for (BattleRankingsProtocol.Player player : board.players) {
            // The entry matching board.me's profile is highlighted again inside the list, so the
            // player's row appears both at the top and at its ranked position.
            battleRow(body, player, board.me != null && player.profile.equals(board.me.profile));
        }
        // A non-null next marks a partial page, so the footer compares the rows shown with
        // board.total.
        if (board.next != null) {
            body(body, "Showing the top " + board.players.size() + " of " + board.total + " rated characters.");
        }
        body(body, "Only completed battles between two different accounts count. Ties rank by wins. ▲▼ show the change from the character's last rated battle.");
        refreshed(body, accounts.battleRankingsUpdatedAt);
    }

    /**
     * Draws one rating row. The caller's own row gets a 1 dp pink stroke over the rounded card
     * background. The arrow follows the sign of delta and is omitted at zero, and a negative delta
     * also turns the rating pink; for example, delta -12 with rating 988 shows "▼ 988" in pink.
     */
    private void battleRow(LinearLayout body, BattleRankingsProtocol.Player player, boolean mine) {
        LinearLayout row = style.card();
        if (mine) {
            GradientDrawable border =
                    style.rounded(KoloLobbyStyle.CARD, 20);
            border.setStroke(style.dp(1), KoloLobbyStyle.PINK);
            row.setBackground(border);
            row.setContentDescription("Your battle ranking");
        }
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = style.text("#" + player.rank + "  " + player.username, 19, KoloLobbyStyle.TEXT, true);
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String delta = player.record.delta > 0 ? "▲ " : player.record.delta < 0 ? "▼ " : "";
        TextView rating = style.text(delta + player.record.rating, 20,
                player.record.delta < 0 ? KoloLobbyStyle.PINK : KoloLobbyStyle.ACCENT, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = style.dp(10);
        line.addView(rating, params);
        style.add(row, line);
        style.gap(row, 6);
        body(row, player.region.title + "  ·  " + player.record.record() + (mine ? "  ·  You" : ""));
        style.add(body, row);
        style.gap(body, 10);
    }

    /**
     * Reads only accounts.nuzlockeLeaderboard, not the community snapshot. It covers three states:
     * not loaded, loaded with no runs, and a list of run cards. Each card shows badges and deaths,
     * using the singular "death" only when deaths equals 1, then the run status and its region
     * titles joined with " / ".
     */
    private void nuzlockeRankings(LinearLayout body) {
        body(body, "Iron Man randomizer runs · all regions");
        style.gap(body, 8);
        body(body, "Ranked by synchronized regional badges, then fewer deaths. Finished runs remain part of the story.");
        style.gap(body, 18);
        NuzlockeProtocol.Leaderboard board = accounts.nuzlockeLeaderboard;
        if (board == null) {
            empty(body,
                    accounts.busy() ? "Loading runs…" : "Rankings unavailable",
                    "Refresh to load the separate Nuzlocke leaderboard.");
        } else if (board.players.isEmpty()) {
            empty(body,
                    "The first chapter is yours",
                    "No ranked Nuzlocke runs in this snapshot yet.");
        } else {
            for (NuzlockeProtocol.Player player : board.players) {
                LinearLayout row = style.card();
                heading(row, "#" + player.rank + "  " + player.username, 20);
                style.gap(row, 10);
                style.add(row, style.text(player.result.badges + " badges  ·  " +
                        player.result.deaths + (player.result.deaths == 1 ? " death" : " deaths"),
                        16, KoloLobbyStyle.ACCENT, true));
                style.gap(row, 8);
                List<String> regions = new ArrayList<>();
                for (AccountProtocol.Region runRegion : player.result.regions) regions.add(runRegion.title);
                body(row, (player.result.ended ? "Finished" : "In progress") + " · " + String.join(" / ", regions));
                style.add(body, row);
                style.gap(body, 14);
            }
        }
        // A non-null next means more runs exist beyond this page; the check on board repeats
        // because the null case above still falls through to here.
        if (board != null && board.next != null) {
            body(body, "Showing the first " + board.players.size() + " ranked runs.");
        }
        refreshed(body, accounts.nuzlockeUpdatedAt);
    }

    /**
     * Needs the community snapshot, and a snapshot with available false gets a notice instead of
     * counts. Otherwise it shows the global total with a Normal and Nuzlocke split, the region
     * toggles, the selected region's count, and the listed players in that region.
     */
    private void online(LinearLayout body) {
        heading(body, "Around the world", 28);
        style.gap(body, 8);
        body(body, "Trainers playing across Kanto, Johto and Hoenn.");
        style.gap(body, 20);
        if (!communityReady(body)) return;
        LobbyCommunity snapshot = accounts.community;
        if (!snapshot.available) {
            empty(body, "Live presence unavailable", "We could not confirm who is online. Refresh to try again.");
            refreshed(body, snapshot.generatedAt);
            return;
        }

        LinearLayout hero = style.card();
        style.add(hero, style.text(String.valueOf(snapshot.total), 40, KoloLobbyStyle.ACCENT, true));
        style.gap(hero, 5);
        heading(hero, snapshot.total == 1 ? "trainer online" : "trainers online", 19);
        style.gap(hero, 12);
        body(hero, snapshot.normal + " Normal  ·  " + snapshot.nuzlocke + " Nuzlocke");
        style.add(body, hero);
        style.gap(body, 18);

        regionChoices(body);
        long selectedCount = 0;
        // The count comes from the per-region totals rather than from counting listed players,
        // because the player list can be shorter than the total; it stays 0 when the region has no
        // entry.
        for (LobbyCommunity.RegionCount stats : snapshot.regions) {
            if (stats.region == region) selectedCount = stats.total;
        }
        heading(body, region.title + " · " + selectedCount + " online", 20);
        style.gap(body, 14);
        boolean any = false;
        for (LobbyCommunity.Player player : snapshot.players) {
            if (player.region != region) continue;
            any = true;
            LinearLayout row = style.card();
            heading(row, player.username, 19);
            style.gap(row, 8);
            style.add(row, style.text(player.region.title + "  ·  " + (player.nuzlocke ? "Iron Man Nuzlocke" : "Normal"),
                    14, player.nuzlocke ? KoloLobbyStyle.PINK : KoloLobbyStyle.ACCENT, false));
            style.add(body, row);
            style.gap(body, 10);
        }
        // For example, a region total of 3 with none of those three among the listed names gives
        // the "Directory limited" card rather than "A quiet moment".
        if (!any) {
            // Do not claim region has nobody if the player list was truncated
            // before this region was reached.
            empty(body, selectedCount == 0 ? "A quiet moment" : "Directory limited",
                    selectedCount == 0
                    ? "No trainers are online in " + region.title + " in this snapshot."
                    : "This region has online trainers beyond the first 100 names shown.");
        }
        // When complete is false, the player list is shorter than the total, so this footer says
        // how many of the total are listed.
        if (!snapshot.complete) {
            body(body, "Showing the first " + snapshot.players.size() + " of " + snapshot.total
                    + " online trainers across all regions.");
        }
        body(body, "Updates every 30 seconds while this tab is open.");
        refreshed(body, snapshot.generatedAt);
    }

    /**
     * Label and value on one line: the label takes the remaining width through weight 1, and the
     * value wraps its content on the right with a 10 dp margin.
     */
    private void metric(LinearLayout body, String label, String value) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = style.text(label, 15, KoloLobbyStyle.SECONDARY, false);
        TextView measurement = style.text(value, 17, KoloLobbyStyle.TEXT, true);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = style.dp(10);
        row.addView(measurement, params);
        style.add(body, row);
        style.gap(body, 12);
    }

    /**
     * Null becomes a dash; any other number is grouped by the default locale, so 12345 shows as
     * "12,345" in an English locale.
     */
    private String value(Long number) {
        return number == null ? "—" : String.format(Locale.getDefault(), "%,d", number);
    }

    /**
     * Has two independent halves. The character section needs only accounts.profiles, and the
     * regional section needs the community snapshot, so a missing snapshot stops the build only
     * after the character card has been drawn.
     */
    private void stats(LinearLayout body) {
        heading(body, "Your adventure, in numbers", 26);
        style.gap(body, 8);
        body(body, "Saved milestones from your characters, and a live look at the regions.");
        style.gap(body, 20);

        if (accounts.profiles.isEmpty()) {
            empty(body,
                    "An adventure waiting to happen",
                    "Create a character to start collecting your own saved milestones.");
        } else {
            // Resolves the character in order: the stored statsProfile if still listed, then
            // accounts.selected, then the first profile. Writing the id back keeps later renders
            // on the same character.
            AccountProtocol.Profile chosen = null;
            for (AccountProtocol.Profile profile : accounts.profiles) {
                if (profile.id.equals(statsProfile)) chosen = profile;
            }
            if (chosen == null) {
                chosen = accounts.selected != null ? accounts.selected : accounts.profiles.get(0);
            }
            statsProfile = chosen.id;
            // The listener works against the profiles and login captured at build time: choices is
            // a frozen copy, so positions keep matching the labels shown, and pickerOwner lets it
            // detect a login change.
            List<AccountProtocol.Profile> choices =
                    Collections.unmodifiableList(new ArrayList<>(accounts.profiles));
            AccountProtocol.Login pickerOwner = accounts.login;
            List<String> labels = new ArrayList<>();
            for (AccountProtocol.Profile profile : choices) {
                labels.add(profile.username + " · " + profile.region.title);
            }
            Spinner picker = new Spinner(activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, labels) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(KoloLobbyStyle.TEXT);
                    view.setTextSize(16);
                    view.setSingleLine(false);
                    view.setPadding(style.dp(14), style.dp(12), style.dp(14), style.dp(12));
                    return view;
                }
                @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(KoloLobbyStyle.TEXT);
                    view.setBackgroundColor(KoloLobbyStyle.FIELD);
                    view.setPadding(style.dp(14), style.dp(16), style.dp(14), style.dp(16));
                    return view;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            picker.setAdapter(adapter);
            picker.setBackground(style.rounded(KoloLobbyStyle.FIELD, 12));
            picker.setMinimumHeight(style.dp(50));
            picker.setContentDescription("Character for saved statistics");
            int selectedIndex = 0;
            for (int i = 0; i < choices.size(); i++) {
                if (choices.get(i).id.equals(statsProfile)) selectedIndex = i;
            }
            // The picker starts on the resolved character, falling back to index 0. A Spinner can
            // report this initial selection to its listener; that call does nothing, because the
            // id already equals statsProfile.
            picker.setSelection(selectedIndex);
            picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignore callbacks while the picker is detached, from another
                    // login, or for profiles that are no longer listed.
                    if (!picker.isAttachedToWindow() || accounts.login != pickerOwner
                            || position < 0 || position >= choices.size()) return;
                    String next = choices.get(position).id;
                    // Rejects an id that the repository no longer lists, even though it was in the
                    // frozen copy.
                    if (accounts.profiles.stream().noneMatch(profile -> profile.id.equals(next))) return;
                    // Re-renders only on a real change; otherwise the rebuilt picker's own initial
                    // callback could set off render again and again.
                    if (!next.equals(statsProfile)) {
                        statsProfile = next;
                        render.run();
                    }
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            style.add(body, picker);
            style.gap(body, 14);
            LinearLayout profileCard = style.card();
            heading(profileCard, "Saved progress", 21);
            style.gap(profileCard, 8);
            body(profileCard, chosen.region.title + " · " + (chosen.nuzlocke ? "Iron Man Nuzlocke" : "Normal"));
            style.gap(profileCard, 20);
            AccountProtocol.Stats stats = chosen.stats;
            // Playtime is treated as seconds: 5430 gives 5430 / 3600 = 1 hour and (5430 / 60) % 60
            // = 30 minutes, so it shows "1h 30m".
            metric(profileCard, "Play time",
                    stats.playtime == null ? "—" : stats.playtime / 3600 + "h " + (stats.playtime / 60) % 60 + "m");
            metric(profileCard, "Party Pokémon", value(stats.party));
            // The badge capacity is appended unformatted only when present, so 3 badges out of 8
            // shows as "3 / 8".
            metric(profileCard, "Badges", value(stats.badges) + (stats.badgeCapacity == null ? "" : " / " + stats.badgeCapacity));
            metric(profileCard, "Unique species caught", value(stats.caught));
            metric(profileCard, "Unique species seen", value(stats.seen));
            metric(profileCard, "Money", stats.money == null ? "—" : "₽" + value(stats.money));
            // Run and battle lines appear only for characters that have these records; the footer
            // note then depends on whether the character has synced yet.
            if (chosen.runCard != null) {
                metric(profileCard, "Permanent faints", String.valueOf(chosen.runCard.deaths));
            }
            if (chosen.battle != null) {
                metric(profileCard, "Battle rating", String.valueOf(chosen.battle.rating));
                metric(profileCard, "Battle record (W–L)", chosen.battle.record());
            }
            body(profileCard, chosen.fresh()
                    ? "These appear after your first synchronized save."
                    : "From this character’s synchronized save. — means unavailable.");
            style.add(body, profileCard);
            style.gap(body, 24);
        }

        heading(body, "Across the regions", 23);
        style.gap(body, 14);
        if (!communityReady(body)) return;
        // Only board regions are listed. Each region card adds one "based here" line for every
        // activity area with the same region, formatted with locale grouping like value.
        for (LobbyCommunity.RegionCount stats : accounts.community.regions) {
            if (!AccountProtocol.Region.boards().contains(stats.region)) continue;
            LinearLayout card = style.card();
            heading(card, stats.region.title, 20);
            style.gap(card, 16);
            metric(card, "Online · all modes", value(stats.total));
            metric(card, "Normal online", value(stats.normal));
            metric(card, "Nuzlocke online", value(stats.nuzlocke));
            for (AccountProtocol.WorldActivity.Area area : accounts.community.activity.regions) {
                if (area.region == stats.region) {
                    metric(card, "Normal characters based here",
                            String.format(Locale.getDefault(), "%,d", area.characters));
                }
            }
            style.add(body, card);
            style.gap(body, 14);
        }
        body(body, "Character counts reflect current home regions, not unique accounts. Pokédex values count unique species, not lifetime captures.");
        refreshed(body, accounts.community.generatedAt);
    }

}
