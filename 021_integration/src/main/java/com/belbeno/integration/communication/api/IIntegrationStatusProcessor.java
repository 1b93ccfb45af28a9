package com.belbeno.integration.communication.api;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationTypeStatus;

/**
 * A status processor for a service that manages integration type plugins. This contract should be used by service managers that can communicate with integration type
 * plugins that report status information back to the service manager.
 */
public interface IIntegrationStatusProcessor
{
    /**
     * Process status information sent by integration plugins
     * @param status - The integration type's status
     * @throws ServiceException when an error occurs processing the status
     */
    void processStatus(IntegrationTypeStatus status) throws ServiceException;
}
