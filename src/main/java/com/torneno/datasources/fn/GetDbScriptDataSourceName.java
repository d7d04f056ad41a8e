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
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This function is specifically for the Database Script Execution smart service.
 * It enables the smart service to get the name of the datasource being used when the security of the data source is such that
 * it is not visible to the currently acting user.
 */
public class GetDbScriptDataSourceName extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "getDbScriptDataSourceName");
    private static final long serialVersionUID = 1L;
    private static final String SOURCE_NOT_VISIBLE_KEY = "sysrule.dataSources.notVisibleLabel";

    @Override
    public String[] getKeywords() {
        return new String[]{"uuid"};
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        // The argument's runtime value must be a String, or the cast throws ClassCastException.
        String datasourceUuid = (String) value[0].getRuntimeValue().getValue();
        DataConfiguration config = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        // Collectors.toMap throws IllegalStateException if two descriptors share a uuid.
        Map<String, DataSourceDescriptor> dataSources = SpringSecurityContextHelper.runAsAdmin(() -> config.getNonPrimaryDataSourceDescriptors()
                .stream()
                .collect(Collectors.toMap(DataSourceDescriptor::getUuid, java.util.function.Function.identity())));

        // Data source descriptors which the acting (as opposed to logged-in user) has access to.
        // If the get descriptors is run as admin (as above) even data sources the acting user doesn't have "View"
        // privileges to will be returned. Here we check the datasource descriptors the acting
        // user has access to to determine if the data source name should be visible to the logged-in user.
        if(dataSources.containsKey(datasourceUuid)){
            // This second read runs without runAsAdmin, in the acting user's context. Only it
            // decides visibility; the admin map above only decides existence.
            Set<String> accessibleDataSourceUuids = config.getNonPrimaryDataSourceDescriptors()
                    .stream()
                    .map(DataSourceDescriptor::getUuid)
                    .collect(Collectors.toSet());
            boolean isDataSourceAccessible = accessibleDataSourceUuids.contains(datasourceUuid);
            // There are three outcomes. An unknown uuid is returned unchanged. A known data source
            // the acting user cannot see gives the localized not-visible label. A visible one
            // gives its display name, taken from the admin map.
            if (!isDataSourceAccessible) {
                ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
                return Value.fromTypedValue(new TypedValue(AppianTypeLong.STRING,
                        (BaseResourceAppianInternal.getResourceString(SOURCE_NOT_VISIBLE_KEY, context.getLocale(), control))));
            } else {
                return Value.fromTypedValue(new TypedValue(AppianTypeLong.STRING, dataSources.get(datasourceUuid).getDisplayName()));
            }
        }

        // The uuid is not one of the non-primary data sources, so return the uuid passed into the function.
        return Value.fromTypedValue(new TypedValue(AppianTypeLong.STRING, datasourceUuid));
    }
}
