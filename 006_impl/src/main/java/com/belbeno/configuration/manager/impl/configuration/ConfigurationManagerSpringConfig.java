package com.belbeno.configuration.manager.impl.configuration;

import com.belbeno.configuration.manager.impl.persistence.spring.configuration.PersistenceConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring configuration for the ConfigurationManager.
 */
@Component
@ComponentScan(basePackages = {
        "com.belbeno.configuration.manager.impl.service, com.belbeno.configuration.manager.impl.registry" },
        useDefaultFilters = false,
        includeFilters = { @ComponentScan.Filter(type = FilterType.ANNOTATION, value = Service.class) })

// Import the spring configuration
@Import({ PersistenceConfiguration.class })

public class ConfigurationManagerSpringConfig {

}
