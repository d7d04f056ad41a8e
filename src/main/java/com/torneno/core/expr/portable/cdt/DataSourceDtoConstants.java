/*
 * Qualified name and field keys of the data source CDT; passing QNAME to Type.getType(QName)
 * registers that type on first use.
 */
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

/** The qualified name and field names of the data source CDT. */
public final class DataSourceDtoConstants {
    public static final QName QNAME = new QName("urn:com:torneno:types:datasource", "DataSourceDto");
    public static final String ID = "id";
    public static final String UUID = "uuid";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String CONNECTION_URL = "connectionUrl";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    private DataSourceDtoConstants() {
    }
}
