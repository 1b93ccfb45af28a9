/*
 * Builds a WorkflowServicePropertyRepository over the query executor scoped to a given silo. It
 * rejects a null or empty silo id with IllegalArgumentException and rewraps query parse failures
 * as PersistenceException.
 */
package com.belbeno.eso.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.repository.WorkflowServicePropertyRepository;
import com.belbeno.integration.persistence.AbstractESOSiloService;
import com.belbeno.query.impl.parser.QueryParseException;

public abstract class AbstractESOWorkflowSiloService extends AbstractESOSiloService {

    /**
     * This accessor is public, and each call constructs a fresh repository.
     */
    public WorkflowServicePropertyRepository getWorkflowServicePropertyRepository(String siloId) throws PersistenceException {
        if(Strings.isNullOrEmpty(siloId)) {
            throw new IllegalArgumentException("The siloId is null or empty");
        }

        try {
            return new WorkflowServicePropertyRepository(getSiloScopedQueryExecutor(siloId));
        } catch (QueryParseException e) {
            throw new PersistenceException("There was a problem parsing queries: workflow-queries.xml", e);
        }
    }
}
