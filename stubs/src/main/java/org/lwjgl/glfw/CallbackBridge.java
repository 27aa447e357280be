package org.lwjgl.glfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Android launcher's LWJGL fork: its audio-input calls, which on the phone reach
 * its microphones. Here each microphone is a raw 16-bit little-endian PCM file named
 * {@code <id>-<label>.pcm} in the folder that the system property {@code stub.microphones} names.
 * A line reads the file's bytes from its start, and 0 at its end.
 */
public final class CallbackBridge {
    private static final Map<Integer, InputStream> INPUTS = new HashMap<>();
    private static int lastHandle;

    private CallbackBridge() {
    }

    /** One {@code id<TAB>file<TAB>label} record a microphone file. */
    public static String nativeListAndroidAudioInputs() {
        StringBuilder records = new StringBuilder();
        for (File file : microphones()) {
            String name = file.getName();
            int dash = name.indexOf('-');
            records.append(name, 0, dash).append('\t').append(name).append('\t')
                    .append(name, dash + 1, name.length() - ".pcm".length()).append('\n');
        }
        return records.toString();
    }

    public static synchronized int nativeOpenAndroidAudioInput(int deviceId, int sampleRate, int channels, int bufferSize) {
        for (File file : microphones()) {
            if (file.getName().startsWith(deviceId + "-")) {
                try {
                    INPUTS.put(++lastHandle, new FileInputStream(file));
                    return lastHandle;
                } catch (IOException unreadable) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public static synchronized boolean nativeStartAndroidAudioInput(int handle) {
        return INPUTS.containsKey(handle);
    }

    public static void nativeStopAndroidAudioInput(int handle) {
    }

    public static synchronized int nativeReadAndroidAudioInput(int handle, byte[] buffer, int offset, int length) {
        InputStream input = INPUTS.get(handle);
        try {
            return input == null ? -1 : Math.max(0, input.read(buffer, offset, length));
        } catch (IOException unreadable) {
            return -1;
        }
    }

    public static synchronized void nativeCloseAndroidAudioInput(int handle) {
        InputStream input = INPUTS.remove(handle);
        try {
            if (input != null) input.close();
        } catch (IOException ignored) {
        }
    }

    private static File[] microphones() {
        File[] files = new File(System.getProperty("stub.microphones", "")).listFiles(
                (folder, name) -> name.endsWith(".pcm") && name.indexOf('-') > 0);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
