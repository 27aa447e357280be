/*
 * Merges Android capture mixers into the Java Sound mixer list and resolves a Mixer.Info to its
 * mixer, sending Android infos to one shared provider and all others to AudioSystem.
 */
package net.telvira.patch.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

public final class AndroidAudioSystemBridge {
    private static final AndroidCaptureMixerProvider ANDROID_PROVIDER =
            new AndroidCaptureMixerProvider();
    /**
     * Captured once at class load, so every merged list reuses the same Info objects that getMixer
     * later matches.
     */
    private static final Mixer.Info[] ANDROID_INFOS = ANDROID_PROVIDER.getMixerInfo();

    private AndroidAudioSystemBridge() {
    }

    public static Mixer.Info[] getMixerInfo() {
        Mixer.Info[] base = AudioSystem.getMixerInfo();
        // The Android mixers are already visible, so there is nothing to add
        for (Mixer.Info info : base) {
            if (AndroidCaptureMixerProvider.isAndroidMixer(info)) {
                return base;
            }
        }

        // Base entries keep their order and the Android entries follow them.
        List<Mixer.Info> merged = new ArrayList<Mixer.Info>(Arrays.asList(base));
        merged.addAll(Arrays.asList(ANDROID_INFOS));
        System.out.println("[BattlyAudio] Exposed Android microphones to isolated mod class loader");
        return merged.toArray(new Mixer.Info[0]);
    }

    public static Mixer getMixer(Mixer.Info info) {
        if (AndroidCaptureMixerProvider.isAndroidMixer(info)) {
            return ANDROID_PROVIDER.getMixer(info);
        }
        return AudioSystem.getMixer(info);
    }
}
