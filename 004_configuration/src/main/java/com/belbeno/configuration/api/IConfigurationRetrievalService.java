package com.belbeno.configuration.api;

import com.belbeno.eso.exception.ServiceException;

import java.util.Collection;

/**
 *
 * Retrieves stored configurations for a configuration type
 *
 */
public interface IConfigurationRetrievalService
{
    /**
     * These name the includeSensitiveFields argument so calls don't pass a bare boolean, e.g.
     * getConfigurations(name, REMOVE_SENSITIVE_FIELDS). true means sensitive values such as
     * passwords are set in the result; false means they are left out. Interface fields are
     * implicitly public static final, so these compile-time constants are inlined into callers.
     * Changing a value needs those callers recompiled.
     */
    boolean INCLUDE_SENSITIVE_FIELDS = true;
    /**
     * Use this when the result doesn't need passwords or other sensitive values.
     */
    boolean REMOVE_SENSITIVE_FIELDS = false;

    /**
     * This method supports service operations by providing access to the stored
     * configuration information. It provides the ability to build or edit a
     * configuration described by the associated string name.
     *
     * @param serviceName the unique code that identifies the configured service
     *
     * @return a collection that represents the stored configurations
     * @throws ServiceException
     */
    Collection<ServiceConfiguration> getConfigurations( String serviceName, boolean includeSensitiveFields )
        throws ServiceException;

    /**
     * This method supports service operations by providing access to the stored
     * configuration information. It provides the ability to build or edit a
     * configuration described by the associated string name.
     *
     * @param serviceName the unique code that identifies the configured service
     * @param siloID the silo whose configurations are read
     *
     * @return a collection that represents the stored configurations
     * @throws ServiceException
     */
    Collection<ServiceConfiguration> getConfigurations( final String serviceName, final String siloID, final boolean includeSensitiveFields )
            throws ServiceException;

    /**
     * Gets a specific stored configuration associated with a configuration type.
     *
     * @param configID the unique identifier of the configuration
     * @param includeSensitiveFields controls whether sensitive values are set, i.e. passwords are provided
     *
     * @return the specified configuration
     * @throws ServiceException
     */
    ServiceConfiguration getConfiguration( final int configID, final boolean includeSensitiveFields )
        throws ServiceException;

    /**
     * Gets a specific stored configuration associated with a configuration type.
     *
     * @param configID the unique identifier of the configuration
     * @param siloID the silo whose configuration is read
     * @param includeSensitiveFields  controls whether sensitive values are set, i.e. passwords are provided
     *
     * @return the specified configuration
     * @throws ServiceException
     */
    ServiceConfiguration getConfiguration( final int configID,
                                                  final String siloID,
                                                  final boolean includeSensitiveFields )
        throws ServiceException;

    /**
     * Sets the valid state of the configuration.
     *
     * @param configID        the unique identifier of the configuration
     * @param siloID the silo of the configuration; null means the request's silo
     * @param validity        the new validity state
     * @param stateMessage    the message describing the state change
     * @throws ServiceException
     */
    void modifyConfigurationValidity( final int configID,
                                      final String siloID,
                                      final boolean validity,
                                      String stateMessage ) throws ServiceException;
}
