package com.belbeno.integration.service;

import com.google.common.base.Strings;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IntegrationServiceInfo;
import com.belbeno.integration.service.api.ServicePreview;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for integration services. This class is meant to be
 * extended, and provides useful functionality to the child classes.
 */
public abstract class IntegrationService implements IIntegrationService
{
    /**
     * Constructor takes in a list of the provided integration types, and the
     * communicator which is used to configure the routes that perform the
     * work of the integration service.
     * <p>
     *
     * @param serviceName
     *            The service name
     * @param displayName
     *            The display name, which is used in the UI
     * @param integrationTypes
     *            The provided integration types
     * @param supportsMultitenant
     *            Whether or not the integration service supports being multi-tenanted
     * @param integrationCommunicator
     *            The component that invokes the integration service
     */
    public IntegrationService(final String serviceName,
                              final String displayName,
                              final Collection<IIntegrationType> integrationTypes,
                              final boolean supportsMultitenant,
                              final IIntegrationCommunicator integrationCommunicator)
    {
        // The service name is required. It is what each step's service name is matched against,
        // ignoring case, when options are configured or removed.
        if (Strings.isNullOrEmpty(serviceName))
        {
            throw new IllegalArgumentException("The service name cannot be null or empty");
        }

        String serviceDisplayName = displayName;
        // An empty display name also falls back to the service name, not only null.
        if (Strings.isNullOrEmpty(serviceDisplayName))
        {
            // Null is an acceptable input to displayName. In that case, we use the service name as the display name.
            serviceDisplayName = serviceName;
        }

        // The info holds its own set built from the types, but m_integrationTypes keeps the
        // caller's collection reference. Later changes to that collection affect
        // getIntegrationType but not the info.
        m_integrationServiceInfo = buildIntegrationServiceInfo(serviceName,
                                                               serviceDisplayName,
                                                               integrationTypes,
                                                               supportsMultitenant);
        m_integrationTypes = integrationTypes;
        // Fails at construction on null, since every step configuration and removal goes through
        // the communicator.
        m_camelIntegrationCommunicator = Objects.requireNonNull(integrationCommunicator);
        m_messageSource = new TranslationPackMessageSource();
        // Translation property files are read as UTF-8.
        m_messageSource.setDefaultEncoding("UTF-8");
    }

    /**
     * Returns the integration service info for this integration service
     * <p>
     *
     * @return IntegrationServiceInfo for this integration service
     */
    @Override
    public IntegrationServiceInfo getIntegrationServiceInfo()
    {
        return m_integrationServiceInfo;
    }

    /**
     * Returns the integration types provided by this integration service
     * <p>
     *
     * @return The integration types provided by this integration service
     */
    @Override
    public Collection<IIntegrationType> getIntegrationTypes()
    {
        return m_integrationTypes;
    }

    /**
     * Configures the integration on this service. Note that this method
     * configures all the steps associated with this integration option and are
     * configured by this service.
     *
     *
     * @param integrationOption
     *            The integration option to be configured
     *            <p>
     * @throws ServiceException
     *             Thrown when an error has occurred configuring the option
     */
    @Override
    public void configureIntegrationOption(final IntegrationOption integrationOption) throws ServiceException
    {
        // The steps are configured starting at the end and working towards the front.
        List<Step> integrationOptionSteps = integrationOption.getSteps();

        // The iterator starts after the last element and walks backwards. When a step is
        // configured, every later step of this service is already configured. If one throws, the
        // later steps stay configured and the earlier ones are never reached.
        ListIterator<Step> integrationOptionStepsListIterator = integrationOptionSteps.listIterator(integrationOptionSteps.size());
        while (integrationOptionStepsListIterator.hasPrevious())
        {
            Step currentIntegrationOptionStep = integrationOptionStepsListIterator.previous();

            // Steps owned by other services are skipped, so one option can span several services.
            String serviceName = currentIntegrationOptionStep.getServiceName();

            // If the step's service name is this integration service's name, configure it
            if (serviceName.equalsIgnoreCase(m_integrationServiceInfo.getServiceName()))
            {
                configureIntegrationOptionStep(integrationOption, currentIntegrationOptionStep);
            }
        }
    }

