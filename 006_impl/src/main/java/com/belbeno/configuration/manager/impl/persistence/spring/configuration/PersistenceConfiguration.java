/*
 * Runs the configuration database migration while the Spring context starts. It also scans the
 * database package for beans and imports the transaction-management XML context.
 */
package com.belbeno.configuration.manager.impl.persistence.spring.configuration;

import com.belbeno.configuration.manager.impl.database.ConfigurationDatabaseMigrationService;
import com.belbeno.eso.exception.PersistenceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
import org.springframework.stereotype.Component;

@Component
@ComponentScan(value = "com.belbeno.configuration.manager.impl.database")
@ImportResource("classpath:com/belbeno/configuration/database/config-db-tx-management-context.xml")
public class PersistenceConfiguration {

    /**
     * Spring calls this autowired method once the migration service bean is injected, so the
     * schema is migrated during startup; a PersistenceException stops this bean from being
     * created.
     */
    @Autowired
    public void doMigration(ConfigurationDatabaseMigrationService databaseMigrationService) throws PersistenceException {
        databaseMigrationService.doMigration();
    }
}
