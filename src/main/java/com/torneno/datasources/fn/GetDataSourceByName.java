/*
 * Finds a data source by name and returns it as a DTO value, or a typed null when none matches.
 * eval requires exactly one argument and casts it to string storage in the evaluation context. It
 * asks the service for an Optional match and converts a present result with the converter and user
 * service.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DataSourceDtoConstants;
import com.torneno.rdbms.datasource.DataSourceConverter;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.type.TypeService;

import java.util.Optional;

public class GetDataSourceByName extends Function {
    private static final long serialVersionUID = 1L;
    private final transient DataSourceService dataSourceService;
    private final transient DataSourceConverter dataSourceConverter;
    private final transient UserService userService;

    public GetDataSourceByName(DataSourceConverter dataSourceConverter, DataSourceService dataSourceService, TypeService typeService,
            UserService userService) {
        this.dataSourceConverter = dataSourceConverter;
        this.dataSourceService = dataSourceService;
        this.userService = userService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        // The argument is cast to string storage through the evaluation context before the lookup.
        String name = (String) Type.STRING.castStorage(value[0], context);
        Optional<DataSourceInfo> dataSourceInfo = dataSourceService.getByName(name);
        if (dataSourceInfo.isPresent()) {
            return dataSourceConverter.convertDataSourceInfoToDto(userService, dataSourceInfo.get()).toValue();
        }

        // An absent match yields the null value of the data source DTO type, so both branches
        // return the same type and no error is raised.
        return Type.getType(DataSourceDtoConstants.QNAME).nullValue();
    }

    public static final Id FN_ID = new Id(Domain.SYS, "getDataSourceByName");
}
