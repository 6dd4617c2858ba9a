/*
 * Parses one page of the standard battle rankings from a decoded JSON map and rejects any response
 * that does not match the request. Board checks that the header echoes the request's version,
 * region, limit and offset. It then reads players in rank order and checks the paging totals and
 * the optional entry for the signed-in profile. Player and Record each validate their own fields.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BattleRankingsProtocol {
  private BattleRankingsProtocol() {}

  static final class Board {
    final AccountProtocol.Region region;
    final long total;
    final Long next;
    final long generatedAt;
    final List<Player> players;
    final Player me;
    final Record meRecord;
    Board(Map<String, Object> root, AccountProtocol.Region filter, int limit, int offset,
          String profileId) throws IOException {
      // The region must echo the filter's wire name, or "all" when there is no filter. limit and
      // offset must equal the requested values exactly.
      AccountProtocol.require(AccountJson.integer(root, "v", false) == 1 && "battle_rankings".equals(root.get("state")) &&
          "standard".equals(root.get("league")) && (filter == null ? "all" : filter.wire).equals(root.get("region")) &&
          AccountJson.integer(root, "limit", false) == limit && AccountJson.integer(root, "offset", false) == offset);
      region = filter; total = AccountJson.integer(root, "total", false); next = AccountJson.integer(root, "next", true);
      generatedAt = AccountJson.integer(root, "generated_at", false);
      Object rawPlayers = root.get("players");
      AccountProtocol.require(rawPlayers instanceof List && ((List<?>) rawPlayers).size() <= limit);
      ArrayList<Player> ordered = new ArrayList<>(); HashSet<String> profiles = new HashSet<>();
      Player previous = null;
      for (Object raw : (List<?>) rawPlayers) {
        Player player = new Player(AccountJson.object(raw));
        // HashSet.add returns false for a repeated profile, so duplicates fail. Every player must
        // also be in the filtered region, when a filter is set.
        AccountProtocol.require(profiles.add(player.profile) && (filter == null || player.region == filter));
        // Ranks start at offset+1 and rise by one per player. Ratings must not increase down the
        // list, and ties must have non-increasing wins. For example, with offset 20 the ranks are
        // 21, 22 and so on.
        AccountProtocol.require(previous == null ? player.rank == offset + 1L
            : player.rank == previous.rank + 1L && (previous.record.rating > player.record.rating
                || previous.record.rating == player.record.rating && previous.record.wins >= player.record.wins));
        ordered.add(player); previous = player;
      }
      players = Collections.unmodifiableList(ordered);
      // With no next value, the page must reach the total exactly. Otherwise next must be
      // offset+limit and below the total. For example, with limit 50, offset 0 and total 120, next
      // must be 50.
      AccountProtocol.require(total >= players.size() + offset && (next == null
          ? total <= players.size() + offset : next == offset + limit && total > next));
      me = root.get("me") == null ? null : new Player(AccountJson.object(root.get("me")));
      meRecord = root.get("me_record") == null ? null : new Record(AccountJson.object(root.get("me_record")));
      // A me or me_record entry is only accepted when a profile id was given.
      AccountProtocol.require((profileId != null) || (me == null && meRecord == null));
      // me must be the given profile and carry exactly the me_record values; same fails on a null
      // me_record, so me without me_record is rejected. me_record without me passes.
      AccountProtocol.require(me == null || me.profile.equals(profileId) && me.record.same(meRecord));
    }
  }

  static final class Player {
    final long rank; final String profile; final String username;
    final AccountProtocol.Region region; final Record record;
    Player(Map<String, Object> json) throws IOException {
      rank = AccountJson.integer(json, "rank", false); profile = AccountJson.string(json, "profile");
      username = AccountJson.string(json, "username");
      region = AccountProtocol.Region.read(AccountJson.string(json, "region"));
      record = new Record(json);
      // Each listed player must have at least one rated game.
      AccountProtocol.require(rank > 0 && AccountProtocol.identifier(profile) && AccountProtocol.displayName(username) &&
          record.rated > 0);
    }
  }

  static final class Record {
    final long rating; final long wins; final long losses; final long draws; final long rated; final long delta;
    Record(Map<String, Object> json) throws IOException {
      rating = AccountJson.integer(json, "rating", false); wins = AccountJson.integer(json, "wins", false);
      losses = AccountJson.integer(json, "losses", false); draws = AccountJson.integer(json, "draws", false);
      rated = AccountJson.integer(json, "rated", false); delta = AccountJson.integer(json, "delta", false);
      // Ratings run from 100 to 10000 and rated must equal wins+losses+draws. delta may be nonzero
      // only after a rated game, and at most 64 either way.
      AccountProtocol.require(rating >= 100 && rating <= 10000 && wins >= 0 && losses >= 0 && draws >= 0 &&
          rated == wins + losses + draws && (rated > 0 || delta == 0) && Math.abs(delta) <= 64);
    }
    /**
     * Draws are shown only when nonzero: 5 wins and 2 losses give "5–2", and one draw more gives
     * "5–2–1".
     */
    String record() { return wins + "–" + losses + (draws > 0 ? "–" + draws : ""); }
    boolean same(Record other) { return other != null && rating == other.rating && wins == other.wins &&
        losses == other.losses && draws == other.draws && rated == other.rated && delta == other.delta; }
  }
}
