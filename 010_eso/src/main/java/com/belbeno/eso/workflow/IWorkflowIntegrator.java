package com.belbeno.eso.workflow;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;

/**
 * An integrator will be used to integrate different types of technologies. This allows for event handling
 * and workflows to be controlled external to the business logic of the AWS service for instance. This will
 * be specific to the logic and the type of attached workflow technology (e.g. activemq, jms, messaging, polling data, etc)
 */
public interface IWorkflowIntegrator
{
    /**
     * Initially configure the specific step for handling events. This may do some look-uping, etc for the
     * Workflow step
     * @param workflow the workflow from which the step is part of. Use this to obtain UUIDs or other workflow information to better configure the step
     * @param step the workflow step that is going to be processed
     * @param workflowAction the workflow action that is processing the workflow step
     * @throws ServiceException if anything prevents reconfiguration from happening
     */
    void configureWorkflowStep(Workflow workflow, Step step, IWorkflowAction workflowAction) throws ServiceException;

    /**
     * Remove a workflow step from the list of steps that are being listened to;
     * for instance if a WorkflowAction is removed through some sort of update configuration
     * @param step the step to remove from the system of those listening
     */
    void removeWorkflowStep(Step step);

    /**
     * Fires an event given the specific IWorkflowAction
     * @param step The step associated to the action and event
     * @param event The event to send to the step
     */
    void fireEvent(final Step step, final Event event);

    /**
     * Fires the workflow action status best to the URL (asynchronously as this method has no return)
     * @param workflowActionStatus The status of the workflow action - can be tasks, etc
     */
    void fireStatus(final WorkflowActionStatus workflowActionStatus);
}
