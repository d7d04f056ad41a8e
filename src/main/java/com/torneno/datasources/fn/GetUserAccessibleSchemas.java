/*
 * Expression function that returns, as a list of strings, the schemas the evaluating user can
 * reach. It asks the injected helper for that user's schemas and for an optional cloud-provided
 * schema name. When the list is non-empty it moves that name to the front, then strips it out
 * again when the multi-instance feature toggle is on. Any exception along the way yields an empty
 * list and is logged only at debug level.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.phpmyadmin.PhpMyAdminUserHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetUserAccessibleSchemas extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "getUserAccessibleSchemas");
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(GetUserAccessibleSchemas.class);
  private final transient PhpMyAdminUserHelper phpMyAdminUserHelper;

  public GetUserAccessibleSchemas(PhpMyAdminUserHelper phpMyAdminUserHelper) {
    // Fails with NullPointerException at construction instead of on the first evaluation.
    this.phpMyAdminUserHelper = Objects.requireNonNull(phpMyAdminUserHelper);
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    try {
      List<String> schemas = phpMyAdminUserHelper.getSchemasForUser(context.getEffectiveUsername());
      Optional<String> defaultCloudSchemaNameOptional = phpMyAdminUserHelper.getCloudProvidedSchemaName();

      // The helper's list is changed in place, so it must accept add and remove; if either throws,
      // the catch below returns an empty list. An empty list stays empty, so the cloud schema is
      // never offered on its own. Example: [a, cloud, b] becomes [cloud, a, b], and [a, b] becomes
      // [cloud, a, b].
      if (!schemas.isEmpty() && defaultCloudSchemaNameOptional.isPresent()) {//The default schema is moved to the first item in the list
        String defaultCloudSchemaName = defaultCloudSchemaNameOptional.get();
        if (!schemas.contains(defaultCloudSchemaName)) {
          schemas.add(0, defaultCloudSchemaName);
        } else {
          // remove(Object) drops only the first match, so a duplicate further down the list would
          // stay.
          schemas.remove(defaultCloudSchemaName);
          schemas.add(0, defaultCloudSchemaName);
        }
      }

      //The default cloud schema is not shown when multi-ACE is enabled
      boolean isMultiAceEnabled = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).isMultiCommunityEditionInstanceEnabled();
      // Removes every occurrence, so with the toggle on the reordering above leaves no trace:
      // [cloud, a, b] becomes [a, b].
      if (isMultiAceEnabled && defaultCloudSchemaNameOptional.isPresent()) {
        schemas = schemas.stream()
            .filter(schema -> !schema.equals(defaultCloudSchemaNameOptional.get()))
            .collect(Collectors.toList());
      }

      return Type.LIST_OF_STRING.valueOf(schemas.toArray(new String[0]));

    } catch (Exception e) {
      LOG.debug("Failed to fetch schemas", e);
      return Type.LIST_OF_STRING.valueOf(new String[]{});
    }
  }
}
