package com.torneno.type;

/** Provides the custom data types; handed in as a bean. */
public interface ExtendedDataTypeProvider {
}
