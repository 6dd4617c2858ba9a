package gg.almerel.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts one joined profile's game: serial work runs on the worker handler, and listener callbacks
 * are posted to the main looper.
 */
final class ProfileGameHost {
    interface Listener {
        void status(String status);
        void presentation(boolean home, boolean chat, boolean dialogue);
        void home(boolean canReturn);
        void trade(AndroidTradeSession.View value);
        /**
         * The defaults let a listener skip the chat, talk, overlay, ferry and challenge events it
         * does not show.
         */
        default void chat(PresenceSession.ChatView value) {}
        default void followerTalk(AndroidFollowerTalk value) {}
        default void socialExchange(AndroidSocialExchangeOverlay.State value) {}
        default void ferry(AndroidFerryPresentation value) {}
        default void instruction(String value) {}
        default void battleChallenge(String challenger) {}
    }

    /**
     * A callback that may throw checked exceptions, so callers must catch them.
     */
    interface Reply<T> {
        void apply(T value) throws Exception;
    }

    private final class SocialExchangeHost implements AndroidSocialExchangeController.Host {
        @Override public void serial(Runnable work) { worker.post(work); }
        @Override public void io(Runnable work) { tradeHost.io(work); }
        @Override public void later(long delayMs, Runnable work) { worker.postDelayed(work, delayMs); }
        @Override public ProfileTradeCoordinator.Live capture() throws IOException { return tradeHost.capture(); }
        @Override public CompletableFuture<ProfileTradeCoordinator.Baseline> baseline() {
            // With no coordinator this returns a failed future instead of throwing, so callers
            // handle it on the async path.
            return tradeCoordinator == null
                    ? failedTrade(new IOException("Exchange connection unavailable."))
                    : tradeCoordinator.socialBaseline();
        }
        @Override public CompletableFuture<String> prepare(String ticket) { return tradeCoordinator.socialPrepare(ticket); }
        @Override public CompletableFuture<Void> release() {
            // Without a coordinator the native host does the release. The trade session is hidden
            // only after the release completes.
            return (tradeCoordinator == null ? tradeNative.release() : tradeCoordinator.socialRelease())
                    .thenRun(() -> {
                        if (tradeSession != null) tradeSession.hideForSocial();
                    });
        }
        @Override public CompletableFuture<Void> restore(ServiceSaveProtocol.Receipt receipt, byte[] save) {
            return restoreSocialExchange(receipt, save);
        }
        /**
         * Any change of the fence clears queued keys. Closing it also shuts the menu and silences
         * the reader. A pump then runs on the worker so it sees the new state.
         */
        @Override public void fence(boolean closed) {
            socialExchangeFence = closed;
            keys.set(0);
            if (closed) {
                menuOpen = false;
                silenceReader();
            }
            worker.post(ProfileGameHost.this::pump);
        }
        @Override public void show(AndroidSocialExchangeOverlay.State value) {
            socialExchangeView = value;
            // The listener is read once into a local, so a concurrent swap to null cannot fail
            // between the check and the call.
            ui.post(() -> { Listener current = listener; if (current != null) current.socialExchange(value); });
        }
        @Override public byte[] rom(String expected) throws IOException {
            byte[] destination = new GameFileRequirements(context.getFilesDir()).regionROM(joined.profile.region);
            ServiceSaveProtocol.require(joined.profile.rom.equals(expected));
            FerryDepartureProtocol.destination(destination, joined.profile.region);
            return destination;
        }
    }

    private static final class Binding {
        final OrdinarySaveSession session;
        final OrdinarySaveSession.Recovery recovery;
        Binding(OrdinarySaveSession session, OrdinarySaveSession.Recovery recovery) {
            this.session = session;
            this.recovery = recovery;
        }
    }

    private final class FerryHold {
        final FerrySourcePreparation.Scope scope;
        final CompletableFuture<FerrySourcePreparation.Prepared> result;
        final FerrySourceTransport transport = new FerrySourceTransport();
        CompletableFuture<FerrySourcePreparation.Accepted> saving;
        FerrySourcePreparation.Prepared prepared;
        FerrySourcePreparation.Accepted accepted;
        FerryDepartureCoordinator departure;
        /**
         * Volatile because threads other than the one that sets it read it.
         */
        volatile FerryDepartureClient departureClient;
        AccountProtocol.Region destination;
        boolean retain;
        // Two minutes from creation, on the monotonic clock.
        final long deadline = SystemClock.elapsedRealtime() + 120_000L;

        FerryHold(FerrySourcePreparation.Scope scope, CompletableFuture<FerrySourcePreparation.Prepared> result) {
            this.scope = scope;
            this.result = result;
        }
    }

    /**
     * Shared across threads, so updates go through the atomic.
     */
    final AtomicInteger keys = new AtomicInteger();
    volatile AccountProtocol.Joined joined;
    private final Context context;
    private final Handler worker;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TradeHost tradeHost = new TradeHost();
    private final ProfileTradeNativeHost tradeNative = new ProfileTradeNativeHost(tradeHost);

    private volatile Listener listener;
    private ProfileTradeCoordinator tradeCoordinator;
    private AndroidTradeSession tradeSession;
    private boolean socialExchangeFence;
    private AndroidSocialExchangeController socialExchange;
    private volatile AndroidSocialExchangeOverlay.State socialExchangeView;
    private volatile FerryHold ferry;
    private boolean menuOpen;

}
