package de.maxhenkel.voicechat.voice.client.microphone;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Stand-in for Simple Voice Chat's JavaSound microphone: a 16 kHz, 16-bit mono capture line. */
public final class JavaxMicrophone implements Microphone {
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, FORMAT);

    private final String deviceName;
    private TargetDataLine line;

    JavaxMicrophone(String deviceName) {
        this.deviceName = deviceName;
    }

    public static List<String> getAllMicrophones() {
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(info).isLineSupported(LINE)) names.add(info.getName());
        }
        return names;
    }

    @Override
    public void open() throws LineUnavailableException {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(deviceName)) {
                line = (TargetDataLine) AudioSystem.getMixer(info).getLine(LINE);
                line.open(FORMAT);
                line.start();
                return;
            }
        }
        throw new LineUnavailableException("No microphone named " + deviceName);
    }

    @Override
    public int read(byte[] samples) {
        return line.read(samples, 0, samples.length);
    }

    @Override
    public void close() {
        line.close();
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
