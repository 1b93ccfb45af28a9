/*
 * Interface for publishing a workflow service to the conductor.
 */
package com.belbeno.eso.advertisement;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IWorkflowService;

public interface IConductorServiceCommunicator {

  void advertise(IWorkflowService workflowService) throws ServiceException;
}
