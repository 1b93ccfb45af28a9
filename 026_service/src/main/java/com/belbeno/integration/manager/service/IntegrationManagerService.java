/*
 * Coordinates integration options (ordered steps, each naming an integration service) between a
 * persistence service that stores options, states and statuses and a communicator that starts and
 * stops them on the services. Services announce themselves through handleAdvertisement, which
 * records them in the in-memory registry and then resumes their active stored options on a new
 * thread. That registry is the shared state here: testing, starting, resuming and metadata
 * discovery all read it, and the communicator and status localizer are handed it. Metadata
 * discovery pairs trigger types of one service with action types of another by matching what one
 * produces to what the other consumes, including round trips. Once the migration service has
 * registered this object, silo deletions stop the active options listed for the deleted silo.
 */
package com.belbeno.integration.manager.service;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.StatusLocalizer;
import com.belbeno.integration.communication.api.IStatusLocalizer;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.manager.service.api.IIntegrationServiceCommunicator;
import com.belbeno.integration.persistence.IntegrationDatabaseMigrationService;
import com.belbeno.integration.persistence.api.IIntegrationOptionPersistenceService;
import com.belbeno.integration.persistence.api.ISiloChangeListener;
import com.belbeno.integration.service.api.IIntegrationManagerService;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IntegrationServiceInfo;
import com.belbeno.integration.type.IntegrationMetadata;
import com.belbeno.integration.type.IntegrationTypeInfo;
import com.belbeno.integration.type.IntegrationTypeMetadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Manages the creation and operation of integrations
 */
@Service
public class IntegrationManagerService implements IIntegrationManagerService, ISiloChangeListener {
	
	/**
	 * Constructs an instance of {@link IntegrationManagerService}
	 */
	@Autowired
	public IntegrationManagerService(IIntegrationServiceCommunicator serviceCommunication,
			IIntegrationOptionPersistenceService integrationOptionPersistenceService,
			@Qualifier("IntegrationManagerMessageSource") MessageSource messageSource) {
		m_serviceCommunication = Objects.requireNonNull(serviceCommunication, NO_NULL_SERVICE_COMMUNICATION);
		m_persistenceService = Objects.requireNonNull(integrationOptionPersistenceService, NO_NULL_PERSISTENCE_SERVICE);
		Objects.requireNonNull(messageSource, "The message source cannot be null");
		// The registry field is initialised at its declaration, which runs before this constructor
		// body, so the localizer receives a non-null registry that it shares with this class.
		m_statusLocalizer = new StatusLocalizer(messageSource, m_serviceCommunication, m_integrationServiceRegistry);
	}

