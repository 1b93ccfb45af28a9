package com.belbeno.integration.persistence.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.stereotype.Service;

/**
 * Registers the services of the integration persistence package.
 */
@Configuration
@ComponentScan(
        basePackages = "com.belbeno.integration.persistence",
        useDefaultFilters = false,
        includeFilters = {
                @ComponentScan.Filter(type = FilterType.ANNOTATION, value = Service.class)
        }
)
public class IntegrationPersistenceConfiguration {

}
