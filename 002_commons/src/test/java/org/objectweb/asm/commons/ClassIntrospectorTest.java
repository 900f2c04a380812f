/*
 * Checks which members ClassIntrospector reports to a Recorder for the nested Child class under
 * combinations of its INCLUDE flags, with Parent giving a second level of public and private
 * fields and methods. introspect also asserts that the first event is the class itself, so the
 * tests look at the rest of the list.
 */
package org.objectweb.asm.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;

class ClassIntrospectorTest {

    public static class Parent {
        public int parentPublic;
        private int parentPrivate;

        public void parentMethod() {
        }
    }

    public static class Child extends Parent {
        public int childPublic;
        private long childPrivate;

        public Child() {
        }

        private Child(int x) {
        }

        public void childMethod() {
        }

        private void hidden() {
        }
    }

    private static List<String> introspect(int flags) {
        Recorder r = new Recorder();
        new ClassIntrospector().accept(r, Child.class, flags, Opcodes.V1_5);
        assertEquals("class org/objectweb/asm/commons/ClassIntrospectorTest$Child", r.events.get(0));
        return r.events;
    }

    @Test
    void publicMethodsIncludeInheritedPublicOnly() {
        List<String> e = introspect(ClassIntrospector.INCLUDE_PUBLIC_METHODS);
        assertTrue(e.contains("method childMethod()V"));
        assertTrue(e.contains("method parentMethod()V"));
        // hashCode comes from Object, so inherited public methods are expected from every
        // superclass, not only Parent.
        assertTrue(e.contains("method hashCode()I"));
        assertFalse(e.contains("method hidden()V"));
        assertFalse(e.stream().anyMatch(s -> s.startsWith("field") || s.contains("<init>")));
    }

    @Test
    void allFieldsWithParentWalkTheSuperclassChain() {
        List<String> e = introspect(ClassIntrospector.INCLUDE_ALL_FIELDS
                | ClassIntrospector.INCLUDE_PARENT_FIELDS);
        // The expected order is Child's fields in declaration order, then Parent's; without the
        // parent flag the list starts with Child's two.
        assertEquals(List.of("field childPublic", "field childPrivate", "field parentPublic",
                "field parentPrivate"), e.subList(1, e.size()));
        assertEquals(List.of("field childPublic", "field childPrivate"),
                introspect(ClassIntrospector.INCLUDE_ALL_FIELDS).subList(1, 3));
    }

    @Test
    void publicWinsOverAllAndParentAloneReportsNothing() {
        // Both field flags together are expected to give only public fields, Parent's included
        // even without its flag; the parent flags alone give just the class event, a list of one.
        List<String> e = introspect(ClassIntrospector.INCLUDE_PUBLIC_FIELDS
                | ClassIntrospector.INCLUDE_ALL_FIELDS);
        assertEquals(List.of("field childPublic", "field parentPublic"), e.subList(1, e.size()));
        assertEquals(1, introspect(ClassIntrospector.INCLUDE_PARENT_FIELDS
                | ClassIntrospector.INCLUDE_PARENT_METHODS).size());
        List<String> ctors = introspect(ClassIntrospector.INCLUDE_ALL_CONSTRUCTORS);
        // ALL lists both of Child's constructors first, PUBLIC only the no-argument one.
        assertEquals(List.of("method <init>()V", "method <init>(I)V"), ctors.subList(1, 3));
        assertEquals(List.of("method <init>()V"),
                introspect(ClassIntrospector.INCLUDE_PUBLIC_CONSTRUCTORS).subList(1, 2));
    }
}
