/*
 * Rebuilds the upload for a stopped run and sends it to the save service, either as a first
 * enrollment or as the next online checkpoint after a base receipt. An Intent holds one attempt
 * with its fixed operation id, image and optional base receipt. It can be written to canonical
 * JSON and restored byte for byte, and it checks the server's receipt against itself. The outer
 * object holds the bearer token and the earlier of two expiries: prepare builds or resumes an
 * Intent, then submit sends it. Every server call goes through request, which rechecks currency
 * and expiry and holds a gate ticket keyed by account and profile for the length of the call.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

final class NuzlockeSaveRecovery {
	interface Current { boolean current(); }
	interface Clock { long now(); }
	interface Wire { KoloHTTPS.Reply post(byte[] body, String token, AccountRequestGate.Ticket ticket) throws IOException; }

	/**
	 * One upload attempt, immutable after construction, so resubmitting the same Intent reuses the
	 * same operation id.
	 */
	static final class Intent {
		final String account, player, rom, operation;
		final long counter;
		final byte[] image;
		final ServiceSaveProtocol.Receipt base;
		final String digest;

		/**
		 * Enforces the counter as an unsigned 32-bit value and the image as exactly IMAGE_BYTES
		 * long. With a base, the counter must be the base counter plus one modulo 2^32, so a base
		 * counter of 0xffffffff requires 0. The operation id must also differ from the base's.
		 */
		Intent(String account, String player, String rom, String operation, long counter,
			byte[] image, ServiceSaveProtocol.Receipt base) throws IOException {
			ServiceSaveProtocol.require(AccountProtocol.identifier(account) && AccountProtocol.identifier(player) &&
				ServiceSaveProtocol.isHex(rom, 40) && ServiceSaveProtocol.isHex(operation, 32) &&
				counter >= 0 && counter <= 0xffff_ffffL && image.length == SaveBootstrapProtocol.IMAGE_BYTES);
			if (base != null) {
				// The next checkpoint must continue the base's counter under a new operation.
				ServiceSaveProtocol.require(account.equals(base.account) && player.equals(base.player) &&
					rom.equals(base.rom) && counter == ((base.counter + 1L) & 0xffff_ffffL) &&
					!operation.equals(base.operation));
			}
			this.account = account; this.player = player; this.rom = rom; this.operation = operation;
			// The image is cloned so later changes to the caller's array cannot alter the stored
			// or uploaded bytes; the digest is taken over the same contents.
			this.counter = counter; this.image = image.clone(); this.base = base;
			digest = SaveBootstrapProtocol.sha(image);
		}

		/**
		 * Produces the JSON that restore accepts back; base is written through its fields map, or
		 * null for an enrollment.
		 */
		byte[] persist() throws IOException {
			return ServiceSaveProtocol.json(AccountProtocol.map("schema", 1L, "kind", "nuzlocke-native-recovery",
				"account", account, "player", player, "rom", rom, "operation", operation, "counter", counter,
				"image", Base64.getEncoder().encodeToString(image), "base", base == null ? null : base.fields()));
		}
		/**
		 * Parses within MAXIMUM and checks the key set, schema 1 and kind, then runs the
		 * constructor checks again. It finally requires that re-encoding reproduces the input
		 * bytes exactly, so any input that is not in canonical form is rejected.
		 */
		static Intent restore(byte[] canonical) throws IOException {
			Map<String, Object> value = ServiceSaveProtocol.object(canonical, ServiceSaveProtocol.MAXIMUM);
			ServiceSaveProtocol.keys(value, "schema", "kind", "account", "player", "rom", "operation",
				"counter", "image", "base");
			ServiceSaveProtocol.require(AccountJson.integer(value, "schema", false) == 1 &&
				"nuzlocke-native-recovery".equals(value.get("kind")));
			Intent restored = new Intent(AccountJson.string(value, "account"),
				AccountJson.string(value, "player"), AccountJson.string(value, "rom"),
				AccountJson.string(value, "operation"), AccountJson.integer(value, "counter", false),
				ServiceSaveProtocol.decodeImage(AccountJson.string(value, "image")),
				value.get("base") == null ? null : new ServiceSaveProtocol.Receipt(
					AccountJson.object(value.get("base"))));
			ServiceSaveProtocol.require(Arrays.equals(canonical, restored.persist()));
			return restored;
		}
		/**
		 * An enrollment body carries only rom. An upload starts from the base's scope with account
		 * and player removed, then adds a 32-hex session, the base revision and digest, and an
		 * explicit null trade.
		 */
		byte[] request(String session) throws IOException {
			Map<String, Object> value = base == null ? AccountProtocol.map("rom", rom) : base.scope();
			value.remove("account"); value.remove("player");
			value.putAll(AccountProtocol.map("action", base == null ? "enroll" : "upload", "operation", operation,
				"image", Base64.getEncoder().encodeToString(image)));
			if (base != null) {
				ServiceSaveProtocol.require(ServiceSaveProtocol.isHex(session, 32));
				value.putAll(AccountProtocol.map("session", session, "revision", base.revision,
					"digest", base.digest, "purpose", "online-checkpoint", "trade", null));
			}
			return ServiceSaveProtocol.json(value);
		}
		/**
		 * The receipt must echo every identifying field with no trade. An enrollment must come
		 * back as revision 1. A checkpoint must advance exactly one revision from the same base
		 * and keep its campaign and lineage; for example, base revision 4 requires revision 5 and
		 * baseRevision 4.
		 */
		void validate(ServiceSaveProtocol.Receipt receipt) throws IOException {
			ServiceSaveProtocol.require(account.equals(receipt.account) && player.equals(receipt.player) &&
				rom.equals(receipt.rom) && operation.equals(receipt.operation) && digest.equals(receipt.digest) &&
				counter == receipt.counter && receipt.trade == null);
			if (base == null) {
				ServiceSaveProtocol.require("enrollment".equals(receipt.purpose) && receipt.revision == 1L);
				return;
			}
			ServiceSaveProtocol.require("online-checkpoint".equals(receipt.purpose) &&
				receipt.revision == base.revision + 1L && receipt.baseRevision == base.revision &&
				base.digest.equals(receipt.baseDigest) && base.campaign.equals(receipt.campaign) &&
				base.lineage.equals(receipt.lineage));
		}
	}

	/**
	 * Replies larger than MAXIMUM are limited by the transport call as well as checked again in
	 * request.
	 */
	private static Wire defaultWire() {
		return (body, token, ticket) -> new KoloHTTPS().post(
			"https://game.example/kolo/v2/save", body, token, ticket,
			ServiceSaveProtocol.MAXIMUM);
	}

	private final String account, profile, rom, token;
	private final long expiry;
	private final Current current;
	private final Wire wire;
	private final Clock clock;
	private final AccountRequestGate gate = new AccountRequestGate();

	NuzlockeSaveRecovery(AccountProtocol.Joined joined, AccountProtocol.Login login, Current current) throws IOException {
		this(joined, login, current, defaultWire(), AccountTransport::now);
	}

	/**
	 * The authorization must be valid at the current time; the session expiry is whichever of the
	 * authorization and login expires first.
	 */
	NuzlockeSaveRecovery(NuzlockeProtocol.RecoveryAuthorization authorization, AccountProtocol.Login login, Current current)
		throws IOException {
		ServiceSaveProtocol.require(authorization.valid(login, AccountTransport.now()));
		account = authorization.authorityAccount; profile = authorization.profile.id; rom = authorization.profile.rom;
		token = authorization.recoveryBearer();
		expiry = Math.min(authorization.expires, login.expires);
		this.current = current; this.wire = defaultWire(); this.clock = AccountTransport::now;
		gate.setActive(true);
	}

	/**
	 * Accepts only a Nuzlocke profile whose join is valid at the injected clock's time, and
	 * activates the gate before any request is made.
	 */
	NuzlockeSaveRecovery(AccountProtocol.Joined joined, AccountProtocol.Login login,
		Current current, Wire wire, Clock clock) throws IOException {
		ServiceSaveProtocol.require(joined.profile.nuzlocke && joined.valid(login, clock.now()));
		account = joined.authorityAccount; profile = joined.profile.id; rom = joined.profile.rom;
		token = joined.bearer(); expiry = Math.min(joined.expires, login.expires); this.current = current;
		this.wire = wire; this.clock = clock; gate.setActive(true);
	}

	/**
	 * Fails before sending if the run is no longer current or the expiry has passed.
	 */
	private Map<String, Object> request(byte[] body) throws IOException {
		ServiceSaveProtocol.require(current.current() && expiry > clock.now());
		AccountRequestGate.Ticket ticket = gate.begin(account + ":" + profile, expiry, clock.now());
		try {
			KoloHTTPS.Reply reply = wire.post(body, token, ticket);
			// Rechecked after the reply, so a response that arrives after the run stopped being
			// current, or after the ticket lost the gate, is discarded.
			ServiceSaveProtocol.require(current.current() && gate.owns(ticket, clock.now()));
			ServiceSaveProtocol.require(!reply.rejected && reply.body != null &&
				reply.body.length <= ServiceSaveProtocol.MAXIMUM);
			// 404 is surfaced as Missing so submit can tell "no such receipt" apart from other
			// failures, which all demand reconnection.
			if (reply.status == 404) throw new ServiceSaveClient.Missing();
			if (reply.status != 200) throw new IOException("Run recovery requires reconnection.");
			return ServiceSaveProtocol.object(reply.body, ServiceSaveProtocol.MAXIMUM);
		} finally {
			// The ticket is released on every path, including a failed post or a failed check.
			gate.finish(ticket);
		}
	}

	/**
	 * A stored candidate is resumed unchanged, keeping its operation id. Otherwise saveRevision 0
	 * means an enrollment with no base. A positive revision downloads the current snapshot, which
	 * must be at that exact revision with a digest equal to the checkpoint's baselineSHA256.
	 * Counter and image come from the canonical state.
	 */
	Intent prepare(Map<String, Object> merged, Map<String, Object> canonical) throws IOException {
		Object candidateValue = merged.get("candidate");
		if (candidateValue != null) {
			Map<String, Object> candidate = AccountJson.object(candidateValue);
			Intent resumed = Intent.restore(Base64.getDecoder().decode(AccountJson.string(candidate, "request")));
			bind(resumed); return resumed;
		}
		long revision = AccountJson.integer(merged, "saveRevision", false);
		Map<String, Object> checkpoint = AccountJson.object(merged.get("checkpoint"));
		ServiceSaveProtocol.Receipt base = null;
		if (revision > 0) {
			Map<String, Object> response = request(ServiceSaveProtocol.json(
				AccountProtocol.map("action", "download", "rom", rom)));
			ServiceSaveProtocol.require("snapshot".equals(response.get("state")));
			base = new ServiceSaveProtocol.Receipt(AccountJson.object(response.get("receipt")));
			ServiceSaveProtocol.require(base.revision == revision &&
				base.digest.equals(checkpoint.get("baselineSHA256")));
		}
		// Each fresh intent gets a new operation id.
		return new Intent(account, profile, rom, ServiceSaveProtocol.newID(),
			AccountJson.integer(canonical, "saveCounter", false),
			ServiceSaveProtocol.decodeImage(AccountJson.string(canonical, "image")), base);
	}

	/**
	 * For a checkpoint, the server is first asked for a receipt of this operation, so retrying an
	 * intent that already uploaded returns the existing receipt instead of uploading again. Only a
	 * Missing reply leads to opening a session, whose receipt must match the base, and then
	 * uploading. The upload must be accepted under that same session. The final receipt is checked
	 * by Intent.validate in every case.
	 */
	ServiceSaveProtocol.Receipt submit(Intent intent) throws IOException {
		bind(intent);
		Map<String, Object> response;
		if (intent.base != null) {
			Map<String, Object> lookup = intent.base.scope();
			lookup.remove("account"); lookup.remove("player");
			lookup.putAll(AccountProtocol.map("action", "receipt", "operation", intent.operation));
			try {
				response = request(ServiceSaveProtocol.json(lookup));
				ServiceSaveProtocol.require("receipt".equals(response.get("state")));
			} catch (ServiceSaveClient.Missing missing) {
				response = null;
			}
			if (response == null) {
				response = request(ServiceSaveProtocol.begin(intent.base));
				ServiceSaveProtocol.require("session".equals(response.get("state")) && intent.base.same(
					new ServiceSaveProtocol.Receipt(AccountJson.object(response.get("receipt")))));
				String session = ServiceSaveProtocol.hex(response, "session", 32);
				response = request(intent.request(session));
				ServiceSaveProtocol.require("accepted".equals(response.get("state")) &&
					session.equals(response.get("session")));
			}
		} else {
			response = request(intent.request(null));
			ServiceSaveProtocol.require("enrolled".equals(response.get("state")));
		}
		ServiceSaveProtocol.Receipt receipt = new ServiceSaveProtocol.Receipt(AccountJson.object(response.get("receipt")));
		intent.validate(receipt); return receipt;
	}

	/**
	 * Rejects an intent, including one restored from disk, that belongs to a different account,
	 * profile or rom than this object.
	 */
	private void bind(Intent intent) throws IOException {
		ServiceSaveProtocol.require(account.equals(intent.account) && profile.equals(intent.player) &&
			rom.equals(intent.rom));
	}
}
