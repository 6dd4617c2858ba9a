/*
 * Runs a callable on a worker through a Dispatcher and waits up to a timeout for its result,
 * turning every failure into an IOException.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class FerryWorkerBridge {
    interface Dispatcher {
        boolean post(Runnable action);
    }

    static <T> T call(
            Dispatcher dispatcher,
            Callable<T> action,
            long timeoutMilliseconds) throws IOException {
        CompletableFuture<T> result =
                new CompletableFuture<>();
        if (!dispatcher.post(() -> {
            // Once the waiter has given up and cancelled the future, a task that starts later
            // skips the action.
            if (result.isCancelled()) {
                return;
            }
            try {
                result.complete(action.call());
            } catch (Exception failure) {
                result.completeExceptionally(
                        failure);
            }
        })) {
            // post returning false means the worker no longer accepts work.
            throw new IOException(
                    "Ferry worker retired.");
        }

        try {
            return result.get(
                    timeoutMilliseconds,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException thrown) {
            result.cancel(false);
            // The interrupt flag is restored after cancelling, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(
                    "Ferry ownership check interrupted.");
        } catch (ExecutionException |
                TimeoutException thrown) {
            // Timeouts and failures of the action both cancel the future and surface as one
            // IOException that carries the cause.
            result.cancel(false);
            throw new IOException(
                    "Ferry ownership could not be confirmed.",
                    thrown);
        }
    }
}
