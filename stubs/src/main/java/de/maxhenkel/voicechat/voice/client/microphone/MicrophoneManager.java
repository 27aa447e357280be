package de.maxhenkel.voicechat.voice.client.microphone;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Simple Voice Chat's MicrophoneManager. Unpatched, createMicrophone and deviceNames
 * stand for the mod's own OpenAL capture, which offers no JavaSound device.
 */
public final class MicrophoneManager {
    private MicrophoneManager() {
    }

    public static Microphone createJavaMicrophone() {
        List<String> names = JavaxMicrophone.getAllMicrophones();
        return names.isEmpty() ? null : new JavaxMicrophone(names.get(0));
    }

    public static Microphone createMicrophone() {
        System.out.println("[VoiceChat] OpenAL capture: no JavaSound microphone");
        return null;
    }

    public static List<String> deviceNames() {
        System.out.println("[VoiceChat] OpenAL capture: no JavaSound devices");
        return Collections.emptyList();
    }
}
