/*
 * Supplies the Nexpose integration and workflow service beans. They are built from the service
 * name, integration types, communicator and integrator returned by the inherited
 * WorkflowServiceConfiguration getters. Its component scan adds the Nexpose client configuration
 * and ESO integration packages to the context.
 */
package com.belbeno.integration.nexpose.config;

import com.belbeno.eso.service.spring.configuration.WorkflowServiceConfiguration;
import com.belbeno.eso.workflow.WorkflowService;
import com.belbeno.integration.nexpose.NexposeIntegrationService;
import com.belbeno.integration.nexpose.NexposeWorkflowService;
import com.belbeno.integration.service.IntegrationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Spring configuration file
 */
@Component
@ComponentScan({"com.belbeno.eso.nexpose.client.configuration", "com.belbeno.eso.integration"})
public class NXWorkflowSpecificSpringConfig extends WorkflowServiceConfiguration {

    @Bean
    public IntegrationService integrationService() {
        // The bean is declared as IntegrationService, but the installer looks it up by its
        // concrete class, which still matches.
        return new NexposeIntegrationService(getServiceName(), getIntegrationTypes(), getIntegrationCommunicator());
    }

    @Bean
    public WorkflowService workflowService() {
        return new NexposeWorkflowService(getWorkflowIntegrator());
    }
}
