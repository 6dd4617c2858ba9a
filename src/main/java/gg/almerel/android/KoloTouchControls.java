/*
 * Draws the on-screen control pad and turns multi-touch input into a key bitmask. Touch
 * coordinates are divided by density into the dp units of KoloControlLayout, and KoloTouchState
 * tracks which keys each pointer holds. publish() folds that state into the shared AtomicInteger,
 * notifies the KeyChange listener, triggers haptics and redraws only the changed areas. Each
 * button and direction is also exposed as a virtual accessibility node, where a click becomes a
 * 100 ms key pulse and hover follows touch exploration. Changes to layout, size, enablement or
 * attachment release every held key first.
 */
package gg.almerel.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class KoloTouchControls extends View {
    /**
     * Called from publish() with the previous and new masks, only when they differ.
     */
    interface KeyChange { void changed(int oldKeys, int newKeys); }

    /**
     * Shared with the owner. publish() writes the combined mask on every call, even when it has
     * not changed.
     */
    private final AtomicInteger keys;
    private final KoloTouchState input = new KoloTouchState();
    private final float density;
    private final KoloControlArtwork artwork;
    private final AccessibilityManager accessibility;
    /**
     * Layout in dp units. Null means stale, and it is rebuilt lazily by geometry() or eagerly in
     * onSizeChanged.
     */
    private KoloControlLayout geometry;
    private KoloShellTone tone = KoloShellTone.fallback();
    private KeyChange onChange;
    private boolean landscape;
    private double leading;
    private double trailing;
    /**
     * Last mask published. Redraws and haptic decisions diff against it, and the artwork draws
     * pressed state from it.
     */
    private int emitted;
    private boolean connected;
    private boolean mapUnderRecess;
    /**
     * Serial for accessibility clicks. Each click gets its own entry in the pulse map, so two
     * quick clicks on one button release independently.
     */
    private long pulse;
    /**
     * Index into entries(), which doubles as the virtual view id; -1 means none.
     */
    private int focused = -1;
    private int hovered = -1;

    KoloTouchControls(Context context, AtomicInteger outputKeys) {
        super(context);
        keys = outputKeys;
        density = getResources().getDisplayMetrics().density;
        artwork = new KoloControlArtwork(
                BitmapFactory.decodeResource(getResources(), R.drawable.kolo_ghost)
        );
        accessibility = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void onKeyChange(KeyChange value) { onChange = value; }

    /**
     * A layout change releases held keys because the old hit areas no longer apply, then drops
     * geometry so the next draw or touch rebuilds it. tone is compared by reference, so a new
     * object with equal values still forces a redraw.
     */
    void configure(boolean nextLandscape, double nextLeading, double nextTrailing, KoloShellTone nextTone) {
        boolean layoutChanged = landscape != nextLandscape || leading != nextLeading || trailing != nextTrailing;
        landscape = nextLandscape;
        leading = nextLeading;
        trailing = nextTrailing;
        if (layoutChanged) {
            releaseAll();
            geometry = null;
            requestLayout();
            invalidate();
        }
        if (tone != nextTone) {
            tone = nextTone;
            invalidate();
        }
    }

    void connected(boolean value) {
        if (connected == value) return;
        connected = value;
        invalidate();
    }

    void mapUnderRecess(boolean value) {
        if (mapUnderRecess == value) return;
        mapUnderRecess = value;
        invalidate();
    }

    /**
     * Clearing bumps the input epoch, so pending pulse releases become no-ops, and publishing lets
     * listeners see every key go up.
     */
    void releaseAll() {
        input.clear();
        publish();
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        // input is still null if this runs from the View superclass constructor, before field
        // initializers. Disabling clears the input state, so publish() reports a zero mask.
        if (input != null) {
            input.enabled(value);
            publish();
            invalidate();
        }
    }

    /**
     * releaseAll() runs before geometry is replaced, so publish() still invalidates against the
     * old layout. Hover and focus indices are reset because they indexed the old entries.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        releaseAll();
        geometry = new KoloControlLayout(width / density, height / density, landscape, leading, trailing);
        hovered = -1;
        focused = -1;
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    private KoloControlLayout geometry() {
        if (geometry == null) {
            geometry = new KoloControlLayout(getWidth() / density, getHeight() / density, landscape, leading, trailing);
        }
        return geometry;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing before layout. Scaling by density lets the artwork draw in the same dp
        // units as the geometry.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        int saved = canvas.save();
        canvas.scale(density, density);
        artwork.draw(canvas, geometry(), tone, emitted, isEnabled(), connected, mapUnderRecess);
        canvas.restoreToCount(saved);
    }

    private void publish() {
        int current = input.keys();
        if (current == emitted) {
            keys.set(current);
            return;
        }
        // Haptics fire only for newly pressed keys inside KoloTouchState's feedback mask, and only
        // while enabled.
        boolean sendHaptic = KoloTouchState.feedback(emitted, current);
        int old = emitted;
        emitted = current;
        keys.set(current);
        if (onChange != null) onChange.changed(old, current);
        if (sendHaptic && isEnabled()) performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        // Without geometry there are no rectangles to target, so the whole view is redrawn.
        if (geometry == null) { invalidate(); return; }
        // Any change in the 0xF0 bits redraws the pad. For example, old 0x11 and current 0x01
        // differ in 0x10, so the pad is redrawn. A button counts as down only when all of its key
        // bits are set.
        if (((old ^ current) & 0xF0) != 0) invalidateArtwork(geometry.pad);
        for (KoloControlLayout.Button button : geometry.buttons) {
            boolean wasDown = (old & button.key) == button.key;
            boolean isDown = (current & button.key) == button.key;
            if (wasDown != isDown) invalidateArtwork(button.frame);
        }
    }

    /**
     * Adds an 8 dp margin around the rectangle and converts it to pixels, flooring the near edges
     * and ceiling the far ones. For example, x 10, y 20, right 50, bottom 60 at density 2.5 gives
     * (5, 30, 145, 170).
     */
    private void invalidateArtwork(KoloControlLayout.Rect rect) {
        invalidate(
                (int) Math.floor((rect.x - 8.0) * density),
                (int) Math.floor((rect.y - 8.0) * density),
                (int) Math.ceil((rect.right() + 8.0) * density),
                (int) Math.ceil((rect.bottom() + 8.0) * density)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the gesture unconsumed.
        if (!isEnabled()) return false;
        KoloControlLayout current = geometry();
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        boolean accepted = true;
        // Only the pointer named by the action index begins or ends, while a move updates every
        // pointer still down.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            accepted = input.begin(event.getPointerId(index), event.getX(index) / density, event.getY(index) / density, current);
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                input.move(event.getPointerId(pointer), event.getX(pointer) / density, event.getY(pointer) / density, current);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            input.end(event.getPointerId(index));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            input.clear();
        }
        publish();
        // Returns false only when the first ACTION_DOWN misses every control, so Android sends
        // this view no further events for that gesture. Later pointer downs that miss still return
        // true.
        return action != MotionEvent.ACTION_DOWN || accepted;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaves no key held once the view is gone. The epoch bump from clearing also voids any
        // pending pulse release.
        releaseAll();
        super.onDetachedFromWindow();
    }

    private static final class Accessible {
        final int key;
        final String label;
        final KoloControlLayout.Rect rect;

        Accessible(int nextKey, String nextLabel, KoloControlLayout.Rect nextRect) {
            key = nextKey;
            label = nextLabel;
            rect = nextRect;
        }
    }

    /**
     * Buttons come first, using their hit rectangle, then directions, using their frame. The list
     * is rebuilt from the current geometry on each call, so ids stay stable only while the
     * geometry is unchanged.
     */
    private List<Accessible> entries() {
        List<Accessible> out = new ArrayList<>();
        KoloControlLayout current = geometry();
        for (KoloControlLayout.Button button : current.buttons) out.add(new Accessible(button.key, button.label, button.hit));
        for (KoloControlLayout.Direction direction : current.directions) out.add(new Accessible(direction.key, direction.label, direction.frame));
        return out;
    }

    private final AccessibilityNodeProvider nodes = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            // The host node lists one child per entry, with ids 0 to size-1.
            if (virtualViewId == HOST_VIEW_ID) {
                AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(KoloTouchControls.this);
                onInitializeAccessibilityNodeInfo(root);
                for (int index = 0; index < entries().size(); index++) root.addChild(KoloTouchControls.this, index);
                return root;
            }
            List<Accessible> current = entries();
            if (virtualViewId < 0 || virtualViewId >= current.size()) return null;
            Accessible entry = current.get(virtualViewId);
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setSource(KoloTouchControls.this, virtualViewId);
            node.setParent(KoloTouchControls.this);
            node.setPackageName(getContext().getPackageName());
            node.setClassName("android.widget.Button");
            node.setContentDescription(entry.label);
            node.setEnabled(isEnabled());
            node.setClickable(isEnabled());
            node.setFocusable(true);
            node.setVisibleToUser(isShown());
            node.setAccessibilityFocused(virtualViewId == focused);
            node.addAction(AccessibilityNodeInfo.ACTION_CLICK);
            node.addAction(virtualViewId == focused
                    ? AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                    : AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            // Converts dp to pixels, truncating the left and top and rounding the right and bottom
            // up. The screen bounds are the same rectangle offset by the view's screen location.
            Rect bounds = new Rect(
                    (int) (entry.rect.x * density),
                    (int) (entry.rect.y * density),
                    (int) Math.ceil(entry.rect.right() * density),
                    (int) Math.ceil(entry.rect.bottom() * density)
            );
            node.setBoundsInParent(bounds);
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            bounds.offset(origin[0], origin[1]);
            node.setBoundsInScreen(bounds);
            return node;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            List<Accessible> current = entries();
            if (virtualViewId < 0 || virtualViewId >= current.size()) return false;
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                focused = virtualViewId;
                event(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                invalidate();
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                // Focus is reset only if this id holds it, but the cleared event is sent either
                // way.
                if (focused == virtualViewId) focused = -1;
                event(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                invalidate();
                return true;
            }
            // Any other action, or a click while disabled, is refused.
            if (action != AccessibilityNodeInfo.ACTION_CLICK || !isEnabled()) return false;

            // An accessibility click presses the key as a momentary pulse, released after 100 ms
            // unless the input state was cleared in between.
            long generation = ++pulse;
            input.pulse(generation, current.get(virtualViewId).key);
            // The epoch is captured after the pulse is added. If clear() runs before the delayed
            // release, the epoch no longer matches, and the pulse is already gone from the map.
            long pulseEpoch = input.epoch();
            publish();
            event(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
            postDelayed(() -> {
                // The attachment check keeps a release from publishing after the view has been
                // detached.
                if (isAttachedToWindow() && input.endPulse(generation, pulseEpoch)) publish();
            }, 100);
            return true;
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            // Ignores the requested focus type and reports the accessibility-focused entry, if
            // any.
            return focused >= 0 ? createAccessibilityNodeInfo(focused) : null;
        }
    };

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() { return nodes; }

    private void event(int virtualViewId, int type) {
        // Skipped when accessibility is off or the view has no parent to route the event through.
        if (!accessibility.isEnabled() || getParent() == null) return;
        AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(type);
        accessibilityEvent.setPackageName(getContext().getPackageName());
        accessibilityEvent.setClassName("android.widget.Button");
        accessibilityEvent.setSource(KoloTouchControls.this, virtualViewId);
        getParent().requestSendAccessibilityEvent(KoloTouchControls.this, accessibilityEvent);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Hover is handled here only while touch exploration is on; otherwise the default handling
        // applies.
        if (!accessibility.isTouchExplorationEnabled()) return super.dispatchHoverEvent(event);
        int current = -1;
        // HOVER_EXIT leaves current at -1, so the previously hovered entry gets its exit event.
        // Otherwise the first entry containing the point wins.
        if (event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
            List<Accessible> entries = entries();
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).rect.contains(event.getX() / density, event.getY() / density)) { current = index; break; }
            }
        }
        if (current != hovered) {
            // The exit event for the old entry is sent before the enter event for the new one.
            if (hovered >= 0) event(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            hovered = current;
            if (hovered >= 0) event(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        }
        return current >= 0;
    }
}
