package com.belbeno.eso.workflow;

import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.persistence.api.ISiloChangeListener;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * This service represent the actual persistence of workflow data
 */
public interface IWorkflowPersistenceService
{
    /**
     * Returns all the workflows, regardless of tenancy
     * @return all the workflows in the system
     * @throws PersistenceException if any persistence issue arises
     */
    Collection<Workflow> getAllWorkflows() throws PersistenceException;

    /**
     * Returns the requested page of Workflows
     *
     * @param pageable The requested details to build the page
     * @return The desired page
     * @throws PersistenceException If requested page does not exist
     */
    Page<Workflow> getWorkflows( Pageable pageable ) throws PersistenceException;

    /**
     * Returns all the workflows, mapped by tenant ID
     * @return all the workflows keyed by their tenant ID
     * @throws PersistenceException if any persistence issue arises
     */
    Map<String, Collection<Workflow>> getAllTenantWorkflows() throws PersistenceException;

    /**
     * Returns all the workflows and their states by tenant ID
     * @return all the workflows and their states keyed by their tenant ID
     * @throws PersistenceException if any persistence issue arises
     */
    Map<SiloWorkflow,State> getAllTenantWorkflowAndStates() throws PersistenceException;

    /**
     * Returns all the workflows by service name and state by tenant ID 
     * @param serviceName The steps in the workflows are contain the service names. Only flows containing these steps will be returned
     * @return all the workflows keyed by their tenant ID
     * @throws PersistenceException if any persistence issue arises
     */
    Map<SiloWorkflow, State> getAllTenantWorkflowsAndStatesUsingService(String serviceName) throws PersistenceException;

    /**
     * Returns all the workflows by service name for this tenant
     * @param serviceName The steps in the workflows are contain the service names. Only flows containing these steps will be returned
     * @return all the workflows keyed by their tenant ID
     * @throws PersistenceException if any persistence issue arises
     */
    Map<Workflow, State> getWorkflowsAndStatesUsingService(String serviceName) throws PersistenceException;

    /**
     * Saves the workflow to the backend store
     * @param workflow the workflow to save out
     * @param state the state to determine if it is active or draft
     * @throws PersistenceException if any persistence issue arises
     */
    void saveWorkflow(Workflow workflow, State state) throws PersistenceException;

    /**
     * Updates a workflow if it exists
     * @param workflow the workflow to be updated
     * @throws PersistenceException if any persistence issue arises
     */
    void updateWorkflow(Workflow workflow) throws PersistenceException;

    /**
     * Gets a workflow by the UUID, if possible
     * @param workflowUUID the workflow UUID to get
     * @return the workflow or null if not found
     * @throws PersistenceException if any persistence issue arises
     */
    Workflow getWorkflowByUUID(UUID workflowUUID) throws PersistenceException;

    /**
     * Gets the workflow state by the UUID, if possible
     * @param workflowUUID the workflow UUID
     * @return the workflow state or null if not found
     * @throws PersistenceException if any persistence issue arises
     */
    State getWorkflowStateByUUID(UUID workflowUUID) throws PersistenceException;

    /**
     * Gets a workflow by the name, if possible
     * @param workflowName the workflow name to get
     * @return the workflow or null if not found
     * @throws PersistenceException if any persistence issue arises
     */
    Workflow getWorkflowByName(String workflowName) throws PersistenceException;

    /**
     * Deletes a workflow by the UUID, if possible AND also deletes all states associated to the workflow
     * @param workflowUUID the non-null workflow UUID to attempt to delete
     * @return true if a workflow was deleted; false if it was not deleted or found
     * @throws PersistenceException if any persistence issue arises
     */
    boolean deleteWorkflow(UUID workflowUUID) throws PersistenceException;

    /**
     * Registers a silo change listener to this persistence service
     * @param listener the non-null listener to be registered for silo changes to this service
     */
    void registerSiloChangeListener(ISiloChangeListener listener);

    /**
     * Persist the workflow action status
     * @param workflowActionStatus the workflow action to persist
     * @param state the state of the workflow to which it belongs (or should belong)
     * @throws ServiceException if anything happens while trying to persist or otherwise handle the workflow action status
     */
    void saveWorkflowStatus(WorkflowActionStatus workflowActionStatus, State state) throws ServiceException;

    /**
     * Persists the given workflow state history using the workflow UUID as the key; the storage mechanism will likely have a workflow
     * UUID to collectively store the workflow history information including timestamps, etc
     *
     * @param workflowUUID the non-null workflow UUID to use for storing the historical information
     * @param workflowActionStatus the workflow action status to persist as a single historical unit
     * @param workflowStateHistory the historical information represented by a WorkflowStateHistory object
     * @throws ServiceException if anything happens
     */
    void saveHistoricalWorkflowStatus(UUID workflowUUID, WorkflowActionStatus workflowActionStatus, WorkflowStateHistory workflowStateHistory) throws ServiceException;

    /**
     * Retrieve an active {@link WorkflowActionStatus} by workflow uuid
     * @param workflowUUID the workflow uuid to get an active {@link WorkflowActionStatus} for
     * @return a {@link WorkflowActionStatus} if found, null otherwise
     * @throws ServiceException if anything happens while trying to persist or otherwise handle the workflow action status
     */
    WorkflowActionStatus retrieveWorkflowStatus(UUID workflowUUID) throws ServiceException;

    /**
     * Gets the count of workflows that are in a particular state
     * @param state the state of the workflows requested by the count
     * @return the number of workflows that are in the specific state
     */
    int getWorkflowCountForState(State state) throws PersistenceException;

    /**
     * Persists the workflow along with the state, regardless if it exists or not
     * @param workflowUUID the workflow uuid for the workflow to store the state of
     * @param state the state of that workflow
     * @throws ServiceException if anything happens during the storage or state
     */
    void saveWorkflowState(UUID workflowUUID, State state) throws ServiceException;

    /**
     * Retrieve workflow active status histories for workflows that have run between 2 dates; if either dates are null
     * then it behaves as though min/max dates should be applied.
     * @param uuid the workflow uuid to get the histories for
     * @param startDate the starting date the workflow active window will be looked at; can be null if no date restriction is applied
     * @param endDate the ending date the workflow active window will be looked at; can be null if no date restriction is applied
     * @return a list of all workflow status histories for this workflow; never returns null
     * @throws ServiceException !null
     */
    List<WorkflowStatus> retrieveWorkflowStatuses(UUID uuid, Date startDate, Date endDate) throws ServiceException;


}
