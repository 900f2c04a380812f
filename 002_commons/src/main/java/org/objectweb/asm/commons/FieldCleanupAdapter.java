/*
 * Wraps a field's visitor and, following the flags of the owning ClassCleanupAdapter, sends
 * annotations to the shared empty visitor and drops attributes; visitEnd is always forwarded.
 */
package org.objectweb.asm.commons;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;

/**
 * A <code>FieldCleanupAdapter</code> delegates to a given {@link FieldVisitor}
 * to visit a field.
 */
public class FieldCleanupAdapter implements FieldVisitor {

    private final FieldVisitor fv;
    /**
     * The owning class adapter, whose flags are read on every call rather than copied at
     * construction.
     */
    private final ClassCleanupAdapter cv;

    FieldCleanupAdapter(
            final FieldVisitor fv,
            final ClassCleanupAdapter cv) {
        this.fv = fv;
        this.cv = cv;
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return cv.clearAnnotations ? ClassCleanupAdapter.emptyVisitor : fv.visitAnnotation(desc, visible);
    }

    public void visitAttribute(Attribute attr) {
        if (!cv.clearAttributes) {
            fv.visitAttribute(attr);
        }
    }

    public void visitEnd() {
        fv.visitEnd();
    }
}
