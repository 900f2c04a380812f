package org.objectweb.asm.commons;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;

/**
 * Event sink for the benchmark. It records name plus descriptor for each method and returns itself
 * as the method visitor, so the later method events fall to EmptyVisitor.
 */
public class ClassIntrospectorPerformance$Collector extends EmptyVisitor {

    private List methods = new ArrayList();

    // ------------------------------------------------------------------------
    // Implementation of the ClassVisitor interface
    // ------------------------------------------------------------------------
    public MethodVisitor visitMethod(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {
        methods.add(name + desc);

        return this;
    }
}
