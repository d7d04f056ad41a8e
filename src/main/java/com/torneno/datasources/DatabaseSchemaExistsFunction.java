/*
 * Expression function that reports whether a schema with the given name exists. It casts its
 * single argument to a string and, in a transaction on the primary datasource, counts matching
 * rows in information_schema.schemata, returning TRUE for any count above zero.
 */
package com.torneno.datasources;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatabaseSchemaExistsFunction extends Function {
  private static final long          serialVersionUID = 1L;
  public static final String         FN_NAME          = "dbschemaexists_appian_internal";
  public static final Id             FN_ID            = new Id(Domain.SYS, FN_NAME);
  /**
   * The name is bound as a parameter, never concatenated.
   */
  private static final String SCHEMA_CHECK_SQL = "select count(*) from information_schema.schemata where schema_name = ?";

  public DatabaseSchemaExistsFunction() {
    super();
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) {

    super.check(value, 1, 1);
    String schemaName = (String)Type.STRING.castStorage(value[0], scriptContext);
    DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    DataSourceManager dsm = dc.getPrimaryDataSourceManager();
    // An AtomicBoolean holds the result because the lambda cannot assign a local; it stays false
    // if no row comes back.
    AtomicBoolean exists = new AtomicBoolean(false);
    CreateNewSchemaReaction.doWorkInTransaction(dsm, (c) -> {
      try {
        try (PreparedStatement pstmt = c.prepareStatement(SCHEMA_CHECK_SQL)) {
          pstmt.setString(1, schemaName);
          try (ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
              if (rs.getInt(1) > 0) {
                exists.set(true);
              }
            }
          }
        }
      } catch(Exception e) {
        // The lambda cannot throw checked exceptions, so SQL failures are wrapped unchecked and
        // escape eval.
        throw new RuntimeException(e);
      }
    });
    return exists.get() ? Value.TRUE : Value.FALSE;
  }
}
