/*
 * Rewrites a voice chat microphone manager class, only when the POJAV_NATIVEDIR environment
 * variable is set. After the rewrite, creating a microphone always takes the Java sound path, and
 * device names come from the Java sound microphone class. A first pass with SKIP_CODE only records
 * which static methods with the expected signatures exist. A second pass rewrites two of them, and
 * it runs only if all three were found; otherwise null is returned and the class loads unchanged.
 */
package net.telvira.patch;

import net.telvira.patch.asm.ClassReader;
import net.telvira.patch.asm.ClassVisitor;
import net.telvira.patch.asm.ClassWriter;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;

/**
 * Routes Simple Voice Chat capture through JavaSound when running under the
 * Android launcher (POJAV_NATIVEDIR set). Otherwise the class is left untouched.
 */
public final class VoiceChatMicrophoneTransformer {
    private static final String OWNER =
            "de/maxhenkel/voicechat/voice/client/microphone/MicrophoneManager";
    private static final String MIC =
            "()Lde/maxhenkel/voicechat/voice/client/microphone/Microphone;";

    public static byte[] transform(String className, byte[] bytes) {
        if (!OWNER.equals(className) || System.getenv("POJAV_NATIVEDIR") == null) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        // Bit flags: 1 marks the Java microphone factory, 2 the factory to replace, and 4 the
        // device list; 7 means all three were seen.
        int[] found = new int[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                if ((access & Opcodes.ACC_STATIC) == 0) {
                    // Returning null skips each method body; this pass has no writer and produces
                    // nothing.
                    return null;
                }
                if (name.equals("createJavaMicrophone") && desc.equals(MIC)) {
                    found[0] |= 1;
                }
                if (name.equals("createMicrophone") && desc.equals(MIC)) {
                    found[0] |= 2;
                }
                if (name.equals("deviceNames") && desc.equals("()Ljava/util/List;")) {
                    found[0] |= 4;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
        // For example, found is 3 when deviceNames is absent, and no rewrite happens. The new
        // createMicrophone body also calls createJavaMicrophone, so that method must exist.
        if (found[0] != 7) {
            return null;
        }

        // COMPUTE_MAXS recomputes the stack and local sizes, so the visitMaxs(0, 0) below is
        // overridden.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                MethodVisitor out = super.visitMethod(access, name, desc, signature, exceptions);
                // Only name and descriptor are checked here, since the first pass already required
                // both methods to be static.
                if (!(name.equals("createMicrophone") && desc.equals(MIC))
                        && !(name.equals("deviceNames") && desc.equals("()Ljava/util/List;"))) {
                    return out;
                }
                out.visitCode();
                // Neither new body reads arguments. Each calls a static method with the same
                // return type and returns its result, and returning null below drops the original
                // code.
                if (name.equals("createMicrophone")) {
                    out.visitMethodInsn(Opcodes.INVOKESTATIC, OWNER, "createJavaMicrophone", MIC, false);
                } else {
                    out.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "de/maxhenkel/voicechat/voice/client/microphone/JavaxMicrophone",
                            "getAllMicrophones", desc, false);
                }
                out.visitInsn(Opcodes.ARETURN);
                out.visitMaxs(0, 0);
                out.visitEnd();
                return null;
            }
        }, 0);
        System.out.println("[BattlyAudio] Simple Voice Chat uses Android JavaSound capture");
        return writer.toByteArray();
    }
}
