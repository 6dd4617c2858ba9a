/*
 * Computes where the on-screen gamepad controls sit for a given surface size in points, and maps
 * touch points to key bitmasks. The constructor builds the d-pad square, the button frames with
 * their enlarged hit rectangles and the four direction keys. In portrait it also places a badge
 * square in free space, using centeredBadge; in landscape the badge is empty. Every result is kept
 * in final fields. Callers then use capturesPad and padKeys for d-pad touches and buttonKey for
 * button touches, and the masks they return combine with OR.
 */
package gg.almerel.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Touch-control layout for portrait and landscape gameplay. */
final class KoloControlLayout {
    /**
     * Each mask is a separate bit, so combinations OR together; the chord button, for example,
     * reports A | B = 3.
     */
    static final int RIGHT = 0x10;
    static final int LEFT = 0x20;
    static final int UP = 0x40;
    static final int DOWN = 0x80;
    static final int A = 1;
    static final int B = 2;
    static final int SELECT = 4;
    static final int START = 8;
    static final int R = 0x100;
    static final int L = 0x200;

    /**
     * Immutable rectangle whose y grows downward, so bottom() is y + h.
     */
    static final class Rect {
        final double x, y, w, h;
        Rect(double x, double y, double w, double h) { this.x = x; this.y = y; this.w = w; this.h = h; }
        double right() { return x + w; }
        double bottom() { return y + h; }
        double cx() { return x + w / 2; }
        double cy() { return y + h / 2; }
        /**
         * A negative m grows the rectangle, as in inset(-3.0). An m larger than half the width
         * gives a negative width.
         */
        Rect inset(double m) { return new Rect(x + m, y + m, w - 2 * m, h - 2 * m); }
        boolean contains(double px, double py) { return px >= x && px <= right() && py >= y && py <= bottom(); }
        boolean contains(Rect child) {
            return child.x >= x - 1e-7 && child.y >= y - 1e-7 && child.right() <= right() + 1e-7 && child.bottom() <= bottom() + 1e-7;
        }
        boolean intersects(Rect other) { return x < other.right() && right() > other.x && y < other.bottom() && bottom() > other.y; }
        /**
         * Scales the point into the unit circle of the ellipse inscribed in this rectangle. For
         * example, (right(), cy()) gives nx = 1, ny = 0 and counts as inside. A zero-size
         * rectangle returns false before dividing by zero.
         */
        boolean ellipse(double px, double py) {
            if (w <= 0 || h <= 0) return false;
            double nx = (px - cx()) / (w / 2);
            double ny = (py - cy()) / (h / 2);
            return nx * nx + ny * ny <= 1;
        }
    }

    static final class Direction {
        final int key;
        final String label;
        final Rect frame;
        Direction(int key, String label, Rect frame) { this.key = key; this.label = label; this.frame = frame; }
    }

    /**
     * frame is the visible rectangle. hit is frame grown by expansion on each side, kept at least
     * 44 by 44, and centered on frame. For example, a 30 by 30 frame with the default expansion of
     * 5 gives 40, which is raised to 44.
     */
    static final class Button {
        final int key;
        final String label;
        final Rect frame;
        final Rect hit;
        final boolean round;
        final boolean circular;
        final List<Rect> exclusions;
        /**
         * Touches with y above this value are rejected; NEGATIVE_INFINITY turns the check off.
         */
        final double minimumY;

        /**
         * Defaults: 5 points of expansion, a rectangular hit, no exclusions and no minimum y.
         */
        Button(int key, String label, Rect frame, boolean round) {
            this(key, label, frame, round, 5, false, Collections.<Rect>emptyList(), Double.NEGATIVE_INFINITY);
        }

        Button(int key, String label, Rect frame, boolean round, double expansion,
               boolean circular, List<Rect> exclusions, double minimumY) {
            this.key = key; this.label = label; this.frame = frame; this.round = round;
            this.circular = circular; this.exclusions = exclusions; this.minimumY = minimumY;
            double hitWidth = Math.max(44, frame.w + 2 * expansion);
            double hitHeight = Math.max(44, frame.h + 2 * expansion);
            hit = new Rect(frame.cx() - hitWidth / 2, frame.cy() - hitHeight / 2, hitWidth, hitHeight);
        }