    /**
     * Stops the work that is being done on the steps for a given integration
     * option.
     *
     *
     * @param integrationOption
     *            {@link IntegrationOption}
     */
    @Override
    public void removeIntegrationOption(final IntegrationOption integrationOption)
    {
        // Get all the steps for the option regardless of the service
        for (Step currentIntegrationOptionStep : integrationOption.getSteps())
        {
            // Ensure it is for this service
            if (currentIntegrationOptionStep.getServiceName().equalsIgnoreCase(m_integrationServiceInfo.getServiceName()))
            {
                // Remove the step
                removeIntegrationOptionStep(currentIntegrationOptionStep);
            }
        }
    }

    @Override
    public Map<String, String> getMessagesForLocale(final Locale locale)
    {
        // Builds a new map on each call.
        return m_messageSource.getMessages(locale);
    }

    /**
     * Retrieves a preview of assets to inform user of data to be stored in an existing data store
     *
     * @param connector      the connector connection details
     * @param locale         the locale of the preview
     * @return an instance of {@link ServicePreview}
     * @throws ServiceException         thrown when an error occurs while retrieving the preview assets
     * @throws UnsupportedOperationException if service does not support 'previewing assets' responsibility
     */
    @Override
    public ServicePreview retrievePreviewAssets(final ObjectData connector,
                                                final Locale locale) throws ServiceException
    {
        // Default for services without previews. Subclasses that support previews override this.
        throw new UnsupportedOperationException("Service doesn't support retrieving preview assets");
    }

    /**
     * If this service supports the type whose name is passed in, return the
     * integration type object associated with it. If the service does not
     * support it, null is returned.
     * <p>
     *
     * @param integrationTypeName
     *            The name of the integration type to look for
     * @return The integration type, or null if the type doesn't exist on this
     *         integration service
     */
    public IIntegrationType getIntegrationType(final String integrationTypeName)
    {
        // The name match is exact and case-sensitive, unlike the service-name match. The first
        // type with that name wins. A null name throws NullPointerException.
        for (IIntegrationType integrationType : m_integrationTypes)
        {
            // Search for an integration type with the given name
            if (integrationTypeName.equals(integrationType.getIntegrationTypeInfo().getIntegrationTypeName()))
            {
                return integrationType;
            }
        }

        return null;
    }

    private IntegrationServiceInfo buildIntegrationServiceInfo(final String serviceName,
                                                               final String displayName,
                                                               final Collection<IIntegrationType> integrationTypes,
                                                               final boolean supportsMultitenant)
    {
        // A null or empty collection gives an empty list. Otherwise type infos are collected into
        // a set, so infos that are equal collapse into one.
        if (Objects.isNull(integrationTypes) || integrationTypes.isEmpty())
        {
            return new IntegrationServiceInfo(serviceName, displayName, Collections.EMPTY_LIST, supportsMultitenant);
        }

        return new IntegrationServiceInfo(serviceName,
                                          displayName,
                                          integrationTypes.stream()
                                                          .map(IIntegrationType::getIntegrationTypeInfo)
                                                          .collect(Collectors.toSet()),
                                          supportsMultitenant);
    }

