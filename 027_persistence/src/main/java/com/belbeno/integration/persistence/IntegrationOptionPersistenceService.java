package com.belbeno.integration.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.persistence.api.IIntegrationOptionPersistenceService;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.query.impl.parser.QueryParseException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * An implementation for the integration option persistence service
 */
 @Service
 public class IntegrationOptionPersistenceService extends AbstractESOSiloService implements IIntegrationOptionPersistenceService
 {

    @Autowired
    public void setSiloMappingService( IntegrationSiloMappingService siloMappingService )
    {
        m_siloMappingService = Objects.requireNonNull( siloMappingService, "The silo mapping service cannot be null" );
    }

    @Autowired
    @Qualifier( "siloIDProvider" )
    public void setSiloIDProvider( ISiloIDProvider siloIDProvider )
    {
        m_siloIDProvider = Objects.requireNonNull( siloIDProvider, "The silo id provider cannot be null" );
    }


    /**
     * Returns all of the integration option in the silo that is bound to the current web request
     *
     * @return all of the integration options in this silo
     * @throws PersistenceException if there is a problem retrieving the integration options
     * @throws IllegalStateException if there is no silo id associated with this request
     */
    @Override
    public Collection<IntegrationOption> getAllIntegrationOptions() throws PersistenceException
    {
        // Only valid while a silo is bound to the current request; otherwise this throws
        // IllegalStateException.
        return getAllIntegrationOptions( getRequiredRequestBoundSiloId() );
    }


    /**
     * Returns, per silo, a map of the integration options to their state based on the state being linked to the service.
     * Silos without any such integration option are left out.
     * @param serviceName The name of the service
     * @throws PersistenceException if there is a problem retrieving the integration options
     */
    public Map<String, Map<IntegrationOption, State>> getAllTenantIntegrationOptionsAndStatesUsingService( String serviceName ) throws PersistenceException
    {
        try
        {
            Map<String,Map<IntegrationOption,State>> integrationOptionsAndStates =
                new HashMap<String,Map<IntegrationOption,State>>();

            // Queries every silo, not the request-bound one, so this also works outside a request.
            Collection<String> siloIds = getSiloSPIService().getSiloIDs();

            // Having no silos is treated as a setup error and is thrown unwrapped, as in
            // getAllSiloSchemaIDs.
            if ( siloIds == null || siloIds.isEmpty() )
                throw new IllegalStateException( "There should be at least one silo Id" );

            // A failure in any silo aborts the whole call, with no partial result.
            for( String siloId : siloIds )
            {
                Map<IntegrationOption,State> integrationOptionForSilo = getIntegrationOptionsAndStatesUsingService( siloId, serviceName );

                // Silos with null or empty results are left out, so an empty outer map means no
                // silo uses the service.
                if ( integrationOptionForSilo != null && !integrationOptionForSilo.isEmpty() )
                   integrationOptionsAndStates.put( siloId, integrationOptionForSilo );
            }

            return integrationOptionsAndStates;
        }
        catch ( SPIServiceException e )
        {
            throw new PersistenceException( "There was a problem retrieving all silo IDs", e );
        }
    }


    /**
     * Returns a map of an integration options to their state based on the state being linked to the service that is silo bound to a request
     * @param serviceName The name of the service
     * @throws PersistenceException if there is a problem retrieving the integration options
     * @throws IllegalStateException if there is no silo id associated with this request
     */
    @Override
    public Map<IntegrationOption, State> getIntegrationOptionsAndStatesUsingService( String serviceName ) throws PersistenceException
    {
        return getIntegrationOptionsAndStatesUsingService( getRequiredRequestBoundSiloId(), serviceName );
    }


    /**
     * Updates the state of the integration option that corresponds to the integration option id to the value
     * @param integrationOptionID     The non null ID who's state corresponds to the persistent entity
     * @param state     The non null state to use
     * @throws PersistenceException on problems updating the integration option state
     */
    @Override
    public void updateIntegrationOptionStateByUUID( UUID integrationOptionID, State state ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOptionID, "The integration option id cannot be null" );
        Objects.requireNonNull( state, "The state cannot be null" );
        try
        {
            // The silo is found through the stored mapping for the option ID, not the request. If
            // the lookup yields null or empty, getIntegrationOptionRepository throws
            // IllegalArgumentException, not PersistenceException.
            getIntegrationOptionRepository( m_siloMappingService.lookupSiloId( integrationOptionID ) ).updateIntegrationOptionStateByUUID( integrationOptionID, state  );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem updating the integration option state for " + integrationOptionID + " to " + state, e );
        }
    }


    /**
     * Saves the integration option to the silo that is currently bound to the request
     * @param integrationOption The non null integration option to create
     * @param state The non null state to store
     * @throws PersistenceException if there is a problem saving the integration option
     * @throws IllegalStateException if there is no silo id associated with this request
     */
    @Override
    @Transactional( rollbackFor={PersistenceException.class, RuntimeException.class} )
    public void saveIntegrationOption( IntegrationOption integrationOption, State state ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOption, "The integration option cannot be null" );
        Objects.requireNonNull( state, "The state cannot be null" );

        UUID integrationOptionID = integrationOption.getID();

        try
        {
            // The mapping is stored before the row, inside the transaction. The request-bound silo
            // is resolved separately for each of the two calls.
            m_siloMappingService.storeMapping( integrationOptionID, getRequiredRequestBoundSiloId() );
            getIntegrationOptionRepository( getRequiredRequestBoundSiloId() ).saveOrUpdateIntegrationOption( integrationOption, state );
        }
        catch ( ServiceException e )
        {
            throw new PersistenceException( "There was a problem saving integration option " + integrationOption.getID(), e );
        }
    }


    /**
     * Returns the integration option of the given ID
     *
     * @param integrationOptionID The non null integration option ID
     * @return the integration option with the given ID
     * @throws PersistenceException if there is a problem retrieving the integration option
     */
    @Override
    public IntegrationOption getIntegrationOptionByUUID( UUID integrationOptionID ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOptionID, "The integration option ID cannot be null" );
        try
        {
            return getIntegrationOptionRepository( m_siloMappingService.lookupSiloId( integrationOptionID ) ).getIntegrationOptionByUUID( integrationOptionID );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem retrieving integration option " + integrationOptionID, e );
        }
    }


    /**
     * Returns the state of the given ID
     *
     * @param integrationOptionID The non null integration option ID
     * @return the state of the integration option with the given ID
     * @throws PersistenceException if there is a problem retrieving the state
     */
    @Override
    public State getIntegrationOptionStateByUUID( UUID integrationOptionID ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOptionID, "The integration option ID cannot be null" );
        try
        {
            return getIntegrationOptionRepository( m_siloMappingService.lookupSiloId( integrationOptionID ) ).getIntegrationOptionStateByUUID( integrationOptionID );
        }
        catch ( ServiceException e )
        {
            throw new PersistenceException( "There was a problem retrieving the state for " + integrationOptionID, e );
        }
    }


    /**
     * Delete the integration option of the given ID
     *
     * @param integrationOptionID The non null integration option ID
     * @return true if the entity was deleted
     * @throws PersistenceException if there is a problem deleting the integration option
     */
    @Override
    @Transactional( rollbackFor={PersistenceException.class, RuntimeException.class} )
    public boolean deleteIntegrationOption( UUID integrationOptionID ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOptionID, "The integration option ID cannot be null" );
        // The silo must be looked up before deleteMapping, because afterwards it can no longer be
        // found.
        String siloID = m_siloMappingService.lookupSiloId( integrationOptionID );
        try
        {

            m_siloMappingService.deleteMapping( integrationOptionID );
            // The result reflects only the repository delete. The mapping is already removed by
            // then.
            return getIntegrationOptionRepository( siloID ).deleteIntegrationOption( integrationOptionID );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem deleting the integration option " + integrationOptionID, e );
        }
    }


    /**
     * Updates or saves the status
     *
     * @param status         The non null status entity
     * @throws PersistenceException if there was a problem saving or updating the status
     */
    public void saveOrUpdateStatus( IntegrationTypeStatus status ) throws PersistenceException
    {
        Objects.requireNonNull( status, "The status cannot be null" );
        // The silo is derived from the ID carried inside the status.
        UUID integrationOptionID = status.getIntegrationOptionID();
        try
        {
            getIntegrationOptionRepository( m_siloMappingService.lookupSiloId( integrationOptionID ) ).saveOrUpdateStatus( status  );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem saving or updating the status to " + status, e );
        }
    }


    /**
     * Removes the status associated with an integration option; does nothing when no silo is mapped to it
     *
     * @param integrationOptionID The non-null unique id to key off
     * @throws PersistenceException if there was a problem removing the status
     */
    public void removeStatus( UUID integrationOptionID ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOptionID, "The integration option id cannot be null" );
        String siloID = m_siloMappingService.lookupSiloId( integrationOptionID );
        // Unlike the other lookups, an unmapped option is a silent no-op here, not an
        // IllegalArgumentException.
        if ( siloID == null || siloID.isEmpty() )
            return;

        try
        {
            getIntegrationOptionRepository( siloID ).removeStatus( integrationOptionID  );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem removing the status for integration option " + integrationOptionID, e );
        }
    }


    /**
     * Returns the status associated with an integration option
     *
     * @param integrationOptionID The non-null unique id to key off
     * @return the status with the given id
     * @throws PersistenceException if there was a problem retrieving the status
     */
    public IntegrationTypeStatus retrieveStatus( UUID integrationOptionID  ) throws PersistenceException
    {
        Objects.requireNonNull( integrationOptionID, "The integration option id cannot be null" );
        try
        {
            return getIntegrationOptionRepository( m_siloMappingService.lookupSiloId( integrationOptionID ) ).retrieveStatus( integrationOptionID );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem retrieving the status for integration option " + integrationOptionID, e );
        }
    }


    /** {@inheritDoc} */
    @Override
    protected String getGlobalSchemaName()
    {
        // Must match IntegrationDatabaseMigrationService, or queries miss the migrated schemas.
        return "integration_global";
    }


    /** {@inheritDoc} */
    @Override
    protected String getSiloSchemaPrefix()
    {
        // Read by getSiloScopedQueryExecutor to build each silo's schema name.
        return "integration_";
    }


    /** {@inheritDoc} */
    @Override
    protected String getGlobalMigrationPath()
    {
        return "com.belbeno.integration.persistence.migration.global";
    }


    /** {@inheritDoc} */
    @Override
    protected String getSiloMigrationPath()
    {
        return "com.belbeno.integration.persistence.migration.silo";
    }


    /**
     * @return The silo identifier or throws an exception if one cannot be found for the current resource
     * @throws IllegalStateException if there is no silo id associated with this request
     */
    private String getRequiredRequestBoundSiloId()
    {
       SiloID siloID = m_siloIDProvider.getID();
       if ( siloID == null )
           throw new IllegalStateException( "Could not find a request bound silo identifier" );

       // The cast assumes the provider's ID is a String; any other type fails with
       // ClassCastException.
       return (String)siloID.getID();
    }


    /**
     * Returns all of the integration option in the given silo
     *
     * @param siloID The non null, nonempty silo ID
     * @return all of the integration options in the silo
     * @throws PersistenceException if there is a problem retrieving the integration options
     */
    private Collection<IntegrationOption> getAllIntegrationOptions( String siloID ) throws PersistenceException
    {
        // Built outside the try, so its PersistenceException and IllegalArgumentException pass
        // through unwrapped.
        IntegrationOptionRepository integrationOptionRepository = getIntegrationOptionRepository( siloID );

        try
        {
            return integrationOptionRepository.getAllIntegrationOptions();
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem retrieving all integration options", e );
        }
    }


    /**
     * Returns a map of an integration options to their state based on the state being linked to the service
     * @param siloId The non null nonempty silo id that identifies the silo
     * @param serviceName The name of the service
     * @throws PersistenceException if there is a problem retrieving the integration options
     */
    private Map<IntegrationOption, State> getIntegrationOptionsAndStatesUsingService( String siloId, String serviceName ) throws PersistenceException
    {
        IntegrationOptionRepository repository = getIntegrationOptionRepository( siloId );

        try
        {
            return repository.getIntegrationOptionsAndStatesUsingService( serviceName );
        }
        catch( ServiceException e )
        {
            throw new PersistenceException( "There was a problem retrieving all integration options using service " + serviceName, e );
        }
    }


    /**
     * Returns a repository bound to the given silo
     *
     * @param siloId the non null, non empty silo ID which identifies the database
     * @return a non null integration option repository
     * @throws PersistenceException if there is a problem constructing the repository
     */
    private IntegrationOptionRepository getIntegrationOptionRepository( String siloId ) throws PersistenceException
    {
        // Unchecked and undeclared, so callers' ServiceException handlers do not catch it.
        if ( Strings.isNullOrEmpty( siloId ) )
        {
           LOGGER.error( "Cannot retrieve a repository for a null or empty silo" );
           throw new IllegalArgumentException( "The siloId is null or empty" );
        }

        try
        {
           // A new repository is built on every call, so a query parse failure shows up on each
           // operation, not once at start-up.
           return new IntegrationOptionRepository( getSiloScopedQueryExecutor( siloId ) );
        }
        catch( QueryParseException e )
        {
              throw new PersistenceException( "There was a problem parsing queries: integrationOptions.xml", e );
        }
    }


    /** The service that maps silo IDs to integration options */
    private IntegrationSiloMappingService m_siloMappingService;

    /** The silo identifier provider */
    private ISiloIDProvider m_siloIDProvider;

    /** The logger */
    private static final Logger LOGGER = LoggerFactory.getLogger( IntegrationOptionPersistenceService.class );

 }
