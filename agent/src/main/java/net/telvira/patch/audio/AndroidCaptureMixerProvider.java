/*
 * Publishes phone microphone inputs to JavaSound as capture mixers through the MixerProvider
 * service interface. When the class loads it builds a device list from an environment variable or
 * from the native bridge's listing. Each input becomes a descriptor that pairs a Mixer.Info with a
 * mixer. If nothing is found, a single fallback with id -1 is used, and later getMixerInfo or
 * getMixer calls probe again until real inputs appear. A mixer hands out a new target data line on
 * every getLine call. A negative id gets a line that captures through OpenAL's default capture
 * device. Any other id gets a line that reads the native input on a background thread into a ring
 * buffer. A line must be opened and then started before read returns audio, and opening a line
 * also opens its mixer.
 */
package net.telvira.patch.audio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.lwjgl.glfw.CallbackBridge;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;

/**
 * Exposes Android microphone inputs to JavaSound as capture mixers.
 */
public final class AndroidCaptureMixerProvider extends MixerProvider {
    /**
     * Name given to the fallback descriptor when discovery yields no usable input.
     */
    static final String MIXER_NAME = "Battly Android microphone";

    /**
     * Filled by discovery when the class initializes. It is replaced as a whole by
     * refreshDevicesIfNeeded and never changed in place, so callers copy the reference once and
     * work on that snapshot.
     */
    private static volatile List<DeviceDescriptor> devices = discoverDevices();

    /**
     * Only logs; all device state is static and shared by every provider instance.
     */
    public AndroidCaptureMixerProvider() {
        System.out.println("[BattlyAudio] JavaSound Android microphone provider loaded");
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        refreshDevicesIfNeeded();
        // A single read of the volatile list keeps the size and the elements consistent even if a
        // refresh swaps the list during the loop.
        List<DeviceDescriptor> current = devices;
        Mixer.Info[] out = new Mixer.Info[current.size()];
        for (int i = 0; i < current.size(); i++) {
            out[i] = current.get(i).info;
        }
        return out;
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        refreshDevicesIfNeeded();
        List<DeviceDescriptor> current = devices;
        // A null info selects the first device as the default.
        if (info == null && !current.isEmpty()) return current.get(0).mixer;
        for (DeviceDescriptor descriptor : current) {
            // Matches the same Info object, or any Info with an equal name whose vendor is
            // "Battly". The description is not compared.
            if (descriptor.info == info ||
                    (info != null && descriptor.info.getName().equals(info.getName()) && "Battly".equals(info.getVendor()))) {
                return descriptor.mixer;
            }
        }
        // A null info cannot reach here, because discoverDevices never returns an empty list.
        throw new IllegalArgumentException("Unknown mixer: " + info);
    }

    /**
     * Every CaptureMixerInfo has vendor "Battly" and a description of the form "Android microphone
     * capture device <id>", so this accepts any of them, including the fallback.
     */
    static boolean isAndroidMixer(Mixer.Info info) {
        return info != null &&
                "Battly".equals(info.getVendor()) &&
                info.getDescription().startsWith("Android microphone capture");
    }

    /** A JavaSound mixer for one native microphone input. */
    private static final class DeviceDescriptor {
        /**
         * The vendor and name of this info are what getMixer matches on.
         */
        final CaptureMixerInfo info;
        final AndroidCaptureMixer mixer;
        /**
         * A negative id marks the fallback, which refreshDevicesIfNeeded looks for and getLine
         * routes to OpenAL.
         */
        final int deviceId;

        DeviceDescriptor(int deviceId, String name) {
            this.deviceId = deviceId;
            this.info = new CaptureMixerInfo(name, deviceId);
            this.mixer = new AndroidCaptureMixer(info, deviceId);
        }
    }

