/*
 * Turns ASM events into strings of the form "kind detail" in one list, which the tests search by
 * prefix with has or compare as a whole. As an EmptyVisitor whose nested visits return this, it
 * records the fields, methods and annotations of a class in the order the reader reports them, all
 * in the same list, and ignores every event it does not override.
 */
package org.objectweb.asm.commons;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

/** Records the kinds of ASM events that the tests look for, one string each. */
class Recorder extends EmptyVisitor {

    final List<String> events = new ArrayList<String>();

    boolean has(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an entry only for members that carry a generic signature, named after the member, so
     * "signature names" stands for the generic type of the names field.
     */
    private void signature(String name, String signature) {
        if (signature != null) {
            events.add("signature " + name);
        }
    }

    public void visit(int version, int access, String name, String signature, String superName,
            String[] interfaces) {
        events.add("class " + name);
        signature(name, signature);
    }

    public void visitSource(String source, String debug) {
        events.add("source " + source);
    }

    public void visitOuterClass(String owner, String name, String desc) {
        events.add("outer " + owner);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        events.add("inner " + name);
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        events.add("annotation " + desc);
        return this;
    }

    public void visitAttribute(Attribute attr) {
        events.add("attribute " + attr.type);
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature,
            Object value) {
        events.add("field " + name);
        signature(name, signature);
        return this;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {
        // The descriptor is appended so overloads stay apart, for example method <init>()V and
        // method <init>(I)V.
        events.add("method " + name + desc);
        signature(name, signature);
        return this;
    }

    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        events.add("frame");
    }

    public void visitLineNumber(int line, Label start) {
        events.add("line " + line);
    }

    public void visitLocalVariable(String name, String desc, String signature, Label start,
            Label end, int index) {
        events.add("local " + name);
    }
}
