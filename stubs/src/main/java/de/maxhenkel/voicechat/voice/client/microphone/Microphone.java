package de.maxhenkel.voicechat.voice.client.microphone;

/** Stand-in for Simple Voice Chat's microphone: 16-bit mono capture. */
public interface Microphone {
    void open() throws Exception;

    int read(byte[] samples);

    void close();
}
