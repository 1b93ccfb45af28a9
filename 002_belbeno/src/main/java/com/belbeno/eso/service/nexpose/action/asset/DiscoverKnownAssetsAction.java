package com.belbeno.eso.service.nexpose.action.asset;

import com.google.common.collect.Sets;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.type.LabelType;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.LocaleUtils;
import org.springframework.stereotype.Component;

/**
 * Nexpose workflow 'Discover known assets' action.
 * 
 */
@Component
public class DiscoverKnownAssetsAction extends DiscoverAssetsAction
{
    /* The name of the property holding the discovery configuration ID */
    private static final String DISCOVERY_CONFIG_ID = "discoveryConfigID";

    /* The minimum amount of hours since an asset was last scanned, before it triggers the action to be run */
    private static final String HOURS_SINCE_LAST_SCAN = "HOURS_SINCE_LAST_SCAN";

    /* The default minimum amount of time required */
    private static final int DEFAULT_MIN_HOURS_SINCE_LAST_SCAN = 24;

    /**
     * Builds the UI metadata: an hours-since-last-scan filter that allows only GREATER_THAN and is
     * offered for every discovery connection. Throws NullPointerException when serviceProperties
     * is null.
     */
    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException
    {
        Objects.requireNonNull(serviceProperties, "Service properties cannot be null");

        WorkflowActionMetadata.Builder builder = getActionMetadataBuilder(getNexposeClient(serviceProperties));

        Locale locale = LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE.toString()));

        // Add the property
        MetadataFieldInfo hoursSinceLastScan=new MetadataFieldInfo(HOURS_SINCE_LAST_SCAN);
        hoursSinceLastScan.addOperators(Sets.newHashSet("GREATER_THAN"));
        builder.withProperty(HOURS_SINCE_LAST_SCAN,buildMetadataProperty(hoursSinceLastScan));
        builder.withFilterProperty(HOURS_SINCE_LAST_SCAN);

        // Add the dependencies, based on discovery connections
        Set<String> discoveryConfigs = getAllDiscoveryConfigs().keySet();
        for (String configID : discoveryConfigs)
        {
            // Discovery config keys must be numeric strings, or Integer.valueOf throws
            // NumberFormatException and no metadata is built.
            builder.withDependency(HOURS_SINCE_LAST_SCAN, DISCOVERY_CONFIG_ID, 
                    new IntegerData(Integer.valueOf(configID)));
        }

        // Add the labels with the information that we want to display in the UI
        builder.withLabel(LabelType.FILTERS, HOURS_SINCE_LAST_SCAN,
                getMessageSource().getMessage("hours.since.last.scan", null,
                        LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE.toString()))));

        builder.withLabel(LabelType.PROPERTIES,DISCOVERY_CONFIG_ID,
                getMessageSource().getMessage("discovery.connection.select", null, locale));

        return builder.build();
    }

    /**
     * Keeps only assets that Nexpose has already scanned and whose last scan is at least the
     * configured number of hours old. Each kept asset is returned as a new copy carrying assetID
     * and siteID. Empty input returns an empty set before any client is created.
     */
    @Override
    protected Collection<ObjectData> filterAndEnhanceAssets(Collection<ObjectData> discoveredAssets,
            StepConfiguration config) throws ServiceException 
    {
        Collection<ObjectData> scannedAssets=new HashSet<ObjectData>();
        if (discoveredAssets.isEmpty())
        {
            return scannedAssets;
        }

        INexposeClient nexposeClient = getNexposeClient(config.getWorkflowID());

        // First get the discovery config
        String discoveryConfigID=config.getConfigurationParams().getPropertyValue(DISCOVERY_CONFIG_ID).getStringValue();

        // First remove the assets with invalid hostnames (not resolvable to IP)
        discoveredAssets=removeInvalidHostnames(discoveredAssets,discoveryConfigID);

        // Get the amount of time the system must wait before triggering the action
        int minTimeSinceLastScanned=getMinTimeSinceLastScan(config);


        // Now find out if any of the assets have been scanned since
        for (ObjectData discoveredAsset : discoveredAssets)
        {
            // Fetch the asset ID if possible
            AssetSummary assetSummary = findAssetIDAndSiteLastScanned(discoveredAsset, nexposeClient);
            if (assetSummary==null)
            {
                // If the asset summary is null then the asset hasn't been scanned
                continue;
            }
            long timeSinceLastScanned=System.currentTimeMillis()-assetSummary.getLastScanTime();
            // TimeUnit.convert truncates, so 23h59m counts as 23 hours. With the default of 24, an
            // asset scanned 23h59m ago is skipped and one scanned 24h00m ago is kept.
            if (TimeUnit.HOURS.convert(timeSinceLastScanned, TimeUnit.MILLISECONDS)>=minTimeSinceLastScanned)
            {
                // All properties of the discovered asset need to be copied into the new asset
                ObjectData.Builder assetBuilder=new ObjectData.Builder(discoveredAsset.getObjectType());
                // Copying into a new builder leaves the discovered asset unchanged and keeps every
                // discovered field in the result.
                Map<String,IDataValue> existingProperties=discoveredAsset.getAllProperties();
                for (Map.Entry<String,IDataValue> property : existingProperties.entrySet())
                {
                    assetBuilder.withProperty(property.getKey(), property.getValue());
                }
                assetBuilder.withProperty("assetID",new IntegerData(assetSummary.getAssetId()));
                assetBuilder.withProperty("siteID",new IntegerData(assetSummary.getSiteLastScannedIn()));

                // Results go into a HashSet, so the input order is not kept.
                scannedAssets.add(assetBuilder.build());
            }
        }
        return scannedAssets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowActionInfo getActionInfo()
    {
        return new WorkflowActionInfo("discover-known-assets",null,new EntityQualifier("assets","known"));
    }

    /**
     * Get the minimum time the system needs to wait before re-triggering.
     * @param config The step configuration.
     * @return The minimum time in hours the system needs to wait before re-triggering.
     */
    private int getMinTimeSinceLastScan(StepConfiguration config)
    {
        // Get the amount of time required
        IDataValue minHoursSinceLastScanValue=config.getConfigurationParams().getPropertyValue(HOURS_SINCE_LAST_SCAN);
        // An absent or null filter falls back to 24 hours.
        if (minHoursSinceLastScanValue==null || minHoursSinceLastScanValue.isNull())
        {
            return DEFAULT_MIN_HOURS_SINCE_LAST_SCAN;
        }
        // Several filter rows may be given, and the largest operand1 wins: rows of 12 and 48 give
        // 48. An empty array yields 0, so every scanned asset qualifies, and negative values never
        // lift the result above 0.
        int minHoursSinceLastScan=0;
        // The value must be an ArrayData of ObjectData items, or the casts throw
        // ClassCastException.
        for (IDataValue value : ((ArrayData) minHoursSinceLastScanValue).getItems())
        {
            // We want the maximum value of all of these
            int time=((ObjectData) value).getPropertyValue("operand1").getIntegerValue();
            if (time>minHoursSinceLastScan)
            {
                minHoursSinceLastScan=time;
            }
        }
        return minHoursSinceLastScan;
    }
}