        /**
         * Checks in order: the hit rectangle, minimumY, the inscribed ellipse when circular, then
         * rejection if the point lies inside the ellipse of any exclusion rectangle.
         */
        boolean contains(double px, double py) {
            if (!hit.contains(px, py) || py < minimumY) return false;
            if (circular && !hit.ellipse(px, py)) return false;
            for (Rect exclusion : exclusions) if (exclusion.ellipse(px, py)) return false;
            return true;
        }
    }

    final Rect bounds;
    final Rect pad;
    final Rect badge;
    final List<Button> buttons;
    final List<Direction> directions;
    final boolean landscape;

    /**
     * Negative sizes clamp to zero. leadingInset and trailingInset are read only in landscape.
     */
    KoloControlLayout(double width, double height, boolean landscape, double leadingInset, double trailingInset) {
        width = Math.max(0, width);
        height = Math.max(0, height);
        this.landscape = landscape;
        bounds = new Rect(0, 0, width, height);
        List<Button> buttonList = new ArrayList<>();
        Rect leftShoulderHit;
        Rect rightShoulderHit;
        Rect bHit;
        Rect aHit;
        Rect chordHit;
        Rect selectHit;
        Rect startHit;
        if (landscape) {
            double leftControlsInset = Math.max(10, leadingInset);
            double rightControlsInset = Math.max(10, trailingInset);
            // The pad side is the smallest of 180, 24% of the width and 43% of the height; for
            // 800x400 that is min(180, 192, 172) = 172. The pad bottom sits 13 above the bottom
            // edge.
            double area = min(180.0, width * 0.24, height * 0.43);
            pad = new Rect(leftControlsInset + 3, height - 10 - 3 - area, area, area);

            // For 800x400, 800 * 0.108 = 86.4, so aSize = min(84, 86.4, 88) = 84.
            double aSize = min(84.0, Math.max(56.0, width * 0.108), height * 0.22);
            double aRight = width - rightControlsInset - aSize / 2;
            double chordHeight = Math.max(34.0, 0.76 * aSize);
            double chordRight = aRight - 0.6 * aSize;
            double chordBottom = height - 10 - 0.82 * aSize;
            // chordBottom is used as the top of the chord rectangle. A's center sits 0.26 aSize
            // above it and B's center 0.32 aSize below it.
            double aCenterY = chordBottom - 0.26 * aSize;
            double bCenterY = chordBottom + 0.32 * aSize;
            double diagonal = bCenterY - aCenterY;
            // Puts B's center so that the distance between the A and B centers is aSize + 2,
            // leaving a 2-point gap between the circles. The vertical offset is 0.58 aSize, which
            // is below aSize + 2, so the root stays real. With aSize 84: sqrt(86² − 48.72²) ≈
            // 70.9.
            double bCenterX = aRight - Math.sqrt(sq(aSize + 2) - sq(diagonal));
            aHit = new Rect(aRight - aSize / 2, aCenterY - aSize / 2, aSize, aSize);
            bHit = new Rect(bCenterX - aSize / 2, bCenterY - aSize / 2, aSize, aSize);

            double shoulderWidth = Math.min(120.0, Math.max(80.0, width * 0.15));
            double shoulderHeight = Math.min(42.0, Math.max(34.0, height * 0.10));
            leftShoulderHit = new Rect(leftControlsInset + 5, 10 + 5, shoulderWidth, shoulderHeight);
            rightShoulderHit = new Rect(width - rightControlsInset - 5 - shoulderWidth, 10 + 5, shoulderWidth, shoulderHeight);

            double menuWidth = Math.min(84.0, Math.max(62.0, 0.105 * width));
            double menuHeight = Math.min(36.0, Math.max(28.0, 0.080 * height));
            // The menu sits centered in a box at least 44 tall whose bottom is 10 above the edge.
            // For menuHeight 32, menuY is height − 48.
            double menuRectHeight = Math.max(44.0, menuHeight + 10.0);
            double menuBottom = height - 10 - menuRectHeight / 2;
            double menuY = menuBottom - menuHeight / 2;
            // Select and Start are mirrored about the horizontal center with a 16-point gap
            // between them.
            selectHit = new Rect(width / 2 - menuWidth - 8, menuY, menuWidth, menuHeight);
            startHit = new Rect(width / 2 + 8, menuY, menuWidth, menuHeight);

            chordHit = new Rect(chordRight, chordBottom, aSize, chordHeight);
            buttonList.add(new Button(L, "L", leftShoulderHit, false));
            buttonList.add(new Button(R, "R", rightShoulderHit, false));
            // A and B use zero expansion and elliptical hits, so the hit equals the frame whenever
            // aSize is at least 44.
            buttonList.add(new Button(B, "B", bHit, true, 0, true, Collections.<Rect>emptyList(), Double.NEGATIVE_INFINITY));
            buttonList.add(new Button(A, "A", aHit, true, 0, true, Collections.<Rect>emptyList(), Double.NEGATIVE_INFINITY));
            // The chord hit is rectangular and grown by 6% of aSize. It rejects points inside the
            // A or B ellipse and points above the midpoint of their centers, so it only catches
            // touches below and between the two circles.
            buttonList.add(new Button(A | B, "A+B", chordHit, true, aSize * 0.06, false, Arrays.asList(aHit, bHit), (aCenterY + bCenterY) / 2));
            buttonList.add(new Button(SELECT, "Select", selectHit, false));
            buttonList.add(new Button(START, "Start", startHit, false));
            // Landscape places no badge, so the badge is a zero-size rectangle.
            badge = new Rect(0, 0, 0, 0);
        } else {
            double padInset = 8.0;
            double controlSpacing = 4.0;
            // Height left for the pad after fixed reserves totalling 106, clamped at zero.
            double availableGizmoHeight = Math.max(0.0, height - 15 - 83 - 8);
            double area = Math.max(0.0, min(198.0, width * 0.374, availableGizmoHeight));
            // The pad center is at least 68 from the left edge. Each direction key sits at least
            // 44 from the center, and its half-size is between 22 and 28.
            double padX = Math.max(68.0, padInset + area / 2);
            double directionOffset = Math.max(44.0, area / 3);
            double halfHit = Math.max(44.0, Math.min(56.0, area * 0.30)) / 2;
            // The larger of the pad radius plus 3 and the outer edge of a direction key.
            double horizontalExtent = Math.max(area / 2 + 3, halfHit + directionOffset);
            double verticalExtent = horizontalExtent;
            double shoulderWidth = Math.min(130.0, Math.max(76.0, 0.270 * width));
            double shoulderHeight = Math.min(40.0, Math.max(32.0, height * 0.120));
            // The outer max(0) keeps the size non-negative when (height − 112) is negative.
            double actionSize = Math.max(0.0, min(76.0, Math.max(44.0, 0.145 * width), (height - 112) * 0.5));
            // A's center x, leaving (actionSize + 10) / 2 plus padInset to the right edge.
            double actionRight = width - padInset - (actionSize + 10) / 2;
            double menuWidth = Math.min(76.0, Math.max(50.0, width * 0.160));
            double menuHeight = Math.min(36.0, Math.max(30.0, height * 0.100));
            double menuY = height - 25 - menuHeight / 2;
            selectHit = new Rect(width / 2 - menuWidth - 8, menuY, menuWidth, menuHeight);
            startHit = new Rect(width / 2 + 8, menuY, menuWidth, menuHeight);
            List<Button> menu = Arrays.asList(
                new Button(SELECT, "Select", selectHit, false),
                new Button(START, "Start", startHit, false));

            // Initial positions: the pad's outer extent sits 10 above the bottom, and actionBottom
            // is B's center y.
            double padY = height - verticalExtent - 10.0;
            double actionRectHeight = actionSize + 10.0;
            double actionBottom = height - 10 - actionRectHeight / 2;
            // Raise the pad and action buttons until they clear the menu buttons.
            for (Button guide : menu) {
                Rect region = guide.hit;
                // Finds the point of the menu rectangle's x-range nearest the pad center. If that
                // point is closer than the pad radius plus 3 plus spacing, the pad is lifted so
                // that the circle clears the menu top. When padX lies inside the range, horizontal
                // is 0 and padY ≤ region.y − pushed.
                double nearestX = Math.min(Math.max(padX, region.x), region.right());
                double horizontal = Math.abs(nearestX - padX);
                double pushed = area / 2 + 3.0 + controlSpacing;
                if (horizontal < pushed) padY = Math.min(padY, region.y - Math.sqrt(pushed * pushed - horizontal * horizontal));
                // For each direction key whose square overlaps the menu in x, the key bottom is
                // lifted to controlSpacing above it. The down arm (arm[1] = 1) needs the most
                // lift. The arm order matches directions().
                double[][] arms = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
                for (double[] arm : arms) {
                    double x = padX + arm[0] * directionOffset;
                    if (x + halfHit > region.x && x - halfHit < region.right())
                        padY = Math.min(padY, region.y - controlSpacing - arm[1] * directionOffset - halfHit);
                }
                // Each entry holds a center x and a y offset from actionBottom: B at offset 0 and
                // A at −0.74 actionSize. actionRectHeight / 2 serves as both the half-width for
                // the overlap test and the half-height for clearance.
                double[][] circles = {
                    {actionRight - actionSize - 14, 0},
                    {actionRight, -actionSize * 0.74},
                };
                for (double[] circle : circles) {
                    if (circle[0] + actionRectHeight / 2 > region.x
                        && circle[0] - actionRectHeight / 2 < region.right())
                        actionBottom = Math.min(actionBottom, region.y - controlSpacing - circle[1] - actionRectHeight / 2);
                }
            }
            pad = new Rect(padX - area / 2, padY - area / 2, area, area);
            leftShoulderHit = new Rect(padInset, 8, shoulderWidth, shoulderHeight);
            rightShoulderHit = new Rect(width - padInset - shoulderWidth, 8, shoulderWidth, shoulderHeight);
            // B's center lies actionSize + 14 left of A's, and A's center lies 0.74 actionSize
            // above B's.
            bHit = new Rect(actionRight - actionSize - 14 - actionSize / 2, actionBottom - actionSize / 2, actionSize, actionSize);
            aHit = new Rect(actionRight - actionSize / 2, actionBottom - 0.74 * actionSize - actionSize / 2, actionSize, actionSize);

            buttonList.add(new Button(L, "L", leftShoulderHit, false));
            buttonList.add(new Button(R, "R", rightShoulderHit, false));
            // Portrait A and B keep the defaults: rectangular hits grown by 5 and at least 44
            // wide.
            buttonList.add(new Button(B, "B", bHit, true));
            buttonList.add(new Button(A, "A", aHit, true));
            // The menu goes last, so indexes 0 and 1 stay L and R, which the badge call below
            // depends on.
            buttonList.addAll(menu);

            // Obstacles are every button hit, every direction key and the pad grown by 3.
            List<Rect> obstacles = new ArrayList<>();
            for (Button button : buttonList) obstacles.add(button.hit);
            for (Direction key : directions(pad)) obstacles.add(key.frame);
            obstacles.add(pad.inset(-3.0));
            // The badge's preferred center lies midway between the lower shoulder bottom and the
            // higher menu top.
            badge = centeredBadge(bounds, Math.max(buttonList.get(0).hit.bottom(), buttonList.get(1).hit.bottom()), Math.min(menu.get(0).hit.y, menu.get(1).hit.y), obstacles);
        }
        // directions is rebuilt from the final pad.
        buttons = Collections.unmodifiableList(buttonList);
        directions = Collections.unmodifiableList(directions(pad));
    }

