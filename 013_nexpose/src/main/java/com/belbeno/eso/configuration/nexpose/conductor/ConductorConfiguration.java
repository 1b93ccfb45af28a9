package com.belbeno.eso.configuration.nexpose.conductor;

import com.belbeno.eso.advertisement.IConductorServiceCommunicator;
import com.belbeno.eso.service.conductor.service.configuration.ConductorServiceConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * Importing both configurations lets a single scan of this class bring in the conductor
 * controllers and services together.
 */
@Component("conductor-configuration")
@Import({ConductorMVCConfiguration.class, ConductorServiceConfiguration.class})
public class ConductorConfiguration {

    // Spring fills the communicator's autowired service only because this bean method returns it.
    // An instance built with new elsewhere keeps that field null.
    @Bean
    public IConductorServiceCommunicator conductorServiceCommunicator() {
        return new DirectConductorCommunicator();
    }

}
