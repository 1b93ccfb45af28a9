package com.belbeno.integration.communication.api;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationTypeStatus;

import java.util.Locale;

/**
 * A localizer that makes service calls to the message service to get a message for the locale which triggered
 * the request
 */
public interface IStatusLocalizer
{
    /**
     * Takes the messageKey in the given integrationTypeStatus and makes a blocking request to the message service to get the
     * message which corresponds to that key and the given client locale
     * @param integrationTypeStatus An IntegrationTypeStatus that has a message key, which is used to get a message from the message service
     * @param clientLocale The client locale for which the message should be localized
     * @return Returns the localized version of the message key specified in integrationTypeStatus
     * @throws ServiceException Thrown when an error occurs localizing the status message
     */
    String localizeStatusMessage(IntegrationTypeStatus integrationTypeStatus, Locale clientLocale) throws ServiceException;

    /**
     * Makes a blocking request to the message service to get the message which corresponds to the given messageKey 
     * and the given client locale.
     * @param serviceName The name of the service whose messages are asked when the key is not found locally
     * @param messageKey An message key, which is used to get a message from the message service
     * @param arguments The arguments of the message
     * @param defaultMessage A value to return if the messageKey is not found
     * @param locale The client locale for which the message should be localized
     * @return Returns the localized version of the message key specified in messageKey
     */
    String localizeStatusMessage(String serviceName, String messageKey, Object[] arguments, String defaultMessage, Locale locale);
}
