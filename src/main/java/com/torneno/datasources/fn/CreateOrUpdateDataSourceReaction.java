/*
 * Saves a data source from a single data-type value and returns what was stored, as an expression
 * reaction registered under its key. activate converts the argument to a DataSourceDto and wraps
 * it in a DataSourceInfo. It creates the data source when the DTO has no id and updates it
 * otherwise. It then reads the data source back by id and converts that to a value, so the caller
 * gets the service's stored state rather than its own input.
 */
package com.torneno.datasources.fn;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.rdbms.datasource.DataSourceConverter;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.DataSourceDto;
import com.google.common.base.Preconditions;

/**
 * Creates the data source described by the argument when it has no id, otherwise updates it, and returns the
 * stored data source.
 */
public class CreateOrUpdateDataSourceReaction implements ReactionFunction {

    public static final String REACTION_KEY = "createOrUpdateDataSourceReaction";

    private final DataSourceConverter dataSourceConverter;
    private final DataSourceService dataSourceService;
    private final ExtendedDataTypeProvider extendedDataTypeProvider;
    private final UserService userService;

    public CreateOrUpdateDataSourceReaction(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService,
            ExtendedDataTypeProvider extendedDataTypeProvider, UserService userService) {
        this.dataSourceConverter = dataSourceConverter;
        this.dataSourceService = dataSourceService;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.userService = userService;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {
        // Exactly one argument is accepted; any other count fails with IllegalArgumentException
        // before any service call.
        Preconditions.checkArgument(args.length == 1);
        DataSourceDto dataSourceDto = new DataSourceDto(API.valueToTypedValue(args[0]), extendedDataTypeProvider);
        DataSourceInfo dataSourceInfo = new DataSourceInfo(dataSourceDto);
        Long id = dataSourceDto.getId();
        try {
            // A null id means a new data source, and the id returned by create replaces it so that
            // the read-back below has a key.
            if (id == null) {
                id = dataSourceService.create(dataSourceInfo);
            } else {
                dataSourceService.update(dataSourceInfo);
            }
        } catch (AppianException e) {
            // activate declares no checked exceptions, so a checked service failure is rethrown
            // wrapped in an unchecked one.
            throw new AppianRuntimeException(e);
        }
        // The stored record is converted rather than the input DTO, so fields set by the service
        // itself appear in the result.
        return dataSourceConverter.convertDataSourceInfoToDto(userService, dataSourceService.get(id)).toValue();
    }
}
