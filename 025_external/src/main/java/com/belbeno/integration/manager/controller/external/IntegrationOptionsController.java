package com.belbeno.integration.manager.controller.external;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.service.api.IIntegrationManagerService;
import com.belbeno.integration.type.IntegrationMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handles requests for the data management functions of the Integration Manager Service.
 * This class exposes API End points.
 */
@RestController
@RequestMapping("/integration-manager-service/api/integration-options")
public class IntegrationOptionsController
{
    /** Messages resource for internalizing error messages
    */
    private MessageSource m_messageSource;
    
    /** The integration management service implementation.
     */
    private IIntegrationManagerService m_integrationManagerService;
    
    /** The data key.
     */
    private static final String DATA = "data";
    
    /** The UUID key.
     */
    private static final String UUID = "uuid";
    
    /** The i18n key for the response indicating integration option was started successfully
    */
    private static final String INTEGRATION_OPTION_SUCCESSFUL_START = "default.integration.option.start";
    
    /** The i18n key for the response indicating an error occurred when trying to start an integration option.
    */
    private static final String INTEGRATION_OPTION_ERROR = "default.integration.option.error";
    
    /** The i18n key for the response indicating integration option was stopped.
    */
    private static final String INTEGRATION_OPTION_STOP = "default.integration.option.stop";
            
    /** 
     * Injects the IIntegrationManagerService.
     * @param integrationManagerService the implementation to injected into the controller.
     */
    @Autowired
    public void setIntegrationManagerService(IIntegrationManagerService integrationManagerService) {
        // Rejecting null here means the handlers can call the service without a null check.
        m_integrationManagerService = Objects.requireNonNull(integrationManagerService, "The Integration Manager cannot be null");
    }
    
