package com.belbeno.integration.communication.api;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.type.IIntegrationType;

/**
 * Communication between the integration manager and integration type plugins.
 */
public interface IIntegrationCommunicator
{
    /**
     * Configure the step on the integration type plugin. Pass the respective objects to the integration type plugin
     * @param integrationOption - the information about the overall integration option
     * @param step - the step information within the integration option
     * @param integrationType - the integration type information
     * @throws ServiceException An error occurred
     */
    void configureStep(IntegrationOption integrationOption, Step step, IIntegrationType integrationType) throws ServiceException;

    /**
     * Remove a step from the integration type plugin. Tell the plugin to remove the specified step
     * @param step - the step to remove from the integration type's list of steps
     */
    void removeStep(Step step);

    /**
     * Fire an event to the integration handler, which forwards that event to the next specified step.
     * @param step - the step this event originated from
     * @param event - the event resulting from the step
     */
    void fireEvent(Step step, Event event);

    /**
      * Used by the integration type plugin to relay its status information back to the integration manager plugin
      * @param status - the status of the integration type plugin (used for sending back IDLE state or specific error 
      * information)
      */
    void fireStatus(IntegrationTypeStatus status);
}
