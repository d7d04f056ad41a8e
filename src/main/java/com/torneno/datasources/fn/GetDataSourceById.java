/*
 * Looks up one data source by its numeric id and returns it as a DTO value. eval requires exactly
 * one argument and reads it as a long. It fetches the DataSourceInfo from the service and converts
 * it with the converter and user service, the same path the other lookups here use.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DataSourceConverter;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.security.user.service.UserService;

public class GetDataSourceById extends Function {
    private static final long serialVersionUID = 1L;
    private final transient DataSourceService dataSourceService;
    private final transient DataSourceConverter dataSourceConverter;
    private final transient UserService userService;

    public GetDataSourceById(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, UserService userService) {
        this.dataSourceConverter = dataSourceConverter;
        this.dataSourceService = dataSourceService;
        this.userService = userService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        Long id = value[0].longValue();
        // No check is made here for an id with no stored data source; that outcome is left to the
        // service's get and the converter.
        return dataSourceConverter.convertDataSourceInfoToDto(userService, dataSourceService.get(id)).toValue();
    }

    public static final Id FN_ID = new Id(Domain.SYS, "getDataSourceById");
}
