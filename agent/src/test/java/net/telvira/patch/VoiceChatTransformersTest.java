/*
 * Tests the two voice-chat transformers through the agent chain, with the launcher's environment
 * variable set before each test and removed after. The microphone manager from the test class path
 * must end with createMicrophone calling createJavaMicrophone and deviceNames calling
 * getAllMicrophones. A copy missing one of the three methods, or any run without the variable,
 * returns null. In the voice-chat package, mixer lookups must move to the bridge, while other
 * AudioSystem calls and classes outside the package stay as they are.
 */
package net.telvira.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import net.telvira.patch.asm.ClassWriter;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoiceChatTransformersTest {
    private static final String MANAGER = "de/maxhenkel/voicechat/voice/client/microphone/MicrophoneManager";
    private static final String MICROPHONE = "()Lde/maxhenkel/voicechat/voice/client/microphone/Microphone;";

    @BeforeEach
    void underTheLauncher() throws Exception {
        // The audio-system transformer only checks that the variable is present, so any value will
        // do.
        AgentTestSupport.setEnv("POJAV_NATIVEDIR", "/data/app/lib");
    }

    @AfterEach
    void clearLauncher() throws Exception {
        // Removing it keeps the environment change from reaching later tests in this JVM.
        AgentTestSupport.setEnv("POJAV_NATIVEDIR", null);
    }

    /** A class with an empty static method for each name and descriptor given in pairs. */
    private static byte[] classWith(String name, String... methods) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        // methods alternates name and descriptor, so its length must be even.
        for (int i = 0; i < methods.length; i += 2) {
            MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, methods[i], methods[i + 1], null, null);
            method.visitCode();
            method.visitInsn(Opcodes.ACONST_NULL);
            method.visitInsn(Opcodes.ARETURN);
            method.visitMaxs(0, 0);
            method.visitEnd();
        }
        return writer.toByteArray();
    }

    /** A class whose listen() calls AudioSystem's getMixerInfo, getMixer and getTargetLineInfo. */
    private static byte[] audioUser(String name) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "listen", "()V", null, null);
        method.visitCode();
        // Each result is popped to keep the stack balanced, and ACONST_NULL supplies the Info
        // argument of the next call.
        method.visitMethodInsn(Opcodes.INVOKESTATIC, "javax/sound/sampled/AudioSystem", "getMixerInfo",
                "()[Ljavax/sound/sampled/Mixer$Info;", false);
        method.visitInsn(Opcodes.POP);
        method.visitInsn(Opcodes.ACONST_NULL);
        method.visitMethodInsn(Opcodes.INVOKESTATIC, "javax/sound/sampled/AudioSystem", "getMixer",
                "(Ljavax/sound/sampled/Mixer$Info;)Ljavax/sound/sampled/Mixer;", false);
        method.visitInsn(Opcodes.POP);
        method.visitInsn(Opcodes.ACONST_NULL);
        method.visitMethodInsn(Opcodes.INVOKESTATIC, "javax/sound/sampled/AudioSystem", "getTargetLineInfo",
                "(Ljavax/sound/sampled/Line$Info;)[Ljavax/sound/sampled/Line$Info;", false);
        method.visitInsn(Opcodes.POP);
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        return writer.toByteArray();
    }

    @Test
    void microphoneManagerCapturesThroughJavaSound() throws Exception {
        byte[] patched = AgentTestSupport.transform(null, MANAGER, AgentTestSupport.classBytes(MANAGER));
        // After patching, createMicrophone holds no field or method instruction other than the
        // call to createJavaMicrophone.
        assertEquals(Collections.singletonList("INVOKESTATIC " + MANAGER + ".createJavaMicrophone"),
                AgentTestSupport.instructions(patched, "createMicrophone"));
        assertEquals(Collections.singletonList(
                        "INVOKESTATIC de/maxhenkel/voicechat/voice/client/microphone/JavaxMicrophone.getAllMicrophones"),
                AgentTestSupport.instructions(patched, "deviceNames"));
    }

    @Test
    void microphoneManagerIsLeftAloneOffTheLauncherOrWithoutAllThreeMethods() throws Exception {
        // Only two of the three methods the transformer needs, each returning null.
        byte[] partial = classWith(MANAGER, "createJavaMicrophone", MICROPHONE, "createMicrophone", MICROPHONE);
        assertNull(AgentTestSupport.transform(null, MANAGER, partial));
        // Without the variable, even the full class is left alone.
        AgentTestSupport.setEnv("POJAV_NATIVEDIR", null);
        assertNull(AgentTestSupport.transform(null, MANAGER, AgentTestSupport.classBytes(MANAGER)));
    }

    @Test
    void voiceChatsMixerLookupsGoToTheBridge() throws Exception {
        String name = "de/maxhenkel/voicechat/voice/client/SoundManager";
        byte[] patched = AgentTestSupport.transform(null, name, audioUser(name));
        // getMixerInfo and getMixer keep their names and change only their owner;
        // getTargetLineInfo matches neither name and descriptor pair, so it still calls
        // AudioSystem.
        assertEquals(Arrays.asList(
                "INVOKESTATIC net/telvira/patch/audio/AndroidAudioSystemBridge.getMixerInfo",
                "INVOKESTATIC net/telvira/patch/audio/AndroidAudioSystemBridge.getMixer",
                "INVOKESTATIC javax/sound/sampled/AudioSystem.getTargetLineInfo"),
                AgentTestSupport.instructions(patched, "listen"));
        // The same calls in a class outside the package give null.
        assertNull(AgentTestSupport.transform(null, "com/example/Mixers", audioUser("com/example/Mixers")));
        AgentTestSupport.setEnv("POJAV_NATIVEDIR", null);
        assertNull(AgentTestSupport.transform(null, name, audioUser(name)));
    }
}
