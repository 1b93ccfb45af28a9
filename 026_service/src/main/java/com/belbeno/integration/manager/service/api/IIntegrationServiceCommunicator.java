package com.belbeno.integration.manager.service.api;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.IServiceCommunicator;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.manager.service.IntegrationServiceRegistry;
import com.belbeno.integration.type.IntegrationTypeMetadata;

import java.util.Locale;

/**
 * This interface is extended from a generic service communicator. It is specifically designed for 
 * communicating with the underlying integration services. 
 */
public interface IIntegrationServiceCommunicator extends IServiceCommunicator
{

    /**
     * This method will get metadata information from the specified service for the specified 
     * integration type name. 
     * 
     * @param serviceName - The name of the service to get the information from.
     * @param integrationTypeName - The name of the integration type for which metadata is required.
     * @param integrationServiceRegistry - The list of integration services currently registered
     *          with the IM.
     * @param locale - The locale for which the metadata is required. 
     * @return The metadata for the specified integration type from the specified service. 
     */
    IntegrationTypeMetadata getIntegrationTypeMetadataFromService(String serviceName,
                                                                  String integrationTypeName,
                                                                  IntegrationServiceRegistry integrationServiceRegistry,
                                                                  Locale locale) 
                                                                  throws ServiceException;

    /**
     * This method will configure the specified integration option on the services which its 
     * steps require.  
     * 
     * @param integrationOption - The integration option to be configured. 
     * @param integrationServiceRegistry - The integration services currently registered. 
     * @throws ServiceException - In case a required service has not registered. 
     */
    boolean handleIntegrationOption(IntegrationOption integrationOption,
                                    IntegrationServiceRegistry integrationServiceRegistry) 
                                    throws ServiceException;

    /**
     * This method will cause the specified integration option to be stopped on the services which
     * are running it. 
     * 
     * @param integrationOption - The Integration option to be stopped. 
     * @param integrationServiceRegistry - The registered integration services which have the 
     *          specified integration option. 
     * @throws ServiceException - In case the integration option could not be stopped on the
     *          constituent services. 
     */
    boolean stopIntegrationOption(IntegrationOption integrationOption,
                                  IntegrationServiceRegistry integrationServiceRegistry) 
                                  throws ServiceException;

}
