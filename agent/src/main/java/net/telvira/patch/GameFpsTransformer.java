/*
 * Rewrites one of two named client classes so that each static write of a named int field also
 * passes the written value to publish, which forwards it to native code. transform takes the
 * internal class name and bytes. It returns null for other classes or when no matching write is
 * found, and otherwise returns the rewritten bytes. publish depends on nativePublish being linked;
 * on a failure with a positive value it tries loading a library, and two static flags guard the
 * log line and the load attempt.
 */
package net.telvira.patch;

import net.telvira.patch.asm.ClassReader;
import net.telvira.patch.asm.ClassVisitor;
import net.telvira.patch.asm.ClassWriter;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;

/**
 * Passes the in-game FPS counter to native code whenever Minecraft updates it.
 */
public final class GameFpsTransformer {
    /**
     * Set after the first positive value is published without error, so the activation line is
     * printed once.
     */
    private static boolean announced;
    /**
     * Set once a library load has been tried, so later calls with a missing native do not retry
     * the load.
     */
    private static boolean loadAttempted;

    private GameFpsTransformer() {
    }

    public static byte[] transform(String className, byte[] originalBytes) {
        final String field;
        if ("net/minecraft/client/Minecraft".equals(className)) {
            field = "fps";
        } else if ("net/minecraft/class_310".equals(className)) {
            field = "field_1738";
        } else {
            return null;
        }

        byte[] bytes = originalBytes;
        // Bytes 6 and 7 of a class file hold the big-endian major version. For example, 0x00,0x44
        // gives 68, which is above 65.
        int major = ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
        if (major > 65) {
            // The caller's array is copied before the version is lowered to 65. The visit override
            // writes major back, so the output keeps the original version.
            bytes = bytes.clone();
            bytes[6] = 0;
            bytes[7] = 65;
        }

        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // A one-element array lets the anonymous visitors report a match, since captured locals
        // must be effectively final.
        boolean[] changed = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            /** Writes the class back with its original version. */
            @Override
            public void visit(int classVersion, int access, String name, String signature,
                              String superName, String[] interfaces) {
                // Passes major, the value read before any lowering, instead of classVersion, which
                // may be 65.
                super.visit(major, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String methodName, String descriptor,
                                             String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, methodName, descriptor, signature, exceptions);
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitFieldInsn(int opcode, String fieldOwner, String fieldName, String fieldDescriptor) {
                        // Only a PUTSTATIC of an int field with the chosen name, owned by this
                        // same class, matches. Reads and instance-field writes pass through
                        // unchanged.
                        if (opcode == Opcodes.PUTSTATIC
                                && className.equals(fieldOwner)
                                && field.equals(fieldName)
                                && "I".equals(fieldDescriptor)) {
                            // DUP keeps a second copy of the value: PUTSTATIC consumes one copy
                            // and publish(int) consumes the other, so stack depth after the call
                            // is as before. COMPUTE_MAXS accounts for the extra slot.
                            super.visitInsn(Opcodes.DUP);
                            super.visitFieldInsn(opcode, fieldOwner, fieldName, fieldDescriptor);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "net/telvira/patch/GameFpsTransformer",
                                    "publish", "(I)V", false);
                            changed[0] = true;
                            return;
                        }
                        super.visitFieldInsn(opcode, fieldOwner, fieldName, fieldDescriptor);
                    }
                };
            }
        }, 0);
        // Null tells the caller to keep the class as loaded.
        return changed[0] ? writer.toByteArray() : null;
    }

    public static void publish(int fps) {
        try {
            nativePublish(fps);
            // A value counts as active only if it is positive and the native call succeeded, so a
            // zero count never announces.
            if (fps > 0 && !announced) {
                announced = true;
                System.out.println("[Battly] Minecraft FPS telemetry active.");
            }
        } catch (UnsatisfiedLinkError missingStandaloneLibrary) {
            // Reached when nativePublish has no linked implementation. The load is attempted once
            // and only for a positive value, and any load error is ignored. The value from this
            // call is dropped either way.
            if (fps > 0 && !loadAttempted) {
                loadAttempted = true;
                try {
                    System.loadLibrary("pojavexec");
                } catch (LinkageError | SecurityException ignored) {
                }
            }
        }
    }

    private static native void nativePublish(int fps);
}
