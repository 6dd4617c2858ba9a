package gg.almerel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the ARGB frame handoff between the Native callback and UI renderer.
 */
final class ProfileFrameQueue {
    static final int WIDTH = 240;
    static final int HEIGHT = 160;
    /**
     * 240 * 160 = 38400 pixels.
     */
    static final int PIXELS = WIDTH * HEIGHT;
    static final int MAX_WIDTH = 624;
    static final int MAX_HEIGHT = 416;
    /**
     * 624 * 416 = 259584. latest is sized for this, so every valid shape fits without
     * reallocation.
     */
    static final int MAX_PIXELS = MAX_WIDTH * MAX_HEIGHT;

    static final class Stamp {
        final long generation;
        final long revision;
        final long owner;
        final long pictureToken;
        final List<ChatProtocol.Anchor> chatAnchors;
        final int width;
        final int height;
        final int left;
        final int top;

        Stamp(long generation, long revision, long owner, long pictureToken) {
            this(generation, revision, owner, pictureToken, Collections.emptyList());
        }

        Stamp(long generation, long revision, long owner, long pictureToken,
              List<ChatProtocol.Anchor> chatAnchors) {
            // Defaults to the full 240x160 frame with no viewport offset.
            this(generation, revision, owner, pictureToken, chatAnchors, WIDTH, HEIGHT, 0, 0);
        }

        Stamp(long generation, long revision, long owner, long pictureToken,
              List<ChatProtocol.Anchor> chatAnchors, int width, int height, int left, int top) {
            this.generation = generation;
            this.revision = revision;
            this.owner = owner;
            this.pictureToken = pictureToken;
            this.chatAnchors = chatAnchors;
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
        }
    }

    private final int[] latest = new int[MAX_PIXELS];
    private long generation;
    private long revision;
    private long binding;
    private boolean closed;
    private boolean hasFrame;
    private boolean bound;
    private boolean notification;
    // Stamp facts are copied in the same critical section as its pixels.
    private long owner;
    private long pictureToken;
    private List<ChatProtocol.Anchor> chatAnchors = Collections.emptyList();
    private int width = WIDTH;
    private int height = HEIGHT;
    private int left;
    private int top;

    /**
     * Increments and returns a nonzero binding, or 0 once closed.
     */
    synchronized long bind() {
        // binding starts at 0, so the first bind returns 1. Each bind invalidates tokens handed
        // out by earlier binds.
        if (closed) return 0;
        ++binding;
        bound = true;
        notification = false;
        return binding;
    }

    /**
     * Invalidates every frame copied under the supplied retired binding.
     */
    synchronized void unbind(long expected) {
        // A stale or repeated unbind is ignored. The bump makes copies taken under the old binding
        // fail owns and current.
        if (bound && binding == expected) {
            bound = false;
            ++binding;
            notification = false;
        }
    }

    /**
     * Selects a generation and invalidates older frame revisions.
     */
    synchronized boolean selected(long next) {
        // Zero and negative generations are never selected.
        if (closed || next <= 0) return false;
        if (generation != next) {
            generation = next;
            // The revision bump and the cleared hasFrame keep the old generation's frame from
            // being copied.
            ++revision;
            hasFrame = false;
            notification = false;
        }
        return true;
    }

    /**
     * Publishes one complete ARGB frame for the supplied generation.
     */
    synchronized boolean offer(long expectedGeneration, int[] pixels) {
        return offer(expectedGeneration, pixels, 0, 0);
    }

    /**
     * Publishes one complete frame together with its owner identity.
     */
    synchronized boolean offer(long expectedGeneration, int[] pixels,
            long activeOwner, long activePictureToken) {
        return offer(expectedGeneration, pixels, activeOwner, activePictureToken,
                Collections.emptyList());
    }

