/*
 * Two helpers, one using serialization and one using reflection, that both rethrow checked
 * failures wrapped in RuntimeException.
 */
package com.ixvara.mementofx.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ClassUtils {

    /**
     * A full copy made by serializing the object and reading it back.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepCopy(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Every object reachable from the argument must be serializable, or writeObject throws
            // NotSerializableException, which is rethrown wrapped. A null argument comes back as
            // null.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new instance made by the class's no-argument constructor.
     */
    public static <T> T newSimpleInstance(Class<T> clazz) {
        try {
            // Fails, wrapped, when the class has no no-argument constructor, when that constructor
            // is not accessible, or when it throws.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