    /**
     * Expects newline-separated records of the form "id<TAB>anything<TAB>label". For example,
     * "3\tx\tBuilt-in mic" becomes id 3 named "Battly - Built-in mic". Records with fewer than
     * three fields or a non-integer id are skipped. Any Throwable, such as a linkage error from
     * the native call, is logged, and the fallback is used instead.
     */
    private static List<DeviceDescriptor> discoverDevices() {
        List<DeviceDescriptor> discovered = new ArrayList<>();
        try {
            // The environment variable wins; the native listing is consulted only when it is unset
            // or blank.
            String records = System.getenv("BATTLY_AUDIO_INPUTS");
            if (records == null || records.trim().isEmpty()) {
                records = CallbackBridge.nativeListAndroidAudioInputs();
            }
            if (records != null && !records.trim().isEmpty()) {
                for (String record : records.split("\\n")) {
                    // A limit of 3 keeps any tabs inside the label as part of the third field.
                    String[] fields = record.split("\\t", 3);
                    if (fields.length < 3) continue;
                    try {
                        int id = Integer.parseInt(fields[0]);
                        String label = fields[2].trim();
                        // A blank label is replaced by "Android microphone <id>".
                        if (label.isEmpty()) label = "Android microphone " + id;
                        discovered.add(new DeviceDescriptor(id, "Battly - " + label));
                    } catch (NumberFormatException ignored) {}
                }
            }
        } catch (Throwable throwable) {
            System.out.println("[BattlyAudio] Android input enumeration unavailable: " + throwable);
        }
        if (discovered.isEmpty()) {
            // Keep one visible capture line even if native enumeration yields nothing.
            discovered.add(new DeviceDescriptor(-1, MIXER_NAME));
        }
        System.out.println("[BattlyAudio] Exposing " + discovered.size() + " Android microphone input(s)");
        // Unmodifiable, because the list is shared by reference with every caller of getMixerInfo
        // and getMixer.
        return Collections.unmodifiableList(discovered);
    }

    /**
     * While only the generic fallback is exposed, re-probe the inputs and
     * replace the fallback once real devices are found.
     */
    private static synchronized void refreshDevicesIfNeeded() {
        // The fallback state is exactly one entry with a negative id. Any real device list returns
        // at once, so after a success this check costs nothing.
        List<DeviceDescriptor> current = devices;
        if (current.size() != 1 || current.get(0).deviceId >= 0) return;
        // Runs the full enumeration, including its log lines, on every call while still in the
        // fallback state.
        List<DeviceDescriptor> updated = discoverDevices();
        // The list is swapped only when the new result is not a fallback too, so the existing
        // fallback descriptor and its mixer stay the same object across failed probes.
        if (updated.size() != 1 || updated.get(0).deviceId >= 0) devices = updated;
    }

    private static final class CaptureMixerInfo extends Mixer.Info {
        CaptureMixerInfo(String name, int deviceId) {
            // The version string is fixed; only the name and the id-bearing description differ
            // between devices.
            super(name, "Battly", "Android microphone capture device " + deviceId, "2.0");
        }
    }

    /**
     * Captures from OpenAL's default capture device (a null device name) instead of a numbered
     * input. getLine creates it only for negative ids. Its read is not synchronized and polls the
     * device while start, stop and close change the volatile flags.
     */
    private static final class OpenAlTargetDataLine implements TargetDataLine {
        /**
         * 16 kHz, 16-bit signed, mono, little-endian, which is a 2-byte frame. Used by the
         * no-argument open.
         */
        private static final AudioFormat DEFAULT_FORMAT =
                new AudioFormat(16000.0f, 16, 1, true, false);

        private final AndroidCaptureMixer mixer;
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        private AudioFormat format;
        /**
         * ALC capture device handle. It is 0 when closed.
         */
        private long device;
        private int bufferSize;
        /**
         * Direct buffer reused by read and flush. It is regrown by prepareCaptureBuffer when a
         * larger request arrives.
         */
        private ByteBuffer captureBuffer;
        private long framesRead;
        private volatile boolean open;
        private volatile boolean started;

