/*
 * Exposes configuration management as JSON HTTP endpoints under a fixed base path, handing each
 * read, save, test, delete and preview call to an injected IConfigurationManager. Result strings
 * that come back as message keys go through getStatusCode to pick an HTTP status and through
 * getErrorMessage to become localized text. getErrorMessage lazily builds a local message source
 * and, when a key is missing there, falls back to a StatusLocalizer built from the injected
 * registry and communicator. Some endpoints serialize their bodies themselves with one shared
 * ObjectMapper and turn serialization failures into ServiceException.
 */
package com.belbeno.configuration.manager.controller.external;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.configuration.api.IConfigurationManager;
import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.StatusLocalizer;
import com.belbeno.integration.manager.service.communicator.IntegrationServiceCommunicator;
import com.belbeno.integration.service.TranslationPackMessageSource;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IServiceRegistry;
import com.belbeno.integration.service.api.ServicePreview;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import static java.util.Collections.singletonMap;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;

/**
 * This class is responsible for responding to configuration HTTP requests.
 */
@RestController
@RequestMapping(value="/configuration-manager/api/service")
public class ConfigurationManagerController
{
    /**
     * Setter injection for the manager that every endpoint in this controller delegates to.
     */
    @Autowired
    public void setConfigurationManager(IConfigurationManager configurationManager){
        m_configurationManager = configurationManager;
    }