    boolean capturesPad(double x, double y) {
        // The same 3-point margin around the pad circle that the portrait layout reserves.
        return Math.hypot(x - pad.cx(), y - pad.cy()) <= pad.w / 2 + 3;
    }

    /**
     * Returns 0 inside a dead zone of radius 14 to 22 (12.5% of pad width) and beyond 0.72 of the
     * pad width.
     */
    int padKeys(double x, double y) {
        double dx = x - pad.cx(), dy = y - pad.cy();
        double d = Math.hypot(dx, dy);
        double inner = Math.min(22.0, Math.max(14.0, pad.w * 0.125));
        if (d <= inner || d > pad.w * 0.72) return 0;
        // Adding π/8 centers each 45° sector on a direction. Because y grows downward, a positive
        // angle points down. Example: dx 0, dy 50 gives π/2 + π/8 = 5π/8, and 5π/8 ÷ π/4 = 2.5, so
        // index 2 is DOWN.
        double angle = Math.atan2(dy, dx) + Math.PI / 8;
        angle = (angle + 2 * Math.PI) % (2 * Math.PI);
        int index = (int)(angle / (Math.PI / 4));
        return new int[]{RIGHT, RIGHT | DOWN, DOWN, LEFT | DOWN, LEFT, LEFT | UP, UP, UP | RIGHT}[index];
    }