    /**
     * Configure a step on a particular integration option
     * <p>
     * @param integrationOptionStep
     *      the step to configure
     * @param integrationOption
     *      the parent option
     * @throws ServiceException
     *      if configuring the option encounters an error
     */
    private void configureIntegrationOptionStep(final IntegrationOption integrationOption,
                                                final Step integrationOptionStep) throws ServiceException
    {
        Objects.requireNonNull(integrationOption, "The integration option cannot be null");
        Objects.requireNonNull(integrationOptionStep, "The integration option step cannot be null");

        // Any step reaching here already matched this service's name in
        // configureIntegrationOption.
        StepConfiguration integrationOptionStepConfig = integrationOptionStep.getStepConfiguration();

        String integrationTypeName = integrationOptionStepConfig.getTypeName();

        IIntegrationType integrationType = getIntegrationType(integrationTypeName);
        if (integrationType == null)
        {
            // Thrown before anything is tracked or routed, so an unknown type name leaves no state
            // behind.
            throw new ServiceException("Could not find an integration type named " + integrationTypeName);
        }

        // Track the integration types configured for each integration option
        UUID integrationOptionID = integrationOptionStepConfig.getIntegrationOptionID();

        // One list per option ID. The same type is added again for each of its steps in that
        // option. For example, two steps of one type leave that type in the list twice, and each
        // removed step takes out one entry.
        if (!m_idToIntegrationTypesMap.keySet().contains(integrationOptionID))
        {
            List<IIntegrationType> integrationTypes = new CopyOnWriteArrayList<>();
            integrationTypes.add(integrationType);
            m_idToIntegrationTypesMap.put(integrationOptionID, integrationTypes);
        }
        else
        {
            List<IIntegrationType> integrationTypes = m_idToIntegrationTypesMap.get(integrationOptionID);
            integrationTypes.add(integrationType);
        }

        // Configure the routes for this step
        m_camelIntegrationCommunicator.configureStep(integrationOption, integrationOptionStep, integrationType);
        integrationType.configureIntegrationOptionStep(integrationOption, integrationOptionStep);
    }

    /**
     * Remove a step that exists on an integration option
     * <p>
     * @param integrationOptionStep
     *      the step to remove
     */
    private synchronized void removeIntegrationOptionStep(final Step integrationOptionStep)
    {
        // Synchronized so that concurrent removals cannot race between taking a type out of the
        // list and dropping the emptied list from the map.
        StepConfiguration stepConfig = integrationOptionStep.getStepConfiguration();

        UUID integrationOptionID = Objects.requireNonNull(stepConfig.getIntegrationOptionID(),
                                                          "Integration option ID to be deleted cannot be null");
        ms_logger.info("Stopping the integration option {} for type {} ",
                       integrationOptionID,
                       stepConfig.getTypeName());

        List<IIntegrationType> integrationTypeList = m_idToIntegrationTypesMap.get(stepConfig.getIntegrationOptionID());

        IIntegrationType integrationType = null;
        if (integrationTypeList != null)
        {
            // The name is resolved to this service's type, then found in the tracked list by
            // equals. An unknown name gives null, and indexOf(null) returns -1, so nothing is
            // removed.
            int index = integrationTypeList.indexOf(getIntegrationType(stepConfig.getTypeName()));

            if (index >= 0)
            {
                integrationType = integrationTypeList.get(index);
                // Only one occurrence is removed per step.
                integrationTypeList.remove(integrationType);
            }

            if (integrationTypeList.isEmpty())
            {
                // Drops the key once its last type is gone, so fully removed options leave no
                // entry.
                m_idToIntegrationTypesMap.remove(stepConfig.getIntegrationOptionID());
            }
        }

        if (integrationType != null)
        {
            // The type's hook runs only for a step whose type was tracked under this option.
            integrationType.removeIntegrationOptionStep(integrationOptionStep);
        }

        // Route removal always runs, even for steps that were never configured or tracked.
        m_camelIntegrationCommunicator.removeStep(integrationOptionStep);
    }

    /**
     * The integration service info
     */
    protected IntegrationServiceInfo m_integrationServiceInfo;

    /**
     * The integration types provided by this integration service
     */
    protected Collection<IIntegrationType> m_integrationTypes;

    /**
     * The integration types configured on this service, keyed by integration option ID
     */
    private final Map<UUID, List<IIntegrationType>> m_idToIntegrationTypesMap = new ConcurrentHashMap<>();

    /**
     * The integration communicator that invokes the routes for the integration
     * service.
     */
    protected final IIntegrationCommunicator m_camelIntegrationCommunicator;

    protected final TranslationPackMessageSource m_messageSource;

    private static final Logger ms_logger = LoggerFactory.getLogger(IntegrationService.class);
}
