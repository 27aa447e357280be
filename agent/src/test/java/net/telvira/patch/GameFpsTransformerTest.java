/*
 * Checks the game transformer through the agent chain on classes built in memory. A static setFps
 * that stores into a static int field of a targeted class must gain a publish call right after the
 * store, still apply the store, log one line on first use and keep the class file's version.
 * Another field or another class comes back null.
 */
package net.telvira.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.telvira.patch.asm.ClassWriter;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;
import org.junit.jupiter.api.Test;

class GameFpsTransformerTest {
    private static final String PUBLISH = "INVOKESTATIC net/telvira/patch/GameFpsTransformer.publish";

    /** A game class whose static setFps(int) stores its argument in the static int field. */
    private static byte[] gameClass(String name, String field, int version) {
        // COMPUTE_MAXS lets visitMaxs(0, 0) stand, and a method with no branches needs no stack
        // map frames.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(version, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, field, "I", null, null).visitEnd();
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "setFps", "(I)V", null, null);
        method.visitCode();
        method.visitVarInsn(Opcodes.ILOAD, 0);
        method.visitFieldInsn(Opcodes.PUTSTATIC, name, field, "I");
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    @Test
    void publishesEachStoreToTheNativeLibraryAndLogsOnce() throws Exception {
        byte[] patched = AgentTestSupport.transform(null, "net/minecraft/client/Minecraft",
                gameClass("net/minecraft/client/Minecraft", "fps", Opcodes.V17));
        // A loader subclass exposes the protected defineClass; its parent, the test loader,
        // resolves the publish call in the patched code.
        Class<?> game = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("net.minecraft.client.Minecraft", patched, 0, patched.length);
            }
        }.define();
        Method setFps = game.getMethod("setFps", int.class);

        // System.out goes to a buffer and is restored in finally, even if invoke throws.
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            // The first value finds the native unlinked and loads pojavexec from java.library.path.
            for (int fps : new int[]{58, 60, 61}) setFps.invoke(null, fps);
        } finally {
            System.setOut(original);
        }
        // 61, the last value passed, shows that the original store still runs as well as the
        // publish.
        assertEquals(61, game.getField("fps").getInt(null));
        // One line for three stores: the message is printed only once.
        assertEquals("[Battly] Minecraft FPS telemetry active.\n", output.toString());
    }

    @Test
    void patchesFabricsFieldInANewerClassFileAndKeepsItsVersion() throws Exception {
        byte[] original = gameClass("net/minecraft/class_310", "field_1738", Opcodes.V17);
        // Byte 7 is the low byte of the major version, and 69 makes the file newer than the V17 it
        // was written with.
        original[7] = 69;
        byte[] patched = AgentTestSupport.transform(null, "net/minecraft/class_310", original);
        assertArrayEquals(new byte[]{0, 69}, Arrays.copyOfRange(patched, 6, 8));
        // The caller's array still holds 69, so the transformer did not write into its input.
        assertEquals(69, original[7]);
        assertEquals(Arrays.asList("PUTSTATIC net/minecraft/class_310.field_1738", PUBLISH),
                AgentTestSupport.instructions(patched, "setFps"));
    }

    @Test
    void leavesClassesWithoutTheStoreAlone() throws Exception {
        assertNull(AgentTestSupport.transform(null, "net/minecraft/client/Minecraft",
                gameClass("net/minecraft/client/Minecraft", "frames", Opcodes.V17)));
        assertNull(AgentTestSupport.transform(null, "net/minecraft/client/Options",
                gameClass("net/minecraft/client/Options", "fps", Opcodes.V17)));
    }
}
