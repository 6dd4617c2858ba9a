/*
 * Runs one command on a native owner: it tags the caller's fields with a fresh random id, passes
 * them to the native side, then polls until native reports a result or an error. When a poll
 * yields a request, the runner sends its body through the current transport and hands the reply or
 * a failure code back to native under the same command and request ids. The field active holds the
 * running id. It blocks a second execute, lets cancel reach native from another thread, and keeps
 * replaceTransport from swapping transports during a command. If execute exits without a result or
 * error, both sides are cancelled.
 */
package gg.almerel.android;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Fully drains one Nuzlocke command and answers exact native request ids.
 *
 * <p>The runner accepts one command at a time and exposes no partial result. {@code cancel} cancels
 * both the active transport and the pending native command.</p>
 */
final class NuzlockeCommandRunner {
    /**
     * Native side of one command; execute treats a false from begin or respond as recoveryRequired
     * and a null from poll as a stale owner.
     */
    interface Native {
        boolean begin(byte[] command);

        byte[] poll();

        boolean respond(String command, String request, byte[] body, String failure);

        boolean cancel(String command);
    }

    /**
     * Captures handle, profile and generation once, so every call through the returned Native
     * passes the same three values to KoloNuzlockeNative.
     */
    static Native binding(long handle, String profile, long generation) {
        return new Native() {
            public boolean begin(byte[] command) {
                return KoloNuzlockeNative.begin(handle, profile, generation, command);
            }

            public byte[] poll() {
                return KoloNuzlockeNative.poll(handle, profile, generation);
            }

            public boolean respond(String command, String request, byte[] body, String failure) {
                return KoloNuzlockeNative.respond(handle, profile, generation, command, request, body, failure);
            }

            public boolean cancel(String command) {
                return KoloNuzlockeNative.cancel(handle, profile, generation, command);
            }
        };
    }

    private final Native nativeOwner;
    /**
     * Volatile so cancel, which takes no lock, sees a transport swapped in by replaceTransport.
     */
    private volatile ServiceNuzlockeClient transport;
    /**
     * Id of the running command or null; execute only sets and clears it while holding the lock on
     * this runner.
     */
    private volatile String active;

    NuzlockeCommandRunner(Native nativeOwner, ServiceNuzlockeClient transport) {
        this.nativeOwner = nativeOwner;
        this.transport = transport;
    }

    Map<String, Object> execute(Map<String, Object> fields) throws IOException {
        // A random UUID without dashes gives 32 hex characters; native and every pump message must
        // echo this id.
        String command = UUID.randomUUID().toString().replace("-", "");
        // Checking and claiming under one lock keeps two concurrent calls from both seeing active
        // as null.
        synchronized (this) {
            if (active != null) {
                throw new ServiceNuzlockeClient.Failure("busy");
            }
            active = command;
        }
        // Set only when native itself ended the command with a result or an error; on any other
        // exit the finally block cancels native and the transport.
        boolean complete = false;
        try {
            // The copy leaves the caller's map unchanged, and a caller-supplied id is refused so
            // it cannot replace the generated one.
            Map<String, Object> wire = new LinkedHashMap<>(fields);
            AccountProtocol.require(!wire.containsKey("id"));
            wire.put("id", command);
            byte[] encoded = AccountJson.encodeNuzlockeCommand(wire);
            // Commands that encode to more than 524,288 bytes are refused before native sees them.
            AccountProtocol.require(encoded.length <= 524_288);
            if (!nativeOwner.begin(encoded)) {
                throw new ServiceNuzlockeClient.Failure("recoveryRequired");
            }
            // The 90 second limit is checked once per loop pass, so a slow transport send can run
            // past it before it is noticed.
            long deadline = System.nanoTime() + 90_000_000_000L;
            while (true) {
                if (System.nanoTime() >= deadline) throw new ServiceNuzlockeClient.Failure("cancelled");
                if (Thread.currentThread().isInterrupted()) throw new ServiceNuzlockeClient.Failure("cancelled");
                byte[] pumped = nativeOwner.poll();
                if (pumped == null) {
                    throw new ServiceNuzlockeClient.Failure("staleOwner");
                }
                if (pumped.length > NuzlockeHTTPS.MAX_REPLY) throw new ServiceNuzlockeClient.Failure("staleOwner");
                Map<String, Object> message = AccountJson.object(AccountJson.parseNuzlockePump(pumped));
                // A pump message is accepted only if its profile and generation match the current
                // transport and its command id matches this command.
                AccountProtocol.require((transport.profile.equals(AccountJson.string(message, "profile"))
                        && AccountJson.integer(message, "generation", false)
                        .longValue() == transport.generation) && command.equals(AccountJson.string(message, "command")));
                String status = AccountJson.string(message, "status");
                if (status.equals("result")) {
                    complete = true;
                    return AccountJson.object(message.get("result"));
                }
                if (status.equals("error")) {
                    complete = true;
                    throw new ServiceNuzlockeClient.Failure(AccountJson.string(message, "error"));
                }
                if (status.equals("request")) {
                    String request = ServiceSaveProtocol.hex(message, "request", 32);
                    byte[] body;
                    try {
                        body = Base64.getDecoder().decode(AccountJson.string(message, "body"));
                    } catch (IllegalArgumentException cause) {
                        throw new ServiceNuzlockeClient.Failure("invalidResponse");
                    }
                    AccountProtocol.require(body.length > 0 && body.length <= NuzlockeHTTPS.MAX_REQUEST);
                    // A transport Failure passes its own code to native, and any other I/O error
                    // is reported as connectionFailed; the request body is wiped in both cases.
                    byte[] reply = null;
                    String failure = null;
                    try {
                        reply = transport.send(body);
                    } catch (ServiceNuzlockeClient.Failure error) {
                        failure = error.code;
                    } catch (IOException error) {
                        failure = "connectionFailed";
                    } finally {
                        Arrays.fill(body, (byte) 0);
                    }
                    // If native refuses the answer the command is aborted, and the reply bytes are
                    // wiped whether or not native accepted them.
                    try {
                        if (!nativeOwner.respond(command, request, reply, failure)) {
                            throw new ServiceNuzlockeClient.Failure("recoveryRequired");
                        }
                    } finally {
                        if (reply != null) Arrays.fill(reply, (byte) 0);
                    }
                    // After answering a request, poll again at once without sleeping.
                    continue;
                }
                if (!status.equals("pending")) {
                    throw new ServiceNuzlockeClient.Failure("invalidResponse");
                }
                // Only pending is left here, so the loop waits 10 ms before the next poll; an
                // interrupt restores the flag and ends the command as cancelled.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException cause) {
                    Thread.currentThread().interrupt();
                    throw new ServiceNuzlockeClient.Failure("cancelled");
                }
            }
        } finally {
            if (!complete) {
                nativeOwner.cancel(command);
                transport.cancel();
            }
            // Clear active only if it still holds this command's id.
            synchronized (this) {
                if (command.equals(active)) active = null;
            }
        }
    }

    /**
     * Reads active without the lock; the transport is cancelled in every case, native only when a
     * command id is recorded.
     */
    void cancel() {
        String command = active;
        transport.cancel();
        if (command != null) nativeOwner.cancel(command);
    }

    /**
     * Allowed only between commands and only for a client with the same profile and generation;
     * the old client is retired after the swap.
     */
    synchronized void replaceTransport(ServiceNuzlockeClient next) throws IOException {
        AccountProtocol.require(active == null && next != null && transport.profile.equals(next.profile)
                && transport.generation == next.generation);
        ServiceNuzlockeClient previous = transport;
        transport = next;
        previous.retire();
    }
}
