/*
 * Supplies the workflow-specific pieces to the inherited database migration service. The setter
 * hands it the workflow silo mapping service. The override answers getIDsToShutDown for a silo
 * with every workflow UUID stored in that silo. WorkflowPersistenceService registers silo change
 * listeners through this same bean.
 */
package com.belbeno.eso.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.repository.WorkflowRepository;
import com.belbeno.integration.persistence.DatabaseMigrationService;
import com.belbeno.query.impl.parser.QueryParseException;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkflowDatabaseMigrationService extends DatabaseMigrationService {

    /**
     * Forwards the workflow mapping service to the inherited setter, so the base class works with
     * the workflow_id-keyed mappings.
     */
    @Autowired
    public void setWorkflowSiloMappingService(WorkflowSiloMappingService siloMappingService) {
        setSiloMappingService(siloMappingService);
    }

    @Override
    protected Collection<UUID> getIDsToShutDown(String siloID) throws ServiceException {

        if(Strings.isNullOrEmpty(siloID)) {
            LOGGER.error("Cannot retrieve a repository for a null or empty silo");
            throw new IllegalArgumentException("The siloId is null or empty");
        }

        try {
            // A new repository is built for each call, and all of its workflow IDs are returned,
            // so an empty silo yields whatever empty collection the repository returns.
            WorkflowRepository repository = new WorkflowRepository(getSiloScopedQueryExecutor(siloID));
            return repository.getWorkflowIDs();
        } catch (QueryParseException e) {
            throw new ServiceException("Cannot parse the queries for the WorkflowRepository", e);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowDatabaseMigrationService.class);
}
