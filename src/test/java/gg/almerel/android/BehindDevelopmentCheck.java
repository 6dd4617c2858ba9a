package gg.almerel.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.util.Arrays;

/**
 * Test-only: begins the development host's tests behind DevelopmentGameStore's SHA-1 check
 * (README). Only the check is shadowed: the two made game files below are taken as the profiles
 * they stand for, and every other file goes through the real check.
 */
@Implements(DevelopmentGameStore.class)
public class BehindDevelopmentCheck {
    static final byte[] FIRST = made(1), SECOND = made(2);

    private static byte[] made(int seed) {
        byte[] rom = new byte[4096];
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i * 31 + seed * 17);
        return rom;
    }

    @Implementation protected static int profile(byte[] rom) throws IOException {
        if (Arrays.equals(rom, FIRST)) return 1;
        if (Arrays.equals(rom, SECOND)) return 3;
        return reflector(Store.class).profile(rom);
    }

    @ForType(DevelopmentGameStore.class)
    interface Store {
        @Static @Direct int profile(byte[] rom) throws IOException;
    }
}
