/*
 * Supplies the integration schema name, silo schema prefix and migration package paths that the
 * inherited migration, schema-drop and silo-hook logic combine with silo IDs. These overrides take
 * the place of the base class's property-injected values. For example, silo "acme" is migrated and
 * dropped as schema "integration_acme".
 */
package com.belbeno.integration.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.query.impl.parser.QueryParseException;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
* Manages the database migration of integration specific silo and global databases
*/
@Service
public class IntegrationDatabaseMigrationService extends DatabaseMigrationService
{

    /**
     * Passes the mapping service to the base class, whose silo delete hook removes mappings only
     * when one has been set.
     */
    @Autowired
    public void setIntegrationSiloMappingService( IntegrationSiloMappingService siloMappingService )
    {
        setSiloMappingService( siloMappingService );
    }

    @Override
    protected String getGlobalSchemaName()
    {
        return "integration_global";
    }

    @Override
    protected String getSiloSchemaPrefix()
    {
        return "integration_";
    }

    @Override
    protected String getGlobalMigrationPath()
    {
        return "com.belbeno.integration.persistence.migration.global";
    }

    @Override
    protected String getSiloMigrationPath()
    {
        return "com.belbeno.integration.persistence.migration.silo";
    }

    /**
     * Called on silo deletion before the schema is dropped; the returned IDs go to every
     * registered change listener.
     */
    @Override
    protected Collection<UUID> getIDsToShutDown( String siloID ) throws ServiceException
    {
        if ( Strings.isNullOrEmpty( siloID ) )
        {
            LOGGER.error( "Cannot retrieve a repository for a null or empty silo" );
            throw new IllegalArgumentException( "The siloId is null or empty" );
        }

        try
        {
           // Queries run against that silo's own schema.
           IntegrationOptionRepository repository = new IntegrationOptionRepository( getSiloScopedQueryExecutor( siloID ) );
           return repository.getIntegrationOptionIDs();
        }
        catch( QueryParseException e )
        {
            // The caller logs this and notifies no listeners.
            throw new ServiceException( "Cannot parse the queries for the IntegrationOptionRepository", e );
        }

    }


    /** The logger */
    private final static Logger LOGGER = LoggerFactory.getLogger( IntegrationDatabaseMigrationService.class );

}
