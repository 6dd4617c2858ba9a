/*
 * Draws the newest frame from a ProfileFrameQueue onto a black view and lays local chat bubbles
 * over it at anchor points carried by that frame. attach sets the queue, binding token and
 * Presented callback, and detach clears them. request schedules a redraw only while the same queue
 * and binding are still in place. Each onDraw copies any newer frame into the shared pixel array
 * and uploads it into a bitmap from nextBitmap. It then draws the bitmap at the stage position (or
 * fitted to 240x160), draws chat, and reports the frame to the callback.
 */
package gg.almerel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ProfileFrameView extends View {
    /**
     * Called after each completed draw with the frame that was just drawn.
     */
    interface Presented { void presented(ProfileFrameQueue.Stamp frame); }
    /**
     * Scratch buffer that copyLatest fills on every draw before the pixels are uploaded to a
     * bitmap.
     */
    private final int[] pixels = new int[ProfileFrameQueue.MAX_PIXELS];
    private final Paint paint = new Paint();
    private ProfileFrameQueue queue;
    private long binding;
    private ProfileFrameQueue.Stamp frame;
    private Bitmap bitmap;
    private Presented presented;
    /**
     * Slots handed out in turn by nextBitmap through poolNext.
     */
    private final Bitmap[] pool = new Bitmap[3];
    private int poolNext;
    private final RectF target = new RectF();
    /**
     * Stage placement set by stage; a scale that is not above zero makes onDraw use the fitted
     * layout instead.
     */
    private float coreX, coreY, coreScale;
    private List<ChatProtocol.Message> chat = Collections.emptyList();
    private String playerID = "";
    private boolean chatVisible;
    ProfileFrameView(Context context) {
        // With bitmap filtering off, scaled-up pixels keep hard edges.
        super(context); paint.setFilterBitmap(false); setBackgroundColor(Color.BLACK);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Keeps the caller's list reference as given and redraws.
     */
    void chat(String thisPlayerID, List<ChatProtocol.Message> messages, boolean visible) {
        playerID = thisPlayerID; chat = messages; chatVisible = visible; invalidate();
    }
    /**
     * Exact float comparison; the view only redraws when one of the three values actually changes.
     */
    void stage(float x, float y, float scale) {
        if (coreX != x || coreY != y || coreScale != scale) { coreX = x; coreY = y; coreScale = scale; invalidate(); }
    }
    /**
     * Returns the current slot's bitmap if it has the requested size. Otherwise it clears every
     * slot and creates a new ARGB_8888 bitmap in the current slot. Either way the cursor then
     * advances, wrapping from slot 2 to 0.
     */
    private Bitmap nextBitmap(int width, int height) {
        Bitmap found = pool[poolNext];
        if (found == null || found.getWidth() != width || found.getHeight() != height) {
            Arrays.fill(pool, null);
            found = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pool[poolNext] = found;
        }
        poolNext = (poolNext + 1) % pool.length;
        return found;
    }
    void attach(ProfileFrameQueue queue, long binding, Presented presented) {
        // Clearing frame makes the next draw ask for any revision above 0, so the new binding's
        // latest frame is copied.
        this.queue = queue; this.binding = binding; this.presented = presented; frame = null; bitmap = null;
        Arrays.fill(pool, null);
        invalidate();
    }
    /**
     * After this, onDraw paints black and stops.
     */
    void detach() { queue = null; binding = 0L; presented = null; frame = null; bitmap = null; Arrays.fill(pool, null); invalidate(); }
    /**
     * The identity checks drop wake-ups meant for an earlier queue or binding;
     * postInvalidateOnAnimation may be called from any thread.
     */
    void request(ProfileFrameQueue from, long expected) {
        if (queue == from && binding == expected && from.owns(expected)) postInvalidateOnAnimation();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        ProfileFrameQueue source = queue;
        if (source == null) return;
        // Asks only for frames newer than the revision already drawn, or for any frame when none
        // has been drawn.
        long after = frame == null ? 0L : frame.revision;
        ProfileFrameQueue.Stamp copied = source.copyLatest(binding, after, pixels);
        // A null result means nothing newer, so the held bitmap and frame are drawn again.
        if (copied != null) {
            bitmap = nextBitmap(copied.width, copied.height);
            bitmap.setPixels(pixels, 0, copied.width, 0, 0, copied.width, copied.height);
            frame = copied;
        }
        // A stale frame is not drawn and is not reported to the callback.
        if (bitmap == null || !source.current(binding, frame)) return;
        float scale = coreScale, left = coreX, top = coreY;
        // The negated test also catches a NaN scale.
        if (!(scale > 0f)) {
            // Fit the 240x160 logical screen, centred.
            scale = Math.min(getWidth() / 240f, getHeight() / 160f);
            // Example: a 1080x900 view gives scale min(4.5, 5.625) = 4.5, left 0 and top (900 -
            // 720) / 2 = 90.
            left = (getWidth() - 240f * scale) / 2f;
            top = (getHeight() - 160f * scale) / 2f;
        }
        // The bitmap reaches frame.left and frame.top pixels past the logical screen origin, so it
        // is shifted by them; with frame.left 8 and scale 4.5 it starts 36 px left of left.
        target.set(left - frame.left * scale, top - frame.top * scale,
                   left + (frame.width - frame.left) * scale, top + (frame.height - frame.top) * scale);
        canvas.drawBitmap(bitmap, null, target, paint);
        drawChat(canvas, scale, left, top);
        Presented drawn = presented;
        if (drawn != null) drawn.presented(frame);
    }
    /**
     * Walks from the end of the list and draws at most 8 bubbles, one per player, for LOCAL
     * messages under 6 seconds old that have a matching anchor in the frame.
     */
    private void drawChat(Canvas canvas, float scale, float left, float top) {
        if (!chatVisible || frame == null || chat.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        Set<String> seen = new HashSet<>();
        int drawn = 0;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().density;
        text.setTextSize(12f * density); text.setColor(Color.WHITE);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG); background.setColor(0xED18252D);
        for (int i = chat.size() - 1; i >= 0 && drawn < 8; i--) {
            ChatProtocol.Message message = chat.get(i);
            if (message.channel != ChatProtocol.Channel.LOCAL || now < message.receivedAt || now - message.receivedAt >= 6_000L || seen.contains(message.player)) continue;
            ChatProtocol.Anchor anchor = null;
            for (ChatProtocol.Anchor candidate : frame.chatAnchors) {
                // An anchor without a player stands for this player.
                String candidatePlayer = candidate.player == null ? playerID : candidate.player;
                if (candidatePlayer.equals(message.player) && candidate.group == message.group && candidate.map == message.map) {
                    anchor = candidate;
                    break;
                }
            }
            if (anchor == null) continue;
            // A player is counted before the size checks, so a message that fails them below still
            // uses that player's slot.
            seen.add(message.player); drawn++;
            // Example: at density 2 on a 300 px wide view, maxWidth = min(380, 268) = 268.
            float maxWidth = Math.min(190f * density, getWidth() - 16f * density);
            if (maxWidth <= 24f * density) continue;
            String remaining = message.text;
            List<String> lines = new ArrayList<>();
            float contentWidth = 0f;
            for (int line = 0; line < 3 && !remaining.isEmpty(); line++) {
                // The width given leaves 8 dp of padding on each side.
                int fit = text.breakText(remaining, true, maxWidth - 16f * density, null);
                // Never split a surrogate pair across lines.
                if (fit < remaining.length() && fit > 0 && Character.isHighSurrogate(remaining.charAt(fit - 1))) --fit;
                // Zero means not even one character fits, which ends the wrapping.
                if (fit <= 0) break;
                String part = remaining.substring(0, fit);
                remaining = remaining.substring(fit);
                // The text is cut after three lines, and the third line gets an ellipsis when text
                // remains.
                if (line == 2 && !remaining.isEmpty()) part += "\u2026";
                lines.add(part);
                contentWidth = Math.max(contentWidth, text.measureText(part));
            }
            if (lines.isEmpty()) continue;
            float width = Math.min(maxWidth, contentWidth + 16f * density);
            // Example: two lines at density 2 give 24 + 60 = 84 px.
            float height = 12f*density + lines.size()*15f*density;
            // Centred on the anchor and clamped 4 dp inside the view's left and right edges.
            float x = Math.max(4f*density, Math.min(getWidth()-width-4f*density, left + anchor.x*scale - width/2f));
            float minY = Math.max(0f, top - frame.top * scale) + 3f*density;
            // The bubble sits 5 dp above the anchor, kept below the drawn bitmap's top (or the
            // view top) and above the bottom edge.
            float y = Math.min(getHeight()-height-3f*density, Math.max(minY, top + anchor.y*scale - height - 5f*density));
            canvas.drawRoundRect(x, y, x+width, y+height, 8f*density, 8f*density, background);
            for (int row = 0; row < lines.size(); row++) canvas.drawText(lines.get(row), x+8f*density, y+17f*density+row*15f*density, text);
        }
        // Bubbles expire after 6 seconds, so the view redraws every 120 ms while any are counted,
        // even when no new frame arrives.
        if (drawn != 0) postInvalidateDelayed(120L);
    }
}
