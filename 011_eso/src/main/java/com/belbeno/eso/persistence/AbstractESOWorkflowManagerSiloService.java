/*
 * Builds silo-bound repositories for workflow-manager services and reads the silo id bound to the
 * current request. Subclasses get a silo id in one of two ways: from
 * getRequiredRequestBoundSiloId, or from a workflow-to-silo mapping. They then pass it to
 * getWorkflowRepository or getManagedServicePropertiesRepository. Each accessor constructs a new
 * repository over the inherited silo-scoped query executor, so no repository instance is shared
 * between calls.
 */
package com.belbeno.eso.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.repository.ManagedServicePropertiesRepository;
import com.belbeno.eso.repository.WorkflowRepository;
import com.belbeno.integration.persistence.AbstractESOSiloService;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.query.impl.parser.QueryParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractESOWorkflowManagerSiloService extends AbstractESOSiloService {

    /**
     * Spring injects the provider by bean name, which selects the "siloIDProvider" bean when
     * several providers exist.
     */
    @Autowired
    @Qualifier("siloIDProvider")
    private ISiloIDProvider m_siloIdProvider;

    /**
     * A null or empty silo id is rejected before any query executor is requested. A
     * QueryParseException raised while building the executor or repository is rethrown as the
     * checked PersistenceException.
     */
    protected ManagedServicePropertiesRepository getManagedServicePropertiesRepository(String siloId) throws PersistenceException {
        if(Strings.isNullOrEmpty(siloId)) {
            throw new IllegalArgumentException("The siloId is null or empty");
        }

        try {
            return new ManagedServicePropertiesRepository(getSiloScopedQueryExecutor(siloId));
        } catch (QueryParseException e) {
            throw new PersistenceException("There was a problem parsing queries: service-property-queries.xml", e);
        }
    }

    /**
     * Follows the same rules as the properties accessor, but also logs the null or empty case
     * before throwing.
     */
    protected WorkflowRepository getWorkflowRepository(String siloId) throws PersistenceException {

        if(Strings.isNullOrEmpty(siloId)) {
            LOGGER.error("Cannot retrieve a repository for a null or empty silo");
            throw new IllegalArgumentException("The siloId is null or empty");
        }

        try {
            return new WorkflowRepository(getSiloScopedQueryExecutor(siloId));
        } catch (QueryParseException e) {
            throw new PersistenceException("There was a problem parsing queries: workflow-queries.xml", e);
        }
    }

    /**
     * Callers that have no workflow UUID use this to pick their silo. With no silo bound to the
     * request it fails with IllegalStateException rather than returning null.
     */
    protected String getRequiredRequestBoundSiloId() {
        SiloID siloID = m_siloIdProvider.getID();
        if(siloID == null) {
            throw new IllegalStateException("Could not find a request bound silo identifier");
        }
        // The ID object is cast to String, so a provider whose ID holds another type fails here
        // with ClassCastException.
        return (String) siloID.getID();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractESOWorkflowManagerSiloService.class);
}
