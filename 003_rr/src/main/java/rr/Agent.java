/*
 * Hooks one class as it loads so that its advance(F)V runs only when RoundRobin allows. premain
 * reads the agent options, passes them to RoundRobin.configure, then registers a transformer. The
 * transformer rewrites only the class named by TACTICAL: the existing advance is renamed to ORIG
 * and a new advance is added. The new advance sends the step to RoundRobin.enter and skips the
 * call when the result is negative; otherwise it calls the renamed method with the returned step.
 * Progress and failures are appended to rr-agent.log in the working directory.
 */
package rr;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class Agent {

    // the only class that gets hooked
    private static final String TACTICAL = "com/fs/starfarer/campaign/ai/TacticalModule";
    /**
     * The wrapper calls the renamed original by this name through INVOKEVIRTUAL on the target
     * class, so the name must not clash with an existing method there.
     */
    private static final String ORIG = "advance$rr";

    /**
     * Opens and closes the file on every call, so lines from different points interleave safely in
     * order; any I/O failure is swallowed so logging can never break agent startup or class
     * loading.
     */
    private static void log(String s) {
        try (PrintWriter p = new PrintWriter(new FileWriter("rr-agent.log", true))) {
            p.println("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + s);
        } catch (Throwable ignored) {}
    }

    /**
     * Options are comma-separated, e.g. "skipEvery=3,off" gives enabled=false and every=3; an
     * unparsable skipEvery value leaves 5, unknown parts are ignored, and configure later clamps
     * the number to 1..8.
     */
    public static void premain(String args, Instrumentation inst) {
        boolean on = true;
        int every = 5;
        if (args != null) {
            for (String part : args.split(",")) {
                part = part.trim();
                if (part.startsWith("skipEvery=")) {
                    try {
                        every = Integer.parseInt(part.substring("skipEvery=".length()).trim());
                    } catch (Throwable ignored) {}
                } else if (part.equals("off")) {
                    on = false;
                }
            }
        }
        RoundRobin.configure(on, every);
        log("premain ok  enabled=" + on + "  skipEvery=" + every + "  [v6: tactical-only]");
        // Passing false means the transformer is not used for retransformation, so only classes
        // loaded after this point are rewritten.
        inst.addTransformer(new Transformer(), false);
    }

    // hook a class: rename its advance(F)V to advance$rr and synthesize a new
    // advance() that round-robins via RoundRobin.enter() before delegating.
    private static byte[] hook(byte[] classfileBuffer, String targetClass, String tag) {
        try {
            ClassReader cr = new ClassReader(classfileBuffer);
            // Building the writer from the reader lets untouched methods be copied as they are;
            // COMPUTE_MAXS does not compute stack map frames, which is why the new advance writes
            // its own frame.
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
            // A one-element array so the anonymous visitor can set the flag that the code after
            // accept reads.
            final boolean[] found = {false};

            cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc,
                                                 String sig, String[] ex) {
                    // Only the first advance(F)V is renamed, keeping its access flags and
                    // exceptions, so the class keeps exactly one method of that signature once the
                    // wrapper is added.
                    if (!found[0] && "advance".equals(name) && "(F)V".equals(desc)) {
                        found[0] = true;
                        return super.visitMethod(access, ORIG, desc, sig, ex);
                    }
                    return super.visitMethod(access, name, desc, sig, ex);
                }

                @Override
                public void visitEnd() {
                    // The wrapper is added only if a rename happened, so a class without
                    // advance(F)V never gets a second or dangling method.
                    if (found[0]) {
                        MethodVisitor mv = super.visitMethod(
                                Opcodes.ACC_PUBLIC, "advance", "(F)V", null, null);
                        mv.visitCode();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitVarInsn(Opcodes.FLOAD, 1);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "rr/RoundRobin",
                                "enter", "(Ljava/lang/Object;F)F", false);
                        // The step returned by enter replaces parameter slot 1, so the original
                        // later receives the adjusted value, including time gathered from skipped
                        // calls.
                        mv.visitVarInsn(Opcodes.FSTORE, 1);
                        mv.visitVarInsn(Opcodes.FLOAD, 1);
                        mv.visitInsn(Opcodes.FCONST_0);
                        // FCMPG pushes -1 only when the step is below zero (NaN gives 1), so only
                        // a negative result skips the call; a step of exactly 0 still runs the
                        // original.
                        mv.visitInsn(Opcodes.FCMPG);
                        Label done = new Label();
                        mv.visitJumpInsn(Opcodes.IFLT, done);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitVarInsn(Opcodes.FLOAD, 1);
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, targetClass,
                                ORIG, "(F)V", false);
                        mv.visitLabel(done);
                        // At the join point the locals are this and the float, and the stack is
                        // empty; this frame is declared by hand because frames are not computed.
                        mv.visitFrame(Opcodes.F_NEW, 2,
                                new Object[]{targetClass, Opcodes.FLOAT}, 0, null);
                        mv.visitInsn(Opcodes.RETURN);
                        // Two stack slots suffice (this plus the float) and two locals (this and
                        // the parameter).
                        mv.visitMaxs(2, 2);
                        mv.visitEnd();
                    }
                    super.visitEnd();
                }
            }, 0);

            byte[] out = cw.toByteArray();
            // Returning null tells the JVM to keep the original bytes, so a class without the
            // method loads unchanged.
            if (!found[0]) {
                return null;
            }
            log("hooked(v6 tactical-only) " + tag + "  out=" + out.length + " (in=" + classfileBuffer.length + ")");
            return out;
        } catch (Throwable t) {
            log("transform failed: " + t);
            return null;
        }
    }

    static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className,
                                Class<?> classBeingRedefined, ProtectionDomain pd,
                                byte[] classfileBuffer) {
            if (classfileBuffer == null) return null;

            // className arrives in internal slash form, which is why it can be compared directly
            // with TACTICAL.
            if (TACTICAL.equals(className)) {
                return hook(classfileBuffer, TACTICAL, TACTICAL);
            }
            return null;
        }
    }
}
