/*
 * Base for integration types that keeps a registry of integration options keyed by UUID and
 * answers queries over their steps, either by step type name or by step UUID. Subclasses register
 * and remove options through addIntegrationOption and removeConfiguration, and check incoming
 * events with passesPreProcessEventValidation and validate. Failures are reported as status
 * messages sent through the injected communicator. Step configurations are checked against a
 * schema built from the type's own metadata, and a failed check both fires a status and throws.
 * The option map is a ConcurrentHashMap, so iterating over it does not throw
 * ConcurrentModificationException while options change.
 */
package com.belbeno.integration.integration.type;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.domainmodel.repository.IDomainModelRepository;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.IIntegrationType;
import com.belbeno.integration.type.IntegrationTypeMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;

/**
 * This is the base class for all other integration types. It provides some basic functionality
 * such as firing integration status events and working with integration options and their steps.
 * <p/>
 */
public abstract class IntegrationType implements IIntegrationType {
    @Autowired
    private IDomainModelRepository m_domainModelRepository;
    @Value("${service.name}")
    private String m_serviceName;
    // Communications
    protected MessageSource m_messageSource;
    protected IIntegrationCommunicator m_integrationCommunicator;
    private static final Logger ms_logger = LoggerFactory.getLogger(IntegrationType.class);
    /**
     * Keyed by integration option UUID. The map rejects null keys and values, and
     * addIntegrationOption checks both first so the error message is clearer.
     */
    protected final Map<UUID, IntegrationOption> m_integrationOptions = new ConcurrentHashMap<UUID, IntegrationOption>();

    /**
     * Uses setter injection, so a null communicator fails at wiring time instead of later in
     * sendStatus or fireIntegrationOptionEvent.
     */
    @Autowired
    public void setIntegrationCommunicator(final IIntegrationCommunicator integrationCommunicator) {
        m_integrationCommunicator = Objects.requireNonNull(integrationCommunicator, "The integration communicator cannot be null.");
    }

    /**
     * Empty lifecycle hooks that subclasses may override; the base class does no setup or teardown
     * of its own.
     */
    public void create() throws ServiceException {
    }

    public void destroy() throws ServiceException {
    }

    protected String getServiceName() {
        return m_serviceName;
    }

    /**
     * This function should answer the question, "give me all of the steps that are of the given type name in
     * the given configuration".
     */
    protected Collection<Step> getStepsForIntegrationType(final UUID integrationOptionID, final String typeName) {
        // Returns null, not an empty set, for an unknown option ID, while a known option with no
        // matching steps yields an empty set. Matching is exact and case-sensitive on the step
        // configuration's type name.
        IntegrationOption integrationOption = m_integrationOptions.get(integrationOptionID);
        if (integrationOption == null) {
            return null;
        }

        final Collection<Step> stepsForThisType = new HashSet<Step>();
        for (Step step : integrationOption.getSteps()) {
            final StepConfiguration stepConfiguration = step.getStepConfiguration();
            if (stepConfiguration.getTypeName().equals(typeName)) {
                stepsForThisType.add(step);
            }
        }

        return stepsForThisType;
    }

    /**
     * Scans every step of every registered option and returns the first whose UUID matches, or
     * null if none does. If step UUIDs repeat across options, map iteration order decides which
     * step is returned.
     */
    protected Step getStepByUUID(final UUID stepID) {
        for (final IntegrationOption integrationOption : m_integrationOptions.values()) {
            for (final Step step : integrationOption.getSteps()) {
                if (step.getUUID().equals(stepID)) {
                    return step;
                }
            }
        }
        return null;
    }

    protected Collection<Step> findStepsForThisEvent(final Collection<UUID> stepIDs, final String typeName) {
        final Collection<Step> stepsForThisEvent = new HashSet<Step>();

        // For each registered option, keeps only the steps of the given type whose UUID is in
        // stepIDs, merging them into one set. For example, stepIDs {a, c} against type steps {a,
        // b} yields {a}.
        for (final UUID integrationOptionID : m_integrationOptions.keySet()) {
            final Collection<Step> stepsForThisType = getStepsForIntegrationType(integrationOptionID, typeName);
            for (final Step step : stepsForThisType) {
                if (stepIDs.contains(step.getUUID())) {
                    stepsForThisEvent.add(step);
                }
            }
        }

        return stepsForThisEvent;
    }

    protected Collection<UUID> getIntegrationOptionsWithType(final String typeName) {
        final Collection<UUID> integrationOptionIDs = new HashSet<UUID>();

        for (Map.Entry<UUID, IntegrationOption> integrationOptionEntry : m_integrationOptions.entrySet()) {
            final UUID integrationOptionID = integrationOptionEntry.getKey();

            final Collection<Step> stepsOfThisType = getStepsForIntegrationType(integrationOptionID, typeName);
            // Skips options whose lookup returned null or found no step of this type.
            if (stepsOfThisType != null && !stepsOfThisType.isEmpty()) {
                integrationOptionIDs.add(integrationOptionID);
            }
        }

        return integrationOptionIDs;
    }

