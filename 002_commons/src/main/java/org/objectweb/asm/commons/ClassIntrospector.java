/*
 * Produces ClassVisitor events from a loaded Class by reflection instead of from class file bytes.
 * accept sends visit with the access flags, internal names and interface names. Then, depending on
 * the flags, it emits one visitField or visitMethod per reflected field, constructor and method,
 * closing each at once with visitEnd, and finally calls visitEnd on the class. No code,
 * signatures, annotations or constant values are reported. The three member helpers follow the
 * same pattern: choose public or declared members, emit them, and optionally recurse into the
 * superclass.
 */
package org.objectweb.asm.commons;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Create ASM events from Java Class Reflection Objects
 *
 */
public class ClassIntrospector implements Opcodes {

    // flags selecting which members are reported
    public static final int INCLUDE_PUBLIC_FIELDS = 0x01;
    public static final int INCLUDE_ALL_FIELDS = 0x02;
    public static final int INCLUDE_PARENT_FIELDS = 0x04;
    public static final int INCLUDE_PUBLIC_CONSTRUCTORS = 0x08;
    public static final int INCLUDE_ALL_CONSTRUCTORS = 0x10;
    public static final int INCLUDE_PARENT_CONSTRUCTORS = 0x20;
    public static final int INCLUDE_PUBLIC_METHODS = 0x40;
    public static final int INCLUDE_ALL_METHODS = 0x80;
    public static final int INCLUDE_PARENT_METHODS = 0x100;

    /**
     * ClassIntrospector is a stateless object so we can
     * constructor a new one each time.
     */
    public ClassIntrospector() {
    }

    public void accept(
            ClassVisitor cv,
            Class cls,
            int flags,
            int version) {
        // ACC_SUPER is always set and the static bit removed, because static is not a valid access
        // flag for a class file's own access field, although reflection reports it for nested
        // classes.
        int access = ACC_SUPER | (cls.getModifiers() & ~ACC_STATIC);
        // nested classes drop flags that are not valid for a top-level class
        if (cls.getDeclaringClass() != null || cls.getEnclosingClass() != null) {
            access = access & ~(ACC_SYNTHETIC | ACC_PROTECTED | ACC_PRIVATE);
        }

        String className = Type.getInternalName(cls);
        Class superCls = cls.getSuperclass();
        String superName = superCls == null ? null : Type.getInternalName(superCls);

        // The generic signature is always passed as null; version is written through unchanged as
        // the class file version.
        cv.visit(version, access, className, null, superName, getNames(cls.getInterfaces()));

        if ((flags & (INCLUDE_PUBLIC_FIELDS | INCLUDE_ALL_FIELDS)) != 0) {
            acceptFields(cls, cv, flags);
        }
        if ((flags & (INCLUDE_PUBLIC_CONSTRUCTORS | INCLUDE_ALL_CONSTRUCTORS)) != 0) {
            acceptConstructors(cls, cv, flags);
        }
        if ((flags & (INCLUDE_PUBLIC_METHODS | INCLUDE_ALL_METHODS)) != 0) {
            acceptMethods(cls, cv, flags);
        }
        cv.visitEnd();
    }

    private void acceptFields(
            Class cls,
            ClassVisitor cv,
            int flags) {
        // If both INCLUDE_PUBLIC_FIELDS and INCLUDE_ALL_FIELDS are set, the public branch wins.
        // For example, flags 0x03 gives getFields, which already includes inherited public fields,
        // while getDeclaredFields gives every field of this class only.
        Field[] fields = (flags & INCLUDE_PUBLIC_FIELDS) > 0
                ? cls.getFields()
                : cls.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            FieldVisitor fieldVisitor = cv.visitField(
                    field.getModifiers(),
                    field.getName(),
                    Type.getDescriptor(field.getType()),
                    null,
                    null);
            // The visitor returned by cv.visitField is used without a null check, so the target
            // must return a non-null visitor here and in the two helpers below.
            fieldVisitor.visitEnd();
        }

        // Recursion climbs one superclass per call and stops when getSuperclass returns null, as
        // it does for Object or an interface; members of implemented interfaces are not walked.
        if ((flags & INCLUDE_PARENT_FIELDS) != 0) {
            Class superCls = cls.getSuperclass();
            if (superCls != null) {
                acceptFields(superCls, cv, flags);
            }
        }
    }

    private void acceptConstructors(
            Class cls,
            ClassVisitor cv,
            int flags) {
        Constructor[] constructors = (flags & INCLUDE_PUBLIC_CONSTRUCTORS) > 0
                ? cls.getConstructors()
                : cls.getDeclaredConstructors();

        for (int i = 0; i < constructors.length; i++) {
            Constructor constructor = constructors[i];
            // Constructors are reported under the JVM name <init>, with a descriptor built from
            // their parameter types and a void return.
            MethodVisitor methodVisitor = cv.visitMethod(
                    constructor.getModifiers(),
                    "<init>",
                    Type.getConstructorDescriptor(constructor),
                    null,
                    getNames(constructor.getExceptionTypes()));
            methodVisitor.visitEnd();
        }

        if ((flags & INCLUDE_PARENT_CONSTRUCTORS) != 0) {
            Class superCls = cls.getSuperclass();
            if (superCls != null) {
                acceptConstructors(superCls, cv, flags);
            }
        }
    }

    private void acceptMethods(
            Class cls,
            ClassVisitor cv,
            int flags) {
        java.lang.reflect.Method[] methods = (flags & INCLUDE_PUBLIC_METHODS) > 0
                ? cls.getMethods()
                : cls.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {
            java.lang.reflect.Method method = methods[i];
            MethodVisitor methodVisitor = cv.visitMethod(
                    method.getModifiers(),
                    method.getName(),
                    Type.getMethodDescriptor(method),
                    null,
                    getNames(method.getExceptionTypes()));
            methodVisitor.visitEnd();
        }

        if ((flags & INCLUDE_PARENT_METHODS) != 0) {
            Class superCls = cls.getSuperclass();
            if (superCls != null) {
                acceptMethods(superCls, cv, flags);
            }
        }
    }

    /**
     * Maps each Class to its internal name, for example String.class to java/lang/String; an empty
     * array gives an empty result.
     */
    private static final String[] getNames(Class[] classes) {
        final String[] names = new String[classes.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = Type.getInternalName(classes[i]);
        }
        return names;
    }
}
