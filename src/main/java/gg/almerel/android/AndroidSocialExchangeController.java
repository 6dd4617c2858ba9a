/*
 * Runs a two-player gift and item exchange from the phone against a remote exchange service,
 * keeping a local journal for each account and profile so that interrupted requests can be
 * replayed. User entry points (open, send, action) and the periodic tick build requests through
 * query (read-only) or mutate (journaled before sending), and both go through send. Blocking work
 * runs on the host's io executor, and the io helper hands each result back through host.serial, so
 * dependent stages continue there. Every service reply describing an exchange goes to apply, which
 * moves the exchange through offered, committed, delivered and terminal stages. The busy flag
 * stops operations from overlapping, and view revisions reject stale user actions.
 */
package gg.almerel.android;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Phone controller for social exchange. */
final class AndroidSocialExchangeController {
    /**
     * Platform services the controller relies on. The io helper below runs work through io and
     * completes its futures through serial, while fence and show report save-session ownership and
     * overlay state to the platform.
     */
    interface Host {
        ProfileTradeCoordinator.Live capture() throws IOException;
        CompletableFuture<ProfileTradeCoordinator.Baseline> baseline();
        CompletableFuture<String> prepare(String savePeer);
        CompletableFuture<Void> restore(
                ServiceSaveProtocol.Receipt receipt, byte[] image);
        CompletableFuture<Void> release();
        byte[] rom(String profileId) throws IOException;
        void fence(boolean ownsSession);
        void show(AndroidSocialExchangeOverlay.State state);
        void io(Runnable runnable);
        void serial(Runnable runnable);
        void later(long delayMillis, Runnable runnable);
    }

    private final Host host;
    private final File root;
    /**
     * Posts encoded requests with the joined bearer, the live save session and a gate ticket.
     */
    private final LedgerTradeHTTPS https = new LedgerTradeHTTPS();
    /**
     * Active from construction until retire. Each send takes a ticket from it and drops a reply
     * once the ticket is no longer owned.
     */
    private final AccountRequestGate gate = new AccountRequestGate();
    /**
     * Cached journal keyed by journalAccount and journalProfile. capture rebuilds it when either
     * changes.
     */
    private SocialExchangeJournal journal;
    private String journalAccount;
    private String journalProfile;
    /**
     * Scope recorded by the last capture. current compares it with a fresh host capture to detect
     * a switched game or session.
     */
    private AndroidTradeSession.Scope captured;
    /**
     * Once any capture has seen a save session, this stays true. apply uses it to decide whether
     * an offered exchange must be cancelled.
     */
    private boolean hadLiveSaveSession;
    /**
     * Last exchange record accepted by apply. It is null when no exchange is active.
     */
    private Map<String,Object> exchange;
    private SocialExchangeProtocol.Inventory own;
    private SocialExchangeProtocol.Inventory peer;
    private String selectedPeer;
    /**
     * Last state sent to the overlay. User actions must echo its revision to be honoured.
     */
    private AndroidSocialExchangeOverlay.State view;
    /**
     * Incremented on every show, so a button pressed on an older overlay state carries an outdated
     * revision and is ignored.
     */
    private long revision;
    /**
     * True while an asynchronous operation is in flight. open, send, action and tick all refuse to
     * start while it is set.
     */
    private boolean busy;
    /**
     * Set once tick has received a reply to its pending, recover or work check.
     */
    private boolean checked;
    private boolean owned;
    /**
     * Set by retire. It makes current fail and stops tick and open from starting.
     */
    private boolean retired;
    /**
     * Wall-clock time in milliseconds before which tick does nothing. It is 1 s after a poll
     * starts, 3 s after a failure, and 0 after a retry.
     */
    private long nextPoll;

    AndroidSocialExchangeController(Host platformHost, File storageRoot) {
        host = platformHost;
        root = storageRoot;
        gate.setActive(true);
    }

    boolean checked() { return checked; }

    boolean owned() { return owned; }

    /**
     * Keeps the local ownership flag and the host's fence in step. The one exception is tick,
     * which calls host.fence(false) directly when nothing is owned.
     */
    private void fence(boolean owns) {
        owned = owns;
        host.fence(owns);
    }

