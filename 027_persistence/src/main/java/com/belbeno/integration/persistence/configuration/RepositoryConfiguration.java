/*
 * Builds JDBC data sources whose connection settings come from system properties, with built-in
 * defaults as fallback, and runs schema migrations on them. migrateSchema builds a migration unit
 * for a silo and passes it to the factory's unit overload, which migrates that unit on a fresh raw
 * data source and then returns it wrapped to the unit's schema. migrateSchema then runs the same
 * unit again through the wrapped source. getConnection uses the string overload, which runs no
 * migration, and hands back a connection with auto-commit off.
 */
package com.belbeno.integration.persistence.configuration;

import com.belbeno.jdbc.migration.DataSourceMigrationManager;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.jdbc.support.config.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The data source configuration.
 */
public class RepositoryConfiguration {
    public void migrateSchema(String siloName) throws SQLException {
        Objects.requireNonNull(siloName, "The silo name must not be null");

        // The unit's first argument is "eso_" followed by the silo name; for example, silo "alpha"
        // gives "eso_alpha".
        final SchemaMigrationUnit migrationUnit = new SchemaMigrationUnit("eso_" + siloName, "com.belbeno.eso.jdbc.migration", "admin_default", null);
        final DataSourceFactory dataSourceFactory = new SimpleDataSourceFactory();
        final DataSource dataSource = dataSourceFactory.createDataSource(migrationUnit);
        final DataSourceMigrationManager migrationManager = new DataSourceMigrationManager(dataSource);
        migrationManager.addMigrationUnit(migrationUnit);
        migrationManager.migrate();
    }

    public Connection getConnection(String schema) throws SQLException {
        final SimpleDataSourceFactory dataSourceFactory = new SimpleDataSourceFactory();
        final DataSource dataSource = dataSourceFactory.createDataSource(schema);
        final Connection connection = dataSource.getConnection();
        // With auto-commit off, nothing is saved until the caller commits, and the caller also
        // owns closing the connection.
        connection.setAutoCommit(false);
        return connection;
    }

    /**
     * Simple data source factory implementation.
     */
    public static class SimpleDataSourceFactory implements DataSourceFactory {
        @Override
        public DataSource createDataSource(final SchemaMigrationUnit schemaMigrationUnit) {
            final DriverManagerDataSource dmDataSource = new DriverManagerDataSource();
            // Each of the four settings is looked up on its own, so system properties can override
            // any subset and leave the rest at their defaults.
            dmDataSource.setUrl(propertyOrDefault("jdbc.url"));
            dmDataSource.setUsername(propertyOrDefault("jdbc.username"));
            dmDataSource.setPassword(propertyOrDefault("jdbc.password"));
            dmDataSource.setDriverClassName(propertyOrDefault("jdbc.driverClass"));

            // Migration runs on the unscoped source before it is wrapped to the schema.
            final DataSourceMigrationManager migrationManager = new DataSourceMigrationManager(dmDataSource);
            migrationManager.addMigrationUnit(schemaMigrationUnit);
            migrationManager.migrate();

            return new SchemaScopedDataSource(dmDataSource, schemaMigrationUnit.getSchemaName());
        }

        public DataSource createDataSource(final String schema) {
            final DriverManagerDataSource dmDataSource = new DriverManagerDataSource();
            dmDataSource.setUrl(propertyOrDefault("jdbc.url"));
            dmDataSource.setUsername(propertyOrDefault("jdbc.username"));
            dmDataSource.setPassword(propertyOrDefault("jdbc.password"));
            dmDataSource.setDriverClassName(propertyOrDefault("jdbc.driverClass"));

            // Unlike the unit overload, nothing is migrated here; the schema is only applied to
            // the source.
            return new SchemaScopedDataSource(dmDataSource, schema);
        }

        private String propertyOrDefault(String propertyName) {
            String propertyValue = System.getProperty(propertyName);
            // Only an unset property falls back to the default; a property set to an empty string
            // is used as it stands.
            if(propertyValue == null) {
                propertyValue = ms_defaultProperties.get(propertyName);
            }
            return propertyValue;
        }
    }

    /**
     * Filled once by the static block when the class loads, and shared by every factory instance.
     */
    private static final Map<String, String> ms_defaultProperties = new HashMap<>();
    static {
        ms_defaultProperties.put("jdbc.url", "jdbc:postgresql://localhost:5432/nexpose");
        ms_defaultProperties.put("jdbc.username", "nxpgsql");
        ms_defaultProperties.put("jdbc.password", "PLACEHOLDER_PASSWORD");
        ms_defaultProperties.put("jdbc.driverClass", "org.postgresql.Driver");
    }
}
