/*
 * Base class for the Nexpose integration types. It holds the injected client factory, silo mapping
 * service and message source, and getNexposeClient turns an integration option ID into a console
 * client for that option's silo. The setters reject null, and both injected services must be set
 * before getNexposeClient is called.
 */
package com.belbeno.eso.service.nexpose.integration.type;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.INexposeClientFactory;
import com.belbeno.eso.service.nexpose.NexposeClientConnectionDetailsParser;
import com.belbeno.integration.integration.type.IntegrationType;
import com.belbeno.integration.persistence.IntegrationSiloMappingService;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

/**
 * A shared base class for the integration types of the Nexpose service: each talks to the console in the silo of its
 * integration option.
 */
public abstract class NexposeIntegrationType extends IntegrationType {

    @Autowired
    public void setNexposeClientFactory(INexposeClientFactory nexposeClientFactory) {
        m_nexposeClientFactory = Objects.requireNonNull(nexposeClientFactory, "The Nexpose client factory cannot be null");
    }

    @Autowired
    public void setIntegrationSiloMappingService(IntegrationSiloMappingService siloMappingService) {
        m_siloMappingService = Objects.requireNonNull(siloMappingService, "The silo mapping service cannot be null");
    }

    /**
     * The labels of the metadata come from the same bundle as those of the workflow actions.
     */
    @Autowired
    @Qualifier("ServiceMessageSource")
    public void setMessageSource(MessageSource messageSource) {
        // m_messageSource is inherited from the base class, so this sets the source that
        // subclasses read their labels from.
        m_messageSource = Objects.requireNonNull(messageSource, "Message source cannot be null");
    }

    /**
     * Only the silo the integration option is mapped to is set in the connection details.
     */
    protected INexposeClient getNexposeClient(UUID integrationOptionID) {
        Objects.requireNonNull(integrationOptionID, "The integration option ID cannot be null");
        // The silo is looked up by integration option on every call, wrapped as the only service
        // property, and parsed into the connection details handed to the factory.
        ServiceProperties serviceProperties = ServiceProperties.builder()
                .addProperty(ServiceProperty.SILO_ID.toString(), m_siloMappingService.lookupSiloId(integrationOptionID)).build();
        return m_nexposeClientFactory.getNexposeClient(NexposeClientConnectionDetailsParser.parseFrom(serviceProperties));
    }

    private INexposeClientFactory m_nexposeClientFactory;
    private IntegrationSiloMappingService m_siloMappingService;
}
