package com.belbeno.integration.communication.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Initializes the integration communication configuration via component scanning
 */
@Configuration
@ComponentScan("com.belbeno.integration.communication.impl")
public class IntegrationCommunicationConfiguration
{
}
