/*
 * Reports the database type of a data source UUID as a dictionary with displayName and
 * driverClassName. eval takes one argument, converts its runtime value to a string and asks
 * DatabaseTypeUtils for the type. The keyword list names that single parameter dataSourceUuid.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.DatabaseTypeUtils;

public class GetDatabaseTypeByUuid extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "getDatabaseTypeByUuid");

    private static final long serialVersionUID = 1L;

    public GetDatabaseTypeByUuid() {
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);
        // toString is applied to the runtime value, so a non-string argument is looked up by its
        // string form.
        String uuid = value[0].getRuntimeValue().getValue().toString();
        try {
            DatabaseType databaseType = DatabaseTypeUtils.getDatabaseType(uuid);
            // Both entries come from the same DatabaseType, so the result holds either both keys
            // or, after any failure, none.
            return FluentImmutableDictionary.create()
                                            .put("displayName", Type.STRING.valueOf(databaseType.getDisplayName()))
                                            .put("driverClassName", Type.STRING.valueOf(databaseType.getDriverClassName()))
                                            .toValue();
        } catch (Exception e)  {
            // If the data source uuid doesn't exist, the function returns an empty dictionary without throwing an exception
            return FluentImmutableDictionary.create().toValue();
        }
    }

    private static final String[] KEYWORDS = { "dataSourceUuid" };
}