        OpenAlTargetDataLine(AndroidCaptureMixer mixer, AudioFormat format) {
            this.mixer = mixer;
            this.format = format;
        }

        /**
         * Accepts 16-bit signed little-endian PCM with 1 or 2 channels and a rate from 8000 to
         * 48000 Hz. These rules are the same as AndroidTargetDataLine.isSupported, which the mixer
         * actually calls.
         */
        static boolean isSupported(AudioFormat format) {
            return format != null &&
                    AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) &&
                    format.getSampleSizeInBits() == 16 &&
                    (format.getChannels() == 1 || format.getChannels() == 2) &&
                    !format.isBigEndian() &&
                    format.getSampleRate() >= 8000f &&
                    format.getSampleRate() <= 48000f;
        }

        @Override
        public synchronized void open() throws LineUnavailableException {
            open(DEFAULT_FORMAT);
        }

        @Override
        public synchronized void open(AudioFormat requested) throws LineUnavailableException {
            // The default buffer is the larger of 1024 frames and about half a second. At 16 kHz
            // mono (frame size 2) that is max(2048, round(16000*2/2)) = 16000 bytes. At 48 kHz
            // stereo it is max(4096, 96000) = 96000 bytes.
            open(requested, Math.max(requested.getFrameSize() * 1024,
                    Math.round(requested.getFrameRate() * requested.getFrameSize() / 2.0f)));
        }

        @Override
        public synchronized void open(AudioFormat requested, int requestedBufferSize) throws LineUnavailableException {
            // Opening an already-open line is ignored, even if a different format is requested.
            if (open) return;
            if (!isSupported(requested)) {
                throw new IllegalArgumentException("Unsupported capture format: " + requested);
            }
            try {
                // Creates the ALC function provider lazily when it has not been created yet.
                if (ALC.getFunctionProvider() == null) ALC.create();
                int alFormat = requested.getChannels() == 1 ?
                        AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
                int frameSize = requested.getFrameSize();
                // Rounds the size down to whole frames, with at least one frame. With a frame size
                // of 4, 1001 becomes 1000 and 3 becomes 4.
                bufferSize = Math.max(frameSize, requestedBufferSize - requestedBufferSize % frameSize);
                // OpenAL sizes its capture buffer in sample frames, with a floor of 256 here. A
                // 16000-byte mono buffer gives 8000 frames.
                int alBufferSize = Math.max(256, bufferSize / frameSize);
                device = ALC11.alcCaptureOpenDevice(
                        (ByteBuffer) null,
                        Math.round(requested.getSampleRate()),
                        alFormat,
                        alBufferSize);
                if (device == 0L) {
                    throw new LineUnavailableException("OpenAL could not open the Android microphone");
                }
                // Line state is committed only after the device opened, so a failure above leaves
                // the line closed and its old format in place.
                format = requested;
                captureBuffer = ByteBuffer.allocateDirect(bufferSize);
                framesRead = 0;
                open = true;
                // Opening the line also opens the owning mixer, which emits its own OPEN event
                // only the first time.
                mixer.open();
                emit(LineEvent.Type.OPEN);
            } catch (LineUnavailableException exception) {
                // A LineUnavailableException passes through unchanged. Any other failure is
                // wrapped with its cause kept.
                throw exception;
            } catch (Throwable throwable) {
                LineUnavailableException exception =
                        new LineUnavailableException("Unable to initialize Android microphone: " + throwable.getMessage());
                exception.initCause(throwable);
                throw exception;
            }
        }

        @Override
        public synchronized void start() {
            // Does nothing unless the line is open and stopped.
            if (!open || started) return;
            ALC11.alcCaptureStart(device);
            started = true;
            emit(LineEvent.Type.START);
        }

        @Override
        public synchronized void stop() {
            if (!open || !started) return;
            // Clearing the flag first makes a concurrent read fall back to sleeping instead of
            // polling the device.
            started = false;
            ALC11.alcCaptureStop(device);
            emit(LineEvent.Type.STOP);
        }

