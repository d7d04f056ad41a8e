package com.torneno.rdbms.datasource;

/**
 * Names a stored data source: its uuid and its display name.
 */
public class DataSourceDescriptor {
    private final String uuid;
    private final String displayName;

    public DataSourceDescriptor(String uuid, String displayName) {
        this.uuid = uuid;
        this.displayName = displayName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDisplayName() {
        return displayName;
    }
}
