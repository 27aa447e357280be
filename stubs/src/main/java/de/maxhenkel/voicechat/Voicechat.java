package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.voice.client.microphone.Microphone;
import de.maxhenkel.voicechat.voice.client.microphone.MicrophoneManager;

/**
 * Stand-in for the Simple Voice Chat mod's start: it lists the microphones, opens the one that
 * MicrophoneManager gives and shows what it reads.
 */
public final class Voicechat {
    private Voicechat() {
    }

    public static void start() throws Exception {
        System.out.println("[VoiceChat] Devices: " + MicrophoneManager.deviceNames());
        Microphone microphone = MicrophoneManager.createMicrophone();
        if (microphone == null) {
            System.out.println("[VoiceChat] No microphone");
            return;
        }
        microphone.open();
        byte[] samples = new byte[32];
        int read = microphone.read(samples);
        microphone.close();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < read; i++) hex.append(String.format("%02x", samples[i]));
        System.out.println("[VoiceChat] Read " + read + " bytes from " + microphone + ": " + hex);
    }
}
