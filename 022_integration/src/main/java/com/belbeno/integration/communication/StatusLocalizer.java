/*
 * Turns an integration status into a user-facing message for a locale. The status code chooses the
 * default-message key and any extra value placed ahead of the status's arguments. Each argument
 * and then the message itself are looked up first in the local MessageSource and then through the
 * service communicator for the status's service. When neither lookup finds the message, the
 * default is used.
 */
package com.belbeno.integration.communication;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.IServiceCommunicator;
import com.belbeno.integration.communication.api.IStatusLocalizer;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.service.api.IServiceRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

public class StatusLocalizer implements IStatusLocalizer {
	
  private final MessageSource m_messageSource;
  private final IServiceCommunicator m_serviceCommunicator;
  private final IServiceRegistry m_serviceRegistry;

  private static final String DEFAULT_MESSAGE_KEY_ERROR = "default.error.message";
  private static final String DEFAULT_MESSAGE_KEY_SUCCESSFUL = "default.success.message";
  private static final String DEFAULT_MESSAGE_KEY_SERVICE_UNAVAILABLE = "default.no.service";
  private static final String DEFAULT_MESSAGE_KEY_WARNING = "default.warning.message";

  public StatusLocalizer(MessageSource messageSource,
      IServiceCommunicator serviceCommunicator,
      IServiceRegistry registry) {
    m_messageSource = Objects.requireNonNull(messageSource, "The message source cannot be null");
    m_serviceCommunicator = Objects.requireNonNull(serviceCommunicator,
        "The service communicator cannot be null");
    m_serviceRegistry = Objects.requireNonNull(registry, "The service registry cannot be null");
  }

  public String localizeStatusMessage(IntegrationTypeStatus status, Locale locale)
      throws ServiceException {
    Objects.requireNonNull(status, "The status cannot be null");
    Objects.requireNonNull(locale, "The locale cannot be null");
    String resultMessage;
    String messageKey = status.getMessageKey();
    String serviceName = status.getServiceName();
    String integrationTypeName = status.getIntegrationTypeName();
    Object[] arguments = status.getMessageArguments();
    Status.StatusCode statusCode = status.getCode();
    switch(statusCode) {
      case INTERNAL_ERROR:
        // fall through
      case BAD_REQUEST:
        // fall through
      case UNAUTHORIZED:
        // fall through
      case RESOURCE_MISSING:
        // fall through
      case RESOURCE_UNAVAILABLE:
        // If the error default key is undefined, the status's own message key becomes the fallback
        // text.
        String defaultMessage = m_messageSource.getMessage(DEFAULT_MESSAGE_KEY_ERROR, null,
            messageKey, locale);
        resultMessage = localizeMessage(serviceName, messageKey,
            localizeArguments(serviceName, arguments, locale), defaultMessage, locale);
        break;
      case OK:
        // fall through
      case PROCESSING:
        resultMessage = null;
        // An empty key on OK or PROCESSING means there is nothing to report, and null is returned.
        if (!messageKey.equals("")) {
          defaultMessage = m_messageSource.getMessage(DEFAULT_MESSAGE_KEY_SUCCESSFUL, null,
              messageKey, locale);
          // The integration type name goes first, so it is {0} and the status's own arguments
          // start at {1}.
          Object[] successArguments = getObjectArguments(
              localizeArguments(serviceName, arguments, locale), integrationTypeName);
          resultMessage = localizeMessage(serviceName, messageKey,
              successArguments, defaultMessage, locale);
        }
        break;
      case SERVICE_UNAVAILABLE:
        defaultMessage = m_messageSource.getMessage(DEFAULT_MESSAGE_KEY_SERVICE_UNAVAILABLE, null,
            messageKey, locale);
        // Here the service name is {0}, placed ahead of the status's arguments.
        Object[] serviceUnavailableArguments = getObjectArguments(
            localizeArguments(serviceName, arguments, locale), serviceName);
        resultMessage = localizeMessage(serviceName, messageKey,
            serviceUnavailableArguments, defaultMessage, locale);
        break;
      case RESOURCE_OUT_OF_DATE_WARNING:
        defaultMessage = m_messageSource.getMessage(DEFAULT_MESSAGE_KEY_WARNING, null,
            messageKey, locale);
        resultMessage = localizeMessage(serviceName, messageKey,
            localizeArguments(serviceName, arguments, locale), defaultMessage, locale);
        break;
      default:
        LOGGER.error("Status code {} is not supported", statusCode);
        // Any code not handled above is rejected with a ServiceException instead of being given a
        // message.
        throw new ServiceException("Status code " + statusCode + " is not supported");
    }
    return resultMessage;
  }

  /**
   * Skips the status-code handling and argument localization, so the arguments are used exactly as
   * passed.
   */
  public String localizeStatusMessage(String serviceName, String messageKey, Object[] arguments,
      String defaultMessage, Locale locale) {
    return localizeMessage(serviceName, messageKey, arguments, defaultMessage, locale);
  }

  private String localizeMessage(String serviceName, String messageKey, Object[] arguments,
      String defaultMessage, Locale locale) {
    // The empty-string default marks a missing local entry, and only in that case is the service
    // asked.
    String resultMessage = m_messageSource.getMessage(messageKey, arguments, "", locale);
    if (resultMessage.equals("")) {
      resultMessage = m_serviceCommunicator.getMessage(serviceName, m_serviceRegistry, messageKey,
          locale);
      // MessageSource has already applied the arguments to a local message; text from the service
      // is formatted here, and it is returned raw when there are no arguments.
      if (resultMessage != null &&  arguments != null) {
        MessageFormat format = new MessageFormat(resultMessage, locale);
        resultMessage = format.format(arguments);
      }
    }
    // Reached when neither source has the message, for example when the local lookup gives "" and
    // the service returns null.
    if (resultMessage == null) {
      resultMessage = defaultMessage;
    }
    return resultMessage;
  }

  private Object[] localizeArguments(String serviceName, Object[] arguments, Locale locale) {
    if (arguments == null) {
      return null;
    }
    List<Object> list = new ArrayList<>(arguments.length);
    for (Object argument : arguments) {
      // Each argument's string form is tried as a message key with the service, and arguments
      // without a match pass through unchanged; ["Export", 3] stays as is unless the service has
      // messages for "Export" or "3".
      String localizedMessage = m_serviceCommunicator.getMessage(serviceName, m_serviceRegistry,
          argument.toString(), locale);
      list.add(localizedMessage == null ? argument : localizedMessage);
    }
    return list.toArray();
  }

  private Object[] getObjectArguments(Object[] arguments, String... values) {
    List<Object> argumentList = new ArrayList<Object>();
    // The values go before the arguments: values ("Export") and arguments [a, b] give [Export, a,
    // b].
    argumentList.addAll(Arrays.asList(values));
    if (arguments != null) {
      argumentList.addAll(Arrays.asList(arguments));
    }
    return argumentList.toArray();
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(
      "com.belbeno.integration.communication.StatusLocalizer");
}
