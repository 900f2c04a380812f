/*
 * Filters the event stream of a class before passing it to the wrapped ClassVisitor, dropping or
 * nulling the parts chosen by a bit mask given once at construction. The constructor turns the
 * mask into boolean fields. The class-level visit methods read those fields directly, and
 * FieldCleanupAdapter and MethodCleanupAdapter read them through their reference back to this
 * adapter, so every member sees the same settings. Fields and methods are wrapped only when a flag
 * their wrapper acts on is set; otherwise the delegate's own visitor is returned unchanged.
 */
package org.objectweb.asm.commons;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

public class ClassCleanupAdapter extends ClassAdapter {

    /**
     * Each constant is a distinct bit, so they can be OR-ed together; for example CLEAR_DEBUG |
     * CLEAR_LINES is 1 | 128 = 129, which sets clearDebug and clearLines and leaves the other
     * fields false.
     */
    public static final int CLEAR_DEBUG = 1 << 0;
    public static final int CLEAR_INNER = 1 << 1;
    public static final int CLEAR_OUTER = 1 << 2;
    public static final int CLEAR_SIGNATURES = 1 << 3;

    public static final int CLEAR_ANNOTATIONS = 1 << 4;
    public static final int CLEAR_ATTRIBUTES = 1 << 5;

    public static final int CLEAR_LOCALS = 1 << 6;
    public static final int CLEAR_LINES = 1 << 7;
    public static final int CLEAR_FRAMES = 1 << 8;

    /**
     * Shared sink returned in place of a delegate's AnnotationVisitor when annotations are
     * cleared, so the annotation's values go to this object and never reach the wrapped visitor.
     */
    public static EmptyVisitor emptyVisitor = new EmptyVisitor();
    boolean clearDebug;
    boolean clearInner;
    boolean clearOuter;
    boolean clearSignatures;
    boolean clearAnnotations;
    boolean clearAttributes;
    boolean clearLocals;
    boolean clearLines;
    boolean clearFrames;

    /**
     * Constructor: sets up a new adaptor.
     *
     * @param cv The target for this class adapter
     * @param flags Bitwise combination of ClassCleanupAdapter.CLEAR_ constants.
     */
    public ClassCleanupAdapter(final ClassVisitor cv, final int flags) {
        super(cv);

        // Only visitSource reads clearDebug; line numbers and local variables are governed
        // separately by CLEAR_LINES and CLEAR_LOCALS.
        clearDebug = (flags & CLEAR_DEBUG) != 0;
        clearInner = (flags & CLEAR_INNER) != 0;
        clearOuter = (flags & CLEAR_OUTER) != 0;
        clearSignatures = (flags & CLEAR_SIGNATURES) != 0;
        clearAnnotations = (flags & CLEAR_ANNOTATIONS) != 0;
        clearAttributes = (flags & CLEAR_ATTRIBUTES) != 0;
        clearLocals = (flags & CLEAR_LOCALS) != 0;
        clearLines = (flags & CLEAR_LINES) != 0;
        clearFrames = (flags & CLEAR_FRAMES) != 0;
    }

    @Override
    public void visit(
            final int version,
            final int access,
            final String name,
            final String signature,
            final String superName,
            final String[] interfaces) {

        cv.visit(version, access, name,
                clearSignatures ? null : signature,
                superName,
                interfaces);
    }

    @Override
    public void visitSource(String source, String debug) {
        if (!clearDebug) {
            cv.visitSource(source, debug);
        }
    }

    @Override
    public FieldVisitor visitField(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final Object value) {

        final FieldVisitor v = cv.visitField(access, name, desc,
                clearSignatures ? null : signature, value);
        // The field signature has already been dropped above, so a wrapper is needed only for
        // annotations and attributes.
        return clearAnnotations || clearAttributes
                ? new FieldCleanupAdapter(v, this) : v;
    }

    @Override
    public MethodVisitor visitMethod(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {

        final MethodVisitor v = cv.visitMethod(access, name, desc,
                clearSignatures ? null : signature, exceptions);
        // clearSignatures is part of this test because MethodCleanupAdapter also strips the
        // generic signature from local variable entries.
        return clearAnnotations || clearAttributes || clearSignatures || clearLines
                || clearLocals || clearFrames
                ? new MethodCleanupAdapter(v, this) : v;
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        if (!clearInner) {
            cv.visitInnerClass(name, outerName, innerName, access);
        }
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        if (!clearOuter) {
            cv.visitOuterClass(owner, name, desc);
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return clearAnnotations
                ? emptyVisitor
                : cv.visitAnnotation(desc, visible);
    }

    @Override
    public void visitAttribute(Attribute attr) {
        if (!clearAttributes) {
            cv.visitAttribute(attr);
        }
    }
}
