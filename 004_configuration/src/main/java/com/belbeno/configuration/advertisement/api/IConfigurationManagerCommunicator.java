package com.belbeno.configuration.advertisement.api;

import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.IIntegrationService;

import java.security.cert.Certificate;

/**
 * Supports the advertisement of proxy integration services and client certificates
 */
public interface IConfigurationManagerCommunicator
{

    /**
     * Advertise the client certificate
     *
     * @param serviceName   The name of the a Service
     * @param cert      The certificate data
     */
    void advertiseCertificate(String serviceName, Certificate cert);

    /**
     * Advertise the configuration type
     *
     * @param serviceName   The name of the service
     * @param configType    The configuration type
     */
    void advertiseConfigurationType(String serviceName, ConfigurationType configType);

    /**
     * Advertise the proxy integration service
     *
     * @param serviceName   The name of the service
     * @param proxyIntegration  The integration Service
     */
    void advertiseProxyIntegrationService(String serviceName, IIntegrationService proxyIntegration);
}
