/*
 * Creates a new database schema with its own user through a stored procedure on the primary data
 * source, then registers a data source for it and returns the new credentials. activate reads the
 * schema name, derives a user name and a random password, and runs the procedure in a transaction.
 * It then saves a DataSourceInfo whose type comes from the primary data source and whose URL
 * points at localhost. The password is stored encrypted but returned to the caller in plain text.
 */
package com.torneno.datasources;

import com.torneno.ag.security.RandomPasswordGenerator;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.DatabaseTypeUtils;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;

import org.hibernate.jdbc.Work;

public class CreateNewSchemaReaction implements ReactionFunction {

  /**
   * A data source name is this prefix plus the schema name, so "sales" becomes "jdbc/sales".
   */
  public static final String DATA_SOURCE_NAME_PREFIX = "jdbc/";
  /**
   * Keys of the dictionary that activate returns.
   */
  public static final String USERNAME_KEY = "username";
  public static final String PASSWORD_KEY = "password";

  private static final String REACTION_KEY = "create_new_schema_appian_internal";
  /**
   * The procedure takes the schema name, the user name and the password, in that order.
   */
  private static final String CALL_CREATE_SCHEMA = "call AppianProcess.createNewSchema(?, ?, ?)";
  // Appended so the password always has a symbol, an upper and a lower case letter and a digit.
  private static final String PASSWORD_SUFFIX = "@Ab1";

  private final DataSourceService dataSourceService;
  private final EncryptionService encryptionService;
  private final AdminSecurityConfiguration config;

  public CreateNewSchemaReaction(DataSourceService dataSourceService,
      EncryptionService encryptionService, AdminSecurityConfiguration config) {
    this.dataSourceService = Objects.requireNonNull(dataSourceService);
    this.encryptionService = Objects.requireNonNull(encryptionService);
    this.config = Objects.requireNonNull(config);
  }

  @Override
  public String getKey() {
    return REACTION_KEY;
  }

  @Override
  @EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin
  public Value<Dictionary> activate(final Value[] params) {
    // Exactly one argument is accepted, and it must be of type STRING.
    ParameterCountException.check(params, 1, 1);
    Preconditions
        .checkArgument(Type.STRING.equals(params[0].getType()), "the first argument must be string schema name");
    String schemaName = (String) params[0].getValue();
    // For example, schema "sales" gives user "salesUser".
    String username = schemaName + "User";
    RandomPasswordGenerator generator = new RandomPasswordGenerator(config);
    // Double quotes, single quotes, semicolons and spaces in the generated password become "@"
    // before the suffix is added; a generated "ab c;d" becomes "ab@c@d@Ab1".
    String password = new String(generator.generatePassword()).replaceAll("[\"'; ]", "@") + PASSWORD_SUFFIX;
    DataSourceManager dsm = getDataSourceManager();
    // The procedure runs inside a transaction on the primary data source's transaction manager,
    // before any data source record exists.
    doWorkInTransaction(dsm, connection -> {
      try (PreparedStatement pstmt = connection.prepareStatement(CALL_CREATE_SCHEMA)) {
        pstmt.setString(1, schemaName);
        pstmt.setString(2, username);
        pstmt.setString(3, password);
        try (ResultSet rs = pstmt.executeQuery()) {
          // An empty result counts as failure. A non-null first column carries the procedure's
          // error message, and a null one means success.
          if (!rs.next()) {
            throw new ExpressionRuntimeException("Failed to create the schema " + schemaName);
          }
          String errorMsg = rs.getString(1);
          if (!rs.wasNull()) {
            throw new ExpressionRuntimeException("Failed to create the schema " + schemaName + " - " + errorMsg);
          }
        }
      }
    });
    // The procedure has already run at this point, and nothing in this method reverses it if
    // building or saving the data source fails.
    try {
      DatabaseType dbType = getDatabaseType(dsm);
      String url = getUrl(dbType, schemaName);
      DataSourceInfo dsi = new DataSourceInfo();
      dsi.setType(dbType);
      dsi.setConnectionUrl(url);
      dsi.setName(DATA_SOURCE_NAME_PREFIX + schemaName);
      dsi.setUsername(username);
      // Only the encrypted form is stored in the data source; the dictionary returns the plain
      // password.
      dsi.setPassword(encryptionService.encryptToString(password));
      dataSourceService.create(dsi);
      return DictionaryBuilder.builder().put(USERNAME_KEY, Type.STRING.valueOf(username))
          .put(PASSWORD_KEY, Type.STRING.valueOf(password))
          .buildValue();
    } catch (Exception e) {
      // Any failure, an ExpressionRuntimeException included, is wrapped in a new
      // ExpressionRuntimeException.
      throw new ExpressionRuntimeException(e);
    }
  }


  /**
   * Package-private, so a subclass in the same package can replace how the data source manager is
   * looked up.
   */
  DataSourceManager getDataSourceManager() {
    final DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    return dc.getPrimaryDataSourceManager();
  }

  DatabaseType getDatabaseType(final DataSourceManager dsm) throws AppianException {
    // The new data source's type follows the primary data source's key.
    return DatabaseTypeUtils.getDatabaseType(dsm.getDataSourceKey());
  }

  static void doWorkInTransaction(final DataSourceManager dsm, final Work work) {
    try {
      dsm.getTransactionManager().workInTransaction(work);
    } catch(final Exception e) {
      // Anything the transaction manager throws, including an exception from the work, is rethrown
      // wrapped in an ExpressionRuntimeException.
      throw new ExpressionRuntimeException(e);
    }
  }

  private String getUrl(final DatabaseType dbType, String schemaName) {
    // Only MYSQL selects the mysql scheme and options; every other type gets the mariadb scheme
    // and options.
    String vendor = dbType == DatabaseType.MYSQL ? "mysql" : "mariadb";
    String options = dbType == DatabaseType.MYSQL
        ? "trustServerCertificate=true&allowLoadLocalInfile=false"
        : "verifyServerCertificate=false&disableMariaDbDriver&allowLocalInfile=false";
    return "jdbc:" + vendor + "://localhost:3306/" + schemaName
        + "?useOldAliasMetadataBehavior=true&useSSL=true&" + options;
  }
}
