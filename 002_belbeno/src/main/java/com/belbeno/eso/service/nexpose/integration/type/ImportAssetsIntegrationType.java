/*
 * Imports assets that arrive in workflow events into the Nexpose site chosen for each step. When a
 * step is set up, configureIntegrationOptionStep checks that its site exists on the option's
 * console. processEvent sorts each event's items, storing an asset-collector item as the step's
 * context and gathering the asset items; importAssets then converts them and hands the batch to
 * the console's asset service. The stored context decides which facts of an asset are imported and
 * outlives the event, so it holds for the step's later events until another collector replaces it
 * or the step is removed.
 */
package com.belbeno.eso.service.nexpose.integration.type;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.service.nexpose.action.site.SiteUtility;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.IntegrationTypeInfo;
import com.belbeno.integration.type.IntegrationTypeMetadata;
import com.belbeno.integration.type.LabelType;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.recog.RecogMatchers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Imports the assets that another service discovers (e.g. the computers of discover-epo-assets) into a Nexpose site.
 * An asset's agent GUID becomes an identifier of the source named by its service, so the console can tell later
 * which outside asset it is. The asset collector a source announces says which facts of its assets it can tell.
 */
@Component
public class ImportAssetsIntegrationType extends NexposeIntegrationType {

    @Override
    public IntegrationTypeInfo getIntegrationTypeInfo() {
        // The input qualifier accepts assets, and no output qualifier is given.
        return new IntegrationTypeInfo(INTEGRATION_TYPE_NAME, new EntityQualifier("assets", "*"), null);
    }

    @Override
    public IntegrationTypeMetadata getIntegrationTypeMetadata(Locale locale) throws ServiceException {
        Objects.requireNonNull(locale, "The locale cannot be null");
        // The single required siteID property is bounded by 1 and Integer.MAX_VALUE, and its label
        // is looked up as site.select in the caller's locale.
        return new IntegrationTypeMetadata.Builder(INTEGRATION_TYPE_NAME)
                .withServiceName(getServiceName())
                .withProperty(SITE_ID, new IntegerType(1, false, Integer.MAX_VALUE, false, null))
                .withRequiredProperty(SITE_ID)
                .withLabel(LabelType.PROPERTIES, SITE_ID, getMessageSource().getMessage("site.select", null, locale))
                .build();
    }

    @Override
    public void configureIntegrationOptionStep(IntegrationOption integrationOption, Step integrationStep) throws ServiceException {
        Objects.requireNonNull(integrationStep, "Integration option step cannot be null");
        validateStep(integrationStep);

        StepConfiguration config = integrationStep.getStepConfiguration();
        UUID integrationOptionID = config.getIntegrationOptionID();
        int siteID = SiteUtility.getSiteID(config.getConfigurationParams());
        // The site is checked on the console of the option's silo when the step is configured. A
        // missing site is reported as a RESOURCE_MISSING status and then thrown, so the option is
        // never added.
        if (!getNexposeClient(integrationOptionID).getSiteServiceClient().siteExists(siteID)) {
            handleServiceException(new StatusBearingException(getServiceName(), "The site does not exist: " + siteID,
                    null, Status.StatusCode.RESOURCE_MISSING, "site.not.found", new Object[]{INTEGRATION_TYPE_NAME}),
                    integrationOptionID);
            throw new ServiceException("The site does not exist: " + siteID);
        }

        addIntegrationOption(integrationOptionID, integrationOption);
    }

    @Override
    public void removeIntegrationOptionStep(Step integrationOptionStep) {
        Objects.requireNonNull(integrationOptionStep, "Integration option step cannot be null");
        // The configuration is keyed by integration option and the collector context by step, the
        // same keys that processEvent and importAssets use.
        removeConfiguration(integrationOptionStep.getStepConfiguration().getIntegrationOptionID());
        m_collectorContexts.remove(integrationOptionStep.getUUID());
    }

    /**
     * Asset collectors are kept per step for the assets that follow; the assets are imported into the step's site.
     */
    @Override
    public void processEvent(Event event) throws ServiceException {
        for (Step step : findStepsForThisEvent(event.getStepIDs(), INTEGRATION_TYPE_NAME)) {
            StepConfiguration config = step.getStepConfiguration();
            if (!passesPreProcessEventValidation(config, event)) {
                continue;
            }

            Collection<ObjectData> assets = new ArrayList<>();
            // Collectors are stored while the items are sorted, before any import, so a collector
            // anywhere in the event applies to all of its assets. With several collectors the last
            // one wins, and items of other types are ignored.
            for (ObjectData item : event.getData()) {
                if (ASSET_COLLECTOR.equals(item.getObjectType())) {
                    m_collectorContexts.put(step.getUUID(), new AssetCollectorContext(item.getPropertyValue("source").getStringValue(),
                            isTrue(item.getPropertyValue("hasHostname")), isTrue(item.getPropertyValue("hasIPAddress")),
                            isTrue(item.getPropertyValue("hasOperatingSystem"))));
                } else if (ASSET.equals(item.getObjectType())) {
                    assets.add(item);
                }
            }

            // Nothing is imported when the event has no assets or when they fail validation
            // against the eso-core asset type.
            if (!assets.isEmpty() && validate(ESO_CORE, ASSET, assets)) {
                importAssets(step, assets);
            }
        }
    }

