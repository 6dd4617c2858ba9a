/*
 * Builds and checks the JSON messages for a one-time encounter gift: a poll asks whether a gift is
 * waiting for an actor, and a Request then claims or revalidates it and checks the returned lease.
 * Every outgoing message starts from base, and every reply must echo the values that were sent, or
 * require throws one generic IOException. A Gift is built only from a validated poll reply. Each
 * Request fixes a random operation id and a SHA-256 request digest when it is constructed, so its
 * claim and revalidate messages carry identical values.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class EncounterGiftProtocol {
  /**
   * Rejects an actor that AccountProtocol.identifier does not accept before building anything. The
   * LinkedHashMap keeps v, actor_profile and action first, in insertion order.
   */
  static Map<String, Object> base(final String actor, final String action) throws IOException {
    require(AccountProtocol.identifier(actor));
    final Map<String, Object> out = new LinkedHashMap<>();
    out.put("v", 1L);
    out.put("actor_profile", actor);
    out.put("action", action);
    return out;
  }

  static byte[] poll(final String actor) throws IOException {
    return AccountJson.encode(base(actor, "encounter_poll"));
  }

  static Gift decodePoll(final byte[] raw, final String actor) throws IOException {
    final Map<String, Object> o = AccountJson.object(AccountJson.parse(raw, 8192, 128));
    // A reply must carry state encounter_gift for the same actor and must contain the gift key,
    // even when its value is null.
    require(
        number(o, "v") == 1
            && "encounter_gift".equals(AccountJson.string(o, "state"))
            && actor.equals(AccountJson.string(o, "actor_profile"))
            && o.containsKey("gift"));
    // A gift key that is present but null means nothing is waiting and returns null. Otherwise
    // Gift applies its own checks.
    return o.get("gift") == null ? null : new Gift(AccountJson.object(o.get("gift")), actor);
  }

  private static long number(final Map<String, Object> o, final String k) throws IOException {
    return AccountJson.integer(o, k, false);
  }

  /**
   * All protocol checks share this single message, so a caller cannot tell which condition failed.
   */
  private static void require(final boolean ok) throws IOException {
    if (!ok) throw new IOException("Encounter authorization unavailable.");
  }

  static final class Request {
    final Gift gift;
    final String rom;
    final long generation;
    final String operation;
    final String digest;

    Request(final Gift gift, final String rom, final long generation) throws IOException {
      this.gift = gift;
      this.rom = rom;
      this.generation = generation;
      // A random UUID with its dashes removed is 32 lowercase hex characters. It stays fixed for
      // the life of this Request.
      this.operation = UUID.randomUUID().toString().replace("-", "");
      // generation must lie in 1 to 9,007,199,254,740,991, which is 2 to the 53rd minus 1, the
      // largest integer an IEEE double holds exactly. rom must equal the rom value of some
      // AccountProtocol.Region.
      require(
          generation > 0
              && generation <= 9_007_199_254_740_991L
              && Arrays.stream(AccountProtocol.Region.values()).anyMatch(r -> r.rom.equals(rom)));
      // Example: entropy 42 gives the lines kolo-wild-v1, 0, 0, 1 and 42, and their SHA-256
      // becomes digest as 64 lowercase hex characters.
      final String request = "kolo-wild-v1\n" + "0\n" + "0\n" + "1\n" + gift.entropy;
      try {
        final byte[] hash =
            MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
        final StringBuilder value = new StringBuilder();
        for (final byte b : hash) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        this.digest = value.toString();
      } catch (final NoSuchAlgorithmException impossible) {
        throw new IOException(impossible);
      }
    }

    /**
     * revalidate changes only the action. The operation, digest and every other field are the same
     * on each call.
     */
    byte[] bytes(final boolean revalidate) throws IOException {
      final Map<String, Object> o =
          base(gift.actor, revalidate ? "encounter_revalidate" : "encounter_claim");
      o.put("gift_id", gift.id);
      o.put("operation", operation);
      o.put("purpose", "next_wild_encounter");
      o.put("rom", rom);
      o.put("generation", generation);
      o.put("request_sha256", digest);
      o.put("species", 0L);
      o.put("level", 0L);
      o.put("shiny", true);
      o.put("personality_entropy", gift.entropy);
      return AccountJson.encode(o);
    }

    long decodeLease(final byte[] raw, final long now) throws IOException {
      final Map<String, Object> o = AccountJson.object(AccountJson.parse(raw, 8192, 128));
      final long number = number(o, "v");
      // The lease must echo every field that bytes sent, carry a positive audit_id and contain
      // neither a format nor a code_count key. Any difference rejects it.
      require(
          number == 1
              && "admin_native_authorized".equals(AccountJson.string(o, "state"))
              && gift.actor.equals(AccountJson.string(o, "actor_profile"))
              && gift.id.equals(AccountJson.string(o, "gift_id"))
              && operation.equals(AccountJson.string(o, "operation"))
              && "next_wild_encounter".equals(AccountJson.string(o, "purpose"))
              && rom.equals(AccountJson.string(o, "rom"))
              && generation == number(o, "generation")
              && digest.equals(AccountJson.string(o, "request_sha256"))
              && number(o, "species") == 0
              && number(o, "level") == 0
              && Boolean.TRUE.equals(o.get("shiny"))
              && number(o, "personality_entropy") == gift.entropy
              && number(o, "audit_id") > 0
              && !o.containsKey("format")
              && !o.containsKey("code_count"));
      final long expiry = number(o, "expires_at");
      // The expiry must be strictly after now and at most 300 units later. Example with now 1000:
      // 1001 through 1300 pass, while 1000 and 1301 fail.
      require(expiry > now && expiry <= now + 300);
      return expiry;
    }
  }

  static final class Gift {
    final String id;
    final String actor;
    final long entropy;
    final long expires;

    /**
     * actor comes from the caller, not the reply, and the reply's target_profile must equal it. id
     * must be 32 lowercase hex characters, entropy must fit in 0 to 0xffffffff, and expires must
     * be positive.
     */
    Gift(final Map<String, Object> o, final String actor) throws IOException {
      this.id = AccountJson.string(o, "id");
      this.actor = actor;
      this.entropy = number(o, "personality_entropy");
      this.expires = number(o, "expires_at");
      require(
          id.matches("[0-9a-f]{32}")
              && actor.equals(AccountJson.string(o, "target_profile"))
              && entropy >= 0
              && entropy <= 0xffff_ffffL
              && expires > 0);
    }
  }
}
