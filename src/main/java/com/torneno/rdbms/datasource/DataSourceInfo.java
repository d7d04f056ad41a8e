/*
 * Mutable record of a stored data source with getters and setters; it can be built empty or from a
 * DataSourceDto, mirroring how DataSourceConverter turns it back into one.
 */
package com.torneno.rdbms.datasource;

import com.torneno.type.cdt.DataSourceDto;

/**
 * A stored data source. Its password is the encrypted text of {@code EncryptionService.encryptToString}.
 */
public class DataSourceInfo {
    /**
     * Stays null until set; the no-arg constructor and a DTO without an id both leave it unset.
     */
    private Long id;
    private String uuid;
    private String name;
    /**
     * Null when unknown; the DTO form carries its constant name.
     */
    private DatabaseType type;
    private String connectionUrl;
    private String username;
    private String password;
    /**
     * Not carried by the DTO, so it stays null when built from one.
     */
    private String createdBy;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public DataSourceInfo() {
    }

    /**
     * The data source that the DTO describes; its type is a {@link DatabaseType} name.
     */
    public DataSourceInfo(DataSourceDto dto) {
        this.id = dto.getId();
        this.uuid = dto.getUuid();
        this.name = dto.getName();
        // valueOf needs the exact constant name, case included; an unknown name throws
        // IllegalArgumentException.
        this.type = dto.getType() == null ? null : DatabaseType.valueOf(dto.getType());
        this.connectionUrl = dto.getConnectionUrl();
        this.username = dto.getUsername();
        // Copied as given, with no encryption or decryption here.
        this.password = dto.getPassword();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DatabaseType getType() {
        return type;
    }

    public void setType(DatabaseType type) {
        this.type = type;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
}
