package com.torneno.suiteapi.personalization;

/**
 * A named value that a group carries, such as its {@code schemaName}.
 */
public class Attribute {
    private final String name;
    private final Object value;

    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
