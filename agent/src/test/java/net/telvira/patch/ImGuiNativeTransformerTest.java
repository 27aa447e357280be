package net.telvira.patch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImGuiNativeTransformerTest {
    /** A library of this machine's architecture: the JVM's own. */
    private static final File NATIVE = new File(System.getProperty("java.home"), "lib/libjava.so");
    private static final String ARCH = System.getProperty("os.arch");

    @TempDir
    Path folder;

    /** The header of a little-endian 64-bit ELF library for MIPS, an ABI no Android device runs. */
    private File mipsLibrary() throws Exception {
        byte[] header = new byte[64];
        header[0] = 0x7f;
        header[1] = 'E';
        header[2] = 'L';
        header[3] = 'F';
        header[4] = 2;
        header[5] = 1;
        header[18] = 8;
        return Files.write(folder.resolve("libmips.so"), header).toFile();
    }

    @Test
    void matchesOnlyAnElfOfTheNamedArchitecture() throws Exception {
        assertTrue(ImGuiNativeTransformer.matchesArchitecture(NATIVE, ARCH));
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(NATIVE, "aarch64".equals(ARCH) ? "amd64" : "aarch64"));
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(mipsLibrary(), ARCH));
        File text = Files.write(folder.resolve("notes.txt"), "not a library, only some text".getBytes("UTF-8")).toFile();
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(text, ARCH));
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(NATIVE, "mips"));
        File shortFile = Files.write(folder.resolve("short.so"), new byte[]{0x7f, 'E', 'L', 'F'}).toFile();
        assertThrows(EOFException.class, () -> ImGuiNativeTransformer.matchesArchitecture(shortFile, ARCH));
    }
}
