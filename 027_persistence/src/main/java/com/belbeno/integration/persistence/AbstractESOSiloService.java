package com.belbeno.integration.persistence;

import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.spring.jdbc.query.QueryExecutor;

import java.util.Collection;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base for services that work against one schema per silo plus a global schema. Subclasses may
 * override the schema and path getters, and every use here goes through those getters, so an
 * override wins over the injected property.
 */
public abstract class AbstractESOSiloService
{
    /**
     * Sets the data source
     * @param dataSource Non null data source
     */
    @Autowired
    @Qualifier( "adminDataSource" )
    public void setDataSource( DataSource dataSource )
    {
        // Rejecting null here makes a missing bean fail while wiring, not at the first query.
        m_dataSource = Objects.requireNonNull( dataSource, "The data source cannot be null" );
    }


    /**
     * Sets the spi silo service
     * @param spiSiloService Non null spi silo service
     */
    @Autowired
    public void setSPISiloService( ISPISiloService spiSiloService )
    {
        m_siloSPIService = Objects.requireNonNull( spiSiloService, "The spi silo service cannot be null" );
    }


    /**
     * @param siloSchemaID The silo schema ID
     * @return A {@link QueryExecutor} which uses a {@link SchemaScopedDataSource} with the given silo schema ID
     */
    protected QueryExecutor getSiloScopedQueryExecutor( String siloSchemaID )
    {
        // Uses the overridable prefix getter, e.g. prefix "integration_" and ID "abc" give the
        // schema "integration_abc". Migrations build the name the same way, so queries hit the
        // migrated schema.
        String schemaPath = getSiloSchemaPrefix() + siloSchemaID;
        // A new executor is built on every call; nothing is cached per silo.
        return new QueryExecutor( new SchemaScopedDataSource( m_dataSource, schemaPath ) );
    }


    /**
     * @return All of the silo IDs
     * @throws PersistenceException If there was a problem retrieving all of the silo schema IDs
     */
    protected Collection<String> getAllSiloSchemaIDs() throws PersistenceException
    {
        try
        {
            Collection<String> siloSchemas = m_siloSPIService.getSiloIDs();

            // A setup with no silos is a configuration error, so it is thrown as an unchecked
            // exception and is not wrapped below. Callers never loop over an empty collection.
            if ( siloSchemas == null || siloSchemas.isEmpty() )
                throw new IllegalStateException( "Setup should contain at least one silo" );

            return siloSchemas;
        }
        catch ( SPIServiceException e )
        {
            // Only the SPI failure is wrapped; the IllegalStateException above passes through
            // unchanged.
            throw new PersistenceException( "Problem retrieving silo schema IDs", e );
        }
    }


    /** @return The data source which provides access to the underlying database */
    protected DataSource getDataSource()
    {
        // Null until the setter has run; the migration entry points check this.
        return m_dataSource;
    }


    /** @return The global schema name */
    protected String getGlobalSchemaName()
    {
        return m_esoGlobalSchemaName;
    }


    /** @return The silo schema prefix */
    protected String getSiloSchemaPrefix()
    {
        return m_esoSiloSchemaPrefix;
    }


    /** @return The global migration path */
    protected String getGlobalMigrationPath()
    {
        return m_esoGlobalMigrationPath;
    }


    /** @return The silo migration path */
    protected String getSiloMigrationPath()
    {
        return m_esoSiloMigrationPath;
    }


    /** @return The silo spi service */
    protected ISPISiloService getSiloSPIService()
    {
        return m_siloSPIService;
    }


    /** The silo schema prefix */
    @Value( "${eso.silo.schema.prefix}" )
    private String m_esoSiloSchemaPrefix;

    /** The global schema name */
    @Value( "${eso.global.schema.name}" )
    private String m_esoGlobalSchemaName;

    /** The global migration path */
    @Value( "${eso.global.migration}" )
    private String m_esoGlobalMigrationPath;

    /** The silo migration path */
    @Value( "${eso.silo.migration}" )
    private String m_esoSiloMigrationPath;

    /** The data source which provides access to the underlying database */
    private DataSource m_dataSource;

    /** The spi silo service */
    private ISPISiloService m_siloSPIService;


}
