/*
 * Identifies a function by domain and name, giving value equality so ids can key maps such as the
 * one in FunctionSupplier.
 */
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Objects;

/** A function's key: its domain and its name. */
public final class Id implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Domain domain;
    private final String name;

    public Id(Domain domain, String name) {
        // Both parts are required; a null throws NullPointerException here rather than later in
        // equals or hashCode.
        this.domain = Objects.requireNonNull(domain);
        this.name = Objects.requireNonNull(name);
    }

    public Domain getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Id)) {
            return false;
        }
        Id other = (Id) o;
        return domain == other.domain && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, name);
    }

    @Override
    public String toString() {
        // Domain SYS with name concat prints as sys!concat.
        return domain.name().toLowerCase() + "!" + name;
    }
}