    /**
     * Saves an integration option.
     * @param locale locale to pass to the integration manager service.
     * @param integrationOption the integration option to be stored.
     * @throws ServiceException if a Persistence error occurs while trying to persist the integration option.
     * @return a map holding the stored integration option under the data key.
     */
    @RequestMapping(value = "/", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> createIntegrationOption(final Locale locale, @RequestBody IntegrationOption integrationOption) throws ServiceException {
        IntegrationOption returnedIntegrationOption = m_integrationManagerService.addIntegrationOption(integrationOption, locale);
        Map<String, Object> integrationOptionMap = new HashMap<String, Object>();
        integrationOptionMap.put(DATA, returnedIntegrationOption);
        return new ResponseEntity(integrationOptionMap, HttpStatus.OK);
    }
    
    /**
     * Tests an integration option has valid credentials.
     * @param integrationOption the integration option to be tested.
     * @throws ServiceException if testing failed
     * @return a map with a boolean result indicating success or error.
     */
    @RequestMapping(value = "/test", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, Boolean>> testIntegrationOption(@RequestBody IntegrationOption integrationOption) throws ServiceException {
        boolean success = m_integrationManagerService.testIntegrationOption(integrationOption);
        Map<String, Boolean> response = new HashMap<String, Boolean>();
        response.put(DATA, success);
        // The body carries the same boolean in both cases. A failed test is reported as 400, not
        // as an exception.
        HttpStatus status = success ? HttpStatus.OK : HttpStatus.BAD_REQUEST;
        return new ResponseEntity(response, status);
    }
    
    /**
     * Start an integration option by UUID/integrationconfig.
     * @param locale locale to pass to the integration manager service.
     * @param uuid identifies the integrationconfig.
     * @return a map holding a localized message indicating success or error under the data key.
     */
    @RequestMapping(value = "/{uuid}/state", method = {RequestMethod.POST, RequestMethod.PUT})
    @ResponseBody
    public ResponseEntity<Map<String, String>> startIntegrationOption(final Locale locale, @PathVariable(UUID) UUID uuid) {
            
        final Map<String, String> response = new HashMap<String, String>();        
        String localisedMessage;
        
        try 
        {
            // Only a true result counts as started; on false the stored state is read back below
            // to explain the refusal.
            boolean success =  m_integrationManagerService.startIntegrationOptionByUUID(uuid);
            if (success)
            {
                // The start message takes no arguments, hence the empty array.
                localisedMessage = getLocalizedMessage(INTEGRATION_OPTION_SUCCESSFUL_START, new String[] {}, locale);
                response.put(DATA, localisedMessage);
                
                return new ResponseEntity(response, HttpStatus.OK);
            }
            
            Map<String, String> stateMap = m_integrationManagerService.getIntegrationOptionStateByUUID(uuid, locale);
            // The state map may carry a ready-made localized reason; when it does not, the generic
            // error message is used instead. Either way the response is 400.
            localisedMessage = stateMap.get("localized_message");
            if (localisedMessage != null) 
            {
                response.put(DATA, localisedMessage);
            } 
            else
            {
                localisedMessage = getLocalizedMessage(INTEGRATION_OPTION_ERROR, new String[] {}, locale);
                response.put(DATA, localisedMessage);
            }
            
            return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
        }
        catch (ServiceException | RuntimeException se) 
        {
            // Both checked service failures and runtime errors, including a message lookup failing
            // inside the try, end here as a 500 with the generic error message instead of
            // propagating.
            localisedMessage = getLocalizedMessage(INTEGRATION_OPTION_ERROR, new String[] {}, locale);
            response.put(DATA, localisedMessage);
            
            return new ResponseEntity(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Stops and removes an integrationconfig.
     * @param locale locale to pass to the integration manager service.
     * @param uuid identifies the integrationconfig.
     * @return a map holding a localized message under the data key.
     * @throws ServiceException if persistence or serialization error occurs.
     */
    @RequestMapping(value = "/{uuid}/state", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> stopAndRemoveIntegrationOption(final Locale locale, @PathVariable(UUID) UUID uuid) throws ServiceException {
        // Stop runs before delete, so the option is marked STOPPED while its record still exists.
        // If stopping throws, the delete is never reached and the record stays.
        m_integrationManagerService.stopIntegrationOptionByUUID(uuid, State.STOPPED);
        m_integrationManagerService.deleteIntegrationOptionByUUID(uuid);
        final Map<String, Object> response = new HashMap<String, Object>();
        final String localisedMessage = getLocalizedMessage(INTEGRATION_OPTION_STOP, new String[] {}, locale);
        
        response.put(DATA, localisedMessage);
        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Retrieves the metadata required for a user to configure an integrationconfig.
     * @param locale    the locale to use.
     * @param serviceName1 the service identifier to retrieve metadata for.
     * @param serviceName2 the destination service identifier to retrieve metadata for.
     * @return a Map containing the metadata for the given service.
     * @throws ServiceException if the service was unable to retrieve the metadata for this request
     */
    @RequestMapping(value = "/{serviceName1}/{serviceName2}/metadata", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<Integer, IntegrationMetadata>> getIntegrationOptionMetadata(final Locale locale, 
        @PathVariable String serviceName1,
        @PathVariable String serviceName2) throws ServiceException {
        LOGGER.debug("First retrieve integration type data for service: {}", serviceName1);
        if (locale == null)
        {
            LOGGER.warn("Locale value was null for retrieving integration type metadata, using default");
        }
        else if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Locale set for retrieving action data: {}", locale);
        }
        // A null locale falls back to the JVM default so the service always receives a locale.
        Locale thisLocale = (locale == null) ? Locale.getDefault() : locale;
        List<IntegrationMetadata> metadata = m_integrationManagerService.getIntegrationMetadata(serviceName1, serviceName2, thisLocale);
        // Entries are keyed by their list position, so the order the service returned survives in
        // the key even though HashMap does not keep order. For example, three entries become keys
        // 0, 1 and 2.
        Map<Integer, IntegrationMetadata> integrationMetadata = new HashMap<Integer, IntegrationMetadata>(metadata.size());
        for (int i = 0; i < metadata.size(); ++i)
        {
            integrationMetadata.put(i, metadata.get(i));
        }
        
        return new ResponseEntity(integrationMetadata, HttpStatus.OK);
    }
    
    /**
     * Retrieves an integrationconfig's status.
     * @param uuid identifies an integrationconfig by UUID
     * @param locale of the user for internationalization.
     * @return a map describing the state of the integrationconfig.
     * @throws ServiceException if persistence or serialization error occurs.
     */
    @RequestMapping(value = "/{uuid}/status", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Map<String, String>> getIntegrationOptionStatus(
        @PathVariable(UUID) UUID uuid,
        final Locale locale) throws ServiceException 
    {
        // The locale is passed on as received, with no default applied as the metadata endpoint
        // does.
        return new ResponseEntity(m_integrationManagerService.getIntegrationOptionStateByUUID(uuid, locale), HttpStatus.OK);
    }

    /**
     * this is an endpoint for the integration services themselves in order to indicate their status.
     * @param status integration option state value bean representing the data to update.
     * @return 200 upon success.
     * @throws ServiceException if persistence or serialization error occurs.
     */
    @RequestMapping(value = "/state", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<String> saveIntegrationOptionStatus(@RequestBody IntegrationTypeStatus status)
        throws ServiceException 
    {
        m_integrationManagerService.persistIntegrationOptionStatus(status);
        // The body is the fixed text "success". Any persistence failure is thrown as
        // ServiceException instead.
        return new ResponseEntity("success", HttpStatus.OK);
    }

    /**
     * Retrieves the configured Integration Options.
     * @return collection containing the resultant objects
     * @throws ServiceException the exception if one occurs while trying to perform the operation
     */
    @RequestMapping(value = "/", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Collection<IntegrationOption>> getIntegrationOptions() throws ServiceException 
    {
        return new ResponseEntity(m_integrationManagerService.getAllIntegrationOptions(), HttpStatus.OK);
    }
    
    
    /**
     * Retrieves the configured Integration Options together with their states.
     * @param locale of the user for internationalization.
     * @return collection containing the resultant objects
     * @throws ServiceException the exception if one occurs while trying to perform the operation
     */
    @RequestMapping(value = "/options-and-states", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<Collection<IntegrationOptionAndState>> getIntegrationOptionsAndStates(Locale locale) throws ServiceException 
    {
        Collection<IntegrationOption> options = m_integrationManagerService.getAllIntegrationOptions();
        // IntegrationOptionAndState does not override equals or hashCode, so the set compares by
        // identity and drops nothing. Its iteration order need not follow the order of options.
        Collection<IntegrationOptionAndState> optionsAndStates = new HashSet<>(options.size());
        for (IntegrationOption option : options)
        {
            // One state lookup per option, so this endpoint makes n+1 service calls for n options.
            optionsAndStates.add(new IntegrationOptionAndState(option, m_integrationManagerService.getIntegrationOptionStateByUUID(option.getID(), locale)));
        }
        return new ResponseEntity(optionsAndStates, HttpStatus.OK);
    }
    
    /**
     * For a given key (and optional locale), localizes the message for the user interface using the
     * message resource bundle, which is created on first use.
     *
     * @param messageKey
     *            the unique identifier key in the message strings that can be localized per user's preferences
     * @param arguments
     *            optional arguments to be added to the message string such as additional data
     * @param locale
     *            the user's locale
     * @return the internationalized message to be displayed for the UI
     */
    private synchronized String getLocalizedMessage(String messageKey, String[] arguments, Locale locale) {
        // Created lazily on first use and kept for the controller's lifetime; the method is
        // synchronized so concurrent first requests build only one message source.
        if (m_messageSource == null) {
            ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
            messageSource.setBasename("classpath:com/belbeno/integration/manager/controller/external/i18n/messages");
            messageSource.setDefaultEncoding("UTF-8");
            m_messageSource = messageSource;
        }

        // A key missing from the bundle makes Spring's getMessage throw NoSuchMessageException, a
        // RuntimeException, because no default message is passed.
        return m_messageSource.getMessage(messageKey, arguments, locale);
    }
    
    /**
     * Pairs one option with the state map returned for its UUID. Its public getters expose the
     * pair as the integrationOption and state properties when serialized.
     */
    private static class IntegrationOptionAndState
    {
        public IntegrationOptionAndState(IntegrationOption option, Map<String, String> state)
        {
            m_option = option;
            m_state = state;
        }
        
        public IntegrationOption getIntegrationOption()
        {
            return m_option;
        }
        
        public Map<String, String> getState()
        {
            return m_state;
        }

        private final IntegrationOption m_option;
        private final Map<String, String> m_state;
    }
    
    /** The logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationOptionsController.class);
}