    private void show(String phase, String message) {
        // Takes the peer name from the loaded inventory when there is one, otherwise from the
        // exchange record, and otherwise falls back to the generic title.
        String name = peer == null ? exchangePeerName() : peer.name;
        // The last argument is true only when this player is on the right side of the exchange,
        // which is the side allowed to accept.
        view = new AndroidSocialExchangeOverlay.State(++revision, phase,
                name == null ? "Gifts & item exchanges" : name, message, own,
                peer, exchange, exchange != null
                        && "right".equals(exchange.get("side")));
        host.show(view);
    }

    /**
     * Returns null when there is no exchange or its peer object cannot be read, so the title falls
     * back instead of failing.
     */
    private String exchangePeerName() {
        try {
            return exchange == null ? null : SocialExchangeProtocol.label(
                    AccountJson.object(exchange.get("peer")).get("name"));
        } catch (IOException ignored) { return null; }
    }

    /**
     * Captures any Throwable, including Errors, from the work on the io thread, then completes the
     * future inside host.serial. Callers' thenCompose and thenAccept stages therefore run on the
     * serial side.
     */
    private <T> CompletableFuture<T> io(Callable<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        host.io(() -> {
            T value = null; Throwable error = null;
            try { value = work.call(); } catch (Throwable caught) { error = caught; }
            T result = value; Throwable failure = error;
            host.serial(() -> {
                if (failure == null) future.complete(result);
                else future.completeExceptionally(failure);
            });
        });
        return future;
    }

    /**
     * Refuses a nuzlocke profile. Example: if the account stays the same but the profile id
     * changes, a new journal is opened under the same root for that pair, so state from one
     * profile never leaks into another.
     */
    private void capture() throws IOException {
        ProfileTradeCoordinator.Live live = host.capture();
        SocialExchangeProtocol.require(!live.joined.profile.nuzlocke);
        captured = live.scope;
        if (live.saveSession != null) hadLiveSaveSession = true;
        if (journal == null || !live.joined.authorityAccount.equals(journalAccount)
                || !live.joined.profile.id.equals(journalProfile)) {
            journalAccount = live.joined.authorityAccount;
            journalProfile = live.joined.profile.id;
            journal = new SocialExchangeJournal(root, journalAccount,
                    journalProfile);
        }
    }

    /**
     * Fails when the controller is retired, has never captured, or the host's current scope no
     * longer equals the captured one.
     */
    private void current() throws IOException {
        SocialExchangeProtocol.require(!retired && captured != null
                && captured.equals(host.capture().scope));
    }

    /**
     * Every request is tagged with the journaled profile id, so it is only meaningful after
     * capture has set that id.
     */
    private Map<String,Object> request(String operation,
                                       Map<String,Object> arguments)
            throws IOException {
        return SocialExchangeProtocol.request(journalProfile, operation,
                arguments);
    }

    /**
     * Read-only requests are not recorded in the journal before sending.
     */
    private CompletableFuture<Map<String,Object>> query(
            String operation, Map<String,Object> arguments) {
        try { return send(request(operation, arguments), false); }
        catch (IOException error) { return failed(error); }
    }

    /**
     * Durable requests are prepared in the journal before they go out, so tick can replay them if
     * the reply is lost.
     */
    private CompletableFuture<Map<String,Object>> mutate(
            String operation, Map<String,Object> arguments) {
        try { return send(request(operation, arguments), true); }
        catch (IOException error) { return failed(error); }
    }