        @Override
        public int read(byte[] out, int offset, int length) {
            if (out == null) throw new NullPointerException("data");
            if (offset < 0 || length < 0 || offset + length > out.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            int frameSize = format.getFrameSize();
            int wantedFrames = length / frameSize;
            if (wantedFrames <= 0) return 0;

            int copiedFrames = 0;
            while (copiedFrames < wantedFrames && open) {
                if (!started) {
                    sleepBriefly();
                    continue;
                }
                // ALC_CAPTURE_SAMPLES counts captured sample frames, not bytes.
                int available = ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES);
                if (available <= 0) {
                    sleepBriefly();
                    continue;
                }
                // Never asks for more frames than OpenAL reports as captured, since
                // alcCaptureSamples may only fetch frames that are already available.
                int framesThisRead = Math.min(wantedFrames - copiedFrames, available);
                ByteBuffer dst = prepareCaptureBuffer(framesThisRead * frameSize);
                ALC11.alcCaptureSamples(device, dst, framesThisRead);
                // The buffer's position is still 0 after the native write, so get copies exactly
                // the bytes just captured, up to the limit set by prepareCaptureBuffer.
                dst.get(out, offset + copiedFrames * frameSize, framesThisRead * frameSize);
                copiedFrames += framesThisRead;
                framesRead += framesThisRead;
            }
            return copiedFrames * frameSize;
        }

        /**
         * Reuses the direct buffer when it is large enough, otherwise replaces it. The limit is
         * set to exactly the requested byte count.
         */
        private ByteBuffer prepareCaptureBuffer(int bytes) {
            ByteBuffer dst = captureBuffer;
            if (dst == null || dst.capacity() < bytes) {
                dst = ByteBuffer.allocateDirect(bytes);
                captureBuffer = dst;
            }
            dst.clear();
            dst.limit(bytes);
            return dst;
        }

        /**
         * Polling interval for read. An interrupt is not swallowed: the flag is set again.
         */
        private static void sleepBriefly() {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void close() {
            if (!open) return;
            // The device is stopped before it is closed, which also emits STOP if the line was
            // running.
            stop();
            ALC11.alcCaptureCloseDevice(device);
            device = 0L;
            captureBuffer = null;
            open = false;
            emit(LineEvent.Type.CLOSE);
        }

        @Override
        public int available() {
            if (!open) return 0;
            // Converts the captured frame count into bytes.
            return ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES) * format.getFrameSize();
        }

        @Override
        public void drain() {
        }

        @Override
        public void flush() {
            // Discards only the frames reported when flush begins, in chunks of at most bufferSize
            // bytes, using the capture buffer as scratch. Frames that arrive during the loop stay
            // queued.
            if (!open) return;
            int frameSize = format.getFrameSize();
            int scratchFrames = Math.max(1, bufferSize / frameSize);
            int available = ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES);
            while (available > 0 && open) {
                int framesThisRead = Math.min(available, scratchFrames);
                ByteBuffer discard = prepareCaptureBuffer(framesThisRead * frameSize);
                ALC11.alcCaptureSamples(device, discard, framesThisRead);
                available -= framesThisRead;
            }
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public int getFramePosition() {
            // Clamps the long counter to the int range.
            return (int) Math.min(Integer.MAX_VALUE, framesRead);
        }

        @Override
        public long getLongFramePosition() {
            return framesRead;
        }

        @Override
        public long getMicrosecondPosition() {
            // Elapsed time comes from frames read. For example, 16000 frames at 16 kHz gives
            // 1,000,000 µs. A non-positive frame rate gives 0.
            return format.getFrameRate() <= 0 ? 0L : (long) (framesRead * 1_000_000.0 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public boolean isRunning() {
            // Both isRunning and isActive reflect only the started flag.
            return started;
        }

        @Override
        public boolean isActive() {
            return started;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Line.Info getLineInfo() {
            // Describes the current format, which is the default until an open succeeds.
            return new DataLine.Info(TargetDataLine.class, format);
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control: " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
            if (listener != null) listeners.add(listener);
        }

        @Override
        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }

        /**
         * Listeners are called synchronously on the calling thread. Callers hold the line's lock,
         * except on paths that emit nothing. The event position is the frames read so far.
         */
        private void emit(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, framesRead);
            for (LineListener listener : listeners) listener.update(event);
        }
    }