    /**
     * Uses the same offset and size formulas as the portrait constructor's directionOffset and
     * halfHit, so the clearance loop matches these keys. The order is up, left, down, right.
     */
    private static List<Direction> directions(Rect pad) {
        double offset = Math.max(44.0, pad.w / 3);
        double size = Math.max(44.0, Math.min(56.0, pad.w * 0.30));
        List<Direction> keys = new ArrayList<>();
        int[] masks = {UP, LEFT, DOWN, RIGHT};
        String[] labels = {"Up", "Left", "Down", "Right"};
        double[][] directions = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        for (int index = 0; index < 4; index++) {
            double x = pad.cx() + directions[index][0] * offset - size / 2;
            double y = pad.cy() + directions[index][1] * offset - size / 2;
            keys.add(new Direction(masks[index], labels[index], new Rect(x, y, size, size)));
        }
        return keys;
    }

    /**
     * Tries horizontally centered squares from the preferred size down to 48 in steps of 4, first
     * with a keepout of 4 and then 1. For each size, tops blocked by an obstacle that overlaps in
     * x are removed, and the top nearest the centered position is taken. top only affects the
     * preferred center; the upper limit is the keepout.
     */
    private static Rect centeredBadge(Rect bounds, double top, double bottom, List<Rect> obstacles) {
        // 26% of the width, rounded down to a multiple of 4, then clamped to 80..112. For width
        // 390: floor(25.35) × 4 = 100.
        double preferred = Math.min(112.0, Math.max(80.0, Math.floor(bounds.w * 0.26 / 4) * 4.0));
        double preferredCenter = (top + bottom) / 2;
        for (double keepout : new double[]{4.0, 1.0}) {
            for (double size = preferred; size >= 48; size -= 4) {
                double left = bounds.cx() - size / 2;
                double minimumTop = keepout;
                double maximumTop = Math.min(bounds.bottom() - keepout, bottom - keepout) - size;
                if (minimumTop > maximumTop) continue;

                // Free vertical ranges for the badge top, narrowed by each overlapping obstacle.
                List<double[]> allowed = new ArrayList<>();
                allowed.add(new double[]{minimumTop, maximumTop});
                for (Rect blocker : obstacles) {
                    Rect padded = blocker.inset(-keepout);
                    boolean xOverlap = left < padded.right() && left + size > padded.x;
                    if (!xOverlap) continue;
                    // Any top inside (padded.y − size, padded.bottom()) would overlap. Example:
                    // allowed [4, 300], size 100, blocker 100..150 gives blocked (0, 150), leaving
                    // [150, 300].
                    double blockedY = padded.y - size;
                    double blockedEnd = padded.bottom();
                    List<double[]> next = new ArrayList<>();
                    for (double[] interval : allowed) {
                        if (blockedEnd <= interval[0] || blockedY >= interval[1]) {
                            next.add(interval);
                            continue;
                        }
                        if (blockedY >= interval[0]) next.add(new double[]{interval[0], Math.min(interval[1], blockedY)});
                        if (blockedEnd <= interval[1]) next.add(new double[]{Math.max(interval[0], blockedEnd), interval[1]});
                    }
                    allowed = next;
                    if (allowed.isEmpty()) break;
                }
                if (allowed.isEmpty()) continue;
                double desiredTop = preferredCenter - size / 2;
                double bestTop = 0;
                double bestDistance = Double.POSITIVE_INFINITY;
                for (double[] interval : allowed) {
                    // Clamps the desired top into each interval. On a tie, the earlier interval is
                    // kept.
                    double candidate = Math.min(Math.max(desiredTop, interval[0]), interval[1]);
                    double distance = Math.abs(candidate - desiredTop);
                    if (distance < bestDistance) { bestTop = candidate; bestDistance = distance; }
                }
                if (Double.isFinite(bestDistance)) return new Rect(left, bestTop, size, size);
            }
        }
        // When no size fits, returns a zero-size rectangle at the horizontal center and the
        // preferred center y.
        return new Rect(bounds.cx(), preferredCenter, 0, 0);
    }

    /**
     * Among the buttons whose hit contains the point, returns the key of the one whose frame
     * center is closest. This resolves overlapping enlarged hits; ties keep the earlier button,
     * and 0 means none.
     */
    int buttonKey(double x, double y) {
        int result = 0;
        double closestDistance = Double.POSITIVE_INFINITY;
        for (Button button : buttons) {
            if (!button.contains(x, y)) continue;
            double distance = Math.hypot(button.frame.cx() - x, button.frame.cy() - y);
            if (distance < closestDistance) {
                result = button.key;
                closestDistance = distance;
            }
        }
        return result;
    }

    /**
     * Matches the exact key only; the chord is found with A | B, and only in landscape.
     */
    Button button(int key) {
        for (Button button : buttons) if (button.key == key) return button;
        return null;
    }

    private static double min(double a, double b, double c) { return Math.min(a, Math.min(b, c)); }
    private static double sq(double value) { return value * value; }
}
