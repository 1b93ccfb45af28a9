package com.belbeno.configuration.advertisement.api;

import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.IIntegrationService;

import java.security.cert.Certificate;

/**
 *
 * An object that publishes metadata about an integration service. The meta data can be retrieved by another system.
 *
 */
public interface IServiceAdvertisementPublisher
{
    /**
     * Publishes the provided configuration type and certificate.
     *
     * @param serviceName The name of an integration service
     * @param configType THe configuration type for the an integration service
     * @param cert The client certificate used in a secure communication layer
     * @param proxyIntegration The representation of the an integration service proxy
     */
    void advertise(String serviceName, ConfigurationType configType, Certificate cert, IIntegrationService proxyIntegration);
}