    /**
     * A stateless line factory for one input. Its open and close only toggle a flag and send
     * events; they do not affect getLine or the lines already created.
     */
    private static final class AndroidCaptureMixer implements Mixer {
        /**
         * Advertised formats. isLineSupported and getLine accept any format that passes
         * isSupported, not just these. Index 1 is the 16 kHz mono default.
         */
        private static final AudioFormat[] FORMATS = {
                new AudioFormat(8000f, 16, 1, true, false),
                new AudioFormat(16000f, 16, 1, true, false),
                new AudioFormat(24000f, 16, 1, true, false),
                new AudioFormat(44100f, 16, 1, true, false),
                new AudioFormat(48000f, 16, 1, true, false),
                new AudioFormat(44100f, 16, 2, true, false),
                new AudioFormat(48000f, 16, 2, true, false)
        };
        /**
         * Buffer size bounds are left unspecified.
         */
        private static final DataLine.Info TARGET_INFO =
                new DataLine.Info(TargetDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

        private final CaptureMixerInfo info;
        /**
         * A negative id selects the OpenAL line in getLine.
         */
        private final int deviceId;
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        private volatile boolean open;

        AndroidCaptureMixer(CaptureMixerInfo info, int deviceId) {
            this.info = info;
            this.deviceId = deviceId;
        }

        @Override public Mixer.Info getMixerInfo() { return info; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[]{TARGET_INFO}; }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[]{TARGET_INFO} : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info requested) {
            // Only data line requests can match, so a plain Line.Info is rejected.
            if (!(requested instanceof DataLine.Info)) return false;
            DataLine.Info dataLineInfo = (DataLine.Info) requested;
            Class<?> lineClass = dataLineInfo.getLineClass();
            // Matches in either direction, so a request for DataLine or Line as well as
            // TargetDataLine or a subtype is accepted.
            boolean classMatches = lineClass.isAssignableFrom(TargetDataLine.class) ||
                    TargetDataLine.class.isAssignableFrom(lineClass);
            AudioFormat[] requestedFormats = dataLineInfo.getFormats();
            // An empty format list counts as a match. Otherwise at least one listed format must
            // pass isSupported.
            boolean formatMatches = requestedFormats.length == 0;
            for (AudioFormat candidate : requestedFormats) {
                if (AndroidTargetDataLine.isSupported(candidate)) {
                    formatMatches = true;
                    break;
                }
            }
            return classMatches && formatMatches;
        }

        @Override
        public Line getLine(Line.Info requested) throws LineUnavailableException {
            // Unsupported requests throw instead of returning null.
            if (!isLineSupported(requested)) throw new IllegalArgumentException("Unsupported line: " + requested);
            // Falls back to 16 kHz mono when no formats are listed, else takes the first supported
            // one. Every call builds a new, unopened line; the fallback's negative id captures
            // through OpenAL.
            AudioFormat selected = FORMATS[1];
            for (AudioFormat candidate : ((DataLine.Info) requested).getFormats()) {
                if (AndroidTargetDataLine.isSupported(candidate)) {
                    selected = candidate;
                    break;
                }
            }
            // Lines are not recorded anywhere, which is why getTargetLines returns an empty array.
            return deviceId < 0 ? new OpenAlTargetDataLine(this, selected)
                    : new AndroidTargetDataLine(this, selected, deviceId);
        }

