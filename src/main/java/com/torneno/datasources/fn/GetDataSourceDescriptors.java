/*
 * Lists data source descriptors as dictionaries with displayName, uuid and type, optionally
 * filtered by database type. eval takes zero or one argument and passes the provider's descriptors
 * to the static builder. With them it passes a lookup from UUID to DatabaseType that turns any
 * lookup failure into null. Because the builder takes that lookup as a parameter, its filtering
 * runs on whatever function it is given.
 */
package com.torneno.datasources.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceProvider;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.DatabaseTypeUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class GetDataSourceDescriptors extends Function {
    private static final long serialVersionUID = 1L;

    private final transient DataSourceProvider dataSourceProvider;

    /**
     * Entries 0, 1 and 2 are used in that order as the display name, uuid and type keys of each
     * dictionary.
     */
    static final String[] DESCRIPTOR_KEYS = { "displayName", "uuid", "type" };

    public GetDataSourceDescriptors(DataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 1);

        List<ImmutableDictionary> descriptors =
                getDataSourceDescriptors(dataSourceProvider.getDescriptors(), value, (uuid) -> {
                    try {
                        return DatabaseTypeUtils.getDatabaseType(uuid);
                    } catch (Exception e) {
                        return null;
                    }
                });

        return Type.LIST_OF_MAP.valueOf(descriptors.toArray(new ImmutableDictionary[0]));
    }

    static List<ImmutableDictionary> getDataSourceDescriptors(final List<DataSourceDescriptor> availableDataSources, Value[] value,
            java.util.function.Function<String, DatabaseType> getTypeForUuidFn) {

        List<ImmutableDictionary> descriptors = Lists.newArrayList();
        Set<String> dataSourceTypes = Sets.newHashSet();
        // Only a single list-of-string argument becomes a filter; no argument, or an argument of
        // another type, leaves the set empty and every descriptor is returned.
        if (value != null && value.length == 1 && value[0].getType().equals(Type.LIST_OF_STRING)) {
            String[] dataSourceArray = (String[]) value[0].getValue();
            dataSourceTypes.addAll(Arrays.asList(dataSourceArray));
        }

        for (DataSourceDescriptor dsd : availableDataSources) {
            // Without a filter the type is never looked up, so the type entry stays an empty
            // string.
            String dbTypeDisplayName = "";
            // With a filter, a descriptor is kept only if its type's display name is in the
            // filter; e.g. filter {"X"} keeps a descriptor whose type displays as X and skips one
            // whose lookup returned null.
            if (!dataSourceTypes.isEmpty()) {
                DatabaseType databaseType = getTypeForUuidFn.apply(dsd.getUuid());
                if (databaseType != null && dataSourceTypes.contains(databaseType.getDisplayName())) {
                    dbTypeDisplayName = databaseType.getDisplayName();
                } else {
                    continue;
                }
            }

            FluentImmutableDictionary builder = FluentImmutableDictionary.create()
                    .put(DESCRIPTOR_KEYS[0], Type.STRING.valueOf(dsd.getDisplayName()))
                    .put(DESCRIPTOR_KEYS[1], Type.STRING.valueOf(dsd.getUuid()))
                    .put(DESCRIPTOR_KEYS[2], Type.STRING.valueOf(dbTypeDisplayName));

            descriptors.add(builder.toImmutableDictionary());
        }

        return descriptors;
    }

    private static final String[] KEYWORDS = { "dataSourceFilter" };

    public static final Id FN_ID = new Id(Domain.SYS, "getDataSourceDescriptors");
}
