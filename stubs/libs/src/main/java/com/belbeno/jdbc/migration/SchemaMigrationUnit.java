// Stands in for the maker's library class com.belbeno.jdbc.migration.SchemaMigrationUnit (one schema and the location
// of the Flyway migrations that build it).
package com.belbeno.jdbc.migration;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class SchemaMigrationUnit {

    /**
     * @param schemaName the schema to migrate; Flyway creates it when missing
     * @param location the Flyway location of the migrations: a dotted or slashed class path package
     */
    public SchemaMigrationUnit(final String schemaName, final String location) {
        this(schemaName, location, null, null);
    }

    /**
     * @param schemaName the schema to migrate; Flyway creates it when missing
     * @param location the Flyway location of the migrations: a dotted or slashed class path package
     * @param dataSourceName the name of the data source the schema lives in, for messages only; may be null
     * @param placeholders values for the ${...} placeholders of the SQL migrations; null for none
     */
    public SchemaMigrationUnit(final String schemaName, final String location, final String dataSourceName,
                               final Map<String, String> placeholders) {
        m_schemaName = Objects.requireNonNull(schemaName, "The schema name must not be null");
        m_location = Objects.requireNonNull(location, "The migration location must not be null");
        m_dataSourceName = dataSourceName;
        m_placeholders = placeholders == null ? Collections.<String, String>emptyMap() : placeholders;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getLocation() {
        return m_location;
    }

    public String getDataSourceName() {
        return m_dataSourceName;
    }

    public Map<String, String> getPlaceholders() {
        return m_placeholders;
    }

    private final String m_schemaName;
    private final String m_location;
    private final String m_dataSourceName;
    private final Map<String, String> m_placeholders;
}