    /**
     * Checks the scope three times: before scheduling, again on the io thread, and after the reply
     * arrives. A game switch at any point aborts the request. The live capture is taken up front
     * so the bearer and save session match the scope that was checked.
     */
    private CompletableFuture<Map<String,Object>> send(
            Map<String,Object> request, boolean durable) {
        ProfileTradeCoordinator.Live live;
        try { current(); live = host.capture(); } catch (IOException error) { return failed(error); }
        return io(() -> {
            current();
            // Must happen before the post. A crash after sending then still leaves a pending
            // record for tick to resend.
            if (durable) journal.prepare(request);
            // The ticket lasts only until the earlier of the joined-profile and login expiries.
            AccountRequestGate.Ticket ticket = gate.begin(
                    "social-exchange", Math.min(live.joined.expires,
                            live.login.expires), AccountTransport.now());
            byte[] body = SocialExchangeProtocol.encode(request);
            try {
                KoloHTTPS.Reply reply = https.post(
                        "https://game.example/kolo/v1/social-exchange", body,
                        live.joined.bearer(), live.saveSession, ticket);
                try {
                    current();
                    if (!gate.owns(ticket, AccountTransport.now()))
                        throw new IOException("Exchange connection changed.");
                    // Only the listed client statuses mark a durable request as refused. Any other
                    // failure, such as a 500, leaves it pending, so the next tick replays it.
                    if (reply.status != 200) {
                        if (durable && java.util.Arrays.asList(400, 401, 403,
                                404, 409, 422).contains(reply.status))
                            journal.refused(request, reply.status, reply.body);
                        String message = "Could not reach the exchange service. Retry to check saved progress.";
                        try {
                            // Uses the service's error string as the user message when the body
                            // parses and carries one. Otherwise the generic retry message stays.
                            Object value = AccountJson.object(AccountJson.parse(
                                    reply.body, SocialExchangeProtocol.MAX_RESPONSE, 4096)).get("error");
                            if (value instanceof String)
                                message = SocialExchangeProtocol.label(value);
                        } catch (IOException ignored) { }
                        throw new IOException(message);
                    }
                    Map<String,Object> response =
                            SocialExchangeProtocol.response(request, reply.body);
                    // The raw reply is journaled only after SocialExchangeProtocol.response has
                    // accepted it for this request.
                    if (durable) journal.received(request, reply.body);
                    // Both the single-exchange and the list forms record the active exchange id,
                    // so a later tick can recover it instead of asking for new work.
                    if (response != null && response.get("exchange") instanceof String)
                        journal.active((String) response.get("exchange"));
                    if (response != null && response.get("exchanges")
                            instanceof List<?> array) {
                        // A list with more than one exchange is rejected as a protocol violation.
                        SocialExchangeProtocol.require(array.size() <= 1);
                        if (!array.isEmpty())
                            journal.active(ServiceSaveProtocol.hex(
                                    AccountJson.object(array.get(0)),
                                    "exchange", 32));
                    }
                    return response;
                } finally { Arrays.fill(reply.body, (byte) 0); }
            } finally {
                // Wipes the encoded request and releases the ticket whether the post succeeded or
                // threw.
                Arrays.fill(body, (byte) 0);
                gate.finish(ticket);
            }
        });
    }

    /**
     * Ignored while busy, already fenced or retired. It fences the session before the baseline
     * save, so the platform holds the game while inventories load.
     */
    void open(String selectedPeerId) {
        if (busy || owned || retired) return;
        try {
            capture();
            selectedPeer = selectedPeerId;
            fence(true); busy = true;
            show("saving", "Saving and synchronizing your game…");
            host.baseline().thenCompose(base ->
                    query("inventory", AccountProtocol.map("peer",
                            selectedPeerId))).thenAccept(response -> {
                try {
                    current();
                    own = new SocialExchangeProtocol.Inventory(
                            AccountJson.object(response.get("self")));
                    peer = new SocialExchangeProtocol.Inventory(
                            AccountJson.object(response.get("peer")));
                    // Example: if the service returns our inventory under another profile, or the
                    // peer's under an id other than selectedPeerId, the picker is not shown and
                    // the error overlay appears instead.
                    SocialExchangeProtocol.require(own.profile.equals(journalProfile)
                            && peer.profile.equals(selectedPeerId));
                    show("picker", "");
                } catch (IOException error) { throw new CompletionException(error); }
            }).whenComplete((done, error) -> finish(error));
        } catch (Exception error) { fail(error); }
    }

    /**
     * Accepted only from the current picker overlay revision.
     */
    void send(long actionRevision, SocialExchangeProtocol.Offer give,
              SocialExchangeProtocol.Offer receive) {
        if (view == null || view.revision != actionRevision || busy
                || !"picker".equals(view.phase)) return;
        try {
            current();
            // An offer must give something. Item quantities may move in either direction only when
            // both inventories report the same rom; otherwise the offer can carry no quantities at
            // all.
            SocialExchangeProtocol.require(!give.empty() && (own.rom.equals(peer.rom)
                    || give.quantities.isEmpty() && receive.quantities.isEmpty()));
            busy = true;
            show("saving", "Saving both games before sending your offer…");
            // The host prepares both games first. Its preparation token and a fresh operation id
            // are then sent with the propose mutation, and the reply flows into apply.
            host.prepare(selectedPeer).thenCompose(preparation ->
                    mutate("propose", AccountProtocol.map("peer", selectedPeer,
                            "operation", ServiceSaveProtocol.newID(),
                            "preparation", preparation,
                            "left", give.value(), "right", receive.value())))
                    .thenCompose(this::apply).whenComplete((done, error) -> finish(error));
        } catch (Exception error) { fail(error); }
    }