	/**
	 * Setter injection registers this manager as a silo change listener; until Spring calls this,
	 * siloDeleted is never invoked.
	 */
	@Autowired
	public void setDatabaseMigrationService(IntegrationDatabaseMigrationService service) {
		service.registerSiloChangeListener(this);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public IntegrationOption addIntegrationOption(IntegrationOption integrationOption, Locale locale)
			throws ServiceException {
		// The option is saved as given and the same instance is returned, so callers see any
		// identifiers the persistence layer sets on it only if saveIntegrationOption mutates it.
		Objects.requireNonNull(integrationOption, NO_NULL_INTEGRATION_OPTION);
		
		// New options are stored in the stopped state
		m_persistenceService.saveIntegrationOption(integrationOption, State.STOPPED);
		return integrationOption;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean testIntegrationOption(IntegrationOption integrationOption) throws ServiceException {
		// A null option is reported as a failed test rather than an exception.
		if (integrationOption == null) {
			return false;
		}
		// All steps in the integration option must be advertised in order to test integration
		for (Step step : integrationOption.getSteps()) {
			final String serviceName = step.getServiceName();
			// Every step's service must already be in the registry; the first missing one ends the
			// test with false before any schema work is done.
			if (!m_integrationServiceRegistry.getAllAdvertisedServiceNames().contains(serviceName)) {
				ms_logger.error(SERVICE_NOT_ADVERTISED, serviceName);
				return false;
			}
		}
		
		// Only two-step options are schema-checked; an option with one or three steps whose
		// services are all advertised reaches the final return and passes with true.
		if (integrationOption.getSteps().size() == 2) {
			Step trigger = integrationOption.getSteps().get(0);
			Step action = integrationOption.getSteps().get(1);
			// Both lookups use the default locale because this method has no locale parameter; the
			// localized copy is built twice, once per lookup.
			IntegrationServiceInfo triggerServiceInfo = getAllIntegrationServiceInfo(Locale.getDefault()).get(trigger.getServiceName());
			IntegrationServiceInfo actionServiceInfo = getAllIntegrationServiceInfo(Locale.getDefault()).get(action.getServiceName());

			// We have to find the relevant integration metadata because different types may
			// be required at different stages
			Collection<IntegrationMetadata> integrationMetadata = findIntegrationMetadata(triggerServiceInfo,
					actionServiceInfo, Locale.getDefault());
			
			// An empty result means no trigger type of the first service feeds an action type of
			// the second service.
			if (integrationMetadata == null || integrationMetadata.isEmpty()) {
				ms_logger.error(NO_KNOWN_INTEGRATION_BETWEEN_SERVICES, trigger.getServiceName(), action.getServiceName());
				return false;
			}
			
			for (IntegrationMetadata metadata : integrationMetadata) {
				// Positions 0 and 1 hold trigger and action metadata because
				// findIntegrationMetadata adds them in that order.
				IntegrationTypeMetadata triggerMetadata = metadata.getMetadata().get(0);
				IntegrationTypeMetadata actionMetadata = metadata.getMetadata().get(1);
				
				// If the input metadata matches the stored integration metadata, we have
				// determined the metadata used, so all there is to do is validate it
				if (triggerMetadata.getTypeName().equals(trigger.getStepConfiguration().getTypeName()) &&
						actionMetadata.getTypeName().equals(action.getStepConfiguration().getTypeName())) {
					
					// Short-circuit evaluation means the action step is validated only when the
					// trigger step passes.
					return validateIntegrationOptionStep(triggerMetadata, trigger) &&
							validateIntegrationOptionStep(actionMetadata, action);
				}
			}
			ms_logger.error(NO_KNOWN_INTEGRATION_BETWEEN_INTEGRATION_TYPES, trigger.getStepConfiguration().getTypeName(), action.getStepConfiguration().getTypeName());
			return false;
		}
		
		return true;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public IntegrationOption updateIntegrationOption(IntegrationOption integrationOption, Locale locale)
			throws ServiceException {
		Objects.requireNonNull(integrationOption, NO_NULL_INTEGRATION_OPTION);
		// The stored state is read back and reused so that editing an option neither starts nor
		// stops it.
		State state = m_persistenceService.getIntegrationOptionStateByUUID(integrationOption.getID());
		m_persistenceService.saveIntegrationOption(integrationOption, state);
		return integrationOption;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public Collection<IntegrationOption> getAllIntegrationOptions() throws ServiceException {
		return m_persistenceService.getAllIntegrationOptions();
	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public List<IntegrationMetadata> getIntegrationMetadata(String serviceName1, String serviceName2, Locale locale) throws ServiceException {
		Objects.requireNonNull(serviceName1, "The service name cannot be null");
		Objects.requireNonNull(serviceName2, "The service name cannot be null");
		Objects.requireNonNull(locale, "The locale cannot be null");

		// Assemble the list of integration metadata between the two services
		List<IntegrationMetadata> integrationMetadata = new ArrayList<>();
		// Localized copies are used so the returned display names follow the caller's locale.
		Map<String, IntegrationServiceInfo> integrationServiceInfos = getAllIntegrationServiceInfo(locale);
		IntegrationServiceInfo firstService = integrationServiceInfos.get(serviceName1);
		// Null, not an empty list, is returned when either service is unknown or has no type
		// infos, and the second service is checked only after the first passes.
		if (firstService != null && (firstService.getIntegrationTypeInfos() != null)) {
			IntegrationServiceInfo secondService = integrationServiceInfos.get(serviceName2);
			
			if (secondService != null && (secondService.getIntegrationTypeInfos() != null)) {
				// Three searches are combined in a fixed order: one-way from first to second,
				// round trips from first to second, then one-way from second to first, so the list
				// can hold pairings in both directions.
				Collection<IntegrationMetadata> foundMetadata = findIntegrationMetadata(firstService, secondService, locale);
				integrationMetadata.addAll(foundMetadata);
				
				foundMetadata = findRoundTripMetadata(firstService, secondService, locale);
				integrationMetadata.addAll(foundMetadata);
				
				foundMetadata = findIntegrationMetadata(secondService, firstService, locale);
				integrationMetadata.addAll(foundMetadata);
			} else {
				ms_logger.error(NO_INTEGRATION_TYPES_FOR_SERVICE, serviceName2);
				return null;
			}
		} else {
			ms_logger.error(NO_INTEGRATION_TYPES_FOR_SERVICE, serviceName1);
			return null;
		}
		return integrationMetadata;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public IntegrationOption getIntegrationOptionByUUID(UUID integrationOptionID)
			throws ServiceException {
		Objects.requireNonNull(integrationOptionID, NO_NULL_INTEGRATION_OPTION_ID);
		final IntegrationOption integrationOption = m_persistenceService.getIntegrationOptionByUUID(integrationOptionID);
        // Missing options surface as a ServiceException carrying the ID, unlike
        // testIntegrationOption which returns false.
        if (integrationOption == null) {
            throw new ServiceException(NO_INTEGRATION_OPTION_WITH_ID + integrationOptionID);
        }

		return integrationOption;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public Map<String, String> getIntegrationOptionStateByUUID(UUID integrationOptionID, Locale locale) throws ServiceException {
		Objects.requireNonNull(integrationOptionID, NO_NULL_INTEGRATION_OPTION_ID);
		Objects.requireNonNull(locale, "The locale cannot be null");

		Map<String, String> map = new HashMap<>();
		final State state = m_persistenceService.getIntegrationOptionStateByUUID(integrationOptionID);
		// A null state is taken to mean the ID has no stored option.
		if (state == null) {
			throw new ServiceException(NO_INTEGRATION_OPTION_WITH_ID + integrationOptionID);
		}
		// The message is null when no status is stored; HashMap accepts that, so the result then
		// maps localized_message to null.
		String localizedMessage = localizeStatusMessage(integrationOptionID, locale);
		map.put(STATE, state.toString());
		map.put(LOCALIZED_MESSAGE, localizedMessage);
		return map;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean deleteIntegrationOptionByUUID(UUID integrationOptionID) throws ServiceException {
		// Delegates directly; the boolean comes from the persistence layer.
		return m_persistenceService.deleteIntegrationOption(integrationOptionID);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean startIntegrationOptionByUUID(UUID integrationOptionID) throws ServiceException {
		Objects.requireNonNull(integrationOptionID, NO_NULL_INTEGRATION_OPTION_ID);
		boolean success = false;
		final IntegrationOption integrationOption = m_persistenceService.getIntegrationOptionByUUID(integrationOptionID);
        if (integrationOption == null) {
            throw new ServiceException(NO_INTEGRATION_OPTION_WITH_ID + integrationOptionID);
        }
		
		// Options whose services are not all advertised are not started: the method logs and
		// returns false instead of throwing.
		if (isConfigurableIntegrationOption(integrationOption)) {
			success = handleIntegrationOption(integrationOption);
			if (success) {
				// Only on success is the state set to READY and any stored status removed, so an
				// earlier error message no longer shows; on failure the state and status are left
				// as they were.
				m_persistenceService.updateIntegrationOptionStateByUUID(integrationOptionID, State.READY);
				m_persistenceService.removeStatus(integrationOptionID);
			}
		} else {
			ms_logger.info(INTEGRATION_CANNOT_BE_STARTED);
		}
		return success;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public synchronized IntegrationOption stopIntegrationOptionByUUID(UUID integrationOptionID, State state) throws ServiceException {
		Objects.requireNonNull(integrationOptionID, NO_NULL_INTEGRATION_OPTION_ID);
		Objects.requireNonNull(state, "The state cannot be null");
		IntegrationOption integrationOptionToStop = m_persistenceService.getIntegrationOptionByUUID(integrationOptionID);
        if (integrationOptionToStop == null) {
            throw new ServiceException(NO_INTEGRATION_OPTION_WITH_ID + integrationOptionID);
        }

		// The communicator stops the option before the new state is written, so if stopping
		// throws, the stored state stays unchanged.
		m_serviceCommunication.stopIntegrationOption(integrationOptionToStop, m_integrationServiceRegistry);
		m_persistenceService.updateIntegrationOptionStateByUUID(integrationOptionID, state);
		return integrationOptionToStop;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean handleAdvertisement(IIntegrationService integrationService) throws ServiceException {
		Objects.requireNonNull(integrationService, "The integration service cannot be null");
		String serviceName = integrationService.getIntegrationServiceInfo().getServiceName();
		// Registration happens before resuming so isConfigurableIntegrationOption sees this
		// service as advertised.
		m_integrationServiceRegistry.registerService(serviceName, integrationService);
		ms_logger.info(RECEIVED_SERVICE_ADVERTISEMENT, serviceName);
		// Resuming runs on a new thread so the advertisement returns at once; the returned true
		// does not reflect whether any option resumed.
		new Thread(() -> {
			try {
				resumeIntegrations(serviceName);
				// We do not have a way to return errors so we just log failures
			} catch (ServiceException|RuntimeException e) {
				ms_logger.error(FAILED_TO_RESUME_INTEGRATIONS, serviceName, e);
			}
		}).start();
		return true;
	}

	@Override
	@SuppressWarnings("squid:S1181")
	public void persistIntegrationOptionStatus(IntegrationTypeStatus integrationTypeStatus) throws ServiceException {
		// An OK status clears the stored status and marks the option READY; any other code is
		// stored, and only the two resource codes also move the option to RETRY, while other error
		// codes leave the state as it was.
		if (integrationTypeStatus.getCode().equals(Status.StatusCode.OK)) {
			m_persistenceService.removeStatus(integrationTypeStatus.getIntegrationOptionID());
			m_persistenceService.updateIntegrationOptionStateByUUID(integrationTypeStatus.getIntegrationOptionID(), State.READY);
		} else {
			m_persistenceService.saveOrUpdateStatus(integrationTypeStatus);
			if (integrationTypeStatus.getCode().equals(Status.StatusCode.RESOURCE_OUT_OF_DATE_WARNING) || integrationTypeStatus.getCode().equals(Status.StatusCode.RESOURCE_UNAVAILABLE)) {
				m_persistenceService.updateIntegrationOptionStateByUUID(integrationTypeStatus.getIntegrationOptionID(), State.RETRY);
			} 
		}
	}

	@Override
	@SuppressWarnings("squid:S1181")
	public void siloDeleted(final Collection<UUID> integrationOptionIDs) throws ServiceException {
		// Each ID is handled independently; a PersistenceException for one is logged and the loop
		// goes on to the next.
		for (UUID integrationOptionID : integrationOptionIDs) {
			try {
				final IntegrationOption integrationOption = m_persistenceService.getIntegrationOptionByUUID(integrationOptionID);
				if (integrationOption == null) {
					ms_logger.warn("There was no integration option with id {}", integrationOptionID);
					continue;
				}
				State state = m_persistenceService.getIntegrationOptionStateByUUID(integrationOptionID);
				// Only active options are stopped, and their stored state is not updated here.
				if (State.isActive(state)) {
					m_serviceCommunication.stopIntegrationOption(integrationOption, m_integrationServiceRegistry);
				}
			} catch (PersistenceException e) {
				ms_logger.error("Could not stop integration option {}", integrationOptionID, e);
			}
		}
	}
	
	private boolean resumeIntegrations(String serviceName) throws ServiceException {
	    // The outer map's values hold the options using this service together with their states,
	    // one map per silo.
	    Map<String, Map<IntegrationOption, State>> integrationOptionsAndState = m_persistenceService.getAllTenantIntegrationOptionsAndStatesUsingService(serviceName);
		boolean success = true;
		for (Map<IntegrationOption, State> integrationOptionsPerSilo : integrationOptionsAndState.values()) {
			for (Entry<IntegrationOption, State> integrationOptionAndState : integrationOptionsPerSilo.entrySet()) {
				IntegrationOption integrationOption = integrationOptionAndState.getKey();
				State state = integrationOptionAndState.getValue();
				// An option is restarted only if its stored state is active and all of its step
				// services are advertised; a failed restart is logged, flags the result false and
				// does not stop the remaining options.
				if (State.isActive(state) && isConfigurableIntegrationOption(integrationOption)) {
					boolean thisIntegrationSucceeded = handleIntegrationOption(integrationOption);
					if (!thisIntegrationSucceeded) {
						ms_logger.error(COULD_NOT_START_INTEGRATION, integrationOption);
						success = false;
					}
				}
			}
		}
		return success;
	}
	
	// A configurable integration option is one which has all required services advertised
	private boolean isConfigurableIntegrationOption(IntegrationOption integrationOption) {
		// The advertised names are read once; the first step naming an absent service makes the
		// option non-configurable.
		Set<String> serviceNames = m_integrationServiceRegistry.getAllAdvertisedServiceNames();
		for (Step integrationStep : integrationOption.getSteps()) {
			if (!serviceNames.contains(integrationStep.getServiceName())) {
				ms_logger.info(INTEGRATION_OPTION_REQUIRES_UNAVAILABLE_SERVICE,
						integrationStep.getServiceName());
				return false;
			}
		}
		return true;
	}
	

	private boolean validateIntegrationOptionStep(IntegrationTypeMetadata metadata, Step step) {
		// A schema is built from the type's properties, required list and dependencies, and the
		// step's configuration parameters are validated against it; a DataValidationException is
		// logged and turned into false.
		ObjectType schema = new ObjectType(metadata.getTypeName(), metadata.getProperties(), metadata.getRequired(), metadata.getDependencies());
		try {
			schema.validate(null, step.getStepConfiguration().getConfigurationParams());
			return true;
		} catch (DataValidationException e) {
			ms_logger.error(INVALID_STEP, step, e);
			return false;
		}
	}
	
	/**
	 * Each service info is copied with its type display names replaced by the service's messages,
	 * looked up by type name; a type without a message gets a null display name, which later makes
	 * findIntegrationMetadata skip it as an action.
	 */
	private Map<String, IntegrationServiceInfo> getAllIntegrationServiceInfo(Locale locale) {
		Map<String, IntegrationServiceInfo> serviceInfos = m_integrationServiceRegistry.getAllIntegrationServiceInfo();
		
		Map<String, IntegrationServiceInfo> localizedServiceInfos = new HashMap<>(serviceInfos.size());
		for (Entry<String, IntegrationServiceInfo> serviceInfoEntry : serviceInfos.entrySet()) {
			final String serviceName = serviceInfoEntry.getKey();
			IntegrationServiceInfo serviceInfo = serviceInfoEntry.getValue();
			final IIntegrationService service = m_integrationServiceRegistry.getService(serviceName);
			Map<String, String> messages = service.getMessagesForLocale(locale);
			// Lookup falls back from the requested locale to the default locale.
			if (messages == null || messages.isEmpty()) {
				ms_logger.warn(NO_MESSAGES_FOR_LOCALE, locale);
				
				// Attempt to return to default locale and return if fail
				messages = service.getMessagesForLocale(Locale.getDefault());
				if (messages == null || messages.isEmpty()) {
					ms_logger.warn(NO_MESSAGES);
					// If a service has no messages even for the default locale, the whole
					// unlocalized registry map is returned at once, discarding localized entries
					// already built for other services.
					return serviceInfos;
				}
			}
			Collection<IntegrationTypeInfo> integrationTypeInfos = serviceInfo.getIntegrationTypeInfos();

			// A set is used, so the localized type infos of a service have no defined order.
			Collection<IntegrationTypeInfo> localizedTypeInfos = new HashSet<>(integrationTypeInfos.size());
			for (IntegrationTypeInfo info : integrationTypeInfos) {
				IntegrationTypeInfo localizedTypeInfo = new IntegrationTypeInfo(info.getIntegrationTypeName(), messages.get(info.getIntegrationTypeName()),
						info.getConsumes(), info.getProduces());

				localizedTypeInfos.add(localizedTypeInfo);
			}
			IntegrationServiceInfo localizedServiceInfo = new IntegrationServiceInfo(serviceInfo.getServiceName(), serviceInfo.getDisplayName(), localizedTypeInfos, serviceInfo.supportsMultitenant());
			localizedServiceInfos.put(serviceName, localizedServiceInfo);
		}
		
		return localizedServiceInfos;
	}
	
	/**
	 * The registry is passed so the communicator can reach the named service.
	 */
	private IntegrationTypeMetadata getIntegrationTypeMetadata(String serviceName, String integrationTypeName, Locale locale) throws ServiceException {
		return m_serviceCommunication.getIntegrationTypeMetadataFromService(serviceName, integrationTypeName, m_integrationServiceRegistry, locale);
	}
	
	/**
	 * The communicator starts the option using the services held in the registry; its boolean is
	 * the success result used by start and resume.
	 */
	private boolean handleIntegrationOption(IntegrationOption integrationOption) throws ServiceException {
		return m_serviceCommunication.handleIntegrationOption(integrationOption, m_integrationServiceRegistry);
	}

	// Triggers consume nothing; an action matches a trigger when it consumes
	// the entity type and disposition that the trigger produces
	private Collection<IntegrationMetadata> findIntegrationMetadata(IntegrationServiceInfo triggerService, IntegrationServiceInfo actionService, Locale locale) throws ServiceException {
		// A trigger is a type that consumes nothing; an action is one that consumes something.
		Collection<IntegrationMetadata> integrationMetadata = new HashSet<>();
		
    	// First we will make sure we have at least one trigger and one action
		// And the trigger does not consume anything
		Collection<IntegrationTypeInfo> triggers = triggerService.getIntegrationTypeInfos()
				.stream()
				.filter(itInfo -> itInfo.getConsumes() == null)
				.collect(Collectors.toSet());
		Collection<IntegrationTypeInfo> actions = actionService.getIntegrationTypeInfos()
				.stream()
				.filter(itInfo -> itInfo.getConsumes() != null)
				.collect(Collectors.toSet());
		
		// Without at least one of each there can be no pairing, so an empty set is returned.
		if (triggers.isEmpty() || actions.isEmpty()) {
			return Collections.emptySet();
		}
		
		for (IntegrationTypeInfo trigger : triggers) {
			EntityQualifier produces = trigger.getProduces();
			
			for (IntegrationTypeInfo action : actions) {
				EntityQualifier consumes = action.getConsumes();
				
				// The entity types must be equal, and the dispositions equal unless the action
				// consumes the wildcard; for example produces (order, created) matches consumes
				// (order, created) or (order, *) but not (order, closed).
				if (produces.getEntityType().equals(consumes.getEntityType()) &&
						(produces.getEntityDisposition().equals(consumes.getEntityDisposition()) ||
								consumes.getEntityDisposition().equals("*"))) {
					
					// An action without a display name, usually one with no localized message, is
					// skipped because the pairing's name is formatted from it.
					if (action.getDisplayName() == null) {
						ms_logger.error(DISPLAY_NAME_NOT_KNOWN, action.getIntegrationTypeName());
						continue;
					}
					// Order matters: trigger metadata goes first and action second, which is what
					// testIntegrationOption reads by index.
					List<IntegrationTypeMetadata> metadata = new ArrayList<>(2);
					try {
						IntegrationTypeMetadata triggerMetadata = getIntegrationTypeMetadata(triggerService.getServiceName(), trigger.getIntegrationTypeName(), locale);
						IntegrationTypeMetadata actionMetadata = getIntegrationTypeMetadata(actionService.getServiceName(), action.getIntegrationTypeName(), locale);
						
						metadata.add(triggerMetadata);
						metadata.add(actionMetadata);
					} catch (ServiceException e) {
						// One failed metadata fetch abandons the whole search and returns an empty
						// set, dropping pairings already found.
						ms_logger.error(FAILED_TO_RETRIEVE_METADATA, e);
						return Collections.emptySet();
					}
					// The action's display name is used as a MessageFormat pattern with the
					// trigger service as {0} and the action service as {1}.
					String displayName = createDisplayName(action.getDisplayName(), triggerService.getServiceName(), actionService.getServiceName(), locale);
					integrationMetadata.add(new IntegrationMetadata(metadata, displayName));
				}
			}
		}
		
		return integrationMetadata;
	}

	// We also support round trips where the trigger produces and consumes an entity type and disposition
	// and the action does the same on the receiving service
	private Collection<IntegrationMetadata> findRoundTripMetadata(IntegrationServiceInfo triggerService, IntegrationServiceInfo actionService, Locale locale) throws ServiceException {
		// Round trips need types on both sides that produce and consume: the trigger's output must
		// feed the action, and the action's output must feed back into the trigger.
		Collection<IntegrationMetadata> integrationMetadata = new HashSet<>();
		
    	// First we will make sure we have at least one trigger and one action
		// And both produce and consume something
		Collection<IntegrationTypeInfo> triggers = triggerService.getIntegrationTypeInfos()
				.stream()
				.filter(itInfo -> itInfo.getProduces() != null)
				.filter(itInfo -> itInfo.getConsumes() != null)
				.collect(Collectors.toSet());
		Collection<IntegrationTypeInfo> actions = actionService.getIntegrationTypeInfos()
				.stream()
				.filter(itInfo -> itInfo.getProduces() != null)
				.filter(itInfo -> itInfo.getConsumes() != null)
				.collect(Collectors.toSet());
		
		if (triggers.isEmpty() || actions.isEmpty()) {
			return Collections.emptySet();
		}
		
		for (IntegrationTypeInfo trigger : triggers) {
			EntityQualifier outboundProduces = trigger.getProduces();
			EntityQualifier inboundConsumes = trigger.getConsumes();
			
			for (IntegrationTypeInfo action : actions) {
				EntityQualifier outboundConsumes = action.getConsumes();
				EntityQualifier inboundProduces = action.getProduces();
				
				// Outbound leg: what the trigger produces against what the action consumes, with
				// the wildcard allowed only on the consuming side.
				boolean outboundMatch = outboundProduces.getEntityType().equals(outboundConsumes.getEntityType()) &&
						(outboundProduces.getEntityDisposition().equals(outboundConsumes.getEntityDisposition()) ||
								outboundConsumes.getEntityDisposition().equals("*"));
				// Inbound leg: what the action produces against what the trigger consumes; both
				// legs must match for a pairing.
				boolean inboundMatch = inboundProduces.getEntityType().equals(inboundConsumes.getEntityType()) &&
						(inboundProduces.getEntityDisposition().equals(inboundConsumes.getEntityDisposition()) ||
								inboundConsumes.getEntityDisposition().equals("*"));

				if (outboundMatch && inboundMatch) {
					
					if (action.getDisplayName() == null) {
						ms_logger.error(DISPLAY_NAME_NOT_KNOWN, action.getIntegrationTypeName());
						continue;
					}
					// Three entries are stored, trigger, action and trigger again, so the list
					// follows the path out and back; testIntegrationOption only reads the first
					// two.
					List<IntegrationTypeMetadata> metadata = new ArrayList<>(3);
					try {
						IntegrationTypeMetadata triggerMetadata = getIntegrationTypeMetadata(triggerService.getServiceName(), trigger.getIntegrationTypeName(), locale);
						IntegrationTypeMetadata actionMetadata = getIntegrationTypeMetadata(actionService.getServiceName(), action.getIntegrationTypeName(), locale);
						
						metadata.add(triggerMetadata);
						metadata.add(actionMetadata);
						metadata.add(triggerMetadata);
					} catch (ServiceException e) {
						ms_logger.error(FAILED_TO_RETRIEVE_METADATA, e);
						return Collections.emptySet();
					}
					String displayName = createDisplayName(action.getDisplayName(), triggerService.getServiceName(), actionService.getServiceName(), locale);
					integrationMetadata.add(new IntegrationMetadata(metadata, displayName));
				}
			}
		}
		
		return integrationMetadata;
	}
	
	/**
	 * MessageFormat treats single quotes in the pattern as escapes and braces as placeholders; for
	 * example pattern "Copy {0} to {1}" with services "a" and "b" yields "Copy a to b".
	 */
	private String createDisplayName(String rawDisplayName, String triggerServiceName, String actionServiceName, Locale locale) {
		Object[] arguments = {triggerServiceName, actionServiceName};
		MessageFormat format = new MessageFormat(rawDisplayName, locale);
		return format.format(arguments);
	}

	private String localizeStatusMessage(UUID integrationOptionID, Locale locale) throws ServiceException {
		IntegrationTypeStatus status = m_persistenceService.retrieveStatus(integrationOptionID);
		// No stored status means no message, which getIntegrationOptionStateByUUID passes on as
		// null.
		if (status == null) {
			return null;
		}
		return m_statusLocalizer.localizeStatusMessage(status, locale);
	}

	/**
	 * These are SLF4J templates whose {} placeholders are filled by the logger's arguments.
	 */
	private static final String NO_KNOWN_INTEGRATION_BETWEEN_INTEGRATION_TYPES = "There is no known integration from integration type {} to {}";
	private static final String NO_KNOWN_INTEGRATION_BETWEEN_SERVICES = "There is no known integration from service {} to service {}";
	private static final String COULD_NOT_START_INTEGRATION = "Could not start integration option {}";
	private static final String INTEGRATION_CANNOT_BE_STARTED = "Integration not started because one or more of the required services is not available";
	private static final String RECEIVED_SERVICE_ADVERTISEMENT = "Received advertisement from integration service: {}";
	private static final String FAILED_TO_RESUME_INTEGRATIONS = "Failed to resume integration options for service: {}";
	private static final String INTEGRATION_OPTION_REQUIRES_UNAVAILABLE_SERVICE = "Integration option relies on service {}, which has not advertised itself";
	private static final String FAILED_TO_RETRIEVE_METADATA = "Could not retrieve integration type metadata";
	private static final String INVALID_STEP = "Step {} is not a valid configuration";
	private static final String DISPLAY_NAME_NOT_KNOWN = "No display name known for action {}, skipping";
	private static final String NO_INTEGRATION_TYPES_FOR_SERVICE = "Cannot find any integration types for service {}";
	private static final String SERVICE_NOT_ADVERTISED = "Service {} has not advertised itself";
	private static final String NO_MESSAGES = "Could not find any messages, will return information without internationalization";
	private static final String NO_MESSAGES_FOR_LOCALE = "Could not find messages for locale {}, using default locale instead";
	/**
	 * Unlike the templates above, this one is concatenated directly with the ID into exception
	 * messages.
	 */
	private static final String NO_INTEGRATION_OPTION_WITH_ID = "There is no integration option with ID ";
	private static final String NO_NULL_INTEGRATION_OPTION_ID = "The integration option id cannot be null";
	private static final String NO_NULL_INTEGRATION_OPTION = "The integration option cannot be null";
	private static final String NO_NULL_SERVICE_COMMUNICATION = "Service Communication cannot be null";
	private static final String NO_NULL_PERSISTENCE_SERVICE = "The persistence service cannot be null";

	/**
	 * Services enter the registry only through handleAdvertisement; the same instance is handed to
	 * the communicator and the status localizer.
	 */
	private final IntegrationServiceRegistry m_integrationServiceRegistry = new IntegrationServiceRegistry();
	private final IStatusLocalizer m_statusLocalizer;
	private final IIntegrationOptionPersistenceService m_persistenceService;
	private final IIntegrationServiceCommunicator m_serviceCommunication;
	private static final Logger ms_logger = LoggerFactory.getLogger(IntegrationManagerService.class);
	/**
	 * Keys of the map returned by getIntegrationOptionStateByUUID.
	 */
	private static final String STATE = "state";
	private static final String LOCALIZED_MESSAGE = "localized_message";

}
