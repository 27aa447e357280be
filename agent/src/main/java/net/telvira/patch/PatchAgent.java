/*
 * Registers one transformer when the JVM starts and routes each loading class through the
 * patchers. The class with the one exact internal name goes to the native-library transformer
 * alone, together with its loader. Any other class goes to the microphone transformer, then to the
 * audio-system transformer, and last to the game transformer, which runs only when both of the
 * first two returned null.
 */
package net.telvira.patch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The -javaagent entry point: hands each loading class to the transformer that applies to it.
 */
public final class PatchAgent {
    private PatchAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                // A failing patch must not stop the game, so the class then loads unchanged.
                try {
                    if ("imgui/moulberry92/ImGui".equals(className)) {
                        return ImGuiNativeTransformer.transform(loader, bytes);
                    }
                    byte[] patched = VoiceChatMicrophoneTransformer.transform(className, bytes);
                    // The redirect reads the microphone output when there is one, so a class
                    // changed by both keeps both changes; null from either means no change.
                    byte[] redirected = VoiceChatAudioSystemTransformer.transform(className,
                            patched != null ? patched : bytes);
                    if (redirected != null) {
                        return redirected;
                    }
                    return patched != null ? patched : GameFpsTransformer.transform(className, bytes);
                } catch (Throwable error) {
                    System.err.println("[BattlyAgent] Could not patch " + className + ": " + error);
                    return null;
                }
            }
        });
    }
}