    /**
     * Ignores actions from an outdated overlay revision or while busy.
     */
    void action(long actionRevision, String action) {
        if (view == null || view.revision != actionRevision || busy) return;
        // Clearing nextPoll makes this tick run immediately instead of waiting for the poll
        // interval.
        if (action.equals("retry")) { nextPoll = 0; tick(); return; }
        // Leaving with no exchange is refused while a journaled request is still pending.
        // Otherwise the session is released before the fence and overlay are cleared.
        if (action.equals("close") && exchange == null) {
            busy = true; io(() -> journal.pending()).thenCompose(pending -> {
                if (pending != null) return failed(new IOException(
                        "Retry your saved request before leaving."));
                return host.release();
            }).thenAccept(done -> {
                fence(false); host.show(null); view = null; own = null; peer = null;
            }).whenComplete((done, error) -> finish(error));
            return;
        }
        if (exchange == null) return;
        // A terminal overlay only needs dismissing, because apply has already unfenced for these
        // stages.
        if (action.equals("close") && java.util.Arrays.asList("complete", "cancelled",
                "expired").contains(view.phase)) { host.show(null); view = null; exchange = null; own = null; peer = null; return; }
        if (!action.equals("accept") && !action.equals("cancel")) return;
        try {
            current();
            // Accept and cancel are valid only while the exchange is offered, and only the right
            // side may accept.
            SocialExchangeProtocol.require("offered".equals(exchange.get("stage")));
            if (action.equals("accept"))
                SocialExchangeProtocol.require("right".equals(exchange.get("side")));
            busy = true;
            Map<String,Object> arguments = AccountProtocol.map(
                    "exchange", exchange.get("exchange"));
            if (action.equals("accept"))
                arguments.put("plan_digest", exchange.get("plan_digest"));
            show("saving", action.equals("accept")
                    ? "Completing the exchange and saving both games…"
                    : "Cancelling request…");
            mutate(action, arguments).thenCompose(this::apply).whenComplete((done, error) -> finish(error));
        } catch (Exception error) { fail(error); }
    }

    /**
     * Runs at most once per second. A failed capture skips the poll silently, with no error
     * overlay.
     */
    void tick() {
        if (retired || busy || System.currentTimeMillis() < nextPoll) return;
        try { capture(); } catch (IOException error) { return; }
        nextPoll = System.currentTimeMillis() + 1000;
        busy = true;
        io(() -> journal.pending()).thenCompose(pending -> {
            // A journaled request that was never resolved is resent as-is before anything else,
            // and the session is fenced while it recovers.
            if (pending != null) {
                fence(true); show("saving", "Recovering your saved exchange request…");
                return send(pending, true);
            }
            // With a known active exchange it asks to recover that exchange. Otherwise it asks
            // whether any work is waiting.
            return io(() -> journal.active()).thenCompose(active ->
                    active == null ? query("work", Collections.emptyMap())
                            : query("recover", AccountProtocol.map(
                                    "exchange", active)));
        }).thenCompose(response -> {
            // Marks that the service has been consulted at least once.
            checked = true;
            // The service may report at most one exchange here.
            if (response != null && response.get("exchanges") instanceof List<?>
                    array) {
                try {
                    SocialExchangeProtocol.require(array.size() <= 1);
                    response = array.isEmpty() ? null
                            : AccountJson.object(array.get(0));
                } catch (IOException error) { return failed(error); }
            }
            // With nothing to do, the host is unfenced unless this controller owns the session.
            if (response == null) {
                if (!owned) host.fence(false);
                return done();
            }
            return apply(response);
        }).whenComplete((done, error) -> { busy = false; if (error != null && (owned || exchange != null)) fail(error); });
    }

