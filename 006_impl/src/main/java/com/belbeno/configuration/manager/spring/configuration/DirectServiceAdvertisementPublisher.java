/*
 * Turns one advertisement into three calls on the injected communicator: configuration type, then
 * certificate, then proxy integration service.
 */
package com.belbeno.configuration.manager.spring.configuration;

import com.belbeno.configuration.advertisement.api.IConfigurationManagerCommunicator;
import com.belbeno.configuration.advertisement.api.IServiceAdvertisementPublisher;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.IIntegrationService;

import java.security.cert.Certificate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publishes an integration service's metadata through the configuration manager communicator.
 */
public class DirectServiceAdvertisementPublisher implements IServiceAdvertisementPublisher {

    @Autowired
    private IConfigurationManagerCommunicator m_configurationManagerCommunicator;

    @Override
    public void advertise(final String serviceName, final ConfigurationType configType, final Certificate cert,
                          final IIntegrationService proxyIntegration) {
        // The calls run in this order and nothing is undone. If one throws, the items after it are
        // not advertised, while the ones before it stay registered.
        m_configurationManagerCommunicator.advertiseConfigurationType(serviceName, configType);
        m_configurationManagerCommunicator.advertiseCertificate(serviceName, cert);
        m_configurationManagerCommunicator.advertiseProxyIntegrationService(serviceName, proxyIntegration);
    }
}
