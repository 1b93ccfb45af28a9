package com.belbeno.integration.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.api.ISiloID;
import com.belbeno.eso.api.ISiloPostDeleteHook;
import com.belbeno.eso.api.ISiloPostSaveHook;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.persistence.api.ISiloChangeListener;
import com.belbeno.jdbc.migration.DataSourceMigrationManager;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;

/**
* Manages the database migration of the silo schemas and the global schema
*/
public abstract class DatabaseMigrationService extends AbstractESOSiloService
{

    /**
     * Sets the silo mapping service to the new value
     * @param siloMappingService The new silo mapping service
     */
    protected void setSiloMappingService( SiloMappingService siloMappingService )
    {
      // Not autowired here; a subclass wires it. If it is never set, the field stays null, and the
      // delete hook tolerates that.
      m_siloMappingService = Objects.requireNonNull( siloMappingService, "The silo mapping service cannot be null" );
    }

    /** @return The IDs of the items we need to remove for a refresh */
    protected abstract Collection<UUID> getIDsToShutDown( String siloID ) throws ServiceException;

    /**
    * Does the migration of the global schema and all of the silos, then registers the silo hooks
    */
    public void doMigration() throws PersistenceException
    {
       //global migration
       doGlobalSchemaMigration();

       // the silos
       doSilosSchemaMigration();

       //
       // setup listeners and triggers
       //
       setupSiloChangeListeners();
    }


    /**
     * Does the migration for an individual silo schema
     * @param siloId The non null, nonempty silo schema ID
     */
    public void doSiloSchemaMigration( String siloId )
    {
        //do silo migration
        DataSourceMigrationManager migrationManager = new DataSourceMigrationManager( getDataSource() );
        // The schema name is prefix plus silo ID, the same rule the query executors use, so the
        // migrated schema is the one later queried.
        migrationManager.addMigrationUnit( new SchemaMigrationUnit( getSiloSchemaPrefix() + siloId, getSiloMigrationPath() ) );
        migrationManager.migrate();
    }


    /**
    * Does the global schema migration.
    *
    * @throws BeanInitializationException if the data source has not been set
    */
    public void doGlobalSchemaMigration()
    {
        // Fails fast with a Spring initialisation error. doSiloSchemaMigration has no such check.
        if ( getDataSource() == null )
            throw new BeanInitializationException( "The datasource need for migration has not been set" );

        //global migration
        DataSourceMigrationManager migrationManager = new DataSourceMigrationManager( getDataSource() );
        migrationManager.addMigrationUnit( new SchemaMigrationUnit( getGlobalSchemaName(), getGlobalMigrationPath() ) );
        migrationManager.migrate();
    }


    /**
     * Drop a silo specific schema from the database
     * @param siloSchema  the non null, nonempty silo schema ID
     */
    public void dropSiloSchema( String siloSchema )
    {
        if ( Strings.isNullOrEmpty( siloSchema ) )
            throw new IllegalArgumentException( "The silo schema cannot be null or empty" );

        // Declared outside the try so the finally block can close it. It stays null if
        // getConnection or createStatement fails.
        Statement statement = null;
        try ( Connection connection = getDataSource().getConnection() )
        {
            statement = connection.createStatement();
            // double quotes inside a quoted identifier are escaped by doubling them
            String sql = String.format( "DROP SCHEMA IF EXISTS \"%s\" CASCADE;", siloSchema.replace( "\"", "\"\"" ) );
            // CASCADE removes every object in the schema. IF EXISTS makes dropping a missing or
            // already dropped schema a no-op.
            statement.executeUpdate( sql );
        }
        catch ( SQLException e )
        {
            // SQL failures are only logged, so the delete hook still goes on to delete the silo
            // mapping after a failed drop.
            LOGGER.error( "Failed to remove schema {}", siloSchema, e );
        }
        finally
        {
            closeStatement( statement );
        }
    }


    /**
     * Register a {@link ISiloChangeListener} to be notified when the given registry associated with a silo must be cleared
     * @param listener The non null listener to register
     */
    public void registerSiloChangeListener( ISiloChangeListener listener )
    {
        Objects.requireNonNull( listener, "The silo delete listener cannot be null" );
        // A set, so registering an equal listener twice notifies it once. Notification order is
        // unspecified.
        m_siloChangeListeners.add( listener );
    }

