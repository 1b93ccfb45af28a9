// Stands in for the maker's library class com.belbeno.jdbc.migration.DataSourceMigrationManager (migrates schemas of
// one data source); Flyway 2.3.1 does the work. Flyway 2.3.1 loads migrations through the thread's context class
// loader, which the callers set where the migrations live in another class loader.
package com.belbeno.jdbc.migration;

import com.googlecode.flyway.core.Flyway;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceMigrationManager {

    public DataSourceMigrationManager(final DataSource dataSource) {
        m_dataSource = Objects.requireNonNull(dataSource, "The data source must not be null");
    }

    public void addMigrationUnit(final SchemaMigrationUnit migrationUnit) {
        m_migrationUnits.add(Objects.requireNonNull(migrationUnit, "The migration unit must not be null"));
    }

    /**
     * Migrates every added unit, in the order added: Flyway creates the schema when missing, keeps its history in the
     * schema's table schema_version and applies the pending migrations of the unit's location.
     *
     * @throws com.googlecode.flyway.core.api.FlywayException (unchecked) when a migration fails
     */
    public void migrate() {
        for (final SchemaMigrationUnit unit : m_migrationUnits) {
            final Flyway flyway = new Flyway();
            flyway.setDataSource(m_dataSource);
            flyway.setSchemas(unit.getSchemaName());
            flyway.setLocations(unit.getLocation());
            flyway.setPlaceholders(unit.getPlaceholders());
            final int applied = flyway.migrate();
            LOGGER.info("Applied {} migration(s) from {} to schema {}{}", applied, unit.getLocation(),
                unit.getSchemaName(), unit.getDataSourceName() == null ? "" : " of " + unit.getDataSourceName());
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceMigrationManager.class);

    private final DataSource m_dataSource;
    private final List<SchemaMigrationUnit> m_migrationUnits = new ArrayList<>();
}
