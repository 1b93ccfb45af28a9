/*
 * Stores string properties keyed by workflow UUID, action and property key. Every operation first
 * resolves the workflow's silo through getMappedSiloId. It then uses a fresh
 * WorkflowServicePropertyRepository for that silo from the base class. An unmapped workflow
 * therefore fails with IllegalStateException before any query runs.
 */
package com.belbeno.eso.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.repository.WorkflowServicePropertyRepository;
import com.belbeno.eso.workflow.IWorkflowServicePersistence;

import java.util.Collection;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkflowServicePersistenceService extends AbstractESOWorkflowSiloService implements IWorkflowServicePersistence {

    /**
     * Injected into the field; it is not checked for null the way the setter-injected services
     * elsewhere are.
     */
    @Autowired
    private WorkflowSiloMappingService m_siloMappingService;

    @Override
    public void persistProperty(UUID workflowId, String action, String propertyKey, String propertyValue)
            throws PersistenceException {
        WorkflowServicePropertyRepository repository = getWorkflowServicePropertyRepository(
                getMappedSiloId(workflowId));
        // Upsert in two steps: an existing (workflowId, action, propertyKey) row is updated, and
        // otherwise a new row is created.
        if(repository.exists(workflowId, action, propertyKey)) {
            repository.update(workflowId, action, propertyKey, propertyValue);
        } else {
            repository.create(workflowId, action, propertyKey, propertyValue);
        }
    }

    @Override
    public String getProperty(UUID workflowId, String action, String propertyKey) throws PersistenceException {
        return getWorkflowServicePropertyRepository(getMappedSiloId(workflowId)).read(workflowId, action, propertyKey);
    }

    @Override
    public Collection<String> getPropertyKeys(UUID workflowId, String action) throws PersistenceException {
        return getWorkflowServicePropertyRepository(getMappedSiloId(workflowId)).readAllPropertyKeys(workflowId, action);
    }

    @Override
    public void removeProperty(UUID workflowId, String action, String propertyKey) throws PersistenceException {
        getWorkflowServicePropertyRepository(getMappedSiloId(workflowId)).delete(workflowId, action, propertyKey);
    }

    @Override
    public void removeProperties(UUID workflowId, String action) throws PersistenceException {
        getWorkflowServicePropertyRepository(getMappedSiloId(workflowId)).deleteAll(workflowId, action);
    }

    /**
     * Public so that callers can resolve a workflow's silo with the same failure rule. A null or
     * empty mapping becomes IllegalStateException that names the workflow id.
     */
    public String getMappedSiloId(UUID workflowId) {
        String siloId = m_siloMappingService.lookupSiloId(workflowId);
        if(Strings.isNullOrEmpty(siloId)) {
            throw new IllegalStateException("Unable to find the silo that maps to workflow with ID: " + workflowId);
        }
        return siloId;
    }
}
