/*
 * Handles each advertisement by calling the matching register method on an injected registry, so
 * nothing leaves the application. All three registries are field-injected. The object works only
 * after Spring has filled them: on an instance made with new outside Spring, every method throws
 * NullPointerException.
 */
package com.belbeno.configuration.manager.spring.configuration;

import com.belbeno.configuration.advertisement.api.IConfigurationManagerCommunicator;
import com.belbeno.configuration.api.IServiceCertificateRegistry;
import com.belbeno.configuration.api.IServiceConfigurationTypeRegistry;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IServiceRegistry;

import java.security.cert.Certificate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hands advertisements straight to the configuration manager's registries in the same application
 * context.
 */
public class DirectConfigurationManagerCommunicator implements IConfigurationManagerCommunicator {

    @Autowired
    private IServiceCertificateRegistry m_serviceCertificateRegistry;

    @Autowired
    private IServiceConfigurationTypeRegistry m_serviceConfigurationTypeRegistry;

    @Autowired
    private IServiceRegistry<IIntegrationService> m_integrationServiceRegistry;

    @Override
    public void advertiseCertificate(final String serviceName, final Certificate cert) {
        m_serviceCertificateRegistry.registerCertificate(serviceName, cert);
    }

    @Override
    public void advertiseConfigurationType(final String serviceName, final ConfigurationType configType) {
        m_serviceConfigurationTypeRegistry.registerConfigurationType(serviceName, configType);
    }

    @Override
    public void advertiseProxyIntegrationService(final String serviceName, final IIntegrationService proxyIntegration) {
        // Registers the proxy under serviceName in the shared integration service registry. What
        // happens to an earlier entry with the same name is decided by that registry.
        m_integrationServiceRegistry.registerService(serviceName, proxyIntegration);
    }
}
