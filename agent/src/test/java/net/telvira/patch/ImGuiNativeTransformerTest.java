/*
 * Tests the transformer for the one native-GUI binding class. matchesArchitecture must accept only
 * an ELF file built for the named os.arch, and must throw on a file cut short. The class itself
 * must be rewritten only when the loader's properties file names the expected fork version, the
 * path property gives an absolute path to a library for this JVM's architecture, and the class
 * name is exact. Then tryLoadFromClasspath returns that path.
 */
package net.telvira.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImGuiNativeTransformerTest {
    private static final String IMGUI = "imgui/moulberry92/ImGui";
    /** A library of this machine's architecture: the JVM's own. */
    private static final File NATIVE = new File(System.getProperty("java.home"), "lib/libjava.so");
    private static final String ARCH = System.getProperty("os.arch");

    @TempDir
    Path folder;

    @AfterEach
    void clearPath() {
        // The property is JVM-wide, so one test's path is cleared before the next test runs.
        System.clearProperty("battly.imgui.moulberry92.path");
    }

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

    /**
     * The null parent hides the test class path, so the loader sees only the properties file for
     * this version.
     */
    private ClassLoader forkWithVersion(String version) throws Exception {
        Path properties = folder.resolve(version + "/imgui/moulberry92/imgui-java.properties");
        Files.createDirectories(properties.getParent());
        Files.write(properties, ("imgui.java.version=" + version + "\n").getBytes("UTF-8"));
        return new URLClassLoader(new URL[]{folder.resolve(version).toUri().toURL()}, null);
    }

    @Test
    void matchesOnlyAnElfOfTheNamedArchitecture() throws Exception {
        assertTrue(ImGuiNativeTransformer.matchesArchitecture(NATIVE, ARCH));
        // Picks an architecture other than the host's: amd64 on aarch64, aarch64 on anything else.
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(NATIVE, "aarch64".equals(ARCH) ? "amd64" : "aarch64"));
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(mipsLibrary(), ARCH));
        File text = Files.write(folder.resolve("notes.txt"), "not a library, only some text".getBytes("UTF-8")).toFile();
        // A file without the ELF magic gives false rather than an exception.
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(text, ARCH));
        assertFalse(ImGuiNativeTransformer.matchesArchitecture(NATIVE, "mips"));
        File shortFile = Files.write(folder.resolve("short.so"), new byte[]{0x7f, 'E', 'L', 'F'}).toFile();
        // The file holds the four magic bytes and nothing more; the check reads further into the
        // header, so it hits end of file.
        assertThrows(EOFException.class, () -> ImGuiNativeTransformer.matchesArchitecture(shortFile, ARCH));
    }

    @Test
    void theForkLoadsTheConfiguredLibrary() throws Exception {
        System.setProperty("battly.imgui.moulberry92.path", NATIVE.getAbsolutePath());
        // The stand-in fork's jar, on the test class path, holds its properties file.
        byte[] patched = AgentTestSupport.transform(getClass().getClassLoader(), IMGUI,
                AgentTestSupport.classBytes(IMGUI));
        // Defined in a child of the test loader, so the patched copy sits beside the unpatched
        // class on the class path without replacing it.
        Class<?> imgui = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("imgui.moulberry92.ImGui", patched, 0, patched.length);
            }
        }.define();
        assertEquals(NATIVE.getAbsolutePath(),
                imgui.getMethod("tryLoadFromClasspath", String.class).invoke(null, "imgui-java64"));
    }

    @Test
    void leavesTheForkAloneUnlessVersionPropertiesPathAndAbiFit() throws Exception {
        byte[] stock = AgentTestSupport.classBytes(IMGUI);
        ClassLoader fork = forkWithVersion("1.92-moulberry.2");
        // From here on, each call fits every condition except the one it changes.
        System.setProperty("battly.imgui.moulberry92.path", NATIVE.getAbsolutePath());
        // Wrong version in the properties file.
        assertNull(AgentTestSupport.transform(forkWithVersion("1.91-moulberry.1"), IMGUI, stock));
        // No properties file at all.
        assertNull(AgentTestSupport.transform(new URLClassLoader(new URL[0], null), IMGUI, stock));
        // Another class of the same package.
        assertNull(AgentTestSupport.transform(fork, "imgui/moulberry92/ImGuiIO", stock));
        System.setProperty("battly.imgui.moulberry92.path", "lib/libjava.so");
        // A relative path.
        assertNull(AgentTestSupport.transform(fork, IMGUI, stock));
        System.setProperty("battly.imgui.moulberry92.path", mipsLibrary().getAbsolutePath());
        // An absolute path to a library of the wrong ABI.
        assertNull(AgentTestSupport.transform(fork, IMGUI, stock));
    }
}
