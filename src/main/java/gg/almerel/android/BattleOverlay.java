/*
 * Runs a two-player battle screen on top of the game. A single background worker polls the battle
 * service, checks every reply, and passes it to apply. apply updates the shared match map, asks
 * the host to prepare or finish the battle, and starts or stops a BattleLockstep session. While a
 * session runs, it pushes 240x160 frames into a shared pixel buffer that the UI thread copies into
 * a bitmap, and it reads touch-key changes through BattleInput. User actions (challenge, accept,
 * retry, leave) are queued on that same worker, so their request-and-apply steps never overlap
 * with a poll. render snapshots the volatile state and applies it to the views on the UI thread,
 * where BattlePanel lays out either the running screen with controls or a centered card.
 */
package gg.almerel.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns its worker thread and the lockstep session until close is called. After close, no more
 * polls run and no queued render touches the views.
 */
final class BattleOverlay extends FrameLayout {
    static final String ENDPOINT = "https://game.example/kolo/v3/battle";
    private final ProfileGameActivity activity;
    private final ProfileGameHost host;
    private final AccountRepository accounts;
    private final AccountProtocol.Login login;
    /**
     * With a single thread, the scheduled polls, the queued user actions and the lockstep
     * callbacks posted through execute all run one after another and never at the same time.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Lane for polls and user actions: each request takes a ticket, checks that it still owns it
     * after the reply, and releases it. active() switches it on or off; the lockstep session is
     * handed its own lane through the sender callback.
     */
    private final AccountRequestGate gate = new AccountRequestGate();
    private final KoloHTTPS http = new KoloHTTPS();
    private final String profile;
    /**
     * Ids of matches the user closed. Only the most recent one is saved, under
     * "battle-dismissed.<profile>", so after a restart just that id is still hidden.
     */
    private final Set<String> dismissed = new HashSet<>();
    /**
     * Ids that were seen offered or running while this overlay existed. apply ignores an ended
     * match whose id is not here, as a leftover from before.
     */
    private final Set<String> seen = new HashSet<>();
    private final BattlePanel panel;
    private final ImageView image;
    private final TextView title, status;
    private final LinearLayout buttons;
    private final KoloTouchControls controls;
    private final BattleInput input = new BattleInput();
    /**
     * The bitmap and the incoming buffer have the same 240x160 size, so setPixels can copy one
     * whole frame with a stride of 240.
     */
    private final Bitmap screen = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
    private final int[] incoming = new int[240 * 160];
    /**
     * Last checked match map, or null. render reads it into a snapshot before switching to the UI
     * thread.
     */
    private volatile Map<String, Object> match;
    /**
     * Body of the last perform call that has not yet succeeded. retry sends this same map again,
     * with the same nonce and operation id.
     */
    private Map<String, Object> pending;
    private volatile BattleLockstep lockstep;
    /**
     * held becomes true once host.prepareBattle reports success within 65 s. A lockstep session
     * cannot start without it, and only leave clears it.
     */
    private volatile boolean active, closed, held;
    private volatile String message = "", failure, progress = "", waitingOn = "";
    /**
     * framePosted is read and written only while holding the incoming lock. settled marks that the
     * first reply has been applied.
     */
    private boolean visible, framePosted, settled;
    /**
     * Every layoutState contains a colon, so this starting value never matches one and the first
     * render always builds the button row.
     */
    private String shown = "__";
    private Button retryButton, opponent;
    /**
     * Wall-clock time in milliseconds before which poll does nothing. Setting it to 0 lets the
     * next poll go out at once.
     */
    private long nextPoll;

    /**
     * Inset fields are in pixels and are set by the insets listener. The geometry is built in
     * density-independent units, and place converts its rects back to pixels.
     */
    private final class BattlePanel extends ViewGroup {
        private int top, bottom, left, right;
        private boolean extended = KoloExtendedViewSetting.enabled(activity);
        private boolean running;
        private KoloGameplayGeometry geometry;
        private KoloControlLayout.Rect picture, deck;

        BattlePanel() { super(activity); setWillNotDraw(false); }

