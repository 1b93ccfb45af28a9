/*
 * Spring component that scans the domain model package and publishes a placeholder configurer and
 * a certificate provider as beans. It keeps the injected service names, the communicator and all
 * integration type beans, which subclasses read through protected getters.
 */
package com.belbeno.integration.configuration;

import com.belbeno.integration.certificate.CertificateProvider;
import com.belbeno.integration.certificate.ICertificateProvider;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.stereotype.Component;

/**
 * Spring configuration that exposes objects shared by the integration services.
 */
@Component
@ComponentScan(value = {"com.belbeno.eso.service.domainmodel"})
public class IntegrationServiceConfiguration {
    
    
    @Autowired
    private IIntegrationCommunicator m_integrationCommunicator;
    
    @Value("${service.name}")
    private String m_serviceName;
    
    @Value("${service.display.name}")
    private String m_serviceDisplayName;
    
    // Spring fills this with every bean in the context that implements IIntegrationType.
    @Autowired
    private Collection<IIntegrationType> m_integrationTypes;
    
    
    // Declared static so Spring can create this post-processor without first building this class,
    // which lets the ${...} placeholders in the @Value fields resolve.
    @Bean
    public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }
    
    // Static like the configurer, so creating the provider does not need an instance of this
    // class.
    @Bean
    public static ICertificateProvider certificateProvider() {
        return new CertificateProvider();
    }
    
    protected Collection<IIntegrationType> getIntegrationTypes() {
        return m_integrationTypes;
    }
    
    protected String getServiceName() {
        return m_serviceName;
    }
    
    protected String getDisplayName() {
        return m_serviceDisplayName;
    }
    
    protected IIntegrationCommunicator getIntegrationCommunicator() {
        return m_integrationCommunicator;
    }
}
