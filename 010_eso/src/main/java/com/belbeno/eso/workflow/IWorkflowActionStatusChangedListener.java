package com.belbeno.eso.workflow;

/**
 * Defines the interface that must be implemented to listen to workflow action status changes
 */

public interface IWorkflowActionStatusChangedListener
{
    /**
     * Fired when the status of the workflow action changed, such as when new data has been retrieved, a task failed etc.
     * @param workflowActionStatus The status of the running workflow. Cannot be null.
     */
    void workflowActionStatusChanged(WorkflowActionStatus workflowActionStatus);
}
