/*
 * Registers Nexpose with the shared IntegrationService base and points its message source at the
 * Nexpose translation bundle. The service name is passed for both of the base constructor's first
 * two arguments, along with a true flag. Connection tests succeed without contacting anything.
 */
package com.belbeno.integration.nexpose;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.service.IntegrationService;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;

/**
 * IIntegrationService implementation for Nexpose.
 */
public class NexposeIntegrationService extends IntegrationService {

    /**
     * Constructor
     * @param serviceName service name
     * @param integrationTypes collection of integration types
     * @param integrationCommunicator ESO communicator
     */
    public NexposeIntegrationService(String serviceName, Collection<IIntegrationType> integrationTypes, IIntegrationCommunicator integrationCommunicator) {
        super(serviceName, serviceName, integrationTypes, true, integrationCommunicator);
        // The inherited message source can only be configured after the base constructor has run.
        // The basename is a classpath location.
        m_messageSource.setBasename("classpath:com/belbeno/integration/nexpose/i18n/nexposeMessages");
    }

    @Override
    public boolean testConnection(ObjectData configuration) {
        // Returns true for any configuration, including null, because the argument is never read.
        return true;
    }
}
