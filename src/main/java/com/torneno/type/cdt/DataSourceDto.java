/*
 * Converts a data source between the map a TypedValue carries, a mutable bean, and an expression
 * Value of the data source CDT. The TypedValue constructor looks up each field by its
 * DataSourceDtoConstants key, unwraps fields that are themselves TypedValues, and turns each into
 * text or a Long. toValue goes the other way: it builds a Dictionary under the same keys and types
 * it with the CDT named by QNAME. The no-argument constructor and the setters let the bean be
 * filled field by field instead.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DataSourceDtoConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Map;

/** The data source CDT: a data source's fields as expressions see them. */
public class DataSourceDto {
    private Long id;
    private String uuid;
    private String name;
    private String type;
    private String connectionUrl;
    private String username;
    /**
     * The password is held as given, because no encryption or decryption happens in this class.
     */
    private String password;

    public DataSourceDto() {
    }

    public DataSourceDto(TypedValue typedValue, ExtendedDataTypeProvider provider) {
        // A null TypedValue or a null value yields a bean with every field null, and any value
        // that is not a Map is rejected.
        Object value = typedValue == null ? null : typedValue.getValue();
        if (value != null && !(value instanceof Map)) {
            throw new IllegalArgumentException("Not a data source: " + typedValue);
        }
        // An empty Map.of() lets the lookups below return null for every key without separate null
        // checks.
        Map<?, ?> fields = value == null ? Map.of() : (Map<?, ?>) value;
        // The id accepts any Number or numeric text, so both Integer 7 and " 7 " give 7L.
        this.id = toLong(field(fields, DataSourceDtoConstants.ID));
        this.uuid = toText(field(fields, DataSourceDtoConstants.UUID));
        this.name = toText(field(fields, DataSourceDtoConstants.NAME));
        this.type = toText(field(fields, DataSourceDtoConstants.TYPE));
        this.connectionUrl = toText(field(fields, DataSourceDtoConstants.CONNECTION_URL));
        this.username = toText(field(fields, DataSourceDtoConstants.USERNAME));
        this.password = toText(field(fields, DataSourceDtoConstants.PASSWORD));
    }

    private static Object field(Map<?, ?> fields, String key) {
        Object field = fields.get(key);
        // Fields may arrive bare or wrapped in a TypedValue, and only one level of wrapping is
        // removed.
        return field instanceof TypedValue ? ((TypedValue) field).getValue() : field;
    }

    private static String toText(Object value) {
        // Any non-null value becomes its toString, so the number 5 becomes "5".
        return value == null ? null : value.toString();
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // longValue truncates, so a Double 7.9 gives 7.
            return ((Number) value).longValue();
        }
        try {
            // The text is trimmed first. Anything still non-numeric, such as "abc" or "7.5", ends
            // in an IllegalArgumentException that names the value.
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a data source id: " + value, e);
        }
    }

    public Value toValue() {
        // The keys match those the constructor reads, so a bean built from a TypedValue maps back
        // to the same field names.
        Dictionary fields = DictionaryBuilder.builder()
                .put(DataSourceDtoConstants.ID, Type.INTEGER.valueOf(id))
                .put(DataSourceDtoConstants.UUID, Type.STRING.valueOf(uuid))
                .put(DataSourceDtoConstants.NAME, Type.STRING.valueOf(name))
                .put(DataSourceDtoConstants.TYPE, Type.STRING.valueOf(type))
                .put(DataSourceDtoConstants.CONNECTION_URL, Type.STRING.valueOf(connectionUrl))
                .put(DataSourceDtoConstants.USERNAME, Type.STRING.valueOf(username))
                .put(DataSourceDtoConstants.PASSWORD, Type.STRING.valueOf(password))
                .build();
        // The dictionary is wrapped in the CDT named by QNAME, so the result is typed as a data
        // source rather than as a plain dictionary.
        return Type.getType(DataSourceDtoConstants.QNAME).valueOf(fields);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
