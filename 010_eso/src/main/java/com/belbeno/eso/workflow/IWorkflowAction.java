package com.belbeno.eso.workflow;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;

/**
 * This interface describes a single workflow action that can be used
 * in workflow services
 */
public interface IWorkflowAction
{
	/**
     * Configure the action for a specific step
     * @param workflow the workflow from which the step is part of. Use this to obtain UUIDs or other workflow information to better configure the step
     * @param step the step to configure
     * @throws ServiceException if any exception at all happens during the configuration
     */
    void configureWorkflowStep(Workflow workflow, Step step) throws ServiceException;

    /**
     * Remove any sort of workflow step configuration
     * @param step the step to remove from the system
     */
    void removeWorkflowStep(Step step);

    /**
     * Get the action info, a view that shows the input and outputs
     * of the action
     * @return the view defining the input and outputs of the workflow action
     */
    WorkflowActionInfo getActionInfo();

    /**
     * Get the complete action metadata, which is everything about the workflow action that
     * <b>is not</b> the information in the ActionInfo. This is additional information that the
     * ESO Workflow Service needs to be aware of about the workflow action, independent of the specific
     * INSTANCE it happens to be operating on. For instance, in the AWS service, on a volume create step, the metadata
     * would be the volume type and device name, while the action info would be the volume size and volume zone.
     * @param serviceProperties the service properties to the the data that is provisioned before processing a workflow; this object
     *                          may have properties that are dynamically-provisioned before a workflow is created and/or processed.
     *                          It may be null, so the metadata should simply not enable itself.
     * @return the metadata the represents the additional information that the
     *          workflow will need
     */
    WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException;

    /**
     * Actions typically needs some sort of startup activity in place
     * @throws ServiceException if anything happens during startup
     */
    void create() throws ServiceException;

    /**
     * Actions need to tear down prior to destruction
     *  @throws ServiceException if anything happens during teardown
     */
    void destroy() throws ServiceException;

    /**
     * Hnadles a post-workflow-step-processing task, for instance
     * if an AWS instance needs to perform a processing task per instance,
     * this handler handles this - can be null
     * @param step the step to process
     * @param event the event associated to this processing step
     * @throws ServiceException if anything happens during one of these processing steps
     */
    void processEvent(Step step, Event event) throws ServiceException;
}
