package com.belbeno.configuration.api;

import com.belbeno.integration.service.api.ConfigurationType;

import java.util.Collection;
import java.util.Locale;

/**
 * This interface registers configuration types describing a virtual integration service. The registry exposes a means
 * of retrieving the configuration types within the system. The API provides the complete configuration type or only
 * a single instance per service. It also returns the service names for all of the registered services.
 *
 */
public interface IServiceConfigurationTypeRegistry
{
    /**
     * This method registers the configuration and enables use of the virtual integration service.
     *
     * @param serviceName the name of the virtual integration service
     * @param configType the configuration type describing the virtual integration service
     */
    void registerConfigurationType( String serviceName, ConfigurationType configType );

    /**
     * Gets the configuration type associated with the virtual integration service.
     *
     * @param serviceName the service name used to describe the configuration
     * @param requestedLocale the locale to which the configuration type is translated if localization is enabled
     *
     * @return the ConfigurationType for the requested locale
     */
    ConfigurationType getConfigurationType( String serviceName, Locale requestedLocale );

    /**
     * @param serviceName the name of the virtual integration service
     *
     * @return the default configuration type using the default locale
     */
    ConfigurationType getDefaultConfigurationType( String serviceName );

    /**
     * Returns a collection containing the names of the supported virtual integration services.
     *
     * @return a collection containing the names of the supported virtual integration services.
     */
    Collection<String> getAllServiceNames();
}
