/*
 * Expression function that checks whether a data source, looked up by UUID through the injected
 * provider, can hand out a JDBC connection. It opens one, closes it straight away, and returns
 * false only if some step throws.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DataSourceProvider;

import java.sql.Connection;
import java.util.Optional;

import javax.sql.DataSource;

public class IsDataSourceReachable extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "isDataSourceReachable");

    private static final long serialVersionUID = 1L;

    private final transient DataSourceProvider dataSourceProvider;

    public IsDataSourceReachable(DataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    public String[] getKeywords() {
        return new String[] { "datasource" };
    }

    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        String dataSourceUuid = (String)value[0].getRuntimeValue().getValue();
        Optional<DataSource> maybeDataSource = dataSourceProvider.get(dataSourceUuid);

        // Starts true, and only a caught exception flips it. An unknown UUID gives an empty
        // Optional whose get() throws NoSuchElementException, so it reports false. A null
        // connection counts as reachable.
        boolean isReachable = true;

        try {
            Connection connection = maybeDataSource.get().getConnection();
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            isReachable = false;
        }

        return Type.getBooleanValue(isReachable);
    }
}
