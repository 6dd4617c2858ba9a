/*
 * Finds and finishes recovery of a Nuzlocke run that did not close cleanly. hasLocal scans local
 * journals for one that still needs recovery. finish opens a recovery owner and presence lease,
 * then obtains the run's canonical state either from an already sealed candidate or by replaying
 * the stored checkpoint in the native engine over the region file. A fresh intent is sealed into
 * the owner before submission, so a later run finds it as a candidate and resumes the same
 * operation. The server's receipt is then recorded through the owner.
 */
package gg.almerel.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class NuzlockeStoppedRecovery {
	/**
	 * Examines at most 128 owner directories and skips journals over 64 MiB; unreadable entries
	 * are ignored rather than failing the scan.
	 */
	static boolean hasLocal(File noBackup, String profile) {
		File[] owners = new File(noBackup, "nuzlocke").listFiles();
		if (owners == null) return false;
		int checked = 0;
		for (File directory : owners) {
			if (++checked > 128) break;
			for (String file : new String[] { "nuzlocke-recovery-v1.json", "nuzlocke-session-v1.json" }) {
				File journal = new File(directory, file);
				if (!journal.isFile() || journal.length() > 67108864L) continue;
				try {
					// Session journals hold their inner record under payload and recovery journals
					// under data.
					boolean openJournal = file.contains("session");
					Map<String, Object> wrapper = AccountJson.object(AccountJson.parseNuzlockeJournal(
						Files.readAllBytes(journal.toPath())));
					Map<String, Object> source = AccountJson.object(AccountJson.parseNuzlockePump(
						Base64.getDecoder().decode(AccountJson.string(wrapper,
							openJournal ? "payload" : "data"))));
					if (!profile.equals(source.get("profile"))) continue;
					// A session needs recovery while closing, or while open with journalExpected
					// set; a recovery journal needs it while current is non-null.
					if (openJournal) {
						if ("closing".equals(source.get("phase")) || ("open".equals(source.get("phase")) &&
							Boolean.TRUE.equals(source.get("journalExpected")))) return true;
					} else if (source.get("current") != null) {
						return true;
					}
				} catch (IOException | RuntimeException ignored) {
					// Unreadable journals are skipped.
				}
			}
		}
		return false;
	}

	static void finish(File noBackup, File persistentRoot, NuzlockeProtocol.RecoveryAuthorization authorization,
		AccountProtocol.Login login, BooleanSupplier current) throws IOException {
		ServiceSaveProtocol.require(NuzlockeProtocol.RUNTIME_READY && current.getAsBoolean());
		// Kept nonzero because nanoTime may be zero or negative; pump callbacks count as current
		// only for this generation and profile.
		long generation = Math.max(1L, System.nanoTime());
		ServiceNuzlockeClient.Current pumpCurrent = (profile, expected) -> expected == generation &&
			profile.equals(authorization.profile.id) && current.getAsBoolean();
		// The directory is derived from a hash of the endpoint, the login account, the authority
		// account and the profile.
		File durableRoot = new File(noBackup, "nuzlocke/" + AccountProtocol.hash(
			AccountProtocol.ENDPOINT + "\0" + login.account + "\0" +
			authorization.authorityAccount + "\0" + authorization.profile.id));
		long nativeHandle = 0;
		try (ProfileNuzlockeOwner owner = ProfileNuzlockeOwner.createRecovery(durableRoot, authorization, login, generation, pumpCurrent);
			 NuzlockeRecoveryPresenceLease presence = new NuzlockeRecoveryPresenceLease(
				authorization, login, generation, pumpCurrent)) {
			owner.openRecovery();
			if (owner.cleanlyClosed) return;
			Map<String, Object> merged = owner.recoveryRecord();
			Map<String, Object> candidate = merged.get("candidate") == null ? null :
				AccountJson.object(merged.get("candidate"));
			Map<String, Object> canonical;
			// A sealed candidate already carries its native state, so the engine is not run again.
			if (candidate != null) {
				canonical = AccountJson.object(candidate.get("native"));
			} else {
				byte[] rom = Files.readAllBytes(new GameFileRequirements(persistentRoot)
					.regionFile(authorization.profile.rom).toPath());
				try {
					// The region file must be between 1 byte and 32 MiB, and the buffer is zeroed
					// even if creation fails.
					ServiceSaveProtocol.require(rom.length > 0 && rom.length <= 33554432);
					nativeHandle = KoloProfileNative.createNuzlocke(rom, new byte[0],
						authorization.profile.rom, null, null, -1, generation, false, owner.seed);
				} finally {
					Arrays.fill(rom, (byte) 0);
				}
				ServiceSaveProtocol.require(nativeHandle != 0 && current.getAsBoolean());
				byte[] nativeState = KoloProfileNative.recoverNuzlockeCheckpoint(nativeHandle, generation,
					AccountJson.encodeNuzlockeCommand(merged.get("checkpoint")), owner.state.dead);
				ServiceSaveProtocol.require(nativeState != null);
				canonical = AccountJson.object(AccountJson.parseNuzlockeNative(nativeState));
			}
			// The presence lease must be blocking and ready before any save request is sent, and
			// the save client's currency also depends on it.
			presence.startBlocking();
			presence.check();
			NuzlockeSaveRecovery saveRecovery = new NuzlockeSaveRecovery(authorization, login,
				() -> current.getAsBoolean() && presence.isReady());
			NuzlockeSaveRecovery.Intent intent = saveRecovery.prepare(merged, canonical);
			// Only a freshly built intent is projected and sealed; a resumed candidate is already
			// stored.
			if (candidate == null) {
				owner.projected(canonical);
				owner.sealRecovery(canonical, intent);
			}
			presence.check();
			ServiceSaveProtocol.Receipt receipt = saveRecovery.submit(intent);
			presence.check();
			owner.recovered(receipt);
		} finally {
			// The native handle is destroyed on every exit, after the owner and lease have closed.
			if (nativeHandle != 0) KoloProfileNative.destroy(nativeHandle, generation);
		}
	}
}
