/*
 * Drives a native trade owner, reached through Access, and turns each trade action into a
 * CompletableFuture for the coordinator. baseline, retained, recover, stage, apply, complete and
 * release each wrap a Step in the single Pending slot through waitFor. Every poll() re-reads
 * native status with inspect(), may resume an owned but inactive trade, and then advances the
 * pending step. A step returns null to wait for a later poll and a non-null value to finish. Only
 * one action can be pending at a time, and any exception during a poll fails and clears it.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class ProfileTradeNativeHost {
    /**
     * Native side as the host sees it: an owner of 0 means no native owner, status() returns a
     * packet parsed by packet(), and command() runs one named operation with the current token.
     */
    interface Access {
        long owner();

        long generation();

        int phase();

        AndroidTradeSession.Scope scope();

        boolean admitted();

        byte[] status() throws IOException;

        byte[] command(
                String operation,
                String token,
                ServiceSaveProtocol.Receipt receipt,
                ServiceLedgerTradeWire.Verified proof,
                String digest
        ) throws IOException;

        byte[] baselineImage(String token) throws IOException;

        ServiceSaveProtocol.CompletedSave mailbox() throws IOException;

        ServiceSaveProtocol.Receipt head();

        void collected(ServiceSaveProtocol.Receipt receipt) throws IOException;

        void released();

        void wake();
    }

    /**
     * Carries the string from a packet's "error" field; baseline() retries the "notReady" reason
     * for a limited number of frames.
     */
    static final class Refusal extends ProfileTradeCoordinator.NativeRefusal {
        Refusal(String reason) {
            super(reason);
        }
    }

    /**
     * Returning null means not finished yet, so the same step runs again on the next poll; any
     * non-null value completes the action.
     */
    private interface Step<T> {
        T advance() throws Exception;
    }

    /**
     * The single in-flight action, which also captures the caller's scope at construction.
     */
    private final class Pending<T> {
        final CompletableFuture<T> future = new CompletableFuture<>();
        final Step<T> step;
        final boolean captureDelivery;
        final AndroidTradeSession.Scope scope;

        Pending(Step<T> step, boolean captureDelivery) {
            this.step = step;
            this.captureDelivery = captureDelivery;
            this.scope = access.scope();
        }

        void advance() throws Exception {
            // A scope change since queuing fails ordinary actions. apply() queues with
            // captureDelivery set, so it can keep waiting for its save mailbox after the scope
            // changes.
            if (!captureDelivery && !Objects.equals(scope, access.scope())) {
                throw new IOException("Trade owner retired.");
            }
            T output = step.advance();
            // The slot is cleared before completion, so synchronous completion callbacks, such as
            // the lease-flag reset, already see no pending action.
            if (output != null) {
                pending = null;
                future.complete(output);
            }
        }
    }

    private final Access access;
    /**
     * Owner and generation recorded the last time status reported ownership; inspect() requires
     * them to stay unchanged while ownership lasts.
     */
    private long nativeOwner;
    private long nativeGeneration;
    /**
     * Frame counter from the latest status packet; baseline() measures its notReady grace period
     * with it.
     */
    private long nativeFrame;
    private boolean owned;
    private boolean active;
    private boolean delivery;
    /**
     * True only while a baseline, retained or ordinary release action is outstanding; cleared when
     * its future settles.
     */
    private boolean ordinaryLeaseNeeded;
    /**
     * Set after recover() starts a trade; it lets poll() resume without admission and is cleared
     * by a release.
     */
    private boolean recoveredDebt;
    private String state;
    private String token;
    private Pending<?> pending;

    ProfileTradeNativeHost(Access access) {
        this.access = Objects.requireNonNull(access);
    }

    boolean delivery() {
        return delivery;
    }

    boolean owned() {
        return owned;
    }

    boolean pending() {
        return pending != null;
    }

    /**
     * An action is waiting but the native side does not currently report ownership.
     */
    boolean needsNeutral() {
        return pending != null && !owned;
    }

    boolean needsOrdinaryAuthority() {
        return ordinaryLeaseNeeded;
    }

    /**
     * True only for an owned, active trade in one of the seven listed transitional states; any
     * other state, including null, gives false.
     */
    boolean controlled() {
        return owned && active && Arrays.asList(
                "savingBaseline",
                "settlingBaseline",
                "savingDelivery",
                "settlingDelivery",
                "resumingHeld",
                "resumingStaged",
                "resumingCollected"
        ).contains(state);
    }

    /**
     * Refreshes the mirrored fields from native status. With no owner it clears ownership, token
     * and state, but keeps nativeOwner, nativeGeneration and nativeFrame.
     */
    private void inspect() throws IOException {
        long currentOwner = access.owner();
        if (currentOwner == 0) {
            owned = false;
            active = false;
            delivery = false;
            state = null;
            token = null;
            return;
        }
        Map<String, Object> value = packet(access.status());
        // The status packet must come from the generation the Access currently reports; a mismatch
        // fails this inspection and so the pending action.
        ServiceSaveProtocol.require(ServiceSaveProtocol.number(value, "generation", 1, Long.MAX_VALUE)
                == access.generation());
        nativeFrame = ServiceSaveProtocol.number(value, "frame", 0, Long.MAX_VALUE);
        boolean nextOwned = Boolean.TRUE.equals(value.get("owned"));
        if (nextOwned) {
            // Across two consecutive owned reads, the owner and generation must not have changed
            // underneath the trade.
            if (owned) {
                ServiceSaveProtocol.require(nativeOwner == access.owner()
                        && nativeGeneration == access.generation());
            }
            nativeOwner = access.owner();
            nativeGeneration = access.generation();
            token = AccountJson.string(value, "token");
            // The token must pass ServiceSaveProtocol.isHex with length 32 before it is kept for
            // later commands.
            ServiceSaveProtocol.require(ServiceSaveProtocol.isHex(token, 32));
            state = AccountJson.string(value, "state");
        } else {
            token = null;
            state = null;
        }
        owned = nextOwned;
        active = Boolean.TRUE.equals(value.get("active"));
        delivery = Boolean.TRUE.equals(value.get("delivery"));
    }

    /**
     * Never throws: any failure during inspection, resume or step advance is delivered to the
     * pending future instead.
     */
    void poll() {
        try {
            inspect();
            // An owned but inactive trade is resumed only when a scope exists and it is
            // delivering, carries recovered debt or is admitted; the second inspect lets the step
            // see the new state.
            if (owned && !active
                    && access.scope() != null
                    && (delivery
                    || recoveredDebt
                    || access.admitted())) {
                call("resume", null, null, null);
                inspect();
            }
            var current = pending;
            if (current != null) {
                // A FAILED native phase ends the pending action rather than letting it wait
                // forever.
                if (access.phase() == KoloProfileNative.FAILED) {
                    throw new IOException("Native trade recovery required.");
                }
                current.advance();
            }
        } catch (Exception exception) {
            var current = pending;
            pending = null;
            if (current != null) {
                current.future.completeExceptionally(exception);
            }
        }
    }

    /**
     * Only the delivery-capturing apply() survives a suspension; every other pending action fails
     * as retired.
     */
    void suspended() {
        var current = pending;
        if (current != null && !current.captureDelivery) {
            pending = null;
            current.future.completeExceptionally(new IOException("Trade owner retired."));
        }
    }

    /**
     * After suspended(), anything still pending is the delivery-capturing action, and it fails
     * too. All trade state then returns to its constructed values.
     */
    void reset() {
        suspended();
        var current = pending;
        pending = null;
        if (current != null) {
            current.future.completeExceptionally(new IOException("Native generation retired."));
        }
        ordinaryLeaseNeeded = false;
        recoveredDebt = false;
        owned = false;
        active = false;
        delivery = false;
        state = null;
        token = null;
        nativeOwner = 0;
        nativeGeneration = 0;
    }

    /**
     * The refusal of a second action while one is pending. Actions that set the ordinary-lease flag
     * refuse before setting it, so a refused call cannot clear the flag of the pending one.
     */
    private static <T> CompletableFuture<T> inProgress() {
        return failed(new IOException("Native trade action already in progress."));
    }

    /**
     * Polls once right away, so a step that is already satisfied completes before this returns;
     * otherwise wake() prompts the native side and later polls finish it.
     */
    private <T> CompletableFuture<T> waitFor(Step<T> step, boolean captureDelivery) {
        if (pending != null) {
            return inProgress();
        }
        var current = new Pending<>(step, captureDelivery);
        pending = current;
        poll();
        access.wake();
        return current.future;
    }

    CompletableFuture<ProfileTradeCoordinator.Baseline> baseline(String retainedToken, boolean refresh) {
        if (pending != null) {
            return inProgress();
        }
        ordinaryLeaseNeeded = true;
        var begun = new boolean[]{false};
        // -1 marks that the first begin attempt has not happened; it then records the frame of
        // that attempt once.
        var firstFrame = new long[]{-1};
        var future = waitFor(() -> {
            if (!begun[0]) {
                if (access.scope() == null
                        || !access.admitted()
                        || access.phase() != KoloProfileNative.READY) {
                    return null;
                }
                // Not owned yet: sends begin, then waits for a later poll to see the trade held
                // and active.
                if (!owned) {
                    if (firstFrame[0] < 0) {
                        firstFrame[0] = nativeFrame;
                    }
                    try {
                        call("begin", null, null, null);
                    } catch (Refusal refusal) {
                        // notReady is tolerated for under 60 frames after the first attempt: with
                        // firstFrame 100, a refusal at frame 159 waits, and one at frame 160 is
                        // rethrown.
                        if (refusal.reason.equals("notReady")
                                && nativeFrame - firstFrame[0] < 60) {
                            return null;
                        }
                        throw refusal;
                    }
                    begun[0] = true;
                    inspect();
                    return null;
                }
                // A trade already in delivery cannot be baselined, so this action fails.
                ServiceSaveProtocol.require(!delivery);
                if (!active || !"held".equals(state)) {
                    return null;
                }
                // With refresh, a held trade is refreshed once and the baseline is taken on a
                // later poll.
                if (refresh) {
                    call("refresh", null, null, null);
                    begun[0] = true;
                    inspect();
                    return null;
                }
                begun[0] = true;
            }
            if (access.phase() != KoloProfileNative.READY
                    || !"held".equals(state)
                    || !active
                    || !access.admitted()) {
                return null;
            }
            // The baseline is tied to the current head receipt. The image buffer is zero-filled in
            // finally, even when constructing the Baseline throws.
            var receipt = access.head();
            byte[] descriptor = call("baseline", receipt, null, null);
            byte[] image = access.baselineImage(token);
            try {
                return new ProfileTradeCoordinator.Baseline(token, descriptor, image, receipt);
            } finally {
                if (image != null) {
                    Arrays.fill(image, (byte) 0);
                }
            }
        }, false);
        // Runs on success and on failure, so the lease flag never outlives the action.
        future.whenComplete((value, error) -> ordinaryLeaseNeeded = false);
        return future;
    }

    CompletableFuture<ProfileTradeCoordinator.Baseline> retained(
            ServiceSaveProtocol.Receipt expected
    ) {
        if (pending != null) {
            return inProgress();
        }
        ordinaryLeaseNeeded = true;
        // Optional separates "no retained baseline" (empty, finishes at once) from "not ready"
        // (null, keep polling).
        CompletableFuture<Optional<ProfileTradeCoordinator.Baseline>> future = waitFor(() -> {
            // Any mismatch here, such as no ownership, delivery, a different head or a state other
            // than held or resumingHeld, ends the action with no baseline.
            if (!owned
                    || delivery
                    || !expected.same(access.head())
                    || !Arrays.asList("held", "resumingHeld").contains(state)) {
                return Optional.empty();
            }
            if (!active
                    || access.phase() != KoloProfileNative.READY
                    || !access.admitted()) {
                return null;
            }
            var descriptor = call("baseline", expected, null, null);
            var image = access.baselineImage(token);
            try {
                return Optional.of(new ProfileTradeCoordinator.Baseline(
                        token,
                        descriptor,
                        image,
                        expected
                ));
            } finally {
                if (image != null) {
                    Arrays.fill(image, (byte) 0);
                }
            }
        }, false);
        future.whenComplete((value, error) -> ordinaryLeaseNeeded = false);
        // Callers receive null rather than an empty Optional.
        return future.thenApply(value -> value.orElse(null));
    }

    CompletableFuture<ProfileTradeCoordinator.Baseline> recover(
            ServiceSaveProtocol.Receipt receipt,
            ServiceLedgerTradeWire.Verified debt
    ) {
        // Unlike baseline(), this sets no ordinary-lease flag; waitFor still refuses it while
        // another action is pending.
        var begun = new boolean[]{false};
        return waitFor(() -> {
            // The supplied receipt must match the head on every poll, not only on the first one.
            ServiceSaveProtocol.require(receipt.same(access.head()));
            if (!begun[0]) {
                if (access.phase() != KoloProfileNative.READY) {
                    return null;
                }
                if (!owned) {
                    // Starting from the debt sets recoveredDebt, which lets poll() resume the
                    // trade later without admission.
                    call("recover", receipt, debt, null);
                    recoveredDebt = true;
                    inspect();
                }
                ServiceSaveProtocol.require(!delivery);
                begun[0] = true;
            }
            if (!active
                    || access.phase() != KoloProfileNative.READY
                    || !"held".equals(state)) {
                return null;
            }
            byte[] descriptor = call("baseline", receipt, null, null);
            byte[] image = access.baselineImage(token);
            try {
                return new ProfileTradeCoordinator.Baseline(token, descriptor, image, receipt);
            } finally {
                if (image != null) {
                    Arrays.fill(image, (byte) 0);
                }
            }
        }, false);
    }

    CompletableFuture<byte[]> stage(
            ProfileTradeCoordinator.Baseline baseline,
            ServiceLedgerTradeWire.Verified verified
    ) {
        return waitFor(() -> {
            // The baseline must still be current on every poll; once it goes stale, the staging
            // action fails.
            sameBaseline(baseline);
            if (!active || access.phase() != KoloProfileNative.READY) {
                return null;
            }
            var descriptor = call("stage", null, verified, null);
            inspect();
            return descriptor;
        }, false);
    }

    CompletableFuture<ServiceSaveProtocol.CompletedSave> apply(
            ProfileTradeCoordinator.Baseline baseline,
            String deliveryDigest
    ) {
        // Scope is captured at call time and checked only until the apply command is sent.
        var scope = access.scope();
        var applied = new boolean[]{false};
        return waitFor(() -> {
            if (!applied[0]) {
                sameBaseline(baseline);
                if (!Objects.equals(scope, access.scope())) {
                    throw new IOException("Trade owner retired.");
                }
                if (!active || access.phase() != KoloProfileNative.READY) {
                    return null;
                }
                call("apply", null, null, deliveryDigest);
                inspect();
                applied[0] = true;
            }
            // After apply, completion waits for PENDING_SAVE. The mailbox save must then have the
            // baseline's generation, and its previous digest must equal the baseline receipt
            // digest.
            if (access.phase() != KoloProfileNative.PENDING_SAVE) {
                return null;
            }
            ServiceSaveProtocol.require(delivery && "pendingDelivery".equals(state));
            var candidate = access.mailbox();
            ServiceSaveProtocol.require(candidate != null
                    && candidate.generation == baseline.generation
                    && baseline.receipt.digest.equals(candidate.previousDigest));
            return candidate;
        }, true);
    }

    CompletableFuture<Void> complete(
            ProfileTradeCoordinator.Baseline baseline,
            ServiceSaveProtocol.CompletedSave candidate,
            ServiceLedgerTradeWire.Verified receipt
    ) {
        var collected = new boolean[]{false};
        return waitFor(() -> {
            // The receipt is re-parsed from the verified "receipt" field on each poll, so a
            // malformed field fails the action.
            var provided = new ServiceSaveProtocol.Receipt(
                    AccountJson.object(receipt.fields().get("receipt"))
            );
            if (!collected[0]) {
                ServiceSaveProtocol.require(delivery
                        && owned
                        && baseline.generation == access.generation()
                        && candidate.generation == access.generation());
                if (!active) {
                    return null;
                }
                // The native mailbox must still hold exactly the candidate, with the same frame,
                // digest and image bytes, before collect is sent.
                var mailbox = access.mailbox();
                ServiceSaveProtocol.require(mailbox != null
                        && mailbox.frame == candidate.frame
                        && mailbox.digest.equals(candidate.digest)
                        && Arrays.equals(mailbox.image(), candidate.image()));
                call("collect", null, receipt, null);
                // The receipt is passed to Access only after the native collect succeeds; the
                // collected flag keeps these steps from repeating on later polls.
                access.collected(provided);
                collected[0] = true;
                inspect();
            }
            if (!active || access.phase() != KoloProfileNative.READY
                    || !"collected".equals(state)) {
                return null;
            }
            call("release", null, null, null);
            inspect();
            recoveredDebt = false;
            access.released();
            // Any non-null value ends the step; the chain maps it to a Void result.
            return true;
        }, false).thenApply(output -> null);
    }

    CompletableFuture<Void> release() {
        if (pending != null) {
            return inProgress();
        }
        // The ordinary lease is requested only when there is no delivery and no recovered debt.
        ordinaryLeaseNeeded = !delivery && !recoveredDebt;
        var future = waitFor(() -> {
            // Nothing owned means there is nothing to release, so the action finishes immediately.
            if (!owned) {
                return true;
            }
            // During a delivery, release is allowed only once the save has been collected.
            ServiceSaveProtocol.require(
                    !delivery
                            || "collected".equals(state)
                            || "resumingCollected".equals(state)
            );
            if (!active || access.phase() != KoloProfileNative.READY) {
                return null;
            }
            call("release", null, null, null);
            inspect();
            recoveredDebt = false;
            access.released();
            return true;
        }, false);
        future.whenComplete((value, error) -> ordinaryLeaseNeeded = false);
        return future.thenApply(output -> null);
    }

    private void sameBaseline(ProfileTradeCoordinator.Baseline baseline) throws IOException {
        ServiceSaveProtocol.require(owned
                && baseline.generation == access.generation()
                && baseline.receipt.same(access.head()));
    }

    /**
     * Sends the current token with the operation. The reply is parsed to surface native errors and
     * then returned unchanged.
     */
    private byte[] call(
            String operation,
            ServiceSaveProtocol.Receipt receipt,
            ServiceLedgerTradeWire.Verified verified,
            String deliveryDigest
    ) throws IOException {
        var descriptor = access.command(operation, token, receipt, verified, deliveryDigest);
        packet(descriptor);
        return descriptor;
    }

    /**
     * A null reply means the owner is unavailable. Parsing is capped at 32768, and a string
     * "error" field becomes a Refusal; a non-string error value is ignored.
     */
    static Map<String, Object> packet(byte[] descriptor) throws IOException {
        if (descriptor == null) {
            throw new IOException("Native trade owner unavailable.");
        }
        var value = ServiceSaveProtocol.object(descriptor, 32768);
        if (value.get("error") instanceof String error) {
            throw new Refusal(error);
        }
        return value;
    }

    private static <T> CompletableFuture<T> failed(Exception exception) {
        var future = new CompletableFuture<T>();
        future.completeExceptionally(exception);
        return future;
    }
}
