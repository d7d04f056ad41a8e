/*
 * Lists every data source the data source service returns, as a list of variants. eval ignores its
 * arguments and converts each DataSourceInfo to a DTO with the converter and user service. It
 * wraps each DTO value in a Variant and returns them in the service's order; an empty service
 * result gives an empty list.
 */
package com.torneno.datasources.fn;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DataSourceConverter;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.security.user.service.UserService;

import java.util.List;

public class GetAllDataSources extends Function {
    private static final long serialVersionUID = 1L;
    /**
     * The services are transient, so they are left out of this function's serialized form and come
     * only from the constructor.
     */
    private final transient DataSourceService dataSourceService;
    private final transient DataSourceConverter dataSourceConverter;
    private final transient UserService userService;

    public GetAllDataSources(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, UserService userService) {
        this.dataSourceConverter = dataSourceConverter;
        this.dataSourceService = dataSourceService;
        this.userService = userService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        List<DataSourceInfo> dataSourceInfoList = dataSourceService.getAll();
        // Each DTO value is wrapped as a Variant because the returned list is built with
        // LIST_OF_VARIANT.
        Variant[] valueArray = dataSourceInfoList.stream()
            .map(dataSourceInfo -> dataSourceConverter.convertDataSourceInfoToDto(userService, dataSourceInfo))
            .map(dataSourceDto -> new Variant(dataSourceDto.toValue()))
            .toArray(Variant[]::new);
        return Type.LIST_OF_VARIANT.valueOf(valueArray);
    }

    public static final Id FN_ID = new Id(Domain.SYS, "getAllDataSources");
}
