/*
 * Opens presence WebSockets through a pinned OkHttp client with no redirects or retries, 5-second
 * connect and write timeouts, no read timeout and 5-second pings. Every socket event is handed to
 * the supplied executor through deliver, which drops events once the factory is closed. connect
 * requires the single expected subprotocol, limits text message size, treats binary frames as
 * failure, and reports an HTTP 401 failure as close code 4401.
 */
package gg.almerel.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

final class OkHttpPresenceSocket implements PresenceSession.Factory, AutoCloseable {
	private final Executor callbacks;
	private final OkHttpClient client = LocalServerOkHttp.pin(new OkHttpClient.Builder())
		.followRedirects(false).followSslRedirects(false)
		.retryOnConnectionFailure(false)
		.connectTimeout(5, TimeUnit.SECONDS)
		.writeTimeout(5, TimeUnit.SECONDS)
		.readTimeout(0, TimeUnit.SECONDS)
		.pingInterval(5, TimeUnit.SECONDS)
		.build();
	private final AtomicBoolean closed = new AtomicBoolean();

	OkHttpPresenceSocket(Executor callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Cancels all calls, evicts pooled connections and shuts down the dispatcher's executor; after
	 * this, connect refuses with an IOException.
	 */
	@Override
	public void close() {
		closed.set(true);
		client.dispatcher().cancelAll();
		client.connectionPool().evictAll();
		client.dispatcher().executorService().shutdown();
	}

	/**
	 * The closed flag is checked both when queuing and when running, so deliveries queued before
	 * close are also dropped.
	 */
	private void deliver(Runnable delivery) {
		if (closed.get()) return;
		try {
			callbacks.execute(() -> {
				if (!closed.get()) delivery.run();
			});
		} catch (RejectedExecutionException ignored) {
			// The executor no longer accepts work; the delivery is dropped.
		}
	}

	@Override
	public PresenceSession.Socket connect(AccountProtocol.Joined joined, PresenceSession.Listener listener) throws IOException {
		if (closed.get()) throw new IOException("Presence transport retired.");
		Request request = new Request.Builder()
			.url(KoloEndpoints.presence())
			.header("Authorization", "Bearer " + joined.bearer())
			.header("Sec-WebSocket-Protocol", "ghostworld.presence.v2")
			.header("Cache-Control", "no-store")
			.build();
		WebSocket socket = client.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				// Accepts only a 101 response with exactly one subprotocol header equal to the one
				// requested.
				if (response.code() != 101 || response.headers("Sec-WebSocket-Protocol").size() != 1 ||
					!"ghostworld.presence.v2".equals(response.header("Sec-WebSocket-Protocol"))) {
					webSocket.cancel();
					deliver(listener::failed);
					return;
				}
				deliver(listener::open);
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				// The character count is checked first as a cheap bound; the UTF-8 check catches
				// text whose multibyte characters push it over the limit.
				if (text.length() > PresenceProtocol.MAX_INCOMING ||
					text.getBytes(StandardCharsets.UTF_8).length > PresenceProtocol.MAX_INCOMING) {
					webSocket.cancel();
					deliver(listener::failed);
					return;
				}
				deliver(() -> listener.message(text));
			}

			@Override
			public void onMessage(WebSocket webSocket, ByteString bytes) {
				webSocket.cancel();
				deliver(listener::failed);
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {
				// 1005 means no status code was received and cannot be sent, so 1000 is echoed
				// instead; the listener still sees the original code.
				webSocket.close(code == 1005 ? 1000 : code, null);
				deliver(() -> listener.closed(code));
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
				deliver(() -> {
					if (response != null && response.code() == 401) listener.closed(4401);
					else listener.failed();
				});
			}
		});
		return new PresenceSession.Socket() {
			@Override
			public void cancel() {
				socket.cancel();
			}

			@Override
			public boolean send(String text) {
				// Returns false without sending when more than 8192 bytes are already queued.
				return socket.queueSize() <= 8192L && socket.send(text);
			}
		};
	}
}
