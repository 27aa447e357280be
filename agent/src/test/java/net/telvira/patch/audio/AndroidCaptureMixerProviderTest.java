/*
 * Tests the capture mixer provider against microphone files named id-label.pcm in the folder that
 * stub.microphones names. Each valid file becomes a mixer whose TargetDataLine replays it; with no
 * files, a single fallback mixer captures through OpenAL. Tests that change the device list point
 * the property at a temporary folder and use isolatedProvider, whose classes are loaded anew so
 * that nothing cached by an earlier load answers for the folder.
 */
package net.telvira.patch.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

import net.telvira.patch.AgentTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's microphones are the stand-in's PCM files: the build points stub.microphones at
 * stubs/microphones, and the ALSA stand-in microphone for OpenAL at the same sample.
 */
class AndroidCaptureMixerProviderTest {
    /**
     * 16 kHz, 16-bit, mono, signed, little-endian.
     */
    private static final AudioFormat MONO = new AudioFormat(16000f, 16, 1, true, false);
    private static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, MONO);
    /**
     * Read once when the class loads, so the build's folder can be put back after tests move the
     * property.
     */
    private static final String LAUNCHER_MICROPHONES = System.getProperty("stub.microphones");

    @TempDir
    Path microphones;

    @AfterEach
    void restoreLauncher() throws Exception {
        System.setProperty("stub.microphones", LAUNCHER_MICROPHONES);
        AgentTestSupport.setEnv("BATTLY_AUDIO_INPUTS", null);
    }

    private static byte[] sample() throws Exception {
        return Files.readAllBytes(Paths.get(LAUNCHER_MICROPHONES, "7-Built-in mic.pcm"));
    }

    /** A provider with a device list of its own, discovered from the launcher as it is now. */
    private static MixerProvider isolatedProvider() throws Exception {
        URL classes = AndroidCaptureMixerProvider.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[]{classes}, AndroidCaptureMixerProviderTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside the audio package come from the parent; classes in it are
                // defined here first, so their static state is not shared with the parent's
                // copies.
                if (!name.startsWith("net.telvira.patch.audio.")) return super.loadClass(name, resolve);
                // Under the loading lock, a class already defined is returned, because defining
                // the same name twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        return (MixerProvider) loader.loadClass(AndroidCaptureMixerProvider.class.getName()).getConstructor().newInstance();
    }

    private static String[] names(MixerProvider provider) {
        return Arrays.stream(provider.getMixerInfo()).map(Mixer.Info::getName).toArray(String[]::new);
    }

    private void launcherMicrophone(String fileName) throws Exception {
        Files.write(microphones.resolve(fileName), new byte[64]);
        System.setProperty("stub.microphones", microphones.toString());
    }

    private static byte[] capture(TargetDataLine line, int length) throws Exception {
        line.open(MONO);
        line.start();
        byte[] read = new byte[length];
        // TargetDataLine.read blocks until the full count is read or the line stops, so getting
        // the full count means the whole request was met.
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

    @Test
    void theFallbackCapturesThroughOpenAl() throws Exception {
        System.setProperty("stub.microphones", microphones.toString());
        MixerProvider provider = isolatedProvider();
        assertArrayEquals(new String[]{"Battly Android microphone"}, names(provider));
        byte[] sample = sample();
        assertArrayEquals(sample, capture((TargetDataLine) provider.getMixer(null).getLine(CAPTURE), sample.length));
    }

    @Test
    void deviceRecordsSkipBadIdsNameEmptyLabelsAndYieldToTheEnvironment() throws Exception {
        launcherMicrophone("3-Built-in mic.pcm");
        // 5-.pcm has an empty label, so its name comes from its id; x-Broken.pcm has no numeric id
        // and is skipped; 3-Built-in mic.pcm keeps its label.
        launcherMicrophone("5-.pcm");
        launcherMicrophone("x-Broken.pcm");
        assertArrayEquals(new String[]{"Battly - Built-in mic", "Battly - Android microphone 5"}, names(isolatedProvider()));
        // With the variable set, the files are ignored. In 9\tusb\tUSB\theadset the id is 9, the
        // second field is not shown, and the rest, tab included, becomes the label.
        AgentTestSupport.setEnv("BATTLY_AUDIO_INPUTS", "9\tusb\tUSB\theadset\n");
        assertArrayEquals(new String[]{"Battly - USB\theadset"}, names(isolatedProvider()));
    }

    @Test
    void theFallbackGivesWayOnceInputsAppear() throws Exception {
        System.setProperty("stub.microphones", microphones.toString());
        MixerProvider provider = isolatedProvider();
        assertArrayEquals(new String[]{"Battly Android microphone"}, names(provider));
        // The same provider sees the new file, so its list follows the folder on each getMixerInfo
        // call.
        launcherMicrophone("4-USB.pcm");
        assertArrayEquals(new String[]{"Battly - USB"}, names(provider));
    }

    @Test
    void getMixerResolvesNullAndEqualInfosAndRejectsUnknownOnes() {
        MixerProvider provider = new AndroidCaptureMixerProvider();
        Mixer.Info info = provider.getMixerInfo()[0];
        Mixer mixer = provider.getMixer(info);
        // null asks for the default, which is the same mixer as the first entry's.
        assertSame(mixer, provider.getMixer(null));
        // Mixer.Info's equals is identity, so the provider has to match this rebuilt Info by its
        // fields: same name and vendor, even with a different description and version.
        assertSame(mixer, provider.getMixer(new Mixer.Info(info.getName(), "Battly", "rebuilt", "1") { }));
        assertThrows(IllegalArgumentException.class,
                () -> provider.getMixer(new Mixer.Info(info.getName(), "Other", "", "1") { }));
    }

    @Test
    void aLineTakesTheFirstSupportedFormatOrSixteenKilohertzMono() throws Exception {
        Mixer mixer = new AndroidCaptureMixerProvider().getMixer(null);
        AudioFormat eightBit = new AudioFormat(16000f, 8, 1, true, false);
        AudioFormat stereo = new AudioFormat(48000f, 16, 2, true, false);
        // 8-bit is not supported, so the first supported format, the stereo one, is taken, and the
        // line returns that same object.
        assertSame(stereo, ((DataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class,
                new AudioFormat[]{eightBit, stereo}, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED))).getFormat());
        // With no format offered, the line falls back to 16 kHz mono.
        AudioFormat chosen = ((DataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class, null))).getFormat();
        assertEquals("16000.0 Hz, 1 channel(s)", chosen.getSampleRate() + " Hz, " + chosen.getChannels() + " channel(s)");
        assertThrows(IllegalArgumentException.class, () -> mixer.getLine(new DataLine.Info(TargetDataLine.class, eightBit)));
        assertThrows(IllegalArgumentException.class, () -> mixer.getLine(new DataLine.Info(SourceDataLine.class, MONO)));
    }

    @Test
    void theRingDropsTheOldestAudioAndStopEmptiesIt() throws Exception {
        TargetDataLine line = (TargetDataLine) new AndroidCaptureMixerProvider().getMixer(null).getLine(CAPTURE);
        // An 8-byte buffer is smaller than the sample, so after 300 ms of capture it holds only
        // the sample's last 8 bytes.
        line.open(MONO, 8);
        line.start();
        Thread.sleep(300);
        byte[] newest = new byte[4];
        assertEquals(4, line.read(newest, 0, 4));
        byte[] sample = sample();
        // Reading 4 of those 8 gives the sample's bytes from length minus 8 up to length minus 4.
        assertArrayEquals(Arrays.copyOfRange(sample, sample.length - 8, sample.length - 4), newest);
        line.stop();
        line.start();
        // stop emptied the buffer, so the restart begins with nothing available.
        assertEquals(0, line.available());
        line.close();
    }

    @Test
    void aReadWaitsForDataUntilTheLineStops() throws Exception {
        TargetDataLine line = (TargetDataLine) new AndroidCaptureMixerProvider().getMixer(null).getLine(CAPTURE);
        line.open(MONO);
        line.start();
        byte[] sample = sample();
        // Two bytes more than the sample, so the file alone cannot satisfy the read.
        byte[] read = new byte[sample.length + 2];
        FutureTask<Integer> reader = new FutureTask<>(() -> line.read(read, 0, read.length));
        new Thread(reader).start();
        Thread.sleep(300);
        // After 300 ms the read is still blocked, waiting for the last two bytes.
        assertFalse(reader.isDone());
        line.stop();
        // stop releases the read with the whole sample; the one-second limit makes the test fail
        // instead of hanging.
        assertEquals(sample.length, reader.get(1, TimeUnit.SECONDS));
        assertArrayEquals(sample, Arrays.copyOf(read, sample.length));
        line.close();
    }
}
