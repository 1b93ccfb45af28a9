/*
 * Supplies this configuration silo's settings to the inherited DatabaseMigrationService: tables
 * use the "config_" schema prefix and migrations come from the named package. The global schema
 * migration does nothing, and every call for shutdown IDs returns an empty set.
 */
package com.belbeno.configuration.manager.impl.database;

import com.belbeno.integration.persistence.DatabaseMigrationService;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ConfigurationDatabaseMigrationService extends DatabaseMigrationService {

    @Override
    protected String getSiloSchemaPrefix() {
        return "config_";
    }

    @Override
    protected String getSiloMigrationPath() {
        return "com.belbeno.configuration.database.migration";
    }

    @Override
    public void doGlobalSchemaMigration() {
        // no-op
    }

    @Override
    public Collection<UUID> getIDsToShutDown(String siloID) {
        return Collections.EMPTY_SET;
    }
}