    /** Publishes one complete 240x160 frame with its chat anchors. */
    synchronized boolean offer(long expectedGeneration, int[] pixels, long activeOwner,
            long activePictureToken, List<ChatProtocol.Anchor> anchors) {
        // Complete frames must be exactly 240x160.
        if (pixels.length != PIXELS) throw new IllegalArgumentException("Invalid frame size.");
        return offer(expectedGeneration, pixels, WIDTH, HEIGHT, 0, 0, activeOwner,
                activePictureToken, anchors);
    }

    /**
     * Publishes a frame of the given shape together with its viewport offset.
     */
    synchronized boolean offer(long expectedGeneration, int[] pixels, int frameWidth,
            int frameHeight, int viewLeft, int viewTop, long activeOwner,
            long activePictureToken, List<ChatProtocol.Anchor> anchors) {
        // Shape checks throw even after close. pixels may be longer than needed; only the first
        // frameWidth * frameHeight values are copied.
        if (!validShape(frameWidth, frameHeight, viewLeft, viewTop)
                || pixels.length < frameWidth * frameHeight) {
            throw new IllegalArgumentException("Invalid frame size.");
        }
        if (closed || expectedGeneration != generation || generation <= 0) return false;
        chatAnchors = Collections.unmodifiableList(new ArrayList<>(anchors));
        System.arraycopy(pixels, 0, latest, 0, frameWidth * frameHeight);
        width = frameWidth;
        height = frameHeight;
        left = viewLeft;
        top = viewTop;
        owner = activeOwner;
        pictureToken = activePictureToken;
        // Every accepted frame gets a new revision, so copyLatest sees it even when the pixels are
        // unchanged.
        ++revision;
        hasFrame = true;
        // At most one wakeup is pending per binding; copyLatest clears it.
        if (bound && !notification) {
            notification = true;
            // Only the frame that arms the wakeup returns true. Later frames are picked up by that
            // same wakeup.
            return true;
        }
        return false;
    }

    /** Checks the frame size and that the 240x160 viewport fits inside it. */
    static boolean validShape(int frameWidth, int frameHeight, int viewLeft, int viewTop) {
        // For example, a 624x416 frame accepts left up to 384 and top up to 256.
        return frameWidth >= WIDTH && frameWidth <= MAX_WIDTH
                && frameHeight >= HEIGHT && frameHeight <= MAX_HEIGHT
                && viewLeft >= 0 && viewTop >= 0
                && viewLeft + WIDTH <= frameWidth && viewTop + HEIGHT <= frameHeight;
    }

    /**
     * Copies the newest frame when it differs from the rendered revision.
     */
    synchronized Stamp copyLatest(long expectedBinding, long rendered, int[] target) {
        if (closed || !bound || expectedBinding != binding) return null;
        // This is cleared before the revision check, so even a call that copies nothing re-arms
        // the next wakeup.
        notification = false;
        if (!hasFrame || revision == rendered) return null;
        // target must hold the stored shape, which can be up to MAX_PIXELS.
        if (target.length < width * height) {
            throw new IllegalArgumentException("Invalid frame size.");
        }
        System.arraycopy(latest, 0, target, 0, width * height);
        return new Stamp(generation, revision, owner, pictureToken, chatAnchors,
                width, height, left, top);
    }

    /**
     * Validates that a copied frame is still attached to the live binding and generation.
     */
    synchronized boolean current(long expectedBinding, Stamp stamp) {
        // Revision is not compared, so a newer frame of the same generation leaves an earlier
        // stamp current.
        return !closed && bound && expectedBinding == binding && stamp != null
                && stamp.generation == generation && hasFrame;
    }

    synchronized boolean owns(long expectedBinding) {
        return !closed && bound && expectedBinding == binding;
    }

    /**
     * Closes the queue, increments the binding, and invalidates the retained frame.
     */
    synchronized void close() {
        closed = true;
        bound = false;
        hasFrame = false;
        notification = false;
        // The bump makes every outstanding binding fail, and bind returns 0 from now on.
        ++binding;
    }

}
