/*
 * Models an accent color as HSV hue, saturation and brightness and keeps its sRGB relative
 * luminance under a ceiling. next() draws random components inside the ranges valid() accepts, and
 * fallback() supplies a fixed tone. Both pass the result through limited(), which lowers only
 * brightness until luminance(), computed through rgb(), fits.
 */
package gg.almerel.android;

import java.util.Random;

/**
 * Palette state for the control overlay. Accent tones are kept at or below a fixed relative
 * luminance ceiling.
 */
final class KoloShellTone {
    final double hue;
    final double saturation;
    final double brightness;

    KoloShellTone(double hue, double saturation, double brightness) {
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
    }

    /**
     * Its luminance works out near 0.12, so limited() returns this tone unchanged.
     */
    static KoloShellTone fallback() {
        return new KoloShellTone(0.75, 0.63, 0.72).limited();
    }

    /**
     * Brightness only has to be above zero, because limited() may push it below the 0.62 minimum
     * that next() draws. The luminance bound sits a hair above the 0.14 that limited() enforces,
     * so any tone limited() returns passes.
     */
    boolean valid() {
        return Double.isFinite(hue)
                && Double.isFinite(saturation)
                && Double.isFinite(brightness)
                && hue >= 0
                && hue < 1
                && saturation >= 0.50
                && saturation <= 0.78
                && brightness > 0
                && brightness <= 0.83
                && luminance() <= 0.14000000000100002;
    }

    /**
     * Picks a hue at least 0.12 away (around the circle) from a valid previous tone, or a fresh
     * random hue otherwise, and keeps the result under the luminance ceiling.
     */
    static KoloShellTone next(KoloShellTone previous, Random random) {
        // A valid previous tone is shifted by 0.12 plus up to 0.76, then wrapped. For example,
        // previous 0.95 with a draw of 0.5 gives 1.45, which wraps to 0.45.
        double hue = previous == null || !previous.valid()
                ? random.nextDouble()
                : (previous.hue + 0.12 + random.nextDouble() * 0.76) % 1.0;
        return new KoloShellTone(
                hue,
                0.50 + random.nextDouble() * 0.28,
                0.62 + random.nextDouble() * 0.21
        ).limited();
    }

    /**
     * Standard HSV-to-RGB conversion. Hue 0.75 gives sector 4.5, which takes the fifth branch,
     * with second = chroma × 0.5. For the fallback tone this yields (0.4932, 0.2664, 0.72). Hue
     * must stay below 1 to keep sector under 6.
     */
    double[] rgb() {
        double sector = hue * 6.0;
        double chroma = brightness * saturation;
        double second = chroma * (1.0 - Math.abs(sector % 2.0 - 1.0));
        double min = brightness - chroma;
        double[] color;
        if (sector < 1.0) color = new double[] { chroma, second, 0.0 };
        else if (sector < 2.0) color = new double[] { second, chroma, 0.0 };
        else if (sector < 3.0) color = new double[] { 0.0, chroma, second };
        else if (sector < 4.0) color = new double[] { 0.0, second, chroma };
        else if (sector < 5.0) color = new double[] { second, 0.0, chroma };
        else color = new double[] { chroma, 0.0, second };
        for (int index = 0; index < 3; index++) color[index] += min;
        return color;
    }

    double luminance() {
        double[] channels = rgb();
        for (int index = 0; index < 3; index++) {
            channels[index] = channels[index] <= 0.04045
                    ? channels[index] / 12.92
                    : Math.pow((channels[index] + 0.055) / 1.055, 2.4);
        }
        return channels[0] * 0.2126 + channels[1] * 0.7152 + channels[2] * 0.0722;
    }

    /**
     * Every channel scales linearly with brightness, so luminance rises with brightness and
     * bisection works. low starts at 0, which has luminance 0, and so always satisfies the
     * ceiling. After 32 halvings the result is below the ceiling by at most brightness/2^32 of
     * brightness.
     */
    private KoloShellTone limited() {
        if (luminance() <= 0.14) return this;
        double low = 0;
        double high = brightness;
        for (int index = 0; index < 32; index++) {
            double middle = (low + high) / 2.0;
            if (new KoloShellTone(hue, saturation, middle).luminance() <= 0.14) low = middle;
            else high = middle;
        }
        return new KoloShellTone(hue, saturation, low);
    }
}
