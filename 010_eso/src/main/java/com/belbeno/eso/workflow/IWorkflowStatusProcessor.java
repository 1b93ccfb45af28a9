package com.belbeno.eso.workflow;

import com.belbeno.eso.exception.ServiceException;

/**
 *
 * This interface is intended to aid with integrating with the {@link IWorkflowService} interface.
 * The intent is to allow there to be a way to include real-time updates from the service itself as to
 * the status of the workflow as it runs through its actions
 */

public interface IWorkflowStatusProcessor
{
    /**
     * Processes the workflow status for downstream consumption
     *
     * @param workflowActionStatus the workflow status to process (never null) - has already been persisted in the persistence of the service itself
     * @throws ServiceException if anything happens
     */
    void processStatus(WorkflowActionStatus workflowActionStatus) throws ServiceException;

    /**
     * Register a listener to the workflow action status change events
     *
     * @param workflowActionStatusChangedListener the listener to be added to the broadcast
     */
    void registerWorkflowActionStatusChangeListener(IWorkflowActionStatusChangedListener workflowActionStatusChangedListener);
}
