package com.belbeno.configuration.api;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.ServicePreview;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Manages stored service configurations on top of the read operations in
 * IConfigurationRetrievalService. The String constants are dotted keys, not display text. Changing
 * a value changes the key that every user of the constant sees.
 */
public interface IConfigurationManager extends IConfigurationRetrievalService
{
    /**
     * Keys starting with connection describe the outcome of a connection attempt. Keys starting
     * with configuration describe errors in validating, storing or naming a configuration.
     */
    String CONNECTION_SUCCESSFUL = "connection.successful";
    String CONFIGURATION_INVALID_FIELDS = "configuration.invalid.fields.error";
    String CONNECTION_FAILED = "connection.failed";
    String CONFIGURATION_COULD_NOT_BE_PERSISTED = "configuration.persistence.error";
    String INTERNAL_ERROR = "configuration.internal.error";
    /**
     * This key and DUPLICATE_CONFIGURATION are separate. One covers a repeated configuration name,
     * the other a repeated configuration.
     */
    String DUPLICATE_CONFIGURATION_NAME = "configuration.duplicate.name.error";
    String DUPLICATE_CONFIGURATION = "configuration.duplicate.error";

    /**
     * Gets all stored configuration associated with all configuration types.
     *
     * @param  includeSensitiveFields controls whether sensitive values are set, i.e. passwords are provided
     *
     * @return all available configurations
     *
     * @throws ServiceException
     */
    Collection<ServiceConfiguration> getAllConfigurations( boolean includeSensitiveFields ) throws ServiceException;

    /**
     * Gets the definition of the configuration type for the named service.
     *
     * @param serviceName the unique code that identifies the configured service
     * @param locale the localization scheme for the configuration type to be used
     *
     * @return the ConfigurationType object
     */
    ConfigurationType getConfigurationType( String serviceName, Locale locale );

    /**
     * Stores the configuration supplied by the user.
     *
     * @param serviceConfiguration the object that represents a configuration
     *
     * @return the service state message, which can be used to display information
     * @throws ServiceException
     */
    String saveOrUpdateConfiguration(ServiceConfiguration serviceConfiguration) throws ServiceException;

    /**
     * Validates the specified configuration. This is differentiated from the above method because it
     * does not store the configuration if the validation succeeds.
     *
     * @param serviceConfiguration the object that represents a configuration
     *
     * @return the service state message, which can be used to display information
     * @throws ServiceException
     */
    String testConfiguration( ServiceConfiguration serviceConfiguration ) throws ServiceException;

    /**
     * Removes the configuration with the supplied ID.
     *
     * @param configID the unique identifier of the configuration
     *
     * @throws ServiceException
     */
    void deleteConfiguration( int configID ) throws ServiceException;

    /**
     * Retrieves the preview assests for a specified service
     */
    ServicePreview retrievePreviewAssets( final ServiceConfiguration config, final Locale  locale )
        throws ServiceException;

    /**
     * return all of the servicename and display name for all configurations
     */
    Map<String,String> getServicesAndDisplayNames();

}