    /**
     * Validates a reply before acting on it. The stage and side must be known values, the review
     * policy must match, the plan digest must equal the SHA of the encoded review, and the
     * participant on our side must match the current rom and campaign. Index 1 is the right side
     * and 0 the left.
     */
    private CompletableFuture<Void> apply(Map<String,Object> response) {
        try {
            current(); SocialExchangeProtocol.require(response != null);
            String id = ServiceSaveProtocol.hex(response, "exchange", 32);
            String stage = AccountJson.string(response, "stage");
            SocialExchangeProtocol.require(java.util.Arrays.asList("offered",
                    "committed", "staged", "delivered", "collected", "complete",
                    "cancelled", "expired").contains(stage));
            String side = AccountJson.string(response, "side");
            SocialExchangeProtocol.require(side.equals("left") || side.equals("right"));
            Map<String,Object> review = AccountJson.object(response.get("review"));
            SocialExchangeProtocol.require("kolo-social-exchange-v1".equals(
                    review.get("policy")) && SaveBootstrapProtocol.sha(
                            SocialExchangeProtocol.encode(review)).equals(
                            response.get("plan_digest")));
            List<?> participants = (List<?>) review.get("participants");
            SocialExchangeProtocol.require(participants.size() == 2);
            Map<String,Object> participant = AccountJson.object(participants.get(
                    side.equals("right") ? 1 : 0));
            SocialExchangeProtocol.require(host.capture().joined.profile.rom.equals(
                    participant.get("rom")) && host.capture().head.campaign.equals(
                            participant.get("campaign")));
            // The exchange is stored and the session fenced before branching, so every stage below
            // runs with the game held.
            exchange = response; fence(true);

            // If no save session has ever been seen, an offered exchange is cancelled, and the
            // service's reply is applied in turn.
            if (stage.equals("offered") && !hadLiveSaveSession
                    && host.capture().saveSession == null)
                return mutate("cancel", AccountProtocol.map("exchange", id))
                        .thenCompose(this::apply);

            if (stage.equals("offered")) {
                show("offered", "right".equals(response.get("side"))
                        ? "Review this offer. Nothing moves until you accept."
                        : "Request sent. Waiting for the other player.");
                return done();
            }
            // Releases the session first, then archives the exchange in the journal, and only then
            // unfences and shows the end state.
            if (stage.equals("cancelled") || stage.equals("expired"))
                return host.release().thenCompose(done -> io(() -> {
                    journal.archived(id); return null;
                })).thenAccept(done -> {
                    fence(false); show(stage, "The request ended. Your Pokémon and items are unchanged.");
                });
            // Builds or reloads the delivery save, sends it durably, and applies the service's
            // next stage.
            if (stage.equals("committed")) {
                show("saving", "Saving the agreed Pokémon and items…");
                return delivery(response).thenCompose(request -> send(request, true))
                        .thenCompose(this::apply);
            }
            if (stage.equals("staged")) {
                show("staged", "Your exchange save is retained."); return done();
            }
            // The receipt is bound to the joined profile and must be for social delivery. A
            // delivered exchange is collected first, while collected and complete skip that step.
            if (stage.equals("delivered") || stage.equals("collected")
                    || stage.equals("complete")) {
                ServiceSaveProtocol.Receipt receipt = new ServiceSaveProtocol.Receipt(
                        AccountJson.object(response.get("receipt")));
                receipt.bind(host.capture().joined);
                SocialExchangeProtocol.require(receipt.purpose.equals(
                        "social-delivery"));
                show("saving", "Restoring the confirmed game…");
                CompletableFuture<Map<String,Object>> collected =
                        stage.equals("delivered") ? mutate("collect",
                                AccountProtocol.map("exchange", id,
                                        "receipt_operation", receipt.operation))
                                : CompletableFuture.completedFuture(response);
                return collected.thenCompose(done -> io(() -> {
                    // Without a retained delivery request, a null image is passed to host.restore.
                    // When one exists, its candidate image must hash to the receipt digest.
                    byte[] request = journal.delivery(id);
                    if (request == null) return null;
                    byte[] image = ServiceSaveProtocol.decodeImage(
                            AccountJson.string(AccountJson.object(AccountJson.parse(
                                    request, SocialExchangeProtocol.MAX_RESPONSE, SocialExchangeProtocol.MAX_STRING)), "candidate"));
                    SocialExchangeProtocol.require(SaveBootstrapProtocol.sha(image)
                            .equals(receipt.digest)); return image;
                })).thenCompose(image -> host.restore(receipt, image)
                        .whenComplete((done, error) -> { if (image != null) Arrays.fill(image, (byte) 0); }))
                        .thenCompose(done -> io(() -> { journal.archived(id); return null; }))
                        .thenAccept(done -> { fence(false); show("complete", "Saved and synchronized. The exchange is complete."); });
            }
            return failed(new IOException("Unknown exchange recovery state."));
        } catch (Exception error) { return failed(error); }
    }

