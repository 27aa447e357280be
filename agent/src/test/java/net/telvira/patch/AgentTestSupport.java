/*
 * Runs the agent's real transformer chain in tests and reads back what it produced. Tests take
 * class bytes from the test class path or build them, pass them through transform as the JVM would
 * on a first load, and check the result with instructions; setEnv turns on or off the environment
 * variables the transformers check.
 */
package net.telvira.patch;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvira.patch.asm.ClassReader;
import net.telvira.patch.asm.ClassVisitor;
import net.telvira.patch.asm.MethodVisitor;
import net.telvira.patch.asm.Opcodes;

/** Hands class bytes to the transformer that PatchAgent registers, as the JVM does. */
public final class AgentTestSupport {
    private AgentTestSupport() {
    }

    static byte[] transform(ClassLoader loader, String className, byte[] bytes) throws Exception {
        ClassFileTransformer[] registered = new ClassFileTransformer[1];
        // The proxy treats any Instrumentation call as addTransformer and keeps its first
        // argument, which works because premain makes only that call; so each transform call gets
        // a fresh transformer.
        PatchAgent.premain("", (Instrumentation) Proxy.newProxyInstance(AgentTestSupport.class.getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, arguments) -> {
                    registered[0] = (ClassFileTransformer) arguments[0];
                    return null;
                }));
        // The redefined class and the protection domain are null, as for a first load; a null
        // result means the class is left unchanged.
        return registered[0].transform(loader, className, null, null, bytes);
    }

    /** The bytes of a class on the test class path, such as a stand-in's, without loading it. */
    static byte[] classBytes(String className) throws Exception {
        // getResourceAsStream gives null for a name not on the class path, and readAllBytes then
        // throws NullPointerException.
        try (InputStream stream = AgentTestSupport.class.getResourceAsStream("/" + className + ".class")) {
            return stream.readAllBytes();
        }
    }

    /** "OPCODE owner.name" of each field and method instruction in one method. */
    static List<String> instructions(byte[] bytes, String methodName) {
        byte[] readable = bytes.clone();
        // Bytes 6 and 7 hold the major version. Writing Java 8's into a copy lets the reader
        // accept files newer than it supports, while the caller's array keeps its own version.
        readable[6] = 0;
        readable[7] = Opcodes.V1_8;
        List<String> found = new ArrayList<>();
        new ClassReader(readable).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // Null skips the other methods; every method with that name, whatever its
                // descriptor, adds to the same list.
                if (!name.equals(methodName)) return null;
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String descriptor) {
                        found.add((opcode == Opcodes.PUTSTATIC ? "PUTSTATIC " : "FIELD ") + owner + "." + field);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String descriptor, boolean isInterface) {
                        found.add((opcode == Opcodes.INVOKESTATIC ? "INVOKESTATIC " : "INVOKE ") + owner + "." + method);
                    }
                };
            }
        }, 0);
        return found;
    }

    /** Sets or, with null, removes a variable of this JVM's environment as System.getenv sees it. */
    @SuppressWarnings("unchecked")
    public static void setEnv(String name, String value) throws Exception {
        Map<String, String> environment = System.getenv();
        // System.getenv() returns a read-only view whose field m holds the map it wraps, and
        // writes to that map show through the view.
        Field inner = environment.getClass().getDeclaredField("m");
        inner.setAccessible(true);
        Map<String, String> writable = (Map<String, String>) inner.get(environment);
        if (value == null) writable.remove(name);
        else writable.put(name, value);
    }
}
