/*
 * Times ClassIntrospector against ClassReader on the same set of classes, loaded from archives
 * listed in system properties. The constructor fills the classes list once. Each measure method
 * then walks that list, sends every class's events to a fresh Collector, and prints the elapsed
 * seconds to standard error. main runs the two measurements alternately several times, then
 * repeats the introspector run with parent-including and public-only flag sets.
 */
package org.objectweb.asm.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ClassIntrospectorPerformance {

    /**
     * Loaded Class objects, filled only in the constructor and read by both measure methods.
     */
    private List classes = new ArrayList();

    public ClassIntrospectorPerformance() throws IOException {


        // asm.test is a comma-separated list of archive paths, and the appended comma lets the
        // loop consume the last path like the others. If the property is unset, the text null
        // becomes the only path tried.
        String tmp = System.getProperty("asm.test") + ",";
        String test = System.getProperty("asm.test.class");

        String partStr = System.getProperty("parts");
        String splitStr = System.getProperty("part");

        // parts and part split the class entries into groups for separate runs; without them,
        // every entry falls in group 0 of 1.
        int parts = partStr == null ? 1 : Integer.parseInt(partStr);
        int split = splitStr == null ? 0 : Integer.parseInt(splitStr);

        int count = 0;
        while (tmp.indexOf(',') != -1) {
            String s = tmp.substring(0, tmp.indexOf(','));
            tmp = tmp.substring(tmp.indexOf(',') + 1);

            if (new File(s).isFile()) {
                // archive case
                ZipFile zip = new ZipFile(s);
                Enumeration e = zip.entries();
                while (e.hasMoreElements()) {
                    String entry = ((ZipEntry) e.nextElement()).getName();

                    if (entry.endsWith(".class")) {
                        // remove .class and convert to full class name
                        entry = entry.substring(0, entry.length() - 6).replace('/', '.');
                        // When asm.test.class is set, only names containing it as a substring are
                        // kept.
                        if (test != null && entry.indexOf(test) == -1) {
                            continue;
                        }

                        // count rises for every matching entry whether or not it loads, so group
                        // membership depends only on entry order. With parts 3 and part 1, the
                        // entries numbered 1, 4, 7 and so on are taken.
                        if (count % parts == split) {
                            try {
                                // Class.forName also initializes the class; any failure, including
                                // errors, leaves that class out of the list.
                                Class c = Class.forName(entry);

                                classes.add(c);
                            } catch (Throwable ignored) {
                            }
                        }
                        count++;
                    }
                }
                zip.close();
            }
        }
    }

    protected void measureClassIntrospector(int flags) {
        long t = System.currentTimeMillis();
        for (Iterator i = classes.iterator(); i.hasNext();) {
            Class cls = (Class) i.next();
            ClassIntrospector ci = new ClassIntrospector();
            ClassVisitor cw = new Collector();

            ci.accept(
                    cw,
                    cls,
                    flags,
                    Opcodes.V1_3);

        }
        long e = System.currentTimeMillis();

        // Elapsed milliseconds divided by 1000 gives seconds, printed after the flags value; the
        // all-members flags print as 146 (0x02 | 0x10 | 0x80).
        System.err.println("ClassIntrospector " + flags + " " + ((e - t) / 1000.0f));
    }

    protected void measureClassReader() throws IOException {
        long t = System.currentTimeMillis();
        for (Iterator iter = classes.iterator(); iter.hasNext();) {
            Class c = (Class) iter.next();
            // The leading slash makes the resource name absolute, so the class file is resolved
            // from its full path rather than relative to the class's package.
            InputStream is = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
            ClassReader cr = new ClassReader(is);
            // The stream can be closed here because the ClassReader constructor has already read
            // all bytes from it.
            is.close();

            ClassVisitor cv = new Collector();
            // SKIP_CODE leaves out method bodies, which ClassIntrospector cannot report either.
            cr.accept(cv, ClassReader.SKIP_CODE);
        }
        long e = System.currentTimeMillis();
        System.err.println("ClassReader: " + ((e - t) / 1000.0f));
    }

    public static void main(String[] args) throws IOException {
        ClassIntrospectorPerformance p = new ClassIntrospectorPerformance();
        int flags = ClassIntrospector.INCLUDE_ALL_FIELDS
                | ClassIntrospector.INCLUDE_ALL_CONSTRUCTORS
                | ClassIntrospector.INCLUDE_ALL_METHODS;
        p.measureClassIntrospector(flags);
        p.measureClassIntrospector(flags);

        p.measureClassReader();
        p.measureClassReader();

        p.measureClassIntrospector(flags);
        p.measureClassIntrospector(flags);
        p.measureClassIntrospector(flags);
        p.measureClassIntrospector(flags);
        p.measureClassIntrospector(flags);
        p.measureClassIntrospector(flags);

        p.measureClassReader();
        p.measureClassReader();
        p.measureClassReader();
        p.measureClassReader();
        p.measureClassReader();
        p.measureClassReader();

        int parentFlags = flags
                | ClassIntrospector.INCLUDE_PARENT_FIELDS
                | ClassIntrospector.INCLUDE_PARENT_CONSTRUCTORS
                | ClassIntrospector.INCLUDE_PARENT_METHODS;
        p.measureClassIntrospector(parentFlags);
        p.measureClassIntrospector(parentFlags);
        p.measureClassIntrospector(parentFlags);
        p.measureClassIntrospector(parentFlags);
        p.measureClassIntrospector(parentFlags);
        p.measureClassIntrospector(parentFlags);

        int publicFlags = ClassIntrospector.INCLUDE_PUBLIC_FIELDS
                | ClassIntrospector.INCLUDE_PUBLIC_CONSTRUCTORS
                | ClassIntrospector.INCLUDE_PUBLIC_METHODS;
        p.measureClassIntrospector(publicFlags);
        p.measureClassIntrospector(publicFlags);
        p.measureClassIntrospector(publicFlags);
        p.measureClassIntrospector(publicFlags);
        p.measureClassIntrospector(publicFlags);
        p.measureClassIntrospector(publicFlags);
    }

    public static class Collector extends EmptyVisitor {

        private List methods = new ArrayList();

        // --------------------------------------------------------------------
        // Implementation of the ClassVisitor interface
        // --------------------------------------------------------------------
        public MethodVisitor visitMethod(
                final int access,
                final String name,
                final String desc,
                final String signature,
                final String[] exceptions) {
            // Records the name plus descriptor, such as <init>()V, and returns this instance so
            // the method's own events go to the same visitor.
            methods.add(name + desc);

            return this;
        }
    }
}
