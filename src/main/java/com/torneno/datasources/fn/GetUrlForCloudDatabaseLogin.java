/*
 * Builds the database login URL for a schema name. eval takes exactly one argument, URL-encodes
 * it, and appends it as the schema query parameter to the base URI from the settings provider.
 */
package com.torneno.datasources.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GetUrlForCloudDatabaseLogin extends Function {
    private static final long serialVersionUID = 1L;
    private final transient SettingsProvider settingsProvider;

    public GetUrlForCloudDatabaseLogin(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);

        String baseUri = settingsProvider.getBaseUri();
        // UTF-8 URL encoding keeps spaces, & and = inside the schema value; e.g. schema "a b"
        // gives the base URI followed by /suite/dblogin?schema=a+b.
        return Type.STRING.valueOf(baseUri + "/suite/dblogin?schema=" + URLEncoder.encode(value[0].toString(), StandardCharsets.UTF_8));
    }

    public static final Id FN_ID = new Id(Domain.SYS, "getUrlForCloudDatabaseLogin");
}
