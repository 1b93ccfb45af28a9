package com.belbeno.eso.workflow;

/**
 *
 * This interface is intended to aid with integrating with the {@link IWorkflowService} interface.
 * The intent is to allow there to be a way to include real-time updates from the service itself as to
 * the status of the workflow as it runs through its actions
 *
 *
 */

public interface IWorkflowStatusIntegrator
{
    /**
     * This method allows the registering of the workflow status processor
     * @param workflowStatusProcessor Registers a callback method for receiving updates on the status of the workflow as well as some log messages
     */
    void setWorkflowStatusProcessor(IWorkflowStatusProcessor workflowStatusProcessor);

}
