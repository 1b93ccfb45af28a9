package com.belbeno.eso.service.conductor.service.api;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.eso.workflow.WorkflowServiceRegistry;
import com.belbeno.integration.communication.api.IServiceCommunicator;

/**
 * Intended for communication with a {@link Workflow} and the services that are registered for its execution
 */
public interface IWorkflowServiceCommunicator extends IServiceCommunicator {

    /**
     * Returns the metadata of the action named actionName that is offered by the registered
     * service of type serviceType, built for serviceProperties. Throws ServiceException when no
     * such metadata can be obtained. serviceType and the service it resolves to must be non-null.
     */
    WorkflowActionMetadata getActionMetadataFromService(String serviceType, String actionName, WorkflowServiceRegistry
            workflowServiceRegistry, ServiceProperties serviceProperties)
            throws ServiceException;

    /**
     * Starts the workflow represented by the workflow parameter by calling the services listening to that particular workflow, <br> as
     * described by its steps.
     *
     * @param workflow                  - the workflow to be handled.
     * @param workflowServiceRegistry   - the registry holding the services used by the workflow steps
     * @return boolean indicating whether or not the technology services are communicated with. The return does not indicate that the services trigerred a workflow
     */
    boolean handleWorkflow(final Workflow workflow, final WorkflowServiceRegistry workflowServiceRegistry) throws ServiceException;

    /**
     * Needed in order to stop the workflow represented by the workflow parameter, by asking any service previously registered for it to stop processing
     *
     * @param workflow                  - the workflow to be stopped.
     * @param workflowServiceRegistry   - the registry holding the services used by the workflow steps
     * @return boolean indicating whether or not the technology services are communicated with. The return does not indicate that the services completed the deletion of the workflow data.
     */
    boolean stopWorkflow(final Workflow workflow, final WorkflowServiceRegistry workflowServiceRegistry) throws ServiceException;
}
