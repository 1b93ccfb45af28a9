/*
 * Links service-property records to workflows and answers whether a workflow uses a named service.
 * Each operation starts from the workflow UUID. It resolves the silo through
 * WorkflowSiloMappingService and then uses repositories built for that silo by the manager base
 * class. The workflow's UUID is translated to its integer surrogate key before a mapping row is
 * written.
 */
package com.belbeno.eso.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.repository.ManagedServicePropertiesRepository;
import com.belbeno.eso.repository.WorkflowRepository;
import com.belbeno.eso.workflow.IManagedServicePropertiesService;

import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManagedServicePropertiesService extends AbstractESOWorkflowManagerSiloService implements IManagedServicePropertiesService {

    /**
     * Set once through the injected setter; every workflow-based method here depends on it to find
     * the silo.
     */
    private WorkflowSiloMappingService m_siloMappingService;

    @Autowired
    public void setSiloMappingService(WorkflowSiloMappingService siloMappingService) {
        m_siloMappingService = Objects.requireNonNull(siloMappingService, "the silo mapping service cannot be null");
    }

    @Override
    public ServiceProperties getServiceProperties(String serviceName) {
        if(Strings.isNullOrEmpty(serviceName)) {
            throw new IllegalArgumentException("The service name used to retrieve the service properties cannot be null or empty.");
        }
        return ServiceProperties.emptyProperties();
    }

    @Override
    public void addServicePropertiesToWorkflow(UUID workflowId, int servicePropertiesId) throws PersistenceException {
        String siloId = m_siloMappingService.lookupSiloId(workflowId);
        WorkflowRepository workflowRepository = getWorkflowRepository(siloId);
        // The mapping row takes the workflow's integer table key, so the UUID is converted first
        // through the workflow repository of the same silo.
        Integer workflowTableId = workflowRepository.getSurrogateKey(workflowId);
        ManagedServicePropertiesRepository managedServicePropertiesRepository = getManagedServicePropertiesRepository(siloId);
        managedServicePropertiesRepository.addWorkflowServiceMapping(servicePropertiesId, workflowTableId);
    }

    @Override
    public boolean propertyMappingExists(String serviceName, UUID workflowId) throws PersistenceException {
        if(Strings.isNullOrEmpty(serviceName)) {
            throw new IllegalArgumentException("The service name should not be empty");
        }
        Objects.requireNonNull(workflowId, "The workflow id cannot be null");
        String siloId = m_siloMappingService.lookupSiloId(workflowId);
        // An unmapped workflow is reported as IllegalStateException here, instead of the
        // IllegalArgumentException the base accessor would throw.
        if(Strings.isNullOrEmpty(siloId)) {
            throw new IllegalStateException("The silo id mapping is expected to exist for a workflow");
        }
        return getManagedServicePropertiesRepository(siloId).workflowServiceExists(serviceName, workflowId);
    }

    public static final String NEXPOSE_SERVICE_IDENTIFIER = "nexpose";
    public static final String EPO_SERVICE_IDENTIFIER = "epo";
}
