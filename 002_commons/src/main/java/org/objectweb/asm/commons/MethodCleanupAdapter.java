/*
 * Wraps a method's visitor and drops or replaces events according to the flags of the owning
 * ClassCleanupAdapter. All three kinds of annotation go to the shared empty visitor, and
 * attributes, local variable entries, line numbers and stack map frames are not forwarded when
 * their flag is set. Every other event, including the instructions, passes through MethodAdapter
 * to mv unchanged.
 */
package org.objectweb.asm.commons;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

/**
 * A <code>MethodCleanupAdapter</code> delegates to a given {@link
 * MethodVisitor} to visit a method.
 */
public class MethodCleanupAdapter extends MethodAdapter {

    /**
     * The owning class adapter, whose package-visible flags this adapter reads on each call.
     */
    private final ClassCleanupAdapter cv;

    public MethodCleanupAdapter(final MethodVisitor mv, final ClassCleanupAdapter cv) {
        super(mv);
        this.cv = cv;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return cv.clearAnnotations ? ClassCleanupAdapter.emptyVisitor : mv.visitAnnotation(desc, visible);
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        return cv.clearAnnotations ? ClassCleanupAdapter.emptyVisitor : mv.visitAnnotationDefault();
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        return cv.clearAnnotations ? ClassCleanupAdapter.emptyVisitor : mv.visitParameterAnnotation(parameter, desc, visible);
    }

    @Override
    public void visitAttribute(Attribute attr) {
        if (!cv.clearAttributes) {
            mv.visitAttribute(attr);
        }
    }

    @Override
    public void visitLocalVariable(
            String name,
            String desc,
            String signature,
            Label start,
            Label end,
            int index) {
        // When locals are kept but signatures are cleared, the entry is still forwarded with only
        // its generic signature set to null, which is why ClassCleanupAdapter wraps methods when
        // just CLEAR_SIGNATURES is set.
        if (!cv.clearLocals) {
            mv.visitLocalVariable(name,
                    desc,
                    cv.clearSignatures ? null : signature,
                    start,
                    end,
                    index);
        }
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        if (!cv.clearLines) {
            mv.visitLineNumber(line, start);
        }
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        if (!cv.clearFrames) {
            mv.visitFrame(type, nLocal, local, nStack, stack);
        }
    }
}
