/*
 * Keeps an in-memory list of integration services that register at runtime, and answers two
 * lookups over it. One finds a service by name, ignoring case. The other finds services by the
 * entity type that their integration types produce. Registration only appends to the list, and
 * both lookups scan it in registration order.
 */
package com.belbeno.integration.communication.impl;

import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.communication.api.IIntegrationCommunicationService;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IntegrationServiceInfo;
import com.belbeno.integration.type.IIntegrationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IntegrationCommunicationService implements IIntegrationCommunicationService
{
  /** Keep track of the registered integration services */
  private final Collection<IIntegrationService> m_integrationServices = new ArrayList<IIntegrationService>();
  private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationCommunicationService.class);

  /**
   * @return the info of the integration service whose name matches the one provided (ignoring case), null if none exists
   */
  public IntegrationServiceInfo getIntegrationServiceInfo(String serviceName){
    // The first match in registration order wins, so when two services share a name ignoring case,
    // the one registered earlier is returned.
    for(IIntegrationService integrationService: m_integrationServices){
      if(integrationService.getIntegrationServiceInfo().getServiceName().equalsIgnoreCase(serviceName)){
        return integrationService.getIntegrationServiceInfo();
      }
    }
    return null;
  }

  @Override
  public Collection<IIntegrationService> getIntegrationServices(String domainModel)
  {
    Collection<IIntegrationService> integrationServicesContainsDomainModel = new ArrayList<IIntegrationService>();
    for (IIntegrationService integrationService: m_integrationServices){
      Collection<IIntegrationType> integrationTypes = integrationService.getIntegrationTypes();
      for(IIntegrationType integrationType: integrationTypes){
        // A service is added once for each matching type, so a service with two types producing
        // the same entity type appears twice. When nothing matches, the result is an empty list
        // rather than null.
        if(integrationType.getIntegrationTypeInfo().getProduces().getEntityType().equalsIgnoreCase(domainModel)){
          integrationServicesContainsDomainModel.add(integrationService);
        }
      }
    }
    return integrationServicesContainsDomainModel;
  }

  @Override
  public void registerIntegrationService(IIntegrationService integrationService){
     Objects.requireNonNull(integrationService,"integration service cannot be null");
     // Nothing checks for duplicates, so registering the same service twice makes it show up twice
     // in both lookups.
     m_integrationServices.add(integrationService);
     LOGGER.info("Received service registration for {} in the integration communication layer.",
             integrationService.getIntegrationServiceInfo().getServiceName());
  }

  @Override
  public void publishEvent(Event event){
    // Events are only logged here and are not passed on to any registered service.
    LOGGER.info("Integration common layer received event: {}",event.toString());
  }
}
