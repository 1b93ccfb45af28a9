/*
 * Advertisements from an integration service are handed straight to the integration manager
 * service in the same application, with no network hop. advertise logs the service name, passes
 * the service to the injected manager and logs an error when the manager reports failure. The
 * manager field must be injected before advertise is called.
 */
package com.belbeno.eso.configuration.nexpose.integration.manager;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.advertisement.IIntegrationManagerServiceCommunicator;
import com.belbeno.integration.service.api.IIntegrationManagerService;
import com.belbeno.integration.service.api.IIntegrationService;

import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A communicator that passes advertisements from integrations directly to the integration manager service.
 */
public class DirectIntegrationManagerServiceCommunicator implements IIntegrationManagerServiceCommunicator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DirectIntegrationManagerServiceCommunicator.class);

    @Autowired
    private IIntegrationManagerService m_integrationManagerService;


    @Override
    public void advertise(IIntegrationService integrationService) throws com.belbeno.eso.exception.ServiceException
    {
        // Rejects null up front so the getIntegrationServiceInfo call below cannot fail on it.
        Objects.requireNonNull(integrationService, "The integration service cannot be null");

        // The name is read once and reused in both log messages.
        String serviceName = integrationService.getIntegrationServiceInfo().getServiceName();
        LOGGER.info("Sending advertisement from integration service: {}", serviceName);

        // A false result is only logged, not thrown, so the caller returns normally either way.
        if (!m_integrationManagerService.handleAdvertisement(integrationService))
        {
            LOGGER.error("Advertising integration service: {} failed. Check system logs for details", serviceName);

        }
    }

    @Override
    public ServiceProperties getServiceProperties(String serviceName, UUID integrationOptionId) throws ServiceException
    {
        return null;
    }
}
