/*
 * Resolves the services an integration option needs and drives them. Each step of the option names
 * a service, the registry turns those names into services, and each distinct service is then asked
 * to configure or remove the option. The class also reads integration type metadata from one named
 * service. It serves localized message properties per service from a per-locale cache shared by
 * every caller of this bean: messages are fetched from the service only the first time a service
 * and locale pair is asked for.
 */
package com.belbeno.integration.manager.service.communicator;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.manager.service.IntegrationServiceRegistry;
import com.belbeno.integration.manager.service.api.IIntegrationServiceCommunicator;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IServiceRegistry;
import com.belbeno.integration.type.IIntegrationType;
import com.belbeno.integration.type.IntegrationTypeMetadata;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/** 
 * This is the class which will be responsible for retrieving all the information from the 
 * integration services. 
 */
@Service
public class IntegrationServiceCommunicator implements IIntegrationServiceCommunicator
{
    
    /**
     * Uses the first integration type whose name equals integrationTypeName exactly. It throws if the
     * service is not registered or offers no such type, and the locale is not checked here.
     */
    @Override
    public IntegrationTypeMetadata getIntegrationTypeMetadataFromService(String serviceName, 
                                                                         String integrationTypeName,
                                                                         IntegrationServiceRegistry integrationServiceRegistry, 
                                                                         Locale locale)
                                                                         throws ServiceException
    {
        Objects.requireNonNull(serviceName, "The service name cannot be null");
        Objects.requireNonNull(integrationTypeName, "The integration type cannot be null");
        Objects.requireNonNull(integrationServiceRegistry, 
                               "The integration service registry cannot be null");
        
        IIntegrationService service = integrationServiceRegistry.getService(serviceName);
        if (service == null)
        {
            throw new ServiceException("Cannot handle the integration option because service {} "
                                     + "has not registered", serviceName);
        }
        
        Collection<IIntegrationType> integrationTypes = service.getIntegrationTypes();
        for (IIntegrationType integrationType : integrationTypes)
        {
            // Names are compared case-sensitively, in the order the service's collection gives its
            // types.
            if (integrationType.getIntegrationTypeInfo().getIntegrationTypeName().equals(
                    integrationTypeName))
            {
                // The locale is passed on unchecked, so a null locale reaches the type's own
                // metadata lookup.
                return integrationType.getIntegrationTypeMetadata(locale);
            }
        }
        
        // Reached when the service is registered but none of its types has that exact name,
        // including when it offers no types.
        throw new ServiceException("Cannot find integration type " + integrationTypeName 
                                   + " in service " + serviceName);
    }

    @Override
    public boolean handleIntegrationOption(IntegrationOption integrationOption,
                                           IntegrationServiceRegistry integrationServiceRegistry)
                                           throws ServiceException
    {
        Objects.requireNonNull(integrationOption, 
                               "The integration option to be started cannot be null");
        Objects.requireNonNull(integrationServiceRegistry,
                               "The integration service registry to be monitored cannot be null");
        
        // This is a set, so steps that share a service configure it only once. For example, steps
        // on services A, B and A give two configure calls.
        Set<IIntegrationService> requiredServices = new HashSet<>();
        // Every step is resolved before any service is touched, so a missing service throws here
        // with nothing configured yet.
        for (Step integrationStep : integrationOption.getSteps())
        {
            IIntegrationService service = integrationServiceRegistry.getService(
                                                                 integrationStep.getServiceName());
            if (service == null)
            {
                throw new ServiceException("Cannot handle the integration option because "
                                         + "service {} has not registered", 
                                           integrationStep.getServiceName());
            }
            requiredServices.add(service);
        }
        
        // Configure the services
        for (IIntegrationService service : requiredServices)
        {
            try
            {
                service.configureIntegrationOption(integrationOption);
            }
            catch (ServiceException e)
            {
                LOGGER.error("Cannot configure integration option {}", integrationOption.getName(), e);
                // The first failure ends the loop. Services already configured stay configured,
                // and the rest are never asked.
                return false;
            }
        }
        
        // Also reached for an option with no steps, since both loops are then empty.
        return true;
    }
    
