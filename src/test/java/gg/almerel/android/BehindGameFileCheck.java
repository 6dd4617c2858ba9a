package gg.almerel.android;

import static org.robolectric.util.reflector.Reflector.reflector;


import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tests of in-game jobs begin behind the game-file check (README): files made here never match
 * the fixed SHA-1 lists, so this test-only shadow of GameFileRequirements reports every file
 * present and hands over made ROM bytes. Everything else stays real.
 */
@Implements(GameFileRequirements.class)
public class BehindGameFileCheck {
    /** Made ROM bytes; the native stand-in accepts any non-empty ROM up to 32 MiB. */
    static final byte[] ROM = new byte[4096];
    static { for (int i = 0; i < ROM.length; i++) ROM[i] = (byte) (i * 31 + 7); }

    @Implementation protected GameFileRequirements.Snapshot snapshot() {
        Set<String> all = new HashSet<>(Set.of(RequiredGameFileStore.ROMS));
        for (AccountProtocol.Region region : AccountProtocol.Region.values()) all.add(region.rom);
        return new GameFileRequirements.Snapshot(new RequiredGameFileStore.State(true, all));
    }

    /** A copy, since callers zero the bytes they are given. */
    @Implementation protected byte[] regionROM(AccountProtocol.Region region) { return ROM.clone(); }

    @Implementation protected File regionFile(String sha1) throws IOException {
        File file = File.createTempFile("region-" + sha1, ".gba");
        file.deleteOnExit();
        Files.write(file.toPath(), ROM);
        FILES.put(file.getAbsolutePath(), sha1);
        return file;
    }

    /** The files regionFile wrote, with the listed SHA-1 each stands for. */
    private static final Map<String, String> FILES = new ConcurrentHashMap<>();

    /** The ferry's and the gifts' re-check of a region file: the made bytes stand for every region's. */
    @Implements(FerryDepartureProtocol.class)
    public static class FerryDestination {
        @Implementation protected static void destination(byte[] rom, AccountProtocol.Region region) throws IOException {
            AccountProtocol.require(Arrays.equals(rom, ROM));
        }
    }

    /** The Nuzlocke owner's SHA-1 of a region file: a file regionFile wrote hashes to its listed SHA-1. */
    @Implements(RequiredGameFileStore.class)
    public static class RegionFileHash {
        @Implementation protected static String hash(File file, String algorithm) throws IOException {
            String listed = FILES.get(file.getAbsolutePath());
            if (listed != null && algorithm.equals("SHA-1") && Arrays.equals(Files.readAllBytes(file.toPath()), ROM))
                return listed;
            return reflector(Store.class).hash(file, algorithm);
        }

        @ForType(RequiredGameFileStore.class)
        interface Store {
            @Static @Direct String hash(File file, String algorithm) throws IOException;
        }
    }

    /** As the store answers with no follower pack imported. */
    @Implementation protected byte[] followerPack() throws IOException {
        throw new IOException("No follower pack is imported.");
    }

    /**
     * The one configuration every in-game test class uses, by extending this class: one shadow
     * list means one Robolectric sandbox, and the native library can belong to one class loader
     * only. Native graphics let a test see the game's picture. Its category routes the class to
     * the pom's surefire execution "behind-check" (its own JVM) and out of the default one. A job
     * that re-checks the same file adds its shadow to this list, never a second list.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {BehindGameFileCheck.class, AudioTrackStandIn.class,
            BehindGameFileCheck.FerryDestination.class, BehindGameFileCheck.RegionFileHash.class})
    @Category(BehindGameFileCheck.class)
    public abstract static class InGame {}
}
