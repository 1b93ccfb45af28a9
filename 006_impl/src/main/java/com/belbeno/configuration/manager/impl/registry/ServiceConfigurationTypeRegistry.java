/*
 * Maps each service name to the configuration type it advertised, meaning the fields a
 * configuration must have and which of them are sensitive. The lookups return the stored instance
 * after setting its display names, either for a caller's locale or for the JVM default locale. The
 * set of registered names also decides which services the configuration manager lists.
 */
package com.belbeno.configuration.manager.impl.registry;

import com.belbeno.configuration.api.IServiceConfigurationTypeRegistry;
import com.belbeno.integration.service.api.ConfigurationType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ServiceConfigurationTypeRegistry implements IServiceConfigurationTypeRegistry {

   /**
    * Has no null checks; a later registration for the same name replaces the earlier type.
    */
   public void registerConfigurationType(final String serviceName, final ConfigurationType configurationType) {
       LOGGER.info("Received configurationType registration for service: {}", serviceName);

       m_serviceNameToConfigType.put(serviceName, configurationType);
   }

   /**
    * On a miss it logs an error and returns null. On a hit it returns the stored instance itself,
    * with its display names set for the given locale.
    */
   @Override
   public ConfigurationType getConfigurationType(String serviceName, Locale locale) {
       ConfigurationType configurationType = m_serviceNameToConfigType.get(serviceName);

       if (configurationType == null) {
           LOGGER.error("Could not find a configuration type for service {}", serviceName);

           return null;
       }

       configurationType.setDisplayNames(locale);

       return configurationType;
   }

   /**
    * Same lookup as above, using the JVM default locale; the configuration manager uses this for
    * validation and encryption.
    */
   @Override
   public ConfigurationType getDefaultConfigurationType(String serviceName) {
       ConfigurationType configurationType = m_serviceNameToConfigType.get(serviceName);

       if (configurationType == null) {
           LOGGER.error("Could not find a configuration type for service {}", serviceName);

           return null;
       }

       configurationType.setDisplayNames(Locale.getDefault());

       return configurationType;
   }

   /**
    * Returns the map's live key set view, so names registered later show up in it.
    */
   @Override
   public Collection<String> getAllServiceNames() {
       return m_serviceNameToConfigType.keySet();
   }

   /**
    * One configuration type per service name.
    */
   private Map<String, ConfigurationType> m_serviceNameToConfigType = new HashMap<>();

   private static final Logger LOGGER = LoggerFactory.getLogger(ServiceConfigurationTypeRegistry.class);
}
