/*
 * Runs one lockstep battle on two threads. The battle thread fetches setup, takes the process-wide
 * native core, restores this slot's earlier inputs from history pages, then steps the core on a
 * fixed schedule. The network thread repeatedly trades this slot's pending keys for the peer's,
 * posts state-hash reports, and sends the final result. Both threads reach the native core only
 * under the NATIVE lock and share the reports list under its own lock. The volatile stopped and
 * active flags steer both loops, and run joins the network thread before it releases the core.
 */
package gg.almerel.android;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Lockstep transport for a native Kolo battle. Inputs are exchanged through the server
// while the native core replays both slots locally; state hashes are reported at the
// interval the server sets.
final class BattleLockstep {
    private static final long TICK_NANOS = 16_666_667L; // one frame at 60 Hz
    /**
     * The waiting notice appears only after the core has kept waiting for half a second without a
     * break, so short stalls never flash it.
     */
    private static final long WAITING_NOTICE_NANOS = 500_000_000L;
    /**
     * Exchange rounds are spaced at least this long from the start of one round to the start of
     * the next, which is about two ticks.
     */
    private static final long EXCHANGE_GAP_NANOS = 33_000_000L;
    static final String FIRERED = "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc";
    /**
     * Setup rejects any ROM checksum outside this set.
     */
    static final Set<String> GAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(FIRERED,
            "7acf9d4c14b570a375402cb4dd2619f910a8a45b", "f3ae088181bf583e55daf962a92bb46f4f1d07b7",
            "207ed266cf2ebd209da0c0076eeda9c828d880f1", "891496dd316484c2bc99d63abe64b35a13ba34ce",
            "964f951a0fdaf209e4ea1344883ef0d557bb3a80")));
    /**
     * Guards every native call and the owner field, and serves as the monitor a new battle waits
     * on while an older one closes.
     */
    private static final Object NATIVE = new Object();
    /**
     * The instance that holds the open native core, or null when no core is open.
     */
    private static BattleLockstep owner;
    /**
     * The largest number of keys accepted from one history page or one peer reply.
     */
    static final int CHUNK = 600;
    /**
     * The upper bound for frame numbers and the report interval: 108000 frames, which is 30
     * minutes at 60 frames a second.
     */
    static final int MAX_FRAMES = 30 * 60 * 60;
    /**
     * The size of the buffer the core fills with outgoing keys each round.
     */
    static final int MAX_SEND = 120;

    interface Transport { Map<String, Object> call(AccountRequestGate gate, String action, Map<String, Object> fields) throws Exception; }
    interface RomFile { File forGame(String checksum) throws IOException; }
    interface Events {
        void frame(int[] argb); void progress(String message); void waiting(boolean visible);
        void ended(boolean left); void failed(String message);
    }

    private final Transport transport; private final RomFile rom; private final BattleInput input; private final Events events;
    final String match; private final int slot; private final AccountRequestGate gate = new AccountRequestGate();
    /**
     * Frame and hash pairs that tick produces and exchange drains and sends, in frame order.
     */
    private final List<long[]> reports = new ArrayList<>(); private volatile boolean active, stopped;
    private Thread battle;
    private volatile Thread network;
    /**
     * tick writes finalFrame and finalHash before run sets the volatile result, so a network
     * thread that sees a non-null result also sees the matching frame and hash.
     */
    private volatile int finalFrame; private volatile long finalHash; private volatile String result;

    BattleLockstep(String match, int slot, boolean active, Transport transport, RomFile rom, BattleInput input, Events events) {
        this.match = match; this.slot = slot; this.active = active; this.transport = transport; this.rom = rom; this.input = input; this.events = events;
    }

    /**
     * The gate is activated before the thread starts, so the first setup call already runs under
     * the current state.
     */
    void start() { gate.setActive(active); battle = new Thread(this::run, "kolo-battle"); battle.start(); }
    /**
     * Calls after stop are ignored so that the gate can't be reactivated for a battle that is
     * closing.
     */
    void active(boolean active) { if (!stopped) { this.active = active; gate.setActive(active); } }
    /**
     * The interrupts break both threads out of their sleeps, waits and joins.
     */
    void stop() { stopped = true; gate.setActive(false); Thread b = battle, n = network; if (b != null) b.interrupt(); if (n != null) n.interrupt(); }

    /**
     * The native core takes its clock in seconds as a double.
     */
    private static double now() { return System.nanoTime() / 1_000_000_000d; }

    private void run() {
        boolean opened = false; AndroidAudioSink audio = null;
        try {
            events.progress("Preparing the battle…");
            Map<String, Object> setup = call("setup", fields());
            // A null reply means the battle was stopped or the server says the match is over; run
            // exits and finally cleans up.
            if (setup == null) return;
            if (AccountJson.integer(AccountJson.object(setup.get("match")), "slot", false) != slot) throw new IOException("Battle slot changed.");
            Object romField = setup.get("rom");
            if (!(romField instanceof String) || !GAMES.contains(romField)) throw new Failure("Battles aren't available in this game yet.");
            // The string length is capped before decoding, so an oversized field is never decoded,
            // and the decoded size must then match exactly.
            if (!(setup.get("packet") instanceof String) || ((String) setup.get("packet")).length() > 2048) throw new IOException("Invalid battle packet.");
            byte[] packet = Base64.decode((String) setup.get("packet"), Base64.NO_WRAP);
            if (packet.length != KoloBattleNative.PACKET_SIZE) throw new IOException("Invalid battle packet.");
            int inputDelay = bounded(setup.get("input_delay"), 1, 120), reportEvery = bounded(setup.get("report_every"), 1, MAX_FRAMES);
            // A missing ROM becomes a message for the user rather than the generic start error.
            File romFile; try { romFile = rom.forGame((String) romField); } catch (IOException missing) { throw new Failure("This battle needs your own copy of this game. Check Game Files."); }
            synchronized (NATIVE) {
                long deadline = System.nanoTime() + 5_000_000_000L;
                // Waits in millisecond slices up to the deadline, and Math.max keeps the argument
                // from reaching 0, which would make wait block with no timeout; the loop rechecks
                // because notifyAll wakes every waiter.
                while (owner != null && !stopped) { long left = deadline - System.nanoTime(); if (left <= 0) break; NATIVE.wait(Math.max(1, left / 1_000_000L)); }
                if (stopped) return; if (owner != null) throw new Failure("The previous battle is still closing. Retry in a moment.");
                if (KoloBattleNative.open(romFile.getAbsolutePath(), packet) != 0) throw new Failure("Your game file could not start this battle. Check Game Files.");
                // owner and opened are set only after open succeeds, so finally closes the core if
                // start fails but never closes one this instance didn't open.
                owner = this; opened = true;
                if (KoloBattleNative.start(slot, inputDelay, reportEvery, now()) != 0) throw new Failure("The battle could not start on this device.");
            }
            // Pages through this slot's inputs; with a total of 1500 it restores 600, 600, then
            // 300, and stops at frame 1500, while an empty page also stops the loop.
            for (int frame = 0; ; ) {
                Map<String, Object> history = call("history", fields("of", slot, "from", frame));
                if (history == null) return;
                // The reply must echo the requested start frame and slot, or its keys could be
                // restored at the wrong place.
                if (bounded(history.get("from"), 0, MAX_FRAMES) != frame || bounded(history.get("of"), 0, 1) != slot) throw new IOException("Invalid battle history.");
                int[] keys = keys(history.get("keys"), CHUNK); int total = bounded(history.get("total"), 0, MAX_FRAMES);
                if (keys.length > 0) synchronized (NATIVE) { if (KoloBattleNative.restoreOwn(frame, keys, keys.length) != 0) throw new Failure("The battle could not resume on this device."); }
                frame += keys.length; if (keys.length == 0 || frame >= total) break;
            }
            // Sound is optional: a zero rate or any runtime error leaves audio null and the battle
            // runs silent.
            try { int rate; synchronized (NATIVE) { rate = KoloBattleNative.audioRate(); } if (rate > 0) audio = new AndroidAudioSink(rate); } catch (RuntimeException ignored) {}
            // network is assigned before start so that stop and finally can always interrupt it.
            Thread exchange = new Thread(this::exchange, "kolo-battle-network"); network = exchange; exchange.start();
            events.progress(""); int outcome = tick(audio);
            // Outcome -2 ends the battle as a local leave, and the result exchange is skipped.
            if (outcome == -2) { stopped = true; exchange.interrupt(); gate.setActive(false); events.ended(true); return; }
            // Outcomes 0 and 1 become "0" and "1" and 2 becomes "draw"; setting result makes the
            // network thread send finish.
            if (outcome >= 0 && outcome <= 2) { result = outcome == 2 ? "draw" : Integer.toString(outcome); events.progress("Confirming the result…"); }
            else if (outcome == 3) events.progress("The battle reached its time limit.");
            // Blocks until the network thread ends the battle, for example after finish or when
            // the server reports the match is no longer running.
            exchange.join();
        } catch (Failure error) { if (!stopped) { stopped = true; events.failed(error.getMessage()); } }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        catch (Exception error) { if (!stopped) { stopped = true; events.failed("The battle could not start. Retry, or leave the battle."); } }
        finally {
            // Setting stopped here ends the network loop even when run leaves early through an
            // exception.
            stopped = true; gate.setActive(false); Thread exchange = network;
            // The battle thread's interrupt flag is cleared first, so join can wait up to 35
            // seconds instead of throwing at once.
            if (exchange != null) { Thread.interrupted(); exchange.interrupt(); try { exchange.join(35_000); } catch (InterruptedException ignored) {} }
            if (audio != null) audio.close();
            // The core is closed only if this instance still owns it, and notifyAll wakes a battle
            // waiting in run to open its own.
            if (opened) synchronized (NATIVE) { if (owner == this) { KoloBattleNative.close(); owner = null; NATIVE.notifyAll(); } }
        }
    }

    /**
     * Steps the core once for each tick period and returns the first outcome other than -1, or -1
     * once stopped.
     */
    private int tick(AndroidAudioSink audio) throws InterruptedException {
        int[] argb = new int[38400]; short[] pcm = new short[16384]; long[] report = new long[2];
        long next = System.nanoTime(), waitingSince = 0; boolean waiting = false; int presented = -1;
        while (!stopped) {
            // While inactive the schedule is reset on each pause, so resuming doesn't trigger a
            // burst of catch-up ticks.
            if (!active) { waitingSince = 0; if (waiting) { waiting = false; events.waiting(false); } Thread.sleep(50); next = System.nanoTime(); continue; }
            long now = System.nanoTime(); int outcome, frame, before; boolean hasReport; boolean video = false; int samples; boolean waits;
            int keys = input.sample();
            synchronized (NATIVE) {
                // Comparing the frame before and after tick tells the input how many frames this
                // call used, which can be zero while the core waits.
                before = KoloBattleNative.frame();
                outcome = KoloBattleNative.tick(now / 1_000_000_000d, keys, 8); frame = KoloBattleNative.frame(); hasReport = KoloBattleNative.report(report); waits = KoloBattleNative.waiting();
                // Pixels are copied only when the frame has moved past the last one shown.
                if (frame != presented && KoloBattleNative.video(slot, argb)) video = true;
                samples = KoloBattleNative.audio(slot, pcm);
                // The final frame and hash are read under the same lock as the deciding tick, so
                // they describe that exact state.
                if (outcome >= 0 && outcome <= 2) { finalFrame = frame; finalHash = KoloBattleNative.hash(); }
            }
            input.simulated(frame - before);
            if (hasReport) synchronized (reports) { reports.add(new long[]{report[0], report[1]}); }
            if (video) { presented = frame; events.frame(argb); }
            if (audio != null && samples > 0) audio.offer(pcm, samples);
            if (waits) { if (waitingSince == 0) waitingSince = now; if (!waiting && now - waitingSince >= WAITING_NOTICE_NANOS) { waiting = true; events.waiting(true); } }
            else { waitingSince = 0; if (waiting) { waiting = false; events.waiting(false); } }
            // A visible waiting notice is cleared before returning so it never outlives the battle
            // loop.
            if (outcome != -1) { if (waiting) events.waiting(false); return outcome; }
            next += TICK_NANOS; long remaining = next - System.nanoTime();
            // Small lag is caught up because next moves by a fixed step, but when more than 100 ms
            // behind the schedule restarts from now instead of running ticks back to back.
            if (remaining > 0) Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L)); else if (remaining < -100_000_000L) next = System.nanoTime();
        }
        return -1;
    }

    /**
     * Each round sends pending own keys, applies the peer's reply, posts queued reports, and
     * retries finish until it succeeds.
     */
    private void exchange() {
        int[] keys = new int[MAX_SEND]; boolean finished = false; int finishes = 0, failures = 0;
        boolean log = KoloEndpoints.validation(); long lastLog = System.nanoTime(), remoteNanos = 0; int remoteCalls = 0;
        try {
            while (!stopped) {
                if (!active) { Thread.sleep(100); continue; }
                long started = System.nanoTime(); int[] from = new int[1]; int sendCount, ownFrame, want; List<long[]> sentReports;
                synchronized (NATIVE) {
                    // If another instance owns the core, this thread leaves quietly; from[0]
                    // receives the first frame of the outgoing keys, and want is the first peer
                    // frame the core still needs.
                    if (owner != this) return; sendCount = KoloBattleNative.outgoing(from, keys); ownFrame = from[0]; want = KoloBattleNative.want();
                } synchronized (reports) { sentReports = new ArrayList<>(reports); reports.clear(); }
                // A negative count from the core ends the battle through the outer catch.
                if (sendCount < 0) throw new IOException("Battle session unavailable.");
                try {
                    List<Integer> transferred = new ArrayList<>(sendCount);
                    for (int i = 0; i < sendCount; i++) transferred.add(keys[i]);
                    Map<String, Object> response = transport.call(gate, "exchange", fields("from", ownFrame, "keys", transferred, "want", want));
                    int acceptedFrom = bounded(response.get("mine"), 0, MAX_FRAMES); Map<String, Object> peer = AccountJson.object(response.get("peer"));
                    int remoteStart = bounded(peer.get("from"), 0, MAX_FRAMES); int[] remoteKeys = keys(peer.get("keys"), CHUNK);
                    bounded(peer.get("total"), 0, MAX_FRAMES); // validated only
                    synchronized (NATIVE) {
                        // Peer keys are applied only when they start exactly at the frame that was
                        // asked for; otherwise they are dropped and asked for again next round.
                        if (owner != this) return; KoloBattleNative.acked(acceptedFrom);
                        if (remoteKeys.length > 0 && remoteStart == want) KoloBattleNative.peer(remoteStart, remoteKeys, remoteKeys.length);
                    }
                    // The reconnect notice is replaced only if three failures in a row showed it.
                    if (failures >= 3) events.progress(result == null ? "" : "Confirming the result…"); failures = 0;
                    remoteCalls++; remoteNanos += System.nanoTime() - started;
                    if (!running(response)) { over(); return; }
                } catch (InterruptedException stop) { throw stop; }
                catch (Exception error) {
                    // Reports taken this round go back to the front of the queue in their original
                    // order, to be sent again.
                    synchronized (reports) { reports.addAll(0, sentReports); }
                    if (ended(error)) { over(); return; }
                    // The notice appears on the third failure in a row, and later failures only
                    // back off for 250 ms.
                    failures++; if (failures == 3) events.progress("Connection interrupted. Reconnecting…"); Thread.sleep(250);
                    continue;
                }
                for (int i = 0; i < sentReports.size(); i++) {
                    long[] report = sentReports.get(i);
                    try { if (!running(transport.call(gate, "report", fields("frame", (int) report[0], "hash", hex(report[1]))))) { over(); return; } }
                    catch (InterruptedException stop) { throw stop; }
                    catch (Exception error) {
                        if (ended(error)) { over(); return; }
                        // A refusal other than battle_report_ahead drops that one report; any
                        // other error, or that code, queues the rest again from i and ends this
                        // round's reports.
                        if (!(error instanceof Refused) || "battle_report_ahead".equals(error.getMessage())) {
                            synchronized (reports) { reports.addAll(0, sentReports.subList(i, sentReports.size())); }
                            break;
                        }
                    }
                }
                String outcome = result;
                // finish is sent until one call succeeds, with at most 120 attempts.
                if (outcome != null && !finished && finishes++ < 120) {
                    try {
                        Map<String, Object> reply = transport.call(gate, "finish", fields("frame", finalFrame, "hash", hex(finalHash), "result", outcome));
                        finished = true;
                        if (!running(reply)) { over(); return; }
                    }
                    catch (InterruptedException stop) { throw stop; }
                    catch (Exception error) { if (ended(error)) { over(); return; } }
                }
                // With validation logging on, rate and progress figures are logged about every ten
                // seconds.
                if (log && System.nanoTime() - lastLog >= 10_000_000_000L) {
                    int logFrame; boolean stalled;
                    synchronized (NATIVE) { if (owner != this) return; logFrame = KoloBattleNative.frame(); stalled = KoloBattleNative.waiting(); }
                    Log.i("KoloBattle", "exchanges=" + remoteCalls + " avg_ms=" + (remoteCalls == 0 ? 0 : remoteNanos / remoteCalls / 1_000_000) + " frame=" + logFrame + " want=" + want + " waiting=" + stalled + " result=" + outcome);
                    lastLog = System.nanoTime(); remoteCalls = 0; remoteNanos = 0;
                }
                long remaining = EXCHANGE_GAP_NANOS - (System.nanoTime() - started); if (remaining > 0) Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
            }
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
        catch (Exception error) { /* any other failure ends the battle below */ }
        // Ends as a normal stop unless something has already stopped the battle.
        if (!stopped) { stopped = true; events.ended(false); }
    }

    /**
     * Runs once, because stopped guards it; interrupting the battle thread wakes tick and the join
     * in run.
     */
    private void over() { if (stopped) return; stopped = true; Thread b = battle; if (b != null) b.interrupt(); events.ended(false); }
    /**
     * Only these two refusal codes mean the match is over rather than that a request failed.
     */
    private static boolean ended(Exception error) { return error instanceof Refused && ("battle_not_running".equals(error.getMessage()) || "battle_not_found".equals(error.getMessage())); }
    /**
     * Any match state other than running ends the battle at the caller.
     */
    private static boolean running(Map<String, Object> response) throws IOException { return "running".equals(AccountJson.object(response.get("match")).get("state")); }
    /**
     * Retries every 500 ms and throws on the 21st failure; refusals are thrown at once, and
     * failures while inactive don't count toward the limit.
     */
    private Map<String, Object> call(String action, Map<String, Object> values) throws Exception {
        int failures = 0;
        while (!stopped) try { return transport.call(gate, action, values); }
        catch (Exception error) { if (ended(error)) { over(); return null; } if (stopped) return null; if (failures++ >= 20 || error instanceof Refused) throw error; if (!active) failures--; Thread.sleep(500); }
        return null;
    }
    /**
     * Takes key and value pairs in turn with string keys, and always puts match first.
     */
    private Map<String, Object> fields(Object... items) { Map<String, Object> values = new LinkedHashMap<>(); values.put("match", match); for (int i = 0; i < items.length; i += 2) values.put((String) items[i], items[i + 1]); return values; }
    /**
     * Only a Long inside the range is accepted, so an Integer, Double or missing value throws.
     */
    private static int bounded(Object value, int minimum, int maximum) throws IOException { if (!(value instanceof Long) || (Long) value < minimum || (Long) value > maximum) throw new IOException("Invalid battle response."); return (int) (long) (Long) value; }
    /**
     * Each key must be a Long in 0 to MASK with no bits outside MASK, and a list longer than the
     * maximum is rejected before any element is read.
     */
    private static int[] keys(Object value, int maximum) throws IOException { if (!(value instanceof List) || ((List<?>) value).size() > maximum) throw new IOException("Invalid battle keys."); List<?> list = (List<?>) value; int[] out = new int[list.size()]; for (int i = 0; i < out.length; i++) { out[i] = bounded(list.get(i), 0, BattleInput.MASK); if ((out[i] & ~BattleInput.MASK) != 0) throw new IOException("Invalid battle keys."); } return out; }
    /**
     * Produces 16 lowercase hex digits padded with zeros, so 255 gives "00000000000000ff" and a
     * negative hash shows its two's complement bits.
     */
    private static String hex(long value) { return String.format(Locale.ROOT, "%016x", value); }
    /**
     * Carries the server's refusal code as its message, which ended and the report loop compare.
     */
    static final class Refused extends IOException { Refused(String code) { super(code); } }
    /**
     * Its message is shown to the user as given.
     */
    private static final class Failure extends Exception { Failure(String message) { super(message); } }
}
