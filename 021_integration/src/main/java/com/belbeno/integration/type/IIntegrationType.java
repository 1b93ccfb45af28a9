package com.belbeno.integration.type;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;

import java.util.Locale;

/**
 * The interface for a particular type of integration.
 *
 */
public interface IIntegrationType {

    /**
     * If any question were to be asked when creating/editing an {@code IntegrationOption}, those questions would be
     * configured on the provided {@code step}.
     *
     * @param integrationOption the integration option that should be used when configuring the step
     * @param step the step that should be configured (this is done in place and no copy is made)
     * @throws ServiceException if an error occurs during configuration
     */
    void configureIntegrationOptionStep(IntegrationOption integrationOption, Step step) throws ServiceException;

    /**
     * Removes the Step from IntegrationOption
     *
     * @param step the step to remove
     */
    void removeIntegrationOptionStep(Step step);

    /**
     * Gets the information about the integration type.
     *
     * @return the information of this integration type
     */
    IntegrationTypeInfo getIntegrationTypeInfo();

    /**
     * Gets the metadata for this particular integration type.
     *
     * @return the metadata for this integration type
     * @param locale the locale of the client requesting the metadata
     * @throws ServiceException if the metadata cannot be provided
     */
    IntegrationTypeMetadata getIntegrationTypeMetadata(Locale locale) throws ServiceException;

    /**
     * Initializes any resources, etc for this integration type.
     *
     * @throws ServiceException if an error occurs during the creation of the resources
     */
    void create() throws ServiceException;

    /**
     * Releases any resources used by the integration type and possibly
     * prepares itself to be reinitialized via a {@link IIntegrationType#create()}.
     *
     * @throws ServiceException if an error occurs while releasing the resources
     */
    void destroy() throws ServiceException;

    /**
     * Issues an event to this integration type.
     *
     * @param event the event that needs to be processed
     * @throws ServiceException if a problem occurs during processing
     */
    void processEvent(Event event) throws ServiceException;
}
