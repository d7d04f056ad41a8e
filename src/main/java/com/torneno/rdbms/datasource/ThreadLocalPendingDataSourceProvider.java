/*
 * Turns a stored data source, found by UUID, into a DriverManagerDataSource with its URL, user and
 * password, decrypting the stored password on each call. It lists the descriptors the current user
 * may see by delegating to the service.
 */
package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Provides the stored data sources, each connecting with its URL, user and decrypted password.
 */
public class ThreadLocalPendingDataSourceProvider implements DataSourceProvider {
    private final DataSourceService dataSourceService;
    private final EncryptionService encryptionService;

    public ThreadLocalPendingDataSourceProvider(DataSourceService dataSourceService, EncryptionService encryptionService) {
        this.dataSourceService = dataSourceService;
        this.encryptionService = encryptionService;
    }

    @Override
    public Optional<DataSource> get(String uuid) {
        // Empty when no data source has the UUID; every call builds a new data source object.
        return dataSourceService.getByUuid(uuid).map(info -> new DriverManagerDataSource(info.getConnectionUrl(),
                info.getUsername(), encryptionService.decryptToString(info.getPassword())));
    }

    @Override
    public List<DataSourceDescriptor> getDescriptors() {
        return dataSourceService.getVisibleDescriptors();
    }
}
