/*
 * Registers one Spring bean, an INexposeClientFactory backed by DirectNexposeClientFactory. It
 * also turns on Spring-configured support, so @Configurable objects created with new still have
 * their setters autowired.
 */
package com.belbeno.eso.nexpose.client.configuration;

import com.belbeno.eso.nexpose.client.api.INexposeClientFactory;
import com.belbeno.eso.nexpose.client.impl.DirectNexposeClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;

@Configuration
@EnableSpringConfigured
public class NexposeClientConfiguration {
    
    /**
     * Logs each time Spring calls this method; under the default singleton scope that is once.
     */
    @Bean
    public INexposeClientFactory nexposeClientFactory() {
        LOGGER.info("Returning nexpose client factory");
        return new DirectNexposeClientFactory();
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(NexposeClientConfiguration.class);

}
