/*
 * Holds the server's RCON response buffer locked on a separate daemon thread until the reply for
 * the current command is supplied, then sends that reply through the RCON sender while still
 * holding the lock. open finds the buffer by reflection, takes one of a fixed number of slots and
 * builds the barrier. The constructor starts the worker and blocks until the worker owns the
 * buffer's monitor; the caller later hands the reply to complete, which the worker is waiting on.
 * The slot goes back through close, which runs onClosed at most once, whether the worker finishes
 * or the constructor fails.
 */
package local.ndxf.plugin.foliaregiontps;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.RemoteConsoleCommandSender;

final class RconResponseBarrier {
    /**
     * Bounds the constructor's wait for the worker to take the monitor; past it the barrier is
     * abandoned and opening fails.
     */
    private static final int ACQUIRE_TIMEOUT_SECONDS = 1;
    /**
     * Longest time the worker holds the buffer waiting for complete; after that a red timeout
     * message is sent instead of the reply.
     */
    private static final int RESPONSE_TIMEOUT_SECONDS = 20;
    /**
     * Shared by every barrier from open: at most eight are open at once, and a ninth fails at once
     * because tryAcquire does not wait.
     */
    private static final Semaphore ACTIVE_RESPONSE_SLOTS = new Semaphore(8);

    private final StringBuffer responseBuffer;
    private final RemoteConsoleCommandSender sender;
    private final CompletableFuture<List<Component>> response = new CompletableFuture<>();
    private final CountDownLatch monitorAcquired = new CountDownLatch(1);
    private final AtomicBoolean abandoned = new AtomicBoolean();
    /**
     * Keeps onClosed, which releases the slot in open, from running twice when both a constructor
     * failure path and the worker call close.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Runnable onClosed;

    RconResponseBarrier(
            StringBuffer responseBuffer,
            RemoteConsoleCommandSender sender,
            Consumer<Runnable> threadStarter
    ) {
        this(responseBuffer, sender, threadStarter, () -> { });
    }

    RconResponseBarrier(
            StringBuffer responseBuffer,
            RemoteConsoleCommandSender sender,
            Consumer<Runnable> threadStarter,
            Runnable onClosed
    ) {
        this.responseBuffer = responseBuffer;
        this.sender = sender;
        this.onClosed = onClosed;
        // If this thread already owned the monitor, the worker could never enter it and the wait
        // below would only time out, so fail now and give the slot back.
        if (Thread.holdsLock(responseBuffer)) {
            close();
            throw new IllegalStateException(
                    "Cannot open the RCON response barrier while the current thread holds the response buffer."
            );
        }

        try {
            threadStarter.accept(this::holdResponseOpen);
        } catch (RuntimeException exception) {
            close();
            throw exception;
        }

        // Once this returns, synchronized StringBuffer calls on that buffer from other threads
        // wait until the worker leaves its synchronized block.
        awaitMonitorAcquisition();
    }

    static RconResponseBarrier open(RemoteConsoleCommandSender sender) {
        StringBuffer responseBuffer = findResponseBuffer(sender);
        // The buffer is looked up before a slot is taken, so a reflection failure never uses up a
        // slot.
        if (!ACTIVE_RESPONSE_SLOTS.tryAcquire()) {
            throw new IllegalStateException("Too many RCON region TPS requests are already running.");
        }
        return new RconResponseBarrier(
                responseBuffer,
                sender,
                task -> Thread.ofPlatform()
                        .daemon(true)
                        .name("FoliaRegionTpsExport-RCON-response")
                        .start(task),
                ACTIVE_RESPONSE_SLOTS::release
        );
    }

    void complete(List<Component> messages) {
        // Only the first completion counts, so after abandon or an earlier call this has no
        // effect; List.copyOf also rejects null elements.
        response.complete(List.copyOf(messages));
    }

    private void awaitMonitorAcquisition() {
        try {
            // The timeout exception thrown here is caught by the RuntimeException branch below, so
            // it also abandons the barrier.
            if (!monitorAcquired.await(ACQUIRE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Timed out while opening the RCON response barrier.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            abandon();
            throw new IllegalStateException("Interrupted while opening the RCON response barrier.", exception);
        } catch (RuntimeException exception) {
            abandon();
            throw exception;
        }
    }

    private void abandon() {
        abandoned.set(true);
        // Completing with an empty list wakes a worker already waiting in awaitResponse, and the
        // flag makes it return without sending.
        response.complete(List.of());
    }

    private void holdResponseOpen() {
        try {
            synchronized (responseBuffer) {
                // The opener may have given up before this thread got the monitor; the buffer is
                // then released at once.
                if (abandoned.get()) {
                    monitorAcquired.countDown();
                    return;
                }

                monitorAcquired.countDown();
                // Waits while still holding the monitor, so other users of the buffer stay blocked
                // until the reply or a failure message is ready.
                List<Component> messages = awaitResponse();
                if (abandoned.get()) {
                    return;
                }
                try {
                    // Other threads waiting on the buffer resume only after every message has been
                    // handed to the sender.
                    messages.forEach(sender::sendMessage);
                } catch (RuntimeException ignored) {
                    // Delivery failures for this reply are discarded; the barrier still closes.
                }
            }
        } finally {
            // Runs on every exit of the worker, including abandonment, so the slot is returned.
            close();
        }
    }

    private void close() {
        if (closed.compareAndSet(false, true)) {
            onClosed.run();
        }
    }

    /**
     * Failures become a single red message instead of an exception, so the worker still sends
     * something and then closes; no reply within 20 seconds yields the text ending in exceeded 20
     * seconds.
     */
    private List<Component> awaitResponse() {
        try {
            return response.get(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return failureMessage("RCON response delivery was interrupted.");
        } catch (TimeoutException exception) {
            return failureMessage("RCON response delivery exceeded " + RESPONSE_TIMEOUT_SECONDS + " seconds.");
        } catch (ExecutionException exception) {
            return failureMessage("RCON response delivery failed.");
        }
    }

    private static List<Component> failureMessage(String message) {
        return List.of(Component.text(message, NamedTextColor.RED));
    }

    private static StringBuffer findResponseBuffer(RemoteConsoleCommandSender sender) {
        Object listener = invokeListenerAccessor(sender);
        // Starts at the listener's runtime class and climbs superclasses, taking the first
        // non-static field named buffer whose declared type is exactly StringBuffer.
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.getName().equals("buffer")
                        || field.getType() != StringBuffer.class
                        || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    StringBuffer responseBuffer = (StringBuffer) field.get(listener);
                    if (responseBuffer == null) {
                        throw new IllegalStateException("The server returned no RCON response buffer.");
                    }
                    return responseBuffer;
                } catch (IllegalAccessException | RuntimeException exception) {
                    throw new IllegalStateException("Unable to access the RCON response buffer.", exception);
                }
            }
        }
        throw new IllegalStateException("The server did not expose an RCON response buffer.");
    }

    private static Object invokeListenerAccessor(RemoteConsoleCommandSender sender) {
        try {
            // Finds only a public, no-argument getListener, declared or inherited; setAccessible
            // switches off the language access check for the call.
            Method accessor = sender.getClass().getMethod("getListener");
            accessor.setAccessible(true);
            Object listener = accessor.invoke(sender);
            if (listener == null) {
                throw new IllegalStateException("The server returned no RCON listener.");
            }
            return listener;
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | RuntimeException exception) {
            // Any reflective or runtime failure, including one thrown inside getListener, is
            // reported as one IllegalStateException with the cause attached.
            throw new IllegalStateException("Unable to access the server RCON listener.", exception);
        }
    }
}
