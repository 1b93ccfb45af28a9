package com.belbeno.eso.configuration.nexpose.conductor;

import com.belbeno.eso.advertisement.HTTPConductorCommunicator;
import com.belbeno.eso.advertisement.IConductorServiceCommunicator;
import com.belbeno.eso.service.conductor.service.configuration.ConductorServiceConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Importing both configurations lets a single scan of this class bring in the conductor
 * controllers and services together.
 */
@Component("conductor-configuration")
@Import({ConductorMVCConfiguration.class, ConductorServiceConfiguration.class})
public class ConductorConfiguration {

    /**
     * The profile of a workflow service's program: its services advertise over HTTP to the conductor of another
     * program (-Dspring.profiles.active=http-workflow-service).
     */
    public static final String HTTP_WORKFLOW_SERVICE_PROFILE = "http-workflow-service";

    // Spring fills the communicator's autowired service only because this bean method returns it.
    // An instance built with new elsewhere keeps that field null.
    @Bean
    @Profile("!" + HTTP_WORKFLOW_SERVICE_PROFILE)
    public IConductorServiceCommunicator conductorServiceCommunicator() {
        return new DirectConductorCommunicator();
    }

    /**
     * In a workflow service's program the communicator is the HTTP one, built by Spring from its settings.
     */
    @Configuration
    @Profile(HTTP_WORKFLOW_SERVICE_PROFILE)
    @Import(HTTPConductorCommunicator.class)
    static class HTTPConductorCommunicatorConfiguration {
    }

}
