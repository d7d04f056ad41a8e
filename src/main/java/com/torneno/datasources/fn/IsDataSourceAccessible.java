/*
 * Expression function that reports whether a data source UUID matches one of the configured
 * non-primary data sources. Each call reads the data configuration afresh, collects the
 * descriptors' UUIDs into a set and tests membership.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Set;
import java.util.stream.Collectors;

public class IsDataSourceAccessible extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "isDataSourceAccessible");

    private static final long serialVersionUID = 1L;

    public String[] getKeywords() {
        return new String[] { "datasource" };
    }

    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        // The single argument is cast straight to String, so a non-text runtime value fails here
        // with ClassCastException.
        String datasourceUuid = (String)value[0].getRuntimeValue().getValue();
        DataConfiguration dataConfiguration = ConfigurationFactory.getConfiguration(DataConfiguration.class);

        Set<String> dataSourceUuids = dataConfiguration.getNonPrimaryDataSourceDescriptors().stream()
            .map(DataSourceDescriptor::getUuid)
            .collect(Collectors.toSet());

        // The primary data source is left out of the set, so its UUID reports false, the same as
        // any unknown UUID.
        boolean isAccessible = dataSourceUuids.contains(datasourceUuid);

        return Type.getBooleanValue(isAccessible);
    }
}
