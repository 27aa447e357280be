package net.telvira.patch;

import net.telvira.patch.asm.ClassReader;
import net.telvira.patch.asm.ClassVisitor;
import net.telvira.patch.asm.ClassWriter;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;

/**
 * Sends Simple Voice Chat's AudioSystem.getMixerInfo and getMixer calls to
 * AndroidAudioSystemBridge under the Android launcher (POJAV_NATIVEDIR set), so the mod's isolated
 * class loader still sees the Android microphones. Otherwise the class is left untouched.
 */
public final class VoiceChatAudioSystemTransformer {
    private static final String AUDIO_SYSTEM = "javax/sound/sampled/AudioSystem";

    private VoiceChatAudioSystemTransformer() {
    }

    public static byte[] transform(String className, byte[] bytes) {
        if (className == null || !className.startsWith("de/maxhenkel/voicechat/")
                || System.getenv("POJAV_NATIVEDIR") == null) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        // Only the owner of a static call changes, so stack sizes and frames stay as they are.
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] changed = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String descriptor,
                                                boolean isInterface) {
                        // The bridge has both methods with the same names and descriptors.
                        if (opcode == Opcodes.INVOKESTATIC && AUDIO_SYSTEM.equals(owner)
                                && (("getMixerInfo".equals(method)
                                        && "()[Ljavax/sound/sampled/Mixer$Info;".equals(descriptor))
                                || ("getMixer".equals(method)
                                        && "(Ljavax/sound/sampled/Mixer$Info;)Ljavax/sound/sampled/Mixer;".equals(descriptor)))) {
                            owner = "net/telvira/patch/audio/AndroidAudioSystemBridge";
                            changed[0] = true;
                        }
                        super.visitMethodInsn(opcode, owner, method, descriptor, isInterface);
                    }
                };
            }
        }, 0);
        return changed[0] ? writer.toByteArray() : null;
    }
}
