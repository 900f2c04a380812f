/*
 * Checks ClassCleanupAdapter on compiled classes: bytes reads a class file from the class path,
 * clean copies it through the adapter into a ClassWriter with the given flags, and events lists
 * what a Recorder sees when the result is read back. The tests compare those lists before and
 * after, then load and run the stripped CleanupSubject.
 */
package org.objectweb.asm.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;

class ClassCleanupAdapterTest {

    private static byte[] bytes(Class<?> c) throws Exception {
        try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    private static byte[] clean(byte[] b, int flags) {
        // COMPUTE_MAXS has the writer recompute the maximum stack and local sizes instead of
        // taking those passed to visitMaxs.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(b).accept(new ClassCleanupAdapter(cw, flags), 0);
        return cw.toByteArray();
    }

    private static Recorder events(byte[] b) {
        Recorder r = new Recorder();
        new ClassReader(b).accept(r, 0);
        return r;
    }

    @Test
    void strippedClassLosesDebugPartsAndStillRuns() throws Exception {
        byte[] in = bytes(CleanupSubject.class);
        Recorder before = events(in);
        // The compiled CleanupSubject is required to hold a source file, line numbers, the local
        // total and a generic signature on names, so each flag below has something to remove.
        assertTrue(before.has("source") && before.has("line") && before.has("local total")
                && before.has("signature names"));

        byte[] out = clean(in, ClassCleanupAdapter.CLEAR_DEBUG | ClassCleanupAdapter.CLEAR_LINES
                | ClassCleanupAdapter.CLEAR_LOCALS | ClassCleanupAdapter.CLEAR_SIGNATURES);
        Recorder after = events(out);
        assertFalse(after.has("source") || after.has("line") || after.has("local")
                || after.has("signature names"));
        assertTrue(after.has("field names") && after.has("method run()I"));

        // With a null parent only the bootstrap loader is asked first, so CleanupSubject is
        // defined here from the stripped bytes rather than found on the class path; run then
        // answers 1+2+3+4 plus one name, 11.
        Class<?> loaded = new ClassLoader(null) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!name.equals(CleanupSubject.class.getName())) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, out, 0, out.length);
            }
        }.loadClass(CleanupSubject.class.getName());
        Object subject = loaded.getConstructor().newInstance();
        assertEquals(11, loaded.getMethod("run").invoke(subject));
    }

    @Test
    void eachFlagDropsOnlyItsOwnPart() throws Exception {
        Callable<Object> anonymous = new Callable<Object>() {
            public Object call() {
                return null;
            }
        };
        byte[] subject = bytes(CleanupSubject.class);
        byte[] nested = bytes(anonymous.getClass());
        // Each row is a flag, the class it runs on and the prefix of the events it must remove;
        // the inner, outer and attribute rows use the anonymous Callable's class, and each part
        // must be present before cleaning.
        Object[][] cases = {
            {ClassCleanupAdapter.CLEAR_DEBUG, subject, "source"},
            {ClassCleanupAdapter.CLEAR_LINES, subject, "line"},
            {ClassCleanupAdapter.CLEAR_LOCALS, subject, "local"},
            {ClassCleanupAdapter.CLEAR_SIGNATURES, subject, "signature names"},
            {ClassCleanupAdapter.CLEAR_ANNOTATIONS, subject, "annotation"},
            {ClassCleanupAdapter.CLEAR_FRAMES, subject, "frame"},
            {ClassCleanupAdapter.CLEAR_INNER, nested, "inner"},
            {ClassCleanupAdapter.CLEAR_OUTER, nested, "outer"},
            {ClassCleanupAdapter.CLEAR_ATTRIBUTES, nested, "attribute"},
        };
        for (Object[] c : cases) {
            byte[] in = (byte[]) c[1];
            String part = (String) c[2];
            Recorder before = events(in);
            Recorder after = events(clean(in, (Integer) c[0]));
            assertTrue(before.has(part), part);
            assertFalse(after.has(part), part);
            // With the row's events removed from both lists the rest must match exactly, so a flag
            // that also lost or reordered any other event fails.
            before.events.removeIf(e -> e.startsWith(part));
            after.events.removeIf(e -> e.startsWith(part));
            assertEquals(before.events, after.events, part);
        }
    }

    @Test
    void chainedFieldVisitorSeesTheFieldEnd() throws Exception {
        List<String> ended = new ArrayList<String>();
        EmptyVisitor target = new EmptyVisitor() {
            public FieldVisitor visitField(int access, String name, String desc, String signature,
                    Object value) {
                // A new visitor per field records its name at visitEnd; expecting only names means
                // the adapter forwards the field's visitEnd to the visitor that target returned.
                return new EmptyVisitor() {
                    public void visitEnd() {
                        ended.add(name);
                    }
                };
            }
        };
        new ClassReader(bytes(CleanupSubject.class))
                .accept(new ClassCleanupAdapter(target, ClassCleanupAdapter.CLEAR_ANNOTATIONS), 0);
        assertEquals(List.of("names"), ended);
    }
}