    /**
     * This validates the configuration of a step
     *
     * @param step
     * @throws ServiceException
     */
    protected void validateStep(final Step step) throws ServiceException {
        Objects.requireNonNull(step, "The step cannot be null");

        final StepConfiguration config = step.getStepConfiguration();

        // The schema is rebuilt on every call from this type's metadata (type name, properties,
        // required fields and dependencies), read for the JVM default locale.
        final IntegrationTypeMetadata metadata = getIntegrationTypeMetadata(Locale.getDefault());
        final ObjectType schema = new ObjectType(metadata.getTypeName(), metadata.getProperties(), metadata.getRequired(), metadata.getDependencies());
        try {
            schema.validate(null, config.getConfigurationParams());
        } catch (DataValidationException e) {
            // Before throwing, a status is sent for the step's workflow ID with the INTERNAL_ERROR
            // code, the key invalid.configuration.params and a one-element argument array holding
            // this type's name.
            handleServiceException(new StatusBearingException(getServiceName(),
                    e.getMessage(),
                    e,
                    Status.StatusCode.INTERNAL_ERROR,
                    "invalid.configuration.params",
                    Collections.singletonList(getIntegrationTypeInfo().getIntegrationTypeName()).toArray()), config.getWorkflowID());
            ms_logger.error("The following configuration parameters {} are invalid ", config.getConfigurationParams());
            // Callers get a ServiceException that wraps the DataValidationException, so they see
            // the failure even though the status has already been fired.
            throw new ServiceException("The configuration was invalid", e);
        }
    }

    protected void addIntegrationOption(final UUID integrationOptionUuid,
                                        final IntegrationOption integrationOption) {
        Objects.requireNonNull(integrationOptionUuid, "Integration option uuid cannot be null");
        Objects.requireNonNull(integrationOption, "Integration option cannot be null");

        m_integrationOptions.put(integrationOptionUuid, integrationOption);
    }

    /**
     * Turns a validation exception into false with a warning, so one bad item does not stop the
     * others from being checked.
     */
    private boolean validateEventItem(final ObjectType itemType, final String itemName, final ObjectData eventItem) {
        try {
            itemType.validate(itemName, eventItem);
            return true;
        } catch (DataValidationException e) {
            ms_logger.warn("Received an event, but data is not valid", e);
            return false;
        }
    }

    /**
     * validates each item in the list, returns true if all validated properly, false otherwise.
     */
    protected boolean validate(final Collection<String> modelNames, final String typeName, final Collection<ObjectData> items) {
        // Returns false without checking any items when no object type matches the model names and
        // type name.
        ObjectType itemType = m_domainModelRepository.findObjectType(modelNames, typeName);
        if (itemType == null) {
            ms_logger.error("Could not find a domain model for model {} type {}", modelNames, typeName);
            return false;
        }

        // Every item is validated, because map passes all elements into reduce, so each invalid
        // item is logged, and the result is true only if all pass. items must hold at least one
        // element: reduce on an empty stream gives an empty Optional, and get() then throws
        // NoSuchElementException.
        return items.stream()
                .map(item -> validateEventItem(itemType, typeName, item))
                .reduce((item1, item2) -> item1 && item2).get();
    }

    protected boolean validate(final String modelName, final String typeName, final Collection<ObjectData> items) {
        return validate(Collections.singleton(modelName), typeName, items);
    }

    /**
     * Remove/deactivate the configuration passed in
     * override this with any rules that need to be taken care of when configuration is made inoperable.
     */

    protected IntegrationOption removeConfiguration(final UUID integrationOptionUuid) {
        Objects.requireNonNull(integrationOptionUuid, "Integration option uuid cannot be null");

        // Returns the removed option, or null if no option was registered under that UUID.
        return m_integrationOptions.remove(integrationOptionUuid);
    }

    protected boolean passesPreProcessEventValidation(final StepConfiguration stepConfiguration,
                                                      final Event integrationOptionEvent) {
        Objects.requireNonNull(stepConfiguration, "Step configuration cannot be null");
        Objects.requireNonNull(integrationOptionEvent, "workflow event cannot be null");

        final Collection<ObjectData> eventData = integrationOptionEvent.getData();
        final UUID integrationOptionID = stepConfiguration.getIntegrationOptionID();
        // Empty or missing event data is checked before the option lookup, so such an event is
        // logged as empty even when the option is unknown.
        if (eventData == null || eventData.isEmpty()) {
            ms_logger.warn("Received empty event data from integration option: {}", integrationOptionID);
            return false;
        } else if (!m_integrationOptions.containsKey(integrationOptionID)) {
            ms_logger.warn("Received an event for an unknown configuration {}", integrationOptionID);
            return false;
        }

        return true;
    }

    protected void handleServiceException(final StatusBearingException exception, final UUID integrationId) {
        // Forwards the exception's status code, message key and arguments as a status for the
        // given ID; the exception is not rethrown.
        sendStatus(integrationId, exception.getStatusCode(), exception.getKey(), exception.getArguments());
    }

    protected void sendStatus(final UUID integrationOptionID, final Status.StatusCode statusCode, final String key, final Object[] arguments) {
        Objects.requireNonNull(integrationOptionID, "The integration id cannot be null");
        Objects.requireNonNull(statusCode, "The status code cannot be null");
        Objects.requireNonNull(key, "The message key cannot be null");
        // Every status sent here carries the EVENT_PROCESSED context and this type's integration
        // type name. Unlike the other parameters, arguments is not null-checked.
        final IntegrationTypeStatus integrationStatus = new IntegrationTypeStatus(m_serviceName,
                getIntegrationTypeInfo().getIntegrationTypeName(),
                integrationOptionID,
                statusCode,
                Status.StatusContext.EVENT_PROCESSED,
                key,
                arguments);
        m_integrationCommunicator.fireStatus(integrationStatus);
    }

    protected void fireIntegrationOptionEvent(final Step integrationOptionStep, final Event event) {
        // Passes the event straight to the communicator for the given step, with no validation
        // here.
        m_integrationCommunicator.fireEvent(integrationOptionStep, event);
    }

    /**
     * This is provided for the sub-classes so that they can get messages from the resources files
     */
    protected MessageSource getMessageSource() {
        return m_messageSource;
    }
}
