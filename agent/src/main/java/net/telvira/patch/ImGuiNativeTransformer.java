/*
 * Replaces the body of a static library-path lookup in one imgui-java bootstrap class so that it
 * returns a configured absolute file path. transform first runs a chain of checks. A system
 * property and a class loader must be present, and a bundled properties resource must report the
 * one supported version. The file must be absolute, exist, and be an ELF library that matches
 * os.arch according to matchesArchitecture. Any failed check returns null, which leaves the class
 * as loaded.
 */
package net.telvira.patch;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import net.telvira.patch.asm.ClassReader;
import net.telvira.patch.asm.ClassVisitor;
import net.telvira.patch.asm.ClassWriter;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;

/**
 * Points imgui-java's Moulberry fork at the Android native library
 * configured through the battly.imgui.moulberry92.path property.
 */
public final class ImGuiNativeTransformer {
    /**
     * Only this value of imgui.java.version in the bundled properties is accepted.
     */
    private static final String VERSION = "1.92-moulberry.2";

    private ImGuiNativeTransformer() {
    }

    /** Patches the Moulberry bootstrapper. Returns null when the class is left unchanged. */
    public static byte[] transform(ClassLoader loader, byte[] classBytes) throws Exception {
        String configured = System.getProperty("battly.imgui.moulberry92.path");
        if (configured == null || loader == null) {
            return null;
        }

        Properties properties = new Properties();
        // The resource is looked up through the given loader; a missing resource returns null
        // before anything is logged.
        try (InputStream stream = loader.getResourceAsStream("imgui/moulberry92/imgui-java.properties")) {
            if (stream == null) {
                return null;
            }
            properties.load(stream);
        }
        if (!VERSION.equals(properties.getProperty("imgui.java.version"))) {
            System.err.println("[BattlyNative] ImGui Moulberry version is not supported by the bundled native; leaving it unchanged.");
            return null;
        }

        File packaged = new File(configured);
        String architecture = System.getProperty("os.arch", "");
        // Relative paths are refused, and isFile also rejects directories and paths that do not
        // exist.
        if (!packaged.isAbsolute() || !packaged.isFile() || !matchesArchitecture(packaged, architecture)) {
            System.err.println("[BattlyNative] ImGui Moulberry Android library is missing or has the wrong ABI.");
            return null;
        }

        ClassReader reader = new ClassReader(classBytes);
        // The class name is checked only after the configuration checks, and it is taken from the
        // parsed bytes rather than from a passed-in name.
        if (!"imgui/moulberry92/ImGui".equals(reader.getClassName())) {
            return null;
        }
        // Flags 0 means nothing is recomputed, so the replacement body supplies its own visitMaxs
        // values.
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] patched = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
                // Every other method is copied unchanged, as is a non-static method with the same
                // name.
                if (!"tryLoadFromClasspath".equals(name)
                        || !"(Ljava/lang/String;)Ljava/lang/String;".equals(desc)
                        || (access & Opcodes.ACC_STATIC) == 0) {
                    return visitor;
                }
                // The new body is emitted straight into the writer: push the path constant and
                // return it. This needs one stack slot and one local for the String parameter.
                // Returning null afterwards makes the reader skip the original code.
                visitor.visitCode();
                visitor.visitLdcInsn(packaged.getAbsolutePath());
                visitor.visitInsn(Opcodes.ARETURN);
                visitor.visitMaxs(1, 1);
                visitor.visitEnd();
                patched[0] = true;
                return null;
            }
        }, 0);
        // No matching static method was found, so nothing was rewritten.
        if (!patched[0]) {
            return null;
        }
        System.out.println("[BattlyNative] ImGui " + VERSION + " uses the Android native for "
                + System.getProperty("os.arch"));
        return writer.toByteArray();
    }

    /** Checks the ELF class and machine of a library against an os.arch value. */
    public static boolean matchesArchitecture(File file, String architecture) throws Exception {
        final int expectedClass;
        final int expectedMachine;
        // Maps os.arch aliases to an ELF class (1 for 32-bit, 2 for 64-bit) and an e_machine
        // value. For example, aarch64 expects class 2 and machine 183. Unknown names return false
        // without opening the file.
        switch (architecture.toLowerCase(Locale.ROOT)) {
            case "arm64":
            case "aarch64":
                expectedClass = 2;
                expectedMachine = 183;
                break;
            case "arm":
            case "arm32":
            case "armv7":
            case "armv7l":
                expectedClass = 1;
                expectedMachine = 40;
                break;
            case "x86_64":
            case "amd64":
                expectedClass = 2;
                expectedMachine = 62;
                break;
            case "x86":
            case "i686":
            case "i386":
                expectedClass = 1;
                expectedMachine = 3;
                break;
            default:
                return false;
        }
        try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
            // The first 20 bytes cover the identification bytes and e_machine at offsets 18 and
            // 19. A shorter file makes readFully throw EOFException, which propagates to the
            // caller.
            byte[] header = new byte[20];
            stream.readFully(header);
            // e_machine is read little-endian, matching the header[5] == 1 little-endian check.
            // For example, bytes 0xB7,0x00 give 183.
            int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
            return header[0] == 0x7f
                    && header[1] == 'E'
                    && header[2] == 'L'
                    && header[3] == 'F'
                    && header[4] == expectedClass
                    && header[5] == 1
                    && machine == expectedMachine;
        }
    }
}
