/*
 * Wraps a RequiredGameFileStore rooted in the given files directory, giving it native decoders and
 * passing through its import, preparation and lookup calls. Snapshot turns the store's state into
 * checks on which ROMs are present, which region patches can still be applied, and the message
 * telling the user what to import.
 */
package gg.almerel.android;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class GameFileRequirements {
	private final RequiredGameFileStore store;

	GameFileRequirements(File filesDirectory) throws IOException {
		// The store calls back into this extractor; both methods hand the file's absolute path to
		// a native decoder, one for the current format and one for the legacy format.
		store = new RequiredGameFileStore(filesDirectory, new RequiredGameFileStore.Extractor() {
			@Override
			public byte[] decode(File file) throws IOException {
				return KoloResourceNative.decodeSoulSilver(file.getAbsolutePath());
			}

			@Override
			public byte[] decodeLegacy(File file) throws IOException {
				return KoloResourceNative.decodeSoulSilverLegacy(file.getAbsolutePath());
			}
		});
	}

	String prepareLiquidCrystal(InputStream stream) throws IOException {
		return store.prepareLiquidCrystal(stream);
	}

	String prepareRegion(RegionPatch patch, InputStream stream) throws IOException {
		return store.prepareRegion(patch, stream);
	}

	static final class Snapshot {
		final boolean soulSilverReady;
		private final Set<String> regions;

		Snapshot(RequiredGameFileStore.State state) {
			soulSilverReady = state.soulSilver;
			// Region checks look up a ROM hash in this same set, so hasRegion(region) and
			// hasRom(region.rom) always agree.
			regions = state.roms;
		}

		boolean hasRegion(AccountProtocol.Region region) {
			return regions.contains(region.rom);
		}

		boolean hasRom(String sha1) {
			return regions.contains(sha1);
		}

		/**
		 * Lists, in RegionPatch.ALL order, patches whose source ROM is present but whose target is
		 * not; a patch lacking its source is left out.
		 */
		List<RegionPatch> missingPrepared() {
			List<RegionPatch> missing = new ArrayList<>();
			for (RegionPatch patch : RegionPatch.ALL) {
				if (regions.contains(patch.source) && !regions.contains(patch.target)) {
					missing.add(patch);
				}
			}
			return missing;
		}

		/**
		 * Returns an empty string when nothing is missing, otherwise names SoulSilver, the
		 * region's game, or both.
		 */
		String missing(AccountProtocol.Region region) {
			if (!soulSilverReady && !hasRegion(region)) {
				return "Import SoulSilver and " + region.game + " in Game Files.";
			}
			if (!soulSilverReady) {
				return "Import SoulSilver in Game Files.";
			}
			if (!hasRegion(region)) {
				return "Import " + region.game + " in Game Files.";
			}
			return "";
		}
	}

	Snapshot snapshot() throws IOException {
		return new Snapshot(store.snapshot());
	}

	byte[] followerPack() throws IOException {
		return store.followerPack();
	}

	byte[] regionROM(AccountProtocol.Region region) throws IOException {
		return store.regionROM(region.rom);
	}

	File regionFile(String sha1) throws IOException {
		return store.regionFile(sha1);
	}

	String importFile(ContentResolver resolver, Uri uri) throws IOException {
		return store.importStream(resolver.openInputStream(uri));
	}
}
