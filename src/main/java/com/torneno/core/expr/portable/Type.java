/*
 * Registry of data types keyed by numeric id: built-in types register themselves at class load,
 * and types named by QName are registered on first lookup with fresh ids. Type also creates Values
 * of itself and converts a Value's storage when this type is the target. Types are equal when
 * their ids are equal.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/** A data type: a name and an id, with a registry of the known types. */
public final class Type implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static fields initialize in textual order, so these maps and the id counter exist before the
     * constants below call register.
     */
    private static final Map<Long, Type> BY_ID = new ConcurrentHashMap<>();
    private static final Map<QName, Type> BY_QNAME = new ConcurrentHashMap<>();
    /**
     * Ids handed to QName types, starting at 1000 and rising by one; only the synchronized
     * getType(QName) advances it.
     */
    private static long nextCdtId = 1000L;

    public static final Type BOOLEAN = register("Boolean", AppianTypeLong.BOOLEAN);
    public static final Type INTEGER = register("Integer", AppianTypeLong.INTEGER);
    public static final Type STRING = register("Text", AppianTypeLong.STRING);
    public static final Type DICTIONARY = register("Dictionary", AppianTypeLong.DICTIONARY);
    public static final Type MAP = register("Map", AppianTypeLong.MAP);
    public static final Type VARIANT = register("Variant", AppianTypeLong.VARIANT);
    public static final Type LIST_OF_STRING = register("List of Text", AppianTypeLong.LIST_OF_STRING);
    public static final Type LIST_OF_MAP = register("List of Map", AppianTypeLong.LIST_OF_MAP);
    public static final Type LIST_OF_VARIANT = register("List of Variant", AppianTypeLong.LIST_OF_VARIANT);

    private final String name;
    private final Long typeId;

    private Type(String name, Long typeId) {
        this.name = name;
        this.typeId = typeId;
    }

    private static Type register(String name, Long typeId) {
        Type type = new Type(name, typeId);
        // Only BY_ID is filled here; a second type with the same id replaces the first in that
        // map.
        BY_ID.put(typeId, type);
        return type;
    }

    public static Type getType(Long id) {
        // A null id gives null, and so does an id that was never registered.
        return id == null ? null : BY_ID.get(id);
    }

    public static synchronized Type getType(QName qname) {
        Type type = BY_QNAME.get(qname);
        if (type == null) {
            // The first new QName gets id 1000, the next 1001; its local part becomes the type
            // name.
            type = register(qname.getLocalPart(), nextCdtId++);
            BY_QNAME.put(qname, type);
        }
        return type;
    }

    public static Value getBooleanValue(boolean b) {
        return b ? Value.TRUE : Value.FALSE;
    }

    public String getName() {
        return name;
    }

    public Long getTypeId() {
        return typeId;
    }

    public <T> Value<T> valueOf(T storage) {
        return new Value<>(this, storage);
    }

    public Value nullValue() {
        return new Value<>(this, null);
    }

    public Object castStorage(Value value, AppianScriptContext context) {
        Object storage = value == null ? null : value.getValue();
        if (storage == null) {
            return null;
        }
        if (this.equals(STRING)) {
            // Non-text storage becomes text through Value.toString, so Integer 5 gives "5"; other
            // target types return the storage unchanged.
            return storage instanceof String ? storage : value.toString();
        }
        return storage;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Type && typeId.equals(((Type) o).typeId));
    }

    @Override
    public int hashCode() {
        return typeId.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
