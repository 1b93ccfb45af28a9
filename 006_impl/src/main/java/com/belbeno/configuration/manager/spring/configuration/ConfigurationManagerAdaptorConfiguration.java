/*
 * Publishes the two direct adaptors as Spring beans. The publisher's communicator field is
 * autowired with an IConfigurationManagerCommunicator bean, such as the one below. That
 * communicator in turn calls the manager's registries in the same context.
 */
package com.belbeno.configuration.manager.spring.configuration;

import com.belbeno.configuration.advertisement.api.IConfigurationManagerCommunicator;
import com.belbeno.configuration.advertisement.api.IServiceAdvertisementPublisher;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Lets integration services in the same application advertise their configuration type,
 * certificate and proxy integration service straight to the configuration manager.
 */
@Component
public class ConfigurationManagerAdaptorConfiguration {

    // Returned from @Bean methods so that Spring fills their @Autowired registries.
    @Bean
    public IConfigurationManagerCommunicator configurationManagerCommunicator() {
        return new DirectConfigurationManagerCommunicator();
    }

    @Bean
    public IServiceAdvertisementPublisher serviceAdvertisementPublisher() {
        return new DirectServiceAdvertisementPublisher();
    }
}