    private void importAssets(Step step, Collection<ObjectData> assets) {
        StepConfiguration config = step.getStepConfiguration();
        UUID integrationOptionID = config.getIntegrationOptionID();
        int siteID = SiteUtility.getSiteID(config.getConfigurationParams());
        // A source that announced no collector is taken to know names and addresses only
        AssetCollectorContext context = m_collectorContexts.getOrDefault(step.getUUID(),
                new AssetCollectorContext(getSource(assets.iterator().next()), true, true, false));

        // The default context above takes its source from the first asset's service, or this
        // service's name if that is null, and it drops every operating system.
        try {
            IAssetServiceClient assetServiceClient = getNexposeClient(integrationOptionID).getAssetServiceClient();
            // The matcher is fetched once for the whole batch; a null matcher leaves operating
            // systems as they were sent.
            RecogMatchers operatingSystemMatcher = assetServiceClient.getOperatingSystemMatcher();
            Collection<Ingestable<Asset>> ingestables = new ArrayList<>(assets.size());
            for (ObjectData asset : assets) {
                // Assets are converted before the import call, so each Ingestable only returns its
                // already converted asset.
                Asset importedAsset = convertAsset(asset, context, operatingSystemMatcher);
                ingestables.add(() -> importedAsset);
            }

            assetServiceClient.importExternalAssets(siteID, ingestables, context);
            // An OK status with an empty message follows each successful batch.
            sendStatus(integrationOptionID, Status.StatusCode.OK, "", null);
        } catch (NexposeClientServiceException e) {
            // The failure is logged and reported as a status but not rethrown, so processEvent
            // goes on to its remaining steps.
            LOGGER.error("Could not import {} assets into site {}", assets.size(), siteID, e);
            handleServiceException(new StatusBearingException(getServiceName(), e.getMessage(), e, e.getStatusCode(),
                    "assets.not.imported", new Object[]{INTEGRATION_TYPE_NAME}), integrationOptionID);
        }
    }

    /**
     * The operating system is only taken from a source that can tell it, and as the console's fingerprint names it
     * when one matches.
     */
    private Asset convertAsset(ObjectData asset, AssetCollectorContext context, RecogMatchers operatingSystemMatcher) {
        Asset importedAsset = new Asset();
        String hostname = asset.getPropertyValue("hostname").getStringValue();
        String ipAddress = asset.getPropertyValue("ipAddress").getStringValue();
        String macAddress = asset.getPropertyValue("macAddress").getStringValue();
        String agentGUID = asset.getPropertyValue("agentGUID").getStringValue();
        String operatingSystem = asset.getPropertyValue("operatingSystem").getStringValue();

        if (hostname != null && context.hasHostName()) {
            importedAsset.withHostName(hostname);
        }
        if (ipAddress != null && context.hasIPAddress()) {
            importedAsset.withIPAddress(ipAddress);
        }
        // MAC address and agent GUID are imported whatever the context says; a null value leaves
        // that fact out.
        if (macAddress != null) {
            importedAsset.withMACAddress(macAddress);
        }
        if (agentGUID != null) {
            // The identifier's source is the asset's own service, not the context's source.
            // Example: service null and GUID g1 gives a UniqueID of this service's name and g1.
            importedAsset.withUniqueID(new UniqueID(getSource(asset), agentGUID));
        }
        if (operatingSystem != null && context.hasOperatingSystem()) {
            // If a fingerprint matches, the value is imported under the matcher's name for it;
            // with no match or no matcher, the value is imported as sent.
            String fingerprint = operatingSystemMatcher == null ? null : operatingSystemMatcher.match(operatingSystem);
            importedAsset.withOperatingSystem(fingerprint != null ? fingerprint : operatingSystem);
        }
        return importedAsset;
    }

    private String getSource(ObjectData asset) {
        String source = asset.getPropertyValue("service").getStringValue();
        return source != null ? source : getServiceName();
    }

    private static boolean isTrue(IDataValue value) {
        // A null value counts as false; for example, a collector whose hasOperatingSystem is null
        // drops operating systems.
        return !value.isNull() && Boolean.TRUE.equals(value.getBooleanValue());
    }

    /**
     * The last asset collector each step was told of, by step ID.
     */
    private final Map<UUID, AssetCollectorContext> m_collectorContexts = new ConcurrentHashMap<>();

    private static final String INTEGRATION_TYPE_NAME = "import-assets";
    private static final String SITE_ID = "siteID";
    private static final String ASSET = "asset";
    /**
     * Object type names by which processEvent sorts event items.
     */
    private static final String ASSET_COLLECTOR = "asset-collector";
    private static final String ESO_CORE = "eso-core";
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportAssetsIntegrationType.class);
}
