/*
 * Persists workflows, their states and their status history across silos. Each call chooses the
 * silo either from the one bound to the current request or from the workflow-to-silo mapping kept
 * by WorkflowSiloMappingService. saveWorkflow records that mapping first, so that later UUID-based
 * reads, status writes and deletes can find the silo; deleteWorkflow removes it. Tenant-wide
 * queries ask the silo SPI for all silo ids, run the private per-silo helpers and merge the
 * results keyed by silo. Repository ServiceExceptions are rewrapped as PersistenceException except
 * in the status methods, which let ServiceException through.
 */
package com.belbeno.eso.persistence;

import com.google.common.base.Strings;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.repository.ManagedServicePropertiesRepository;
import com.belbeno.eso.repository.WorkflowRepository;
import com.belbeno.eso.workflow.IWorkflowPersistenceService;
import com.belbeno.eso.workflow.SiloWorkflow;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.eso.workflow.WorkflowStateHistory;
import com.belbeno.eso.workflow.WorkflowStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.persistence.DatabaseMigrationService;
import com.belbeno.integration.persistence.api.ISiloChangeListener;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowPersistenceService extends AbstractESOWorkflowManagerSiloService implements IWorkflowPersistenceService {

    /**
     * Used by every method that locates a workflow by UUID, and written by saveWorkflow and
     * deleteWorkflow.
     */
    private WorkflowSiloMappingService m_siloMappingService;
    /**
     * Injected as the workflow-specific migration service; used only to register silo change
     * listeners.
     */
    private DatabaseMigrationService m_databaseMigrationService;

    @Autowired
    public void setSiloMappingService(WorkflowSiloMappingService siloMappingService) {
        m_siloMappingService = Objects.requireNonNull(siloMappingService, "The silo mapping service cannot be null");
    }

    @Autowired
    public void setDatabaseMigrationService(WorkflowDatabaseMigrationService databaseMigrationService) {
        m_databaseMigrationService = Objects.requireNonNull(databaseMigrationService,
                "The database migration service cannot be null");
    }

    @Override
    public Collection<Workflow> getAllWorkflows() throws PersistenceException {
        return getAllWorkflows(getRequiredRequestBoundSiloId());
    }

    @Override
    public Page<Workflow> getWorkflows(Pageable pageRequest) throws PersistenceException {

        WorkflowRepository workflowRepository = getWorkflowRepository(getRequiredRequestBoundSiloId());
        try {
            return workflowRepository.getWorkflows(pageRequest);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving a page of workflows", e);
        }
    }

    @Override
    public Map<String, Collection<Workflow>> getAllTenantWorkflows() throws PersistenceException {
        Map<String, Collection<Workflow>> workflows = new HashMap<>();

        Collection<String> siloIds;
        try {
            siloIds = getSiloSPIService().getSiloIDs();
        } catch (SPIServiceException e) {
            throw new PersistenceException("There was a problem retrieving all silo IDs", e);
        }

        // A null or empty silo list is treated as a broken setup and fails with
        // IllegalStateException, not an empty result.
        if(siloIds == null || siloIds.isEmpty()) {
            throw new IllegalStateException("There should be at least one silo Id");
        }

        for (String siloId : siloIds) {
            workflows.put(siloId, getAllWorkflows(siloId));
        }

        return workflows;
    }

    @Override
    public Map<SiloWorkflow, State> getAllTenantWorkflowAndStates() throws PersistenceException {
        Map<SiloWorkflow, State> allWorkflowsAndStates = new HashMap<>();

        Collection<String> siloIds;
        try {
            siloIds = getSiloSPIService().getSiloIDs();
        } catch (SPIServiceException e) {
            throw new PersistenceException("There was a problem retrieving all silo IDs", e);
        }

        if(siloIds == null || siloIds.isEmpty()) {
            throw new IllegalStateException("There should be at least one silo Id");
        }

        for (String siloId : siloIds) {
            // Per-silo entries are copied one by one. If two entries produce equal SiloWorkflow
            // keys, the HashMap keeps the later value.
            for(Map.Entry<Workflow, State> workflowAndState : getAllWorkflowsAndStates(siloId).entrySet()) {
                allWorkflowsAndStates.put(new SiloWorkflow(siloId, workflowAndState.getKey()), workflowAndState.getValue());
            }
        }

        return allWorkflowsAndStates;
    }

    @Override
    public Map<SiloWorkflow, State> getAllTenantWorkflowsAndStatesUsingService(final String serviceName)
            throws PersistenceException {
        Map<SiloWorkflow, State> workflowsAndStates = new HashMap<>();

        Collection<String> siloIds;
        try {
            siloIds = getSiloSPIService().getSiloIDs();
        } catch (SPIServiceException e) {
            throw new PersistenceException("There was a problem retrieving all silo IDs", e);
        }

        if(siloIds == null || siloIds.isEmpty()) {
            throw new IllegalStateException("There should be at least one silo Id");
        }

        for (String siloId : siloIds) {
            for(Map.Entry<Workflow, State> workflowAndState : getWorkflowsAndStatesUsingService(siloId, serviceName).entrySet()) {
                workflowsAndStates.put(new SiloWorkflow(siloId, workflowAndState.getKey()), workflowAndState.getValue());
            }
        }

        return workflowsAndStates;
    }

    @Override
    public Map<Workflow, State> getWorkflowsAndStatesUsingService(final String serviceName)
            throws PersistenceException {
        return getWorkflowsAndStatesUsingService(getRequiredRequestBoundSiloId(), serviceName);
    }

    @Override
    @Transactional(rollbackFor = {PersistenceException.class, RuntimeException.class})
    public void saveWorkflow(Workflow workflow, State state) throws PersistenceException {

        Objects.requireNonNull(workflow, "The workflow cannot be null");
        Objects.requireNonNull(state, "The workflow state cannot be null");

        try {
            // The mapping is stored before the workflow row. UUID lookups elsewhere in this class
            // depend on it to find the silo, for example getWorkflowByUUID.
            m_siloMappingService.storeMapping(workflow.getID(), getRequiredRequestBoundSiloId());
            getWorkflowRepository(getRequiredRequestBoundSiloId()).saveWorkflow(workflow, state);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem saving workflow " + workflow.getName(), e);
        }
    }

    @Override
    @Transactional(rollbackFor = {PersistenceException.class, RuntimeException.class})
    public void updateWorkflow(Workflow workflow) throws PersistenceException {
        Objects.requireNonNull(workflow, "The workflow cannot be null");

        try {
            getWorkflowRepository(getRequiredRequestBoundSiloId()).updateWorkflow(workflow);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem saving workflow " + workflow.getName(), e);
        }
    }

    @Override
    public Workflow getWorkflowByUUID(UUID workflowID) throws PersistenceException {
        Objects.requireNonNull(workflowID, "The workflow id cannot be null");
        try {
            return getWorkflowRepository(m_siloMappingService.lookupSiloId(workflowID)).getWorkflowByUUID(workflowID);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving workflow " + workflowID, e);
        }
    }

    @Override
    public State getWorkflowStateByUUID(UUID workflowID) throws PersistenceException {
        Objects.requireNonNull(workflowID, "The workflow id cannot be null");
        try {
            return getWorkflowRepository(m_siloMappingService.lookupSiloId(workflowID)).getWorkflowStateByUUID(workflowID);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving the workflow state", e);
        }
    }

    @Override
    public int getWorkflowCountForState(State state) throws PersistenceException {
        Objects.requireNonNull(state, "The state cannot be null");
        try {
            return getWorkflowRepository(getRequiredRequestBoundSiloId()).getWorkflowCountForState(state);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving the workflow count for state " + state, e);
        }
    }

    @Override
    public Workflow getWorkflowByName(String name) throws PersistenceException {

        if(Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("The name to retrieve the workflow was null or empty");
        }

        try {
            return getWorkflowRepository(getRequiredRequestBoundSiloId()).getWorkflowByName(name);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving the workflow: " + name, e);
        }
    }

    @Override
    @Transactional(rollbackFor = {PersistenceException.class, RuntimeException.class})
    public boolean deleteWorkflow(UUID workflowID) throws PersistenceException {

        Objects.requireNonNull(workflowID, "The workflow id cannot be null");

        try {
            String siloId = m_siloMappingService.lookupSiloId(workflowID);
            // A missing mapping stops the delete before anything is changed.
            if(Strings.isNullOrEmpty(siloId)) {
                throw new IllegalStateException("The workflow Id: " + workflowID.toString() + " is missing a silo Id mapping");
            }

            m_siloMappingService.deleteMapping(workflowID);

            WorkflowRepository workflowRepository = getWorkflowRepository(siloId);
            ManagedServicePropertiesRepository managedServicePropertiesRepository = getManagedServicePropertiesRepository(siloId);

            managedServicePropertiesRepository.removeWorkflowFromProperty(workflowRepository.getSurrogateKey(workflowID));

            // The result is whatever the repository reports for the row deletion.
            return workflowRepository.deleteWorkflow(workflowID);

        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving removing workflow " + workflowID, e);
        }
    }

    @Override
    public void saveWorkflowStatus(WorkflowActionStatus workflowActionStatus, State workflowState)
            throws ServiceException {

        Objects.requireNonNull(workflowActionStatus, "The workflow action status be null");
        Objects.requireNonNull(workflowState, "The workflow state cannot be null");
        WorkflowRepository repository = getWorkflowRepository(m_siloMappingService.lookupSiloId(
                workflowActionStatus.getWorkflowID()));

        State state = repository.getWorkflowStateByUUID(workflowActionStatus.getWorkflowID());

        if(workflowState.equals(state)) {
            return;
        }

        repository.saveWorkflowStatus(workflowActionStatus.getWorkflowID(), workflowActionStatus, workflowState);
    }

    @Override
    public void saveHistoricalWorkflowStatus(UUID workflowID, WorkflowActionStatus workflowActionStatus, WorkflowStateHistory
            workflowStateHistory) throws ServiceException {

        Objects.requireNonNull(workflowID, "The workflow ID cannot be null");
        Objects.requireNonNull(workflowStateHistory, "The workflow state history cannot be null");

        // Unlike saveWorkflowStatus, this writes to the request-bound silo rather than the
        // workflow's mapped silo. The action status argument is not null-checked.
        getWorkflowRepository(getRequiredRequestBoundSiloId()).saveHistoricalWorkflowStatus(workflowID,
                workflowActionStatus, workflowStateHistory);
    }

    @Override
    public WorkflowActionStatus retrieveWorkflowStatus(UUID workflowID) throws ServiceException {
        Objects.requireNonNull(workflowID, "The workflow id cannot be null");
        return getWorkflowRepository(m_siloMappingService.lookupSiloId(workflowID)).retrieveWorkflowStatus(workflowID);
    }

    @Override
    public void saveWorkflowState(UUID workflowID, State state) throws ServiceException {
        Objects.requireNonNull(workflowID, "The workflow id cannot be null");
        getWorkflowRepository(m_siloMappingService.lookupSiloId(workflowID)).saveWorkflowState(workflowID, state);
    }

    @Override
    public List<WorkflowStatus> retrieveWorkflowStatuses(UUID workflowID, Date fromDate, Date toDate) throws ServiceException {
        Objects.requireNonNull(workflowID, "the workflow id cannot be null");
        Objects.requireNonNull(fromDate, "the from date cannot be null");
        Objects.requireNonNull(toDate, "the to date cannot be null");
        
        return getWorkflowRepository(m_siloMappingService.lookupSiloId(workflowID))
                .retrieveWorkflowStatusHistory(workflowID, fromDate, toDate);
    }

    @Override
    public void registerSiloChangeListener(ISiloChangeListener listener) {
        Objects.requireNonNull(listener, "The silo delete listener cannot be null");
        m_databaseMigrationService.registerSiloChangeListener(listener);
    }

    /**
     * The private helpers below back both the request-bound and the tenant-wide methods. Each
     * builds a repository for the given silo and rewraps ServiceException as PersistenceException.
     */
    private Collection<Workflow> getAllWorkflows(String siloId) throws PersistenceException {
        WorkflowRepository workflowRepository = getWorkflowRepository(siloId);
        try {
            return workflowRepository.getAllWorkflows();
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving all workflows", e);
        }
    }

    private Map<Workflow, State> getAllWorkflowsAndStates(String siloId) throws PersistenceException {
        WorkflowRepository workflowRepository = getWorkflowRepository(siloId);
        try {
            return workflowRepository.getAllWorkflowsAndStates();
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving all workflows", e);
        }
    }

    /**
     * The service name is not validated here and goes straight to the repository query.
     */
    private Map<Workflow, State> getWorkflowsAndStatesUsingService(String siloId, String serviceName) throws
            PersistenceException {
        WorkflowRepository workflowRepository = getWorkflowRepository(siloId);
        try {
            return workflowRepository.getWorkflowsAndStatesUsingService(serviceName);
        } catch (ServiceException e) {
            throw new PersistenceException("There was a problem retrieving all workflows using service " + serviceName,
                    e);
        }
    }
}