    /**
     * This method obtains the configuration type for the named services.
     *
     * @param serviceName the name of the service for which the configuration type is requested
     * @param locale the request locale
     * @throws ServiceException if the configuration type cannot be retrieved
     */
    @RequestMapping(value = "/configurationType/{serviceName}", method = RequestMethod.GET, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<ConfigurationType> getConfigurationType(@PathVariable String serviceName, Locale locale) throws ServiceException {
        // The request locale resolved by Spring is passed straight through, so the manager can
        // localize the returned type.
        return new ResponseEntity<>(m_configurationManager.getConfigurationType(serviceName, locale), OK);
    }

    /**
     * This method obtains names and display names of all the registered services.
     */
    @RequestMapping(value = "/", method = RequestMethod.GET, produces = APPLICATION_JSON)
    public ResponseEntity<Map<String, String>> getServices()
    {
        // The manager's name-to-display-name map is returned unchanged with status 200.
        return new ResponseEntity<>(m_configurationManager.getServicesAndDisplayNames(), OK);
    }

    /**
     * This method obtains all configurations by the named service.
     *
     * @param serviceName the name of the service for which the configurations are retrieved
     */
    @RequestMapping(value = "/configuration/{serviceName}", method = RequestMethod.GET, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<Collection<ServiceConfiguration>> getConfigurations(@PathVariable String serviceName) throws ServiceException
    {
        LOGGER.debug("Retrieving configurations for service: {}", serviceName);
        Collection<ServiceConfiguration> configurations = m_configurationManager.getConfigurations(serviceName, false);
        return new ResponseEntity<>(configurations, OK);
    }

    /**
     * This method obtains the configuration with the given id.
     *
     * @param configID unique id for the service configuration
     * @param locale the locale of the request
     */
    @RequestMapping(value = "/configuration/id/{configID}", method = RequestMethod.GET, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<String> getConfiguration(@PathVariable int configID, Locale locale) throws ServiceException
    {
        // Unlike the other getters, a missing configuration is handled here: a null result becomes
        // a 404 with a localized message body instead of an empty 200.
        ServiceConfiguration serviceConfiguration = m_configurationManager.getConfiguration(configID, false);

        // For an invalid configuration, the stored state message is treated as a message key. It
        // is replaced by its localized text in a rebuilt copy whose other fields are copied
        // unchanged from the original.
        if ( serviceConfiguration != null && ! serviceConfiguration.isValid() )
        {
            serviceConfiguration = new ServiceConfiguration(serviceConfiguration.getServiceName(), serviceConfiguration.getConfigID(),
                    serviceConfiguration.getConfigName(), serviceConfiguration.getConfigurationAttributes(), serviceConfiguration.isEnabled(),
                    serviceConfiguration.isValid(), getErrorMessage(serviceConfiguration.getStateMessage(), null, locale, serviceConfiguration.getServiceName()));
        }

        // The status is decided before the body is built; both branches below produce a JSON
        // string, so the declared response type stays String for found and not-found cases.
        HttpStatus status = Objects.isNull(serviceConfiguration) ? NOT_FOUND : OK;

        String responseBody;

        if( serviceConfiguration != null )
        {
            try
            {
                responseBody = m_objectMapper.writeValueAsString(serviceConfiguration);
            }
            catch(JsonProcessingException e)
            {
                LOGGER.error("Cannot marshal the service configuration {} to json", serviceConfiguration, e);
                throw new ServiceException(e);
            }
        }
        else
        {
            // The id is the single message argument. The empty service name matters only if the
            // local bundle lacks this key and the StatusLocalizer fallback is used.
            String errorMessage = getErrorMessage("no.configuration.found", Integer.toString(configID), locale, "");

            // Wrapped as {"data": message}, the same shape used by the save and test responses.
            Map<String, String> errorMap = singletonMap(DATA, errorMessage);

            try
            {
                responseBody = m_objectMapper.writeValueAsString(errorMap);
            }
            catch(JsonProcessingException e)
            {
                LOGGER.error("Cannot marshal the error message {} to json", errorMessage, e);
                throw new ServiceException(e);
            }
        }

        return new ResponseEntity<>(responseBody, status);
    }

    /**
     * This method obtains all configurations for all the available services.
     */
    @RequestMapping(value = "/configurations", method = RequestMethod.GET, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<Collection<ServiceConfiguration>> getAllConfigurations() throws ServiceException
    {
        Collection<ServiceConfiguration> serviceConfigurations = m_configurationManager.getAllConfigurations(false);
        return new ResponseEntity<>(serviceConfigurations, OK);
    }

    /**
     * This method tries to save a configuration for the named service.
     *
     * @param serviceConfiguration a instance of <code>ServiceConfiguration</code> class
     * @param locale the request locale
     * @return returns the localized error message if there is one. Otherwise, it returns the save result
     */
    @RequestMapping(value = "/configuration", method = RequestMethod.POST, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<Map<String, String>> saveOrUpdateConfiguration(Locale locale, @RequestBody ServiceConfiguration serviceConfiguration) throws ServiceException
    {
        // The save result is either one of the error keys known to checkResultsForError or a value
        // passed back to the client verbatim.
        String saveResult = m_configurationManager.saveOrUpdateConfiguration(serviceConfiguration);

        HttpStatus status = OK;
        String resultString = saveResult;

        // Only the six keys in checkResultsForError count as errors. For example,
        // "configuration.invalid.fields.error" yields 400 with localized text, while any unlisted
        // string is returned as-is with 200.
        if ( checkResultsForError(saveResult) )
        {
            status = getStatusCode(saveResult);
            resultString = getErrorMessage(saveResult, null, locale, serviceConfiguration.getServiceName());
        }
        else
        {
            int configId = serviceConfiguration.getConfigID();

            // After a successful save, a configuration with a positive id that is currently
            // flagged invalid is passed to modifyConfigurationValidity with true and an empty
            // message.
            if ( configId > 0 && ! serviceConfiguration.isValid() )
            {
               m_configurationManager.modifyConfigurationValidity(configId, null, true, "");
            }
        }

        return new ResponseEntity<>(singletonMap(DATA, resultString), status);
    }

    /**
     * This method tests a configuration for the named service.
     *
     * @param locale the request locale
     * @param serviceConfiguration a instance of <code>ServiceConfiguration</code> class
     * @return returns the localized test result
     */
    @RequestMapping(value = "/configuration/test", method = RequestMethod.POST, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<Map<String, String>> testConfiguration(Locale locale, @RequestBody ServiceConfiguration serviceConfiguration) throws ServiceException
    {
        // Unlike save, every test result is mapped and localized. For example,
        // "connection.successful" gives 200, "connection.failed" gives 503, and any unrecognized
        // key gives 500.
        String testResult = m_configurationManager.testConfiguration(serviceConfiguration);
        HttpStatus status = getStatusCode(testResult);
        String statusString = getErrorMessage(testResult, null, locale, serviceConfiguration.getServiceName());

        return new ResponseEntity<>(singletonMap(DATA, statusString), status);
    }

    /**
     * This method deletes a configuration.
     *
     * @return returns "success"
     */
    @RequestMapping(value = "/configuration/{configurationID}", method = RequestMethod.DELETE, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<String> deleteConfiguration(@PathVariable int configurationID) throws ServiceException
    {
        m_configurationManager.deleteConfiguration(configurationID);
        // The body is the literal text "success", not the {"data": ...} map used by save and test.
        return new ResponseEntity<>("success", OK);
    }

    /**
     * This method retrieves the preview assets for this configuration.
     */
    @RequestMapping(value = "/configuration/preview", method = RequestMethod.POST, produces = APPLICATION_JSON)
    public @ResponseBody ResponseEntity<String> retrievePreviewAssets(Locale locale, @RequestBody ServiceConfiguration serviceConfiguration) throws ServiceException
    {
        // Starts as 200 and changes only if a ServiceException is caught below.
        HttpStatus status = HttpStatus.OK;
        String responseBody;
        try
        {
            ServicePreview servicePreview = m_configurationManager.retrievePreviewAssets(serviceConfiguration, locale);

            try
            {
                responseBody = m_objectMapper.writeValueAsString(servicePreview);
            }
            catch(JsonProcessingException e)
            {
                LOGGER.error("Cannot marshal the preview assets {} to json", servicePreview, e);
                // This ServiceException is thrown inside the outer try, so the outer catch handles
                // it too; a serialization failure therefore ends as an error response built from
                // the exception's key.
                throw new ServiceException(e);
            }
        }
        catch(ServiceException e)
        {
            status = getStatusCode(e.getKey());
            // The error body here is plain localized text rather than a {"data": ...} map, while
            // the status comes from the same key.
            responseBody = getErrorMessage(e.getKey(), null, locale, serviceConfiguration.getServiceName());
        }

        return new ResponseEntity<>(responseBody, status);
    }

    /**
     * Synchronized because it lazily creates m_messageSource and the static m_statusLocalizer, and
     * the controller instance serves concurrent requests. Lookup order: the local bundle first,
     * then the StatusLocalizer with the localized "configuration.internal.error" text as its
     * default.
     */
    private synchronized String getErrorMessage(String errorKey, String argument, Locale locale, String serviceName)
    {
        if ( m_messageSource == null )
        {
            // The bundle is read from the classpath as UTF-8 and created only on the first call,
            // then reused.
            final String baseName = "classpath:com/belbeno/configuration/manager/controller/i18n/messages";
            m_messageSource = new TranslationPackMessageSource();
            m_messageSource.setBasename(baseName);
            m_messageSource.setDefaultEncoding("UTF-8");
        }

        String message;
        try
        {
            // Try to get the localized status from local messages.
            if ( argument == null )
            {
                message = m_messageSource.getMessage(errorKey, null, locale);
            }
            else
            {
                // A non-null argument is passed as a one-element array so the message can
                // substitute it; null means the message takes no arguments.
                message = m_messageSource.getMessage(errorKey, new String[]{argument}, locale);
            }
        }
        catch (NoSuchMessageException e)
        {
            // Statuses can come from the connectors so try to translate from their resources
            if ( m_statusLocalizer == null)
            {
                // The localizer is static, so it is built once for the class and keeps the message
                // source, communicator and registry of the instance that first reaches this line.
                m_statusLocalizer = new StatusLocalizer(m_messageSource, m_integrationServiceCommunicator, m_serviceRegistry);
            }

            // This key is read from the local bundle outside the try, so if it were absent,
            // NoSuchMessageException would leave this method.
            final String defaultMessage = m_messageSource.getMessage("configuration.internal.error", null, locale);

            if ( argument == null )
            {
                message = m_statusLocalizer.localizeStatusMessage(serviceName, errorKey, null, defaultMessage, locale);
            }
            else
            {
                message = m_statusLocalizer.localizeStatusMessage(serviceName, errorKey, new Object[]{argument}, defaultMessage, locale);
            }
        }

        return message;
    }

    /**
     * Maps result keys to HTTP statuses. resultKey must be non-null, because a switch on a null
     * String throws NullPointerException.
     */
    private HttpStatus getStatusCode(String resultKey)
    {
        HttpStatus status;

        switch (resultKey)
        {
            case "connection.successful":
                status = OK;
                break;
            case "configuration.persistence.error":
            case "configuration.internal.error":
            case "configuration.duplicate.name.error":
            case "configuration.duplicate.error":
                status = INTERNAL_SERVER_ERROR;
                break;
            case "configuration.invalid.fields.error":
                status = BAD_REQUEST;
                break;
            case "connection.failed":
                status = SERVICE_UNAVAILABLE;
                break;
            // Unrecognized keys are logged at debug level and treated as server errors.
            default:
                LOGGER.debug("Could not find a status for {}", resultKey);
                status = INTERNAL_SERVER_ERROR;
        }

        return status;
    }

    /**
     * The set is rebuilt on every call. Its six keys are exactly the getStatusCode keys other than
     * "connection.successful", so anything it flags maps to 400, 500 or 503.
     */
    private boolean checkResultsForError(String result)
    {
        Collection<String> errorResults = new HashSet<>();
        errorResults.add("configuration.persistence.error");
        errorResults.add("configuration.internal.error");
        errorResults.add("connection.failed");
        errorResults.add("configuration.invalid.fields.error");
        errorResults.add("configuration.duplicate.error");
        errorResults.add("configuration.duplicate.name.error");

        return errorResults.contains(result);
    }

    /**
     * Used only to build the StatusLocalizer in getErrorMessage.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Autowired
    private IServiceRegistry<IIntegrationService> m_serviceRegistry;

    @SuppressWarnings("FieldCanBeLocal")
    @Autowired
    private IntegrationServiceCommunicator m_integrationServiceCommunicator;

    /**
     * Assigned through setConfigurationManager rather than field injection.
     */
    private IConfigurationManager m_configurationManager;

    /**
     * Static and lazily set inside getErrorMessage, so it is shared by every instance of this
     * controller.
     */
    private static StatusLocalizer m_statusLocalizer;
    /**
     * Shared by all requests; used to serialize configuration, error-map and preview bodies to
     * strings.
     */
    private final ObjectMapper m_objectMapper = new ObjectMapper();
    private TranslationPackMessageSource m_messageSource;

    private static final String APPLICATION_JSON = "application/json";
    /**
     * Key of the single-entry JSON map returned by the getConfiguration not-found case, save and
     * test.
     */
    private static final String DATA = "data";
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManagerController.class);
}
