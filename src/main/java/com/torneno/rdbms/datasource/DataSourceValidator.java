package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.encryption.EncryptionService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Checks that a data source's URL, user and password connect.
 */
public class DataSourceValidator {
    private final EncryptionService encryptionService;

    public DataSourceValidator(EncryptionService encryptionService) {
        this.encryptionService = encryptionService;
    }

    /**
     * Opens a connection with the data source's URL, user and decrypted password, and closes it.
     * @throws DataSourceValidationException when the password can't be decrypted or the connection can't be opened
     */
    public void testDataSourceConnection(DataSourceInfo dataSourceInfo) throws DataSourceValidationException {
        String password;
        try {
            password = encryptionService.decryptToString(dataSourceInfo.getPassword());
        } catch (IllegalArgumentException e) {
            throw new DataSourceValidationException("The password of the data source " + dataSourceInfo.getName()
                    + " can't be decrypted", e);
        }
        try (Connection connection = DriverManager.getConnection(dataSourceInfo.getConnectionUrl(),
                dataSourceInfo.getUsername(), password)) {
            // Opening the connection is the test
        } catch (SQLException e) {
            throw new DataSourceValidationException("The data source " + dataSourceInfo.getName()
                    + " can't be connected to: " + e.getMessage(), e);
        }
    }
}
