package com.belbeno.eso.workflow;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.State;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Represents the conductor service that will generate workflows for our services
 */
public interface IWorkflowConductorService
{
    /**
     * Get all available workflow services with their metadata
     * @param locale optional parameter for locale-based messages
     * @return a map of workflow service name with info to that workflow service.
     */
    Map<String, WorkflowServiceInfo> getAllWorkflowServiceInfo(Locale locale);

    /**
     * Gets the workflow action metadata using the service, product and action name
     * @param serviceName the specific name of the service (i.e. "AWS (Oregon)" etc)
     * @param productName the product name (i.e. "AWS")
     * @param actionName the action name (i.e. "Add Node" etc)
     * @param locale the optional caller's locale
     * @return the workflow action metadata fully populated for use within the system
     * @throws ServiceException if any exception occurs while processing the action metadata
     */
    WorkflowActionMetadata getActionMetadata(String serviceName, String productName, String actionName, Locale locale) throws ServiceException;

    /**
     * Add a new workflow to this conductor service and returns it. Once added, it can be configured
     * @param workflow a workflow that contains a name
     * @param locale the optional caller's locale
     * @return the workflow added or null if it has not been added successfully
     */
    Workflow addWorkflow(Workflow workflow, Locale locale) throws ServiceException;

    /**
     * Update a workflow using this conductor service and returns it. Once updated, it will be reconfigured
     * @param workflow a workflow that contains a name
     * @param locale the optional caller's locale
     * @return the workflow updated or null if it has not been updated successfully
     */
    Workflow updateWorkflow(Workflow workflow, Locale locale) throws ServiceException;

    /**
     * Returns all of the currently configured workflows; these can be in any stage of processing with any given run-state
     *
     * @return all of the configured workflows
     */
    Collection<Workflow> getAllWorkflows() throws ServiceException;

    /**
     * Returns the requested page of Workflows
     *
     * @param pageable The requested details to build the page
     * @return The desired page
     * @throws ServiceException If requested page does not exist
     */
    Page<Workflow> getWorkflows(Pageable pageable) throws ServiceException;

    /**
     * Retrieves a map of workflow UUID's to workflow summaries for all workflows available
     * @param locale the locale associated to the messages
     * @return a map of workflow UUID to workflow names
     */
    Map<UUID, String> getAllWorkflowSummaries(Locale locale) throws ServiceException;

    /**
     * Get a workflow by the UUID, if any workflows match it
     * @param workflowUUID the non-null workflow UUID of the workflow to get
     * @return the workflow with the specific UUID
     * @throws ServiceException if anything happens that prevents it from returning it
     */
    Workflow getWorkflowByUUID(UUID workflowUUID) throws ServiceException;

    /**
     * Get the workflow summary parameters for the workflow by UUID
     * @param workflowUUID the UUID to summarize for
     * @param locale the locale to get the localized messages for
     * @return a map of 1 element based on the UUID
     * @throws ServiceException if the UUID could not be found for any reason most likely
     */
    Map<UUID, String> getWorkflowSummaryByUUID(UUID workflowUUID, Locale locale) throws ServiceException;

    /**
     * Get the workflow state for the workflow by UUID
     * @param workflowUUID the UUID to find the state for
     * @param locale the locale to get the localized messages for
     * @return a map of 1 element based on the UUID
     * @throws ServiceException if the UUID could not be found for any reason most likely
     */
    Map<String, String> getWorkflowStateByUUID(UUID workflowUUID, Locale locale) throws ServiceException;

    /**
     * Get a workflow by the name, if any workflows match it
     * @param workflowName the non-null workflow name of the workflow to get
     * @return the workflow with the specific name
     * @throws ServiceException if anything happens that prevents it from returning it (including multiple same workflow names)
     */
    Workflow getWorkflowByName(String workflowName) throws ServiceException;

    /**
     * Get the workflow summary parameters for the workflow by name
     * @param workflowName the name to summarize for
     * @param locale the locale to get the localized messages for
     * @return a map of 1 element based on the UUID
     * @throws ServiceException if the UUID could not be found for any reason most likely
     */
    Map<UUID, String> getWorkflowSummaryByName(String workflowName, Locale locale) throws ServiceException;

    /**
     * Delete a workflow by UUID
     * @param workflowUUID the non-null UUID of the workflow to delete
     * @return the workflow deleted (returned) or null if it was not found or could not be deleted appropriately
     * @throws ServiceException if anything happens that prevents it from deleting (including multiple workflows matching the UUID)
     */
    Workflow deleteWorkflowByUUID(UUID workflowUUID) throws ServiceException;

    /**
     * Start a workflow by UUID
     * @param workflowUUID the UUID of the workflow to start
     * @return true if it is started or already started; false otherwise
     * @throws ServiceException if anything prevents starting the service (multiple UUID matches or non-existant id, etc)
     */
    boolean startWorkflowByUUID(UUID workflowUUID) throws ServiceException;

    /**
     * Stop a workflow by UUID
     * @param workflowUUID the UUID of the workflow to stop
     * @return the stopped workflow; if null, then it is not stopped
     * @throws ServiceException if anything prevents stopping the service
     */
    Workflow stopWorkflowByUUID(UUID workflowUUID) throws ServiceException;

    /**
     * Handle an advertisement of a workflow service; if it has not been seen, then add its
     * information to the storage of the workflow services
     * @param workflowService the workflow service to analyze
     * @return true if this is a newly-encountered advertisement, false otherwise
     */
    boolean handleAdvertisement(IWorkflowService workflowService);

    /**
     * Gets the count of workflows that are in a particular state
     * @param state the state of the workflows requested by the count
     * @return the number of workflows that are in the specific state
     */
    int getWorkflowCountForState(State state) throws ServiceException;

    /**
     * Persists the workflow along with the state, regardless if it exists or not
     * @param workflowUUID the workflow uuid for the workflow to store the state of
     * @param state the state of that workflow
     * @throws ServiceException if anything happens during the storage or state
     */
    void persistWorkflowState(UUID workflowUUID, State state) throws ServiceException;

    /**
     * Get a list of all workflow histories for workflows that have run between 2 dates; if either dates are null
     * then it behaves as though min/max dates should be applied. Workflows are NOT collapsed to some sort of start-to-finish
     * timeframe.
     * @param locale the locale that the caller took place in; the workflow message is localized
     * @param startDate the starting date the workflow active window will be looked at; can be null if no date restriction is applied
     * @param endDate the ending date the workflow active window will be looked at; can be null if no date restriction is applied
     * @return a map of all workflow histories; never returns null
     * @throws ServiceException !null
     */
    List<WorkflowHistory> getAllWorkflowHistories(Locale locale, Date startDate, Date endDate) throws ServiceException;

    /**
     * Persists the list of historical statuses given the UUID; this constructs a single historical group for the workflow
     *
     * @param workflowUUID the non-null workflow UUID reference
     * @param statuses the statuses to persist as a historical group
     * @throws ServiceException if anything happens during the persistence
     */
    void saveHistoricalWorkflowStatuses(UUID workflowUUID, List<WorkflowStateHistory> statuses) throws ServiceException;
}
