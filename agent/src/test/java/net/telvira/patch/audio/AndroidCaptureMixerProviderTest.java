package net.telvira.patch.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.Test;

/**
 * The launcher's microphones are the stand-in's PCM files: the build points stub.microphones at
 * stubs/microphones.
 */
class AndroidCaptureMixerProviderTest {
    private static final AudioFormat MONO = new AudioFormat(16000f, 16, 1, true, false);
    private static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, MONO);
    private static final String LAUNCHER_MICROPHONES = System.getProperty("stub.microphones");

    private static byte[] sample() throws Exception {
        return Files.readAllBytes(Paths.get(LAUNCHER_MICROPHONES, "7-Built-in mic.pcm"));
    }

    private static byte[] capture(TargetDataLine line, int length) throws Exception {
        line.open(MONO);
        line.start();
        byte[] read = new byte[length];
        assertEquals(length, line.read(read, 0, length));
        line.close();
        return read;
    }

    @Test
    void audioSystemListsTheLaunchersMicrophonesAndALineReadsItsFile() throws Exception {
        Mixer.Info builtIn = Arrays.stream(AudioSystem.getMixerInfo())
                .filter(info -> info.getName().equals("Battly - Built-in mic")).findFirst().get();
        byte[] sample = sample();
        assertArrayEquals(sample, capture((TargetDataLine) AudioSystem.getMixer(builtIn).getLine(CAPTURE), sample.length));
    }
}
