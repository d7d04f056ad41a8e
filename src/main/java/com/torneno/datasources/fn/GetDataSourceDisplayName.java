/*
 * Returns the display name of a non-primary data source given its UUID, or a localized not-visible
 * label when no descriptor matches. eval requires one argument and scans the descriptors from the
 * data configuration in order, returning the first whose UUID equals the argument. Unlike
 * DoesDataSourceExist, it reads the descriptors without runAsAdmin.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.text.BaseResourceAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.List;
import java.util.ResourceBundle;

public class GetDataSourceDisplayName extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "getDataSourceDisplayName");
    private static final long serialVersionUID = 1L;
    private static final String SOURCE_NOT_VISIBLE_KEY = "sysrule.dataSources.notVisibleLabel";

    @Override
    public String[] getKeywords() {
        return new String[] { "uuid" };
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        String datasourceUuid = (String) value[0].getRuntimeValue().getValue();
        DataConfiguration config = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        List<DataSourceDescriptor> dataSourceDescriptors = config.getNonPrimaryDataSourceDescriptors();
        for(DataSourceDescriptor dataSourceDescriptor : dataSourceDescriptors){
            // equals is called on the descriptor's UUID, so a null argument matches nothing and
            // falls through to the label.
            if(dataSourceDescriptor.getUuid().equals(datasourceUuid)){
                return Value.fromTypedValue(new TypedValue(AppianTypeLong.STRING, dataSourceDescriptor.getDisplayName()));
            }
        }
        //Data source name not found
        //provide message about this datasource not existing or being accessible
        ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
        return Value.fromTypedValue(new TypedValue(AppianTypeLong.STRING,
                (BaseResourceAppianInternal.getResourceString(SOURCE_NOT_VISIBLE_KEY, context.getLocale(), control))));
    }
}
