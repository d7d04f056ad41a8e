/*
 * Copies a stored data source into a DataSourceDto field by field.
 */
package com.torneno.rdbms.datasource;

import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.DataSourceDto;

/**
 * Turns stored data sources into the DataSourceDto that expressions see.
 */
public class DataSourceConverter {

    public DataSourceDto convertDataSourceInfoToDto(UserService userService, DataSourceInfo info) {
        DataSourceDto dto = new DataSourceDto();
        dto.setId(info.getId());
        dto.setUuid(info.getUuid());
        dto.setName(info.getName());
        // The enum becomes its constant name, which the DataSourceInfo(DataSourceDto) constructor
        // reads back with valueOf; null stays null.
        dto.setType(info.getType() == null ? null : info.getType().name());
        dto.setConnectionUrl(info.getConnectionUrl());
        dto.setUsername(info.getUsername());
        // The password is passed on as stored; createdBy is not copied.
        dto.setPassword(info.getPassword());
        return dto;
    }
}
