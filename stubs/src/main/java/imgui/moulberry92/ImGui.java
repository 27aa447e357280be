package imgui.moulberry92;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Moulberry imgui-java fork: only how it loads its native library, which it
 * looks for on the class path.
 */
public final class ImGui {
    private ImGui() {
    }

    public static void init() {
        String library = tryLoadFromClasspath("imgui-java64");
        System.out.println("[ImGui] tryLoadFromClasspath gave " + library);
        if (library != null) System.load(library);
    }

    /** Copies the library resource to a temporary file and gives its path, or null without one. */
    public static String tryLoadFromClasspath(String name) {
        try (InputStream stream = ImGui.class.getResourceAsStream("/io/imgui/java/native-bin/lib" + name + ".so")) {
            if (stream == null) return null;
            File copy = File.createTempFile("lib" + name, ".so");
            copy.deleteOnExit();
            Files.copy(stream, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy.getAbsolutePath();
        } catch (Exception unreadable) {
            return null;
        }
    }
}