        private int exact(int value) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, value), MeasureSpec.EXACTLY);
        }

        /**
         * Divides every pixel size by density before building the geometry; for example, 1080 px
         * at density 2.75 becomes about 392.7 units. The screen image uses the core rect in
         * extended view and the surface rect otherwise.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int w = MeasureSpec.getSize(widthSpec);
            int h = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(w, h);
            float density = getResources().getDisplayMetrics().density;
            geometry = new KoloGameplayGeometry(w / density, h / density,
                    top / density, bottom / density, left / density, right / density,
                    extended, density);
            picture = geometry.extended ? geometry.core : geometry.surface;
            deck = geometry.controls;
            image.measure(exact(dp(picture.w)), exact(dp(picture.h)));
            controls.configure(geometry.landscape, geometry.leading,
                    geometry.trailing, host.shellTone());
            controls.measure(exact(dp(deck.w)), exact(dp(deck.h)));
            // Width left after the side insets and a 24 dp margin, clamped at 0. In card mode it
            // is capped at 420 dp.
            int available = Math.max(0, w - left - right - dp(24));
            if(running) {
                // Alpha is applied to each child on every measure, because render can rebuild the
                // row at any time.
                float alpha = geometry.landscape ? .45f : 1f;
                for(int index = 0; index < buttons.getChildCount(); index++)
                    buttons.getChildAt(index).setAlpha(alpha);
                // 208 dp fits two capsules exactly: render shows either the opponent capsule or
                // the Retry capsule, so 100 + 8 margin + 100 = 208.
                buttons.measure(exact(dp(208)), exact(dp(44)));
                // The status width is the smaller of the screen width minus 16 dp and 320 dp
                // (landscape) or 600 dp (portrait). Its height may be at most 66 dp.
                status.measure(exact(Math.max(0, Math.min(w - dp(16),
                        dp(geometry.landscape ? 320 : 600)))),
                        MeasureSpec.makeMeasureSpec(dp(66), MeasureSpec.AT_MOST));
            } else {
                int card = Math.min(available, dp(420));
                title.measure(exact(card), exact(dp(60)));
                status.measure(exact(card), MeasureSpec.makeMeasureSpec(
                        dp(100), MeasureSpec.AT_MOST));
                buttons.measure(exact(card), MeasureSpec.makeMeasureSpec(
                        dp(160), MeasureSpec.AT_MOST));
            }
        }

        private void place(View view, KoloControlLayout.Rect rect) {
            view.layout(dp(rect.x), dp(rect.y), dp(rect.right()), dp(rect.bottom()));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r,
                int b) {
            place(image, picture);
            place(controls, deck);
            int w = getMeasuredWidth();
            if(running) {
                // Subtracting 104, half of the 208 dp row, centers the row horizontally.
                int bx = dp(geometry.width / 2.0 - 104.0);
                int by = dp(geometry.menu.y);
                buttons.layout(bx, by, bx + buttons.getMeasuredWidth(),
                        by + dp(44));
                int x = (w - status.getMeasuredWidth()) / 2;
                // The status sits 8 dp above the bottom of the picture in extended view and in
                // portrait. In landscape without extended view it sits 65 dp above the bottom
                // inset instead.
                int y = geometry.extended ? dp(geometry.core.bottom()) - dp(8) -
                        status.getMeasuredHeight() : geometry.landscape
                        ? getMeasuredHeight() - bottom - dp(65)
                        - status.getMeasuredHeight()
                        : dp(geometry.surface.bottom()) - dp(8) -
                        status.getMeasuredHeight();
                status.layout(x, y, x + status.getMeasuredWidth(),
                        y + status.getMeasuredHeight());
            } else {
                // The extra 24 dp covers the three 8 dp gaps the loop below adds after each view.
                int content = title.getMeasuredHeight() +
                        status.getMeasuredHeight() +
                        buttons.getMeasuredHeight() + dp(24);
                // Centers the card between the top and bottom insets, but never starts it less
                // than 24 dp below the top inset.
                int y = top + Math.max(dp(24), (getMeasuredHeight() - top -
                        bottom - content) / 2);
                for(View view : new View[] { title, status, buttons }) {
                    int x = (w - view.getMeasuredWidth()) / 2;
                    view.layout(x, y, x + view.getMeasuredWidth(),
                            y + view.getMeasuredHeight());
                    y += view.getMeasuredHeight() + dp(8);
                }
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            if(!running || geometry == null || geometry.landscape) return;
            // Darker shell backdrop below the portrait control deck.
            KoloShellTone tone = host.shellTone();
            Paint paint = new Paint();
            // Saturation is capped at 1 and brightness drops to 70% of the shell tone.
            paint.setColor(KoloControlArtwork.tone(new KoloShellTone(tone.hue,
                    Math.min(1, tone.saturation + .08), tone.brightness * .7)));
            canvas.drawRect(0, dp(geometry.controls.bottom()), getWidth(),
                    getHeight(), paint);
        }
    }

    /**
     * Reads the one saved dismissed id, builds the views, installs the insets listener and starts
     * polling. The overlay begins hidden and clickable, so while it is visible, touches do not
     * reach the views behind it.
     */
    BattleOverlay(ProfileGameActivity activity, ProfileGameHost host) throws IOException {
        super(activity);
        this.activity = activity;
        this.host = host;
        accounts = ((KoloApplication) activity.getApplication()).accounts();
        login = accounts.login;
        profile = host.profileID();
        String stored = activity.getPreferences(Activity.MODE_PRIVATE).getString(
                "battle-dismissed." + profile, null);
        if(stored != null) dismissed.add(stored);
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setVisibility(GONE);
        panel = new BattlePanel();
        addView(panel, new FrameLayout.LayoutParams(-1, -1));
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        panel.addView(image);
        screen.eraseColor(Color.BLACK);
        BitmapDrawable picture = new BitmapDrawable(getResources(), screen);
        // Turning off bitmap filtering keeps pixel edges hard when FIT_CENTER scales the 240x160
        // frame.
        picture.setFilterBitmap(false);
        image.setImageDrawable(picture);
        AtomicInteger keypadState = new AtomicInteger();
        controls = new KoloTouchControls(activity, keypadState);
        controls.connected(true);
        // Forward only the bits that changed between the old and new key masks.
        controls.onKeyChange((pressed, changed) -> {
            int released = pressed & ~changed;
            int newlyPressed = changed & ~pressed;
            if(released != 0) input.up(released);
            if(newlyPressed != 0) input.down(newlyPressed);
        });
        panel.addView(controls);

        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(14);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(title);

        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setTextSize(12);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(3);
        status.setPadding(dp(8), dp(4), dp(8), dp(4));
        status.setBackgroundColor(0xcc000000);
        panel.addView(status);
        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        panel.addView(buttons);
        // On API 30 and later, the safe area is the union of system bars and the display cutout.
        // Earlier versions use the system window insets, widened to the cutout's safe insets on
        // API 28 and later. The listener asks for a new layout so onMeasure rebuilds the geometry,
        // and returns the insets without consuming them.
        setOnApplyWindowInsetsListener((View ignored, WindowInsets insets) -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout());
                panel.top = safe.top;
                panel.bottom = safe.bottom;
                panel.left = safe.left;
                panel.right = safe.right;
            } else {
                panel.top = insets.getSystemWindowInsetTop();
                panel.bottom = insets.getSystemWindowInsetBottom();
                panel.left = insets.getSystemWindowInsetLeft();
                panel.right = insets.getSystemWindowInsetRight();
                if(Build.VERSION.SDK_INT >= 28 &&
                        insets.getDisplayCutout() != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    panel.top = Math.max(panel.top, cutout.getSafeInsetTop());
                    panel.bottom = Math.max(panel.bottom, cutout.getSafeInsetBottom());
                    panel.left = Math.max(panel.left, cutout.getSafeInsetLeft());
                    panel.right = Math.max(panel.right, cutout.getSafeInsetRight());
                }
            }
            panel.requestLayout();
            return insets;
        });
        // Posted so the inset request runs once the view is attached and the listener can receive
        // insets.
        post(this::requestApplyInsets);
        // Runs every 120 ms with no initial delay. poll itself lets a request out at most once per
        // second, and none while a lockstep session runs.
        worker.scheduleWithFixedDelay(this::poll, 0, 120,
                TimeUnit.MILLISECONDS);
    }

    void extendedView(boolean enabled) {
        // Asks for a new layout only when the setting actually changes.
        if(panel.extended != enabled) { panel.extended = enabled; panel.requestLayout(); }
    }

    /**
     * Passes the state on to the gate and to any running session. When going inactive, it releases
     * all held keys so none stays pressed.
     */
    void active(boolean value) {
        active = value;
        gate.setActive(value);
        BattleLockstep current = lockstep;
        if(current != null) current.active(value);
        if(!value) controls.releaseAll();
    }

    void close() {
        // closed is set first, so current() fails and any queued render exits before shutdownNow
        // interrupts the worker.
        closed = true; active(false);
        BattleLockstep current = lockstep; lockstep = null;
        if(current != null) current.stop();
        worker.shutdownNow();
    }

    /**
     * Requires that the login captured at construction is still the very same object in the
     * repository, that it is still valid now, and that the host still shows the same profile.
     */
    private boolean current() {
        return !closed && active && login != null && accounts.login == login &&
                login.valid(AccountTransport.now()) &&
                profile.equals(host.profileID());
    }

    private static String id() {
        // Removing the four dashes from a UUID string leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Map<String, Object> action(String name) {
        // The body includes a fresh nonce; request checks that the reply echoes it. The map keeps
        // insertion order for encoding.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("v", 2); body.put("action", name);
        body.put("profile", profile); body.put("nonce", id());
        return body;
    }

    /**
     * Fails before sending if the session changed. The ticket is always released in finally, even
     * when an exception is thrown. A status other than 200 becomes Refused carrying the server's
     * error code, which perform turns into text through describe.
     */
    private Map<String, Object> request(Map<String, Object> body,
            AccountRequestGate lane) throws Exception {
        if(!current()) throw new IOException("Battle session changed.");
        AccountRequestGate.Ticket ticket = lane.begin("battle", 30 +
                AccountTransport.now(), AccountTransport.now());
        try {
            KoloHTTPS.Reply reply = http.post(ENDPOINT, AccountJson.encode(body),
                    login.bearer(), ticket, 176 << 10);
            Map<String, Object> object = AccountJson.object(
                    AccountJson.parseFerryJournal(reply.body));
            if(reply.status != 200)
                throw new BattleLockstep.Refused(String.valueOf(object.get("error")));
            // The reply must echo this request's profile, nonce and action with version 2, and the
            // lane must still own the ticket, so a stale or foreign reply is rejected.
            if(!lane.owns(ticket, AccountTransport.now()) ||
                    !profile.equals(object.get("profile")) ||
                    !body.get("nonce").equals(object.get("nonce")) ||
                    !body.get("action").equals(object.get("action")) ||
                    !(object.get("v") instanceof Long) ||
                    ((Long) object.get("v")).intValue() != 2) {
                throw new IOException("Invalid battle response.");
            }
            if(object.get("match") != null) {
                Map<String, Object> value = AccountJson.object(
                        object.get("match"));
                if(!profile.equals(value.get("sender")) &&
                        !profile.equals(value.get("recipient")))
                    throw new IOException("Battle identity mismatch.");
                // When the request named a match, the reply must return that same id, which must
                // be exactly 32 lowercase hex characters.
                if(!(value.get("id") instanceof String) ||
                        !String.valueOf(value.get("id")).matches(
                        "[a-f0-9]{32}") ||
                        body.get("match") != null && !body.get("match")
                        .equals(value.get("id")))
                    throw new IOException("Battle changed.");
                // The sender always plays slot 0, the recipient slot 1.
                if(!Arrays.asList(
                        "offered", "running", "finished", "aborted",
                        "declined", "expired").contains(value.get("state")) ||
                        !(value.get("slot") instanceof Long) ||
                        ((Long) value.get("slot")).intValue() !=
                        (profile.equals(value.get("sender")) ? 0 : 1))
                    throw new IOException("Invalid battle state.");
                // Exactly two names are required, each 1 to 24 characters long. Later code indexes
                // them by slot and slot ^ 1.
                if(!(value.get("names") instanceof List) ||
                        ((List<?>) value.get("names")).size() != 2)
                    throw new IOException("Invalid battle names.");
                for(Object name : (List<?>) value.get("names")) {
                    if(!(name instanceof String) ||
                            ((String) name).length() < 1 ||
                            ((String) name).length() > 24)
                        throw new IOException("Invalid battle name.");
                }
            } else if(!"poll".equals(body.get("action"))) {
                throw new IOException("Invalid battle response.");
            }
            return object;
        } finally { lane.finish(ticket); }
    }

    /**
     * On the first reply, if nothing is held and no match is offered or running, the host is told
     * to finish the battle. An ended match whose id was never seen here clears match only if it is
     * the same match or there is none. It is then rendered without becoming visible, and the
     * method returns.
     */
    private void apply(Map<String, Object> object) throws Exception {
        Map<String, Object> next = object.get("match") == null ? null :
                AccountJson.object(object.get("match"));
        // This local active means the match is offered or running; it hides the field of the same
        // name.
        boolean active = next != null && ("running".equals(next.get("state")) ||
                "offered".equals(next.get("state")));
        if(!settled) {
            settled = true;
            if(!held && !active) host.finishBattle(activity);
        }
        if(next != null) {
            String current = String.valueOf(next.get("id"));
            if(active) seen.add(current);
            else if(!seen.contains(current)) {
                Map<String, Object> old = match;
                if(old == null || current.equals(String.valueOf(old.get("id"))))
                    match = null;
                render();
                battle();
                return;
            }
        }
        match = next;
        if(match != null) {
            String state = String.valueOf(match.get("state"));
            // The overlay becomes visible for an open match, or for an ended one the user has not
            // dismissed. Only leave hides it again.
            if(state.equals("running") || state.equals("offered") ||
                    !dismissed.contains(String.valueOf(match.get("id"))))
                visible = true;
            if(state.equals("running") && !held)
                held = host.prepareBattle(activity).get(65,
                        TimeUnit.SECONDS);
        }
        render(); battle();
    }

    /**
     * Matches the lockstep session to the match. It stops the session if the match is no longer
     * running or its id changed. It starts a new one only when the match is running, a save is
     * held, no session or failure exists, and the overlay is open.
     */
    private void battle() {
        Map<String, Object> current = match;
        BattleLockstep old = lockstep;
        boolean running = current != null && "running".equals(
                current.get("state"));
        String match = current == null ? null : String.valueOf(current.get("id"));
        if(old != null && (!running || !old.match.equals(match))) stopBattle();
        if(!running) failure = null;
        if(!running || !held || lockstep != null || failure != null || closed) return;
        int slot = ((Long) current.get("slot")).intValue();
        // The opponent is the other slot: for slot 0, names[1] is used.
        String peer = String.valueOf(((List<?>) current.get("names")).get(slot ^ 1));
        // Each callback compares the live session to its own instance, so events from a session
        // that was stopped or replaced are ignored.
        final BattleLockstep[] self = new BattleLockstep[1];
        BattleLockstep replacement = new BattleLockstep(match, slot, active,
                (lane, name, fields) -> {
                    Map<String, Object> body = action(name); body.putAll(fields);
                    return request(body, lane); },
                name -> new GameFileRequirements(activity.getFilesDir())
                        .regionFile(name), input,
                new BattleLockstep.Events() {
            public void frame(int[] data) { picture(data); }
            public void progress(String text) {
                if(lockstep != self[0]) return;
                progress = text; render();
            }
            public void waiting(boolean value) {
                if(lockstep != self[0]) return;
                waitingOn = value ? peer : ""; render();
            }
            // Posted to the worker so the failure is recorded between polls and actions, never
            // during one.
            public void failed(String text) {
                worker.execute(() -> { if(lockstep != self[0]) return;
                    lockstep = null; progress = "";
                    waitingOn = ""; failure = text; render(); });
            }
            public void ended(boolean concede) {
                worker.execute(() -> {
                    if(lockstep != self[0]) return;
                    stopBattle();
                    // For a normal end, an immediate poll fetches the final match state. A concede
                    // sends leave for this match with a new operation id instead.
                    if(!concede) { nextPoll = 0; poll(); return; }
                    message = "The battle stopped on this device. Your saved game is kept.";
                    Map<String, Object> body = action("leave");
                    body.put("match", match); body.put("operation", id());
                    perform(body);
                });
            }
        });
        self[0] = replacement;
        // Input and progress are reset, and the screen is blanked on the UI thread, before the
        // session is published. Publishing it also stops further polls.
        input.clear(); progress = "Preparing the battle\u2026"; waitingOn = "";
        activity.runOnUiThread(() -> { screen.eraseColor(Color.BLACK);
            image.invalidate(); });
        lockstep = replacement; replacement.start(); render();
    }

    /**
     * The field is cleared before stop, so callbacks from the old session fail their self check.
     */
    private void stopBattle() {
        BattleLockstep current = lockstep; lockstep = null;
        if(current != null) current.stop();
        input.clear(); progress = ""; waitingOn = "";
    }

    /**
     * Copies the newest frame into incoming; data must hold at least 240*160 ints. At most one UI
     * update is queued at a time, and later frames overwrite incoming before it runs. setPixels
     * runs under the same lock so it never copies a half-written frame.
     */
    private void picture(int[] data) {
        synchronized(incoming) {
            System.arraycopy(data, 0, incoming, 0, incoming.length);
            if(framePosted) return;
            framePosted = true;
        }
        activity.runOnUiThread(() -> {
            synchronized(incoming) {
                framePosted = false;
                screen.setPixels(incoming, 0, 240, 0, 0, 240, 160);
            }
            image.invalidate();
        });
    }

    private void poll() {
        if(!current() || System.currentTimeMillis() < nextPoll ||
                lockstep != null) return;
        // The next time is set before the request, so even a failed poll waits a full second
        // before trying again.
        nextPoll = System.currentTimeMillis() + 1000;
        try {
            apply(request(action("poll"), gate));
            // An error message from an action still waiting in pending is kept after a successful
            // poll.
            if(pending == null) message = "";
            render();
        } catch(Exception ignored) {
            // A connection error is shown only when the overlay is visible.
            if(visible) {
                message = "Battle connection interrupted. Reconnecting\u2026";
                render();
            }
        }
    }

    /**
     * Clears any old session and match, then waits up to 65 s for the host to save. The catch
     * covers only saving, because perform handles its own request errors.
     */
    void challenge(String recipient) {
        worker.execute(() -> {
            if(!current()) return;
            stopBattle(); match = null; failure = null; visible = true;
            message = "Saving and synchronizing your party\u2026"; render();
            try {
                held = host.prepareBattle(activity).get(65,
                        TimeUnit.SECONDS);
                if(!held) throw new IOException("Save incomplete");
                Map<String, Object> body = action("challenge");
                body.put("peer", recipient); body.put("operation", id());
                perform(body);
            } catch(Exception exception) {
                message = "Could not finish saving. Return to the game and try again.";
                render();
            }
        });
    }

    /**
     * The body stays in pending until its reply is applied. On failure, the server's error code is
     * turned into a message, and Retry later sends the identical map again.
     */
    private void perform(Map<String, Object> body) {
        pending = body;
        try { apply(request(body, gate)); pending = null; message = ""; }
        catch(Exception exception) { message = describe(exception.getMessage()); }
        render();
    }

    /**
     * Uses the current match id and the same save-then-send pattern as challenge.
     */
    private void accept() {
        worker.execute(() -> {
            if(match == null) return;
            message = "Saving and synchronizing your party\u2026"; render();
            try {
                held = host.prepareBattle(activity).get(65, TimeUnit.SECONDS);
                if(!held) throw new IOException("Save incomplete");
                Map<String, Object> body = action("accept");
                body.put("match", match.get("id")); body.put("operation", id());
                perform(body);
            } catch(Exception exception) {
                message = "Could not finish saving. Retry from a safe place."; render();
            }
        });
    }

    /**
     * A pending request is retried first. Otherwise it clears a lockstep failure and calls battle
     * to start a new session.
     */
    private void retry() {
        worker.execute(() -> {
            if(pending != null) perform(pending);
            else if(failure != null) { failure = null; message = ""; render(); battle(); }
        });
    }

    /**
     * If an action is pending but no match is known, it polls first to find out whether that
     * action created one. A running match sends leave, an offered one sends cancel from the sender
     * or decline from the recipient. If that request fails, the overlay stays open. Otherwise the
     * match id is dismissed and saved, all state is reset and the host finishes the battle.
     */
    private void leave() {
        worker.execute(() -> {
            try {
                stopBattle();
                if(match == null && pending != null) {
                    apply(request(action("poll"), gate)); pending = null;
                }
                Map<String, Object> current = match;
                if(current != null) {
                    String state = String.valueOf(current.get("state"));
                    if(state.equals("running") || state.equals("offered")) {
                        Map<String, Object> body = action(state.equals("running") ?
                                "leave" : profile.equals(current.get("sender")) ?
                                "cancel" : "decline");
                        body.put("match", current.get("id")); body.put("operation", id());
                        perform(body);
                        if(pending != null) return;
                    }
                    dismissed.add(String.valueOf(current.get("id")));
                    activity.getPreferences(Activity.MODE_PRIVATE).edit()
                            .putString("battle-dismissed." + profile,
                                    String.valueOf(current.get("id"))).apply();
                }
                visible = false; pending = null; match = null; failure = null; message = "";
                held = false; host.finishBattle(activity); render();
            } catch(Exception exception) {
                message = "Reconnect to close the battle request safely."; render();
            }
        });
    }

    /**
     * For example, 44 dp at density 2.75 gives Math.round(121.0) = 121 px.
     */
    private int dp(double value) {
        return (int) Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * A card-style button: it fills the width in card mode (-1) and wraps its content while
     * running (-2), always 44 dp tall.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false);
        button.setTextSize(13); button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(KoloControlArtwork.rgb(.94, .90, 1));
        button.setStateListAnimator(null); button.setElevation(0);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0);
        button.setMinimumHeight(0);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(KoloControlArtwork.tone(host.shellTone()));
        gradient.setCornerRadius(dp(17));
        gradient.setStroke(dp(1.5), KoloControlArtwork.rgb(.83, .78, .96));
        button.setBackground(new InsetDrawable(gradient, dp(3), dp(4), dp(3), dp(4)));
        button.setPadding(dp(14), 0, dp(14), 0); button.setOnClickListener(v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(panel.running ? -2 : -1,
                dp(44)));
        return button;
    }

    /**
     * A fixed 100x44 dp capsule with an 8 dp gap after the first one. With a null action it
     * becomes a label that cannot be clicked, with text auto-sized from 8 to 15 sp. Clicking first
     * releases every held key.
     */
    private Button capsule(String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false);
        button.setTextSize(15); button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(KoloControlArtwork.rgb(.94, .90, 1));
        button.setStateListAnimator(null); button.setElevation(0);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0);
        button.setMinimumHeight(0); button.setMaxLines(1);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(KoloControlArtwork.tone(host.shellTone()));
        gradient.setCornerRadius(dp(17));
        gradient.setStroke(dp(1.5), KoloControlArtwork.rgb(.83, .78, .96));
        button.setBackground(new InsetDrawable(gradient, dp(4), dp(5), dp(4), dp(5)));
        button.setPadding(dp(8), 0, dp(8), 0);
        if(action != null) button.setOnClickListener(view -> {
            controls.releaseAll(); action.run();
        });
        else {
            button.setClickable(false); button.setFocusable(false);
            button.setAutoSizeTextTypeUniformWithConfiguration(8, 15, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(100), dp(44));
        if(buttons.getChildCount() > 0) params.leftMargin = dp(8);
        buttons.addView(button, params);
        return button;
    }

    /**
     * Takes all values on the calling thread, then applies them on the UI thread. The shown text
     * follows this priority: message, then failure, then progress, then the waiting note.
     */
    private void render() {
        // playing requires a live session with no recorded failure; it enables the touch controls
        // together with running and held.
        boolean show = visible, playing = lockstep != null && failure == null;
        String problem = !message.isEmpty() ? message : failure != null ? failure : "";
        String note = !problem.isEmpty() ? problem : !progress.isEmpty() ? progress :
                waitingOn.isEmpty() ? "" : "Waiting on " + waitingOn + "\u2026";
        Map<String, Object> current = match;
        String stateText = current == null ? "" : String.valueOf(current.get("state")),
            names = current == null ? "BATTLE" : TextUtils.join(" vs ", (List<?>) current.get("names")),
            peerName = current == null ? "" : String.valueOf(((List<?>) current.get("names"))
                .get(1 ^ ((Long) current.get("slot")).intValue())),
            layoutState = stateText + ":" + (current == null ? "" : current.get("id"));
        activity.runOnUiThread(() -> {
            if(closed) return;
            setVisibility(show ? VISIBLE : GONE); if(!show) return;
            panel.running = stateText.equals("running");
            title.setGravity(Gravity.CENTER);
            title.setText("BATTLE\n" + names);
            title.setVisibility(panel.running ? GONE : VISIBLE);
            image.setVisibility(panel.running ? VISIBLE : GONE);
            controls.setVisibility(panel.running ? VISIBLE : GONE);
            controls.setEnabled(panel.running && held && playing);
            // result is compared with the slot as a string: slot 1 matches a result of "1" and
            // shows the win text. A result of "draw" shows Draw, and anything else shows the
            // generic finished text.
            status.setText(!note.isEmpty() ? note :
                    stateText.equals("offered") ?
                            "Free battle invitation \u00b7 Campaign saves stay unchanged." :
                    stateText.equals("running") ? "" :
                    stateText.equals("finished") ? (String.valueOf(current.get("slot"))
                            .equals(current.get("result")) ? "You won!" : "draw"
                            .equals(current.get("result")) ? "Draw" : "Battle finished.") :
                    "Battle ended. Your saved game is kept.");
            status.setVisibility(status.getText().length() == 0 ? GONE : VISIBLE);
            // Rebuild the button row only when the match or its state changes.
            if(!shown.equals(layoutState)) {
                shown = layoutState; buttons.removeAllViews(); opponent = null;
                buttons.setOrientation(panel.running ? LinearLayout.HORIZONTAL :
                        LinearLayout.VERTICAL);
                if(panel.running) {
                    capsule("Leave", this::leave)
                            .setContentDescription("Leave battle");
                    opponent = capsule("vs " + peerName, null);
                    opponent.setContentDescription("Battling " + peerName);
                    retryButton = capsule("Retry", this::retry);
                } else {
                    // Only the recipient of an offered match gets Accept.
                    if(stateText.equals("offered") && profile.equals(current.get("recipient")))
                        button(buttons, "Accept", this::accept);
                    retryButton = button(buttons, "Retry", this::retry);
                    button(buttons, "Return to Game", this::leave);
                }
            }
            // Retry appears only when there is a problem to show, and the opponent capsule then
            // takes its place in the 208 dp row.
            if(retryButton != null) retryButton.setVisibility(problem.isEmpty() ? GONE : VISIBLE);
            if(opponent != null) opponent.setVisibility(problem.isEmpty() ? VISIBLE : GONE);
            panel.requestLayout();
        });
    }

    /**
     * Maps known server error codes to text. Anything else, including the "null" produced when the
     * reply had no error, gets the generic text that points to Retry.
     */
    private static String describe(String code) {
        if("battle_firered_required".equals(code)) return "Battles aren't available in this game yet.";
        if("battle_same_game_required".equals(code)) return "You both need to be in the same game to battle.";
        if("battle_update_required".equals(code)) return "Update Kolo to battle in this game.";
        if("battle_party_changed".equals(code)) return "A party changed. Close this invitation and send a new challenge.";
        if("battle_usable_party_required".equals(code)) return "You need a Pok\u00e9mon that can battle.";
        if("battle_remove_eggs".equals(code)) return "Put Eggs in the PC before battling.";
        if("battle_save_required".equals(code)) return "Save and synchronize your party first.";
        return "The battle request could not be confirmed. Retry checks the same request.";
    }
}