    @Override
    public boolean stopIntegrationOption(IntegrationOption integrationOption,
                                         IntegrationServiceRegistry integrationServiceRegistry)
                                         throws ServiceException
    {
        Objects.requireNonNull(integrationOption, 
                               "The integration option to be deleted cannot be null");
        Objects.requireNonNull(integrationServiceRegistry,
                               "The integration service registry to be monitored cannot be null");

        // Find the services which run the integration option
        Set<IIntegrationService> requiredServices = new HashSet<>();
        for (Step integrationOptionStep : integrationOption.getSteps())
        {
            requiredServices.add(integrationServiceRegistry.getService(
                                                            integrationOptionStep.getServiceName()));
        }
        
        // A failure does not stop the loop. Every service is still asked to remove the option, and
        // a failure on any one of them makes the result false.
        boolean serviceStoppedStatus = true;
        for (IIntegrationService service : requiredServices)
        {
            try
            {
                service.removeIntegrationOption(integrationOption);
            }
            catch (RuntimeException e)
            {
                LOGGER.error("Cannot remove integration option {}", integrationOption.getName(), e);
                serviceStoppedStatus = false;
            }
        }
        
        return serviceStoppedStatus;
    }
    
    /**
     * Needed because a raw registry is passed to retrieveRemoteServiceMessages, which expects
     * IServiceRegistry<IIntegrationService>.
     */
    @SuppressWarnings("unchecked")
    public String getMessage(String serviceName, IServiceRegistry integrationServiceRegistry, 
                             String property, Locale locale)
    {
        // The cache is always tried first. With a null registry, only cached messages can be
        // found.
        ServiceMessagesPerLocale existingServiceMessages = 
                findCachedServiceMessages(locale, serviceName);
        
        if (existingServiceMessages == null && integrationServiceRegistry != null)
        {
            existingServiceMessages = retrieveRemoteServiceMessages(integrationServiceRegistry,
                                                                    locale, serviceName);
        }
        
        // Null when nothing is cached and either no registry was given or the service is not
        // registered in it.
        if (existingServiceMessages == null)
        {
            LOGGER.warn("Cannot retrieve messages for service {}", serviceName);
            return null;
        }
        
        // A key the service did not supply also gives null, the same result as a missing service.
        return existingServiceMessages.getProperty(property);
    }
    
    private ServiceMessagesPerLocale findCachedServiceMessages(Locale locale, 
                                                               String serviceName)
    {
        // Entries are keyed by the exact Locale, with no fallback. For example, a cache filled for
        // en_US does not serve a lookup for en.
        Set<ServiceMessagesPerLocale> existingMessages = m_serviceMessages.get(locale);
        if (existingMessages != null)
        {
            for (ServiceMessagesPerLocale serviceMessages : existingMessages)
            {
                if (serviceMessages.getServiceName().equals(serviceName))
                {
                    return serviceMessages;
                }
            }
        }
        return null;
    }
    
    private ServiceMessagesPerLocale retrieveRemoteServiceMessages(IServiceRegistry<IIntegrationService> integrationServiceRegistry, 
                                                                   Locale locale, String serviceName)
    {
        IIntegrationService service = integrationServiceRegistry.getService(serviceName);
        if (service == null)
        {
            LOGGER.error("Service {} has not advertised itself, so its messages cannot be retrieved",
                         serviceName);
            return null;
        }
        
        // The returned map is kept as it is. This class never refreshes or removes a cached entry,
        // so later changes in the service's messages are not seen here.
        Map<String, String> messages = service.getMessagesForLocale(locale);
        ServiceMessagesPerLocale messagesPerLocale = new ServiceMessagesPerLocale(serviceName, 
                                                                                  messages);
        // The first lookup for a locale creates its set and later ones add to the existing set.
        Set<ServiceMessagesPerLocale> existingMessages = 
                m_serviceMessages.computeIfAbsent(locale, key -> ConcurrentHashMap.newKeySet());
        // ServiceMessagesPerLocale does not override equals, so the set tells entries apart by
        // identity. Two concurrent misses for the same pair can both add an entry, and lookups
        // then return whichever one the scan meets first.
        existingMessages.add(messagesPerLocale);
        
        return messagesPerLocale;
    }

    /**
     * Pairs a service name with its message properties for one locale. The locale itself is the
     * key of the enclosing cache map.
     */
    private static class ServiceMessagesPerLocale
    {
        
        public ServiceMessagesPerLocale(String serviceName, Map<String, String> messages)
        {
            m_serviceName = serviceName;
            m_properties = messages;
        }
        
        public String getServiceName()
        {
            return m_serviceName;
        }

        public String getProperty(String propertyKey)
        {
            return m_properties.get(propertyKey);
        }

        private final String m_serviceName;
        private final Map<String, String> m_properties;
    }
    
    /**
     * Shared by all threads using this bean. The concurrent map and concurrent key sets let
     * lookups and inserts run without outside locking.
     */
    private final Map<Locale, Set<ServiceMessagesPerLocale>> m_serviceMessages = 
            new ConcurrentHashMap<>();
    
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationServiceCommunicator.class);
}
