/*
 * Shows or hides the on-screen keyboard through a GLFW call when text focus changes, delaying
 * hides on a single daemon thread. Each focus change increments a shared counter, and a delayed
 * hide runs only if no later change has happened. This way a quick loss and regain of focus does
 * not hide the keyboard.
 */
package net.telvira.patch;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.glfw.GLFW;

/** Bridges text focus state to Android's keyboard. */
public final class TextInputBridge {
    private static final long HIDE_DELAY_MS = 120;
    /**
     * Counts focus changes; each scheduled hide compares the current count against the value it
     * captured.
     */
    private static final AtomicLong FOCUS_GENERATION = new AtomicLong();
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "Battly text input bridge");
                    // Daemon, so a pending hide does not keep the JVM running.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private TextInputBridge() {
    }

    /** Shows the keyboard at once; hides it after a short delay unless focus changes again. */
    public static void onTextFocusChanged(final boolean active) {
        // Shows increment the counter too, which cancels a pending hide. For example, a hide
        // scheduled at generation 5 and followed by a show at 6 within 120 ms sees 6, not 5, and
        // does nothing.
        final long generation = FOCUS_GENERATION.incrementAndGet();
        if (active) {
            invoke(true);
            return;
        }
        EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                if (FOCUS_GENERATION.get() == generation) {
                    invoke(false);
                }
            }
        }, HIDE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void invoke(boolean active) {
        try {
            GLFW.setAndroidTextInputActive(active);
        } catch (Throwable error) {
            System.err.println("[BattlyInput] Unable to " + (active ? "show" : "hide")
                    + " Android keyboard: " + error);
        }
    }
}
