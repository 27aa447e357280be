/*
 * Checks three things about the bridge. Its getMixerInfo adds the launcher's mixers when the
 * context class loader cannot see the agent's provider. getMixer returns a mixer that reports the
 * very Info it was given. And when the provider is visible, the list equals AudioSystem's.
 */
package net.telvira.patch.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;

class AndroidAudioSystemBridgeTest {
    private static List<String> names(Mixer.Info[] infos) {
        return Arrays.stream(infos).map(Mixer.Info::getName).collect(Collectors.toList());
    }

    @Test
    void addsTheAndroidMixersForAnIsolatedModClassLoaderAndRoutesThemToTheProvider() {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // AudioSystem looks providers up through this loader, which does not see the agent's.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            // Under this loader AudioSystem alone lacks the built-in mic, so finding it in the
            // next lookup shows that the bridge added it.
            assertFalse(names(AudioSystem.getMixerInfo()).contains("Battly - Built-in mic"));
            Mixer.Info android = Arrays.stream(AndroidAudioSystemBridge.getMixerInfo())
                    .filter(info -> info.getName().equals("Battly - Built-in mic")).findFirst().get();
            assertSame(android, AndroidAudioSystemBridge.getMixer(android).getMixerInfo());
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    @Test
    void keepsAudioSystemsListWhenItHasTheAndroidMixers() {
        // Under the usual context loader the provider is found, so the names and their order must
        // match exactly.
        assertEquals(names(AudioSystem.getMixerInfo()), names(AndroidAudioSystemBridge.getMixerInfo()));
    }
}
