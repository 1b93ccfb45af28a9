package com.belbeno.integration.advertisement;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.service.api.IIntegrationService;

import java.util.UUID;

/**
 * Talks to the Integration Manager service. It advertises services and reads their current
 * properties. Both calls report communication failures as ServiceException rather than returning a
 * fallback value.
 */
public interface IIntegrationManagerServiceCommunicator
{
    /**
     * Advertise the given service.
     * @param service The service to advertise.
     * @throws ServiceException If an error occurs communicating with the message service.
     */
    public abstract void advertise(IIntegrationService service) throws ServiceException;
    
    /**
     * Get the point in time service properties for a specific service.
     * @param serviceName The name of the service for which to get properties.
     * @param id Unique ID of the service.
     * @return Service Properties
     * @throws ServiceException If an error occurs communicating with the message service.
     */
    public abstract ServiceProperties getServiceProperties(String serviceName, UUID id) throws ServiceException;
}
