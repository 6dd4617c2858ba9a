package gg.almerel.android;

import android.media.AudioTrack;

import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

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
        return file;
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
    @Config(shadows = {BehindGameFileCheck.class, BehindGameFileCheck.AudioOutput.class})
    @Category(BehindGameFileCheck.class)
    public abstract static class InGame {}

    /**
     * The device's audio output: Robolectric's AudioTrack takes no 16-bit samples (its write
     * answers 0, which the game's sink reads as a lost output), so here every sample is taken.
     */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            return size;
        }
    }
}