        @Override
        public int getMaxLines(Line.Info requested) {
            // NOT_SPECIFIED means no limit on the number of lines for a supported request.
            return isLineSupported(requested) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            // Both synchronization calls throw, matching isSynchronizationSupported returning
            // false.
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public void open() {
            // Idempotent: an event is emitted only when the flag actually changes. Lines call this
            // on each open.
            if (!open) {
                open = true;
                emit(LineEvent.Type.OPEN);
            }
        }

        @Override
        public void close() {
            if (open) {
                open = false;
                emit(LineEvent.Type.CLOSE);
            }
        }

        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control: " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
            if (listener != null) listeners.add(listener);
        }

        @Override
        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }

        private void emit(LineEvent.Type type) {
            // Mixer events carry no frame position.
            LineEvent event = new LineEvent(this, type, AudioSystem.NOT_SPECIFIED);
            for (LineListener listener : listeners) listener.update(event);
        }
    }

    /**
     * Captures from a numbered input through the native bridge. Each open starts a daemon thread
     * that copies native reads into a ring buffer under this object's lock. A synchronized read
     * waits on the same monitor and takes bytes from it.
     */
    private static final class AndroidTargetDataLine implements TargetDataLine {
        private static final AudioFormat DEFAULT_FORMAT =
                new AudioFormat(16000f, 16, 1, true, false);

        private final AndroidCaptureMixer mixer;
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        private AudioFormat format;
        private final int deviceId;
        /**
         * The capture thread keeps running only while this equals the handle it was started with.
         * It is -1 when closed.
         */
        private int handle;
        /**
         * Also the capacity of the ring buffer pcm.
         */
        private int bufferSize;
        private long framesRead;
        private volatile boolean open;
        private volatile boolean started;

        // Ring buffer filled by the capture thread; when it overflows,
        // the oldest audio is dropped.
        private byte[] pcm;
        /**
         * Index of the oldest buffered byte. It stays frame-aligned because the capacity and every
         * write are whole frames.
         */
        private int readOffset;
        private int buffered;
        /**
         * Bumped by start, stop and flush so the capture thread drops a native read that was in
         * progress across any of them.
         */
        private int generation;

        AndroidTargetDataLine(AndroidCaptureMixer mixer, AudioFormat format, int deviceId) {
            this.handle = -1;
            this.mixer = mixer;
            this.format = format;
            this.deviceId = deviceId;
        }

        static boolean isSupported(AudioFormat format) {
            return format != null && AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) &&
                    format.getSampleSizeInBits() == 16 &&
                    (format.getChannels() == 1 || format.getChannels() == 2) &&
                    !format.isBigEndian() && format.getSampleRate() >= 8000f &&
                    format.getSampleRate() <= 48000f;
        }

        @Override public synchronized void open() throws LineUnavailableException {
            open(DEFAULT_FORMAT);
        }

        @Override
        public synchronized void open(AudioFormat requested) throws LineUnavailableException {
            // Same default buffer rule as the OpenAL line: the larger of 1024 frames and half a
            // second of audio.
            open(requested, Math.max(requested.getFrameSize() * 1024,
                    Math.round(requested.getFrameRate() * requested.getFrameSize() / 2f)));
        }

        @Override
        public synchronized void open(AudioFormat requested, int requestedBufferSize) throws LineUnavailableException {
            if (open) return;
            if (!isSupported(requested)) {
                throw new IllegalArgumentException("Unsupported capture format: " + requested);
            }
            try {
                int frameSize = requested.getFrameSize();
                // Rounds the size down to whole frames, with a minimum of one frame. Because the
                // ring uses this size, every offset below stays frame-aligned.
                bufferSize = Math.max(frameSize, requestedBufferSize - requestedBufferSize % frameSize);
                handle = CallbackBridge.nativeOpenAndroidAudioInput(deviceId,
                        Math.round(requested.getSampleRate()),
                        requested.getChannels(), bufferSize);
                // A negative handle from the bridge means the input could not be opened.
                if (handle < 0) {
                    throw new LineUnavailableException("Android could not open microphone device " + deviceId);
                }
                format = requested;
                framesRead = 0;
                pcm = new byte[bufferSize];
                buffered = 0;
                readOffset = 0;
                open = true;
                mixer.open();
                // The thread is given a copy of the handle taken at this point, so a later close
                // or reopen changes the field and makes it exit.
                int activeHandle = handle;
                Thread captureThread = new Thread(() -> capture(activeHandle), "Battly microphone PCM");
                // Daemon, so an open but unused line does not keep the JVM alive.
                captureThread.setDaemon(true);
                captureThread.start();
                emit(LineEvent.Type.OPEN);
            } catch (LineUnavailableException exception) {
                throw exception;
            } catch (Throwable throwable) {
                LineUnavailableException exception =
                        new LineUnavailableException("Unable to initialize Android microphone: " + throwable.getMessage());
                exception.initCause(throwable);
                throw exception;
            }
        }

        @Override public synchronized void start() {
            if (!open || started) return;
            // The line counts as started only if the native start succeeds. On failure it stays
            // stopped and emits no event.
            started = CallbackBridge.nativeStartAndroidAudioInput(handle);
            if (!started) return;
            generation++;
            // Wakes the capture thread waiting for start.
            notifyAll();
            emit(LineEvent.Type.START);
        }

        @Override public synchronized void stop() {
            if (!open || !started) return;
            // Clears the flag, bumps the generation, stops the native input and drops buffered
            // audio. notifyAll then wakes a blocked read, which returns what it has, and the
            // capture thread, which goes back to waiting.
            started = false;
            generation++;
            CallbackBridge.nativeStopAndroidAudioInput(handle);
            buffered = 0;
            readOffset = 0;
            notifyAll();
            emit(LineEvent.Type.STOP);
        }

        /**
         * Unlike the OpenAL line, this returns early with fewer bytes when the line is stopped or
         * closed, or when the thread is interrupted. wait releases the monitor so the capture
         * thread can add data.
         */
        @Override public synchronized int read(byte[] out, int offset, int length) {
            if (out == null) throw new NullPointerException("data");
            if (offset < 0 || length < 0 || offset + length > out.length) throw new ArrayIndexOutOfBoundsException();
            int frameSize = format.getFrameSize();
            int requestedFrames = length / frameSize;
            if (requestedFrames <= 0) return 0;
            int copied = 0;
            int requested = requestedFrames * frameSize;
            // Blocks until the request is filled or the line is stopped, closed or interrupted.
            while (copied < requested && open && started) {
                if (buffered == 0) {
                    try {
                        wait();
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
                // Takes the smallest of the bytes still wanted, the bytes buffered and the bytes
                // before the ring wraps. With capacity 16000, readOffset 15000, buffered 3000 and
                // 4000 wanted, it copies 1000, wraps to 0, then copies 2000.
                int chunk = Math.min(requested - copied, Math.min(buffered, pcm.length - readOffset));
                System.arraycopy(pcm, readOffset, out, offset + copied, chunk);
                readOffset = (readOffset + chunk) % pcm.length;
                buffered -= chunk;
                copied += chunk;
                // The division is exact because every chunk is a whole number of frames.
                framesRead += chunk / frameSize;
            }
            return copied;
        }

        /**
         * Waits for start, reads natively without holding the lock, then appends to the ring under
         * the lock. It exits once the line closes or the handle changes.
         */
        private void capture(int activeHandle) {
            int frameSize = format.getFrameSize();
            // Each native read asks for about 20 ms of audio (rate/50 frames), at least one frame
            // and at most bufferSize. At 48 kHz stereo that is 960 frames × 4 = 3840 bytes.
            int chunkSize = Math.min(bufferSize, Math.max(frameSize,
                    Math.round(format.getSampleRate() / 50f) * frameSize));
            byte[] chunk = new byte[chunkSize];
            while (true) {
                int startGeneration;
                synchronized (this) {
                    // Woken by notifyAll from start, stop and close.
                    while (open && handle == activeHandle && !started) {
                        try {
                            wait();
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                    if (!open || handle != activeHandle) return;
                    // Remembered so a start, stop or flush during the native read can be detected
                    // afterwards.
                    startGeneration = generation;
                }
                int read;
                try {
                    // Called outside the lock so read, stop and close are not blocked by it. A
                    // Throwable is treated as an empty read and retried.
                    read = CallbackBridge.nativeReadAndroidAudioInput(activeHandle, chunk, 0, chunk.length);
                } catch (Throwable throwable) {
                    read = 0;
                }
                synchronized (this) {
                    if (!open || handle != activeHandle) return;
                    if (!started || startGeneration != generation || read <= 0) {
                        // Discard stale or empty reads and wait briefly before retrying.
                        try {
                            wait(5);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                        continue;
                    }

                    // Drops a trailing partial frame so the ring stays frame-aligned.
                    read -= read % frameSize;
                    // On overflow, drop the oldest buffered audio to keep the newest.
                    int discard = Math.max(0, buffered + read - pcm.length);
                    // Example with capacity 16000: buffered 15000 plus read 3200 gives a discard
                    // of 2200. readOffset advances 2200, 12800 bytes remain, and the write begins
                    // right after them. The discard never exceeds buffered, since a read is at
                    // most the capacity.
                    readOffset = (readOffset + discard) % pcm.length;
                    buffered -= discard;
                    int writeOffset = (readOffset + buffered) % pcm.length;
                    // Splits the write at the end of the array. The second copy has length zero
                    // when there is no wrap.
                    int firstWrite = Math.min(read, pcm.length - writeOffset);
                    System.arraycopy(chunk, 0, pcm, writeOffset, firstWrite);
                    System.arraycopy(chunk, firstWrite, pcm, 0, read - firstWrite);
                    buffered += read;
                    // Wakes a read waiting on an empty buffer.
                    notifyAll();
                }
            }
        }

        @Override public synchronized void close() {
            if (!open) return;
            // stop runs first so the native input is stopped before its handle is closed. Setting
            // the handle to -1 and calling notifyAll then makes the capture thread exit and
            // releases blocked readers.
            stop();
            CallbackBridge.nativeCloseAndroidAudioInput(handle);
            handle = -1;
            open = false;
            buffered = 0;
            notifyAll();
            emit(LineEvent.Type.CLOSE);
        }

        @Override public synchronized int available() {
            // Reports buffered bytes only while the line is started. Otherwise it reports 0.
            return open && started ? buffered : 0;
        }

        @Override public void drain() {}

        /**
         * Empties the ring and bumps the generation so a native read already in progress is
         * discarded. It runs even when the line is not open.
         */
        @Override public synchronized void flush() {
            generation++;
            buffered = 0;
            readOffset = 0;
        }

        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public int getFramePosition() { return (int) Math.min(Integer.MAX_VALUE, framesRead); }
        @Override public long getLongFramePosition() { return framesRead; }
        @Override public long getMicrosecondPosition() {
            // Same time calculation as the OpenAL line: frames read divided by the frame rate, in
            // microseconds.
            return format.getFrameRate() <= 0 ? 0L : (long) (framesRead * 1_000_000.0 / format.getFrameRate());
        }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public boolean isRunning() { return started; }
        @Override public boolean isActive() { return started; }
        @Override public boolean isOpen() { return open; }
        @Override public Line.Info getLineInfo() { return new DataLine.Info(TargetDataLine.class, format); }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control: " + control);
        }
        @Override public void addLineListener(LineListener listener) { if (listener != null) listeners.add(listener); }
        @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
        /**
         * As in the OpenAL line, listeners run synchronously on the calling thread, and the event
         * carries the frames read so far.
         */
        private void emit(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, framesRead);
            for (LineListener listener : listeners) listener.update(event);
        }
    }
}
