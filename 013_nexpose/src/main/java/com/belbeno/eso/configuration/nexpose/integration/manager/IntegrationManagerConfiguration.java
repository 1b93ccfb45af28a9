/*
 * Spring configuration that turns on Web MVC, scans two external controller packages, imports the
 * manager service configuration and registers the in-process communicator bean.
 */
package com.belbeno.eso.configuration.nexpose.integration.manager;

import com.belbeno.eso.configuration.nexpose.common.ESOWebMvcConfigurerAdapter;
import com.belbeno.integration.advertisement.IIntegrationManagerServiceCommunicator;
import com.belbeno.integration.manager.service.configuration.IntegrationManagerServiceConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Configuration for advertisement feature which enables integrations to advertise within the same application
 */
@Component("integration-manager-configuration")
@EnableWebMvc
@ComponentScan({
        "com.belbeno.integration.manager.controller.external",
        "com.belbeno.configuration.manager.controller.external"})
@Import(IntegrationManagerServiceConfiguration.class)
public class IntegrationManagerConfiguration extends ESOWebMvcConfigurerAdapter
{
    // Spring still autowires the manager field of the returned instance, and that manager comes
    // from the imported IntegrationManagerServiceConfiguration.
    @Bean
    public IIntegrationManagerServiceCommunicator integrationManagerServiceCommunicator()
    {
        return new DirectIntegrationManagerServiceCommunicator();
    }
}