    /**
    * Used to migrate the silo schemas
    */
    private void doSilosSchemaMigration() throws PersistenceException
    {
        if ( getDataSource() == null )
            throw new BeanInitializationException( "The datasource need for migration has not been set" );

        if ( getSiloSPIService() == null )
            throw new BeanInitializationException( "The silo service need for migration has not been set" );

       // getAllSiloSchemaIDs throws if there are no silos. An exception from one silo stops the
       // loop, which leaves later silos unmigrated and, through doMigration, no hooks registered.
       for ( String siloSchema : getAllSiloSchemaIDs() )
          doSiloSchemaMigration( siloSchema );
    }

    /**
    * Sets up the behavior when silos are added and deleted
    */
    private void setupSiloChangeListeners()
    {
       //
       // Silo deletion: notify listeners, drop the schema and the silo mappings
       //
       ISiloPostDeleteHook postDeleteHook = new ISiloPostDeleteHook()
       {
          // Listeners are notified before the drop because getIDsToShutDown reads the IDs from the
          // silo's own schema. Dropping first would leave nothing to read.
          public void siloDelete( ISiloID siloID )
          {
             LOGGER.info( "dropping silo {}", siloID.getSiloIDStr() );
             try
             {
                fireSiloDeleteEvent( siloID.getSiloIDStr() );
                // dropSiloSchema expects the full schema name, so the prefix is added here.
                dropSiloSchema( getSiloSchemaPrefix() + siloID.getSiloIDStr() );
                // The mapping service is optional in this class.
                if ( m_siloMappingService != null )
                   m_siloMappingService.deleteSiloMapping( siloID.getSiloIDStr() );
             }
             catch ( Exception e )
             {
                // Every failure is caught, so none reaches whoever invoked the hook. A failure
                // before the drop, such as an unchecked exception from getIDsToShutDown, skips the
                // drop and the mapping delete.
                LOGGER.error( "Could not drop silo {}", siloID.getSiloIDStr(), e );
             }
          }
       };
       getSiloSPIService().addSiloDeleteHook( postDeleteHook );

       ISiloPostSaveHook postSaveHook = new ISiloPostSaveHook()
       {
          public void siloSaved( ISiloID siloID )
          {
             LOGGER.info( "creating silo {}", siloID.getSiloIDStr() );
             try
             {
                // The migration runs with this class's loader as the thread's context class
                // loader, whatever loader the calling thread had.
                Thread.currentThread().setContextClassLoader( DatabaseMigrationService.class.getClassLoader() );
                // For a newly saved silo this creates and migrates its schema.
                doSiloSchemaMigration( siloID.getSiloIDStr() );
             }
             catch ( Exception e )
             {
                LOGGER.error( "Could not migrate silo {}", siloID.getSiloIDStr(), e );
             }
          }
       };
       getSiloSPIService().addSiloCreateHook( postSaveHook );
    }


    /**
     * Fires the delete events if any are interested
     * @param siloID the id of the tenancy that is being deleted
     * @throws ServiceException
     */
    private void fireSiloDeleteEvent( String siloID ) throws ServiceException
    {
        Collection<UUID> workflowIDs = null;
        try
        {
            // The IDs are read while the silo schema still exists.
            workflowIDs = getIDsToShutDown( siloID );
        }
        catch( ServiceException e )
        {
            LOGGER.error( "Cannot retrieve workflow ids for silo {}" , siloID, e );
            // When the IDs cannot be read, no listener is notified, and the method returns
            // normally so the caller still drops the schema.
            return;
        }
        // Listeners receive only the IDs read from the silo, not the silo ID.
        for ( ISiloChangeListener listener : m_siloChangeListeners )
           listener.siloDeleted( workflowIDs );
    }


    /**
     * Closes the statement
     * @param statement The statement to close; can be null
     */
    private void closeStatement( Statement statement )
    {
        // Null when the connection or statement could not be obtained.
        if ( statement != null )
        {
            try
            {
                statement.close();
            }
            catch ( SQLException e )
            {
                // Close failures are only logged so they cannot mask the outcome of the drop.
                LOGGER.error( "Could not close statement", e );
            }
        }
    }

    /** Used to map silo to integrationOptionId */
    private SiloMappingService m_siloMappingService;

    /** The silo change listeners */
    private Collection<ISiloChangeListener> m_siloChangeListeners = new HashSet<ISiloChangeListener>();

    /** The logger */
    private final static Logger LOGGER = LoggerFactory.getLogger( DatabaseMigrationService.class );
}