    /**
     * Reuses a delivery request already retained in the journal, so a retry resends the identical
     * candidate. Otherwise it builds a new one from the service's target image.
     */
    private CompletableFuture<Map<String,Object>> delivery(
            Map<String,Object> response) {
        ProfileTradeCoordinator.Live live;
        try { live = host.capture(); } catch (IOException error) { return failed(error); }
        return io(() -> {
            current(); String id = ServiceSaveProtocol.hex(response, "exchange", 32);
            byte[] retained = journal.delivery(id);
            if (retained != null) return AccountJson.object(AccountJson.parse(
                    retained, SocialExchangeProtocol.MAX_RESPONSE, SocialExchangeProtocol.MAX_STRING));
            byte[] base = ServiceSaveProtocol.decodeImage(AccountJson.string(response, "target"));
            byte[] rom = host.rom(live.joined.profile.rom);
            try {
                Map<String,Object> review = AccountJson.object(response.get("review"));
                SocialExchangeProtocol.require("kolo-social-exchange-v1".equals(
                        review.get("policy")) && SaveBootstrapProtocol.sha(
                                SocialExchangeProtocol.encode(review)).equals(
                                response.get("plan_digest")));
                List<?> participants = (List<?>) review.get("participants");
                SocialExchangeProtocol.require(participants.size() == 2);
                Map<String,Object> own = AccountJson.object(participants.get(
                        "right".equals(response.get("side")) ? 1 : 0));
                // The target image must hash to the result_sha256 recorded for our side in the
                // digest-checked review.
                SocialExchangeProtocol.require(live.joined.profile.rom.equals(
                        own.get("rom")) && SaveBootstrapProtocol.sha(base)
                        .equals(own.get("result_sha256")));
                long generation;
                // Masking with Long.MAX_VALUE clears the sign bit, and the loop redraws on zero,
                // so the generation is always a positive nonzero long.
                do { generation = new SecureRandom().nextLong() & Long.MAX_VALUE; }
                while (generation == 0);
                Map<String,Object> context = AccountProtocol.map("mode",
                        "social", "account", live.joined.authorityAccount,
                        "profile", journalProfile, "exchange", id,
                        "rom", live.joined.profile.rom, "generation", generation,
                        "digest", SaveBootstrapProtocol.sha(base));
                // The native destination is closed when the block exits. It receives current as
                // its check, so a scope change can stop it mid-run.
                try (FerryNativeDestination nativeOwner = new FerryNativeDestination(
                        FerryNativeDestination.nativePort(),
                        this::current, rom, context, base)) {
                    ServiceSaveProtocol.CompletedSave proof = nativeOwner.run();
                    Map<String,Object> request = request("deliver", AccountProtocol.map(
                            "exchange", id, "candidate", Base64.getEncoder()
                                    .encodeToString(proof.image())));
                    // The exact encoded request is retained in the journal through the callback
                    // before the native owner seals, so a retry resends those bytes.
                    nativeOwner.sealAfterJournal(SocialExchangeProtocol.encode(request),
                            exact -> journal.retainDelivery(AccountJson.object(
                                    AccountJson.parse(exact, SocialExchangeProtocol.MAX_RESPONSE, SocialExchangeProtocol.MAX_STRING))));
                    return request;
                }
            } finally { Arrays.fill(base, (byte) 0); Arrays.fill(rom, (byte) 0); }
        });
    }

    /**
     * Clears busy before any failure is shown, so the user can retry right away.
     */
    private void finish(Throwable error) { busy = false; if (error != null) fail(error); }

    /**
     * Shows the innermost cause's message. Example: a CompletionException wrapping
     * IOException("Retry your saved request before leaving.") shows that sentence, while a root
     * cause with no message shows the generic text. The next poll is pushed 3 s out.
     */
    private void fail(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        if (message == null || message.isEmpty()) message =
                "Could not finish the exchange. Retry to check saved progress.";
        show("error", message);
        nextPoll = System.currentTimeMillis() + 3000;
    }

    /**
     * After this, current fails everywhere and the gate stops being active, so in-flight replies
     * are discarded.
     */
    void retire() { retired = true; gate.setActive(false); }

    private static CompletableFuture<Void> done() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Gives an already-failed future, so synchronous errors travel the same composition path as
     * asynchronous ones.
     */
    private static <T> CompletableFuture<T> failed(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error); return future;
    }
}
