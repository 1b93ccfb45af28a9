package com.belbeno.eso.service.nexpose.action.asset;

import com.google.common.collect.Sets;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.PersistenceException;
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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Nexpose workflow 'Discover new assets' action.
 * 
 */
@Component
public class DiscoverNewAssetsAction extends DiscoverAssetsAction
{
    private static final Logger LOGGER=LoggerFactory.getLogger(DiscoverNewAssetsAction.class);
    /** The name of the workflow action. */
    private static final String ACTION_NAME = "discover-new-assets";

    /* The name of the property holding the discovery configuration ID */
    private static final String DISCOVERY_CONFIG_ID = "discoveryConfigID";

    /* The minimum amount of hours since we last triggered the action, before we are happy to trigger it again */
    private static final String HOURS_SINCE_LAST_DISCOVERY = "HOURS_SINCE_LAST_DISCOVERY";
    
    /* The default minimum amount of time required */
    private static final int DEFAULT_MIN_HOURS_SINCE_LAST_TRIGGER = 24;
    
    /**
     * {@inheritDoc}
     */
    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException 
    {
        Objects.requireNonNull(serviceProperties,"The service properties cannot be null");
        WorkflowActionMetadata.Builder builder = getActionMetadataBuilder(getNexposeClient(serviceProperties));

        Locale locale = LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE.toString()));

        // Add the property
        MetadataFieldInfo hoursSinceLastDiscovery=new MetadataFieldInfo(HOURS_SINCE_LAST_DISCOVERY);
        hoursSinceLastDiscovery.addOperators(Sets.newHashSet("GREATER_THAN"));
        builder.withProperty(HOURS_SINCE_LAST_DISCOVERY,buildMetadataProperty(hoursSinceLastDiscovery));
        builder.withFilterProperty(HOURS_SINCE_LAST_DISCOVERY);

        // Add the dependencies, based on discovery connections
        Set<String> discoveryConfigs = getAllDiscoveryConfigs().keySet();
        for (String configID : discoveryConfigs)
        {
            // Discovery config keys must be numeric strings, or Integer.valueOf throws
            // NumberFormatException.
            builder.withDependency(HOURS_SINCE_LAST_DISCOVERY, DISCOVERY_CONFIG_ID, 
                    new IntegerData(Integer.valueOf(configID)));
        }

        // Add the labels with the information that we want to display in the UI
        builder.withLabel(LabelType.FILTERS, HOURS_SINCE_LAST_DISCOVERY,
                getMessageSource().getMessage("hours.since.last.discovery", null, locale));

        builder.withLabel(LabelType.PROPERTIES,DISCOVERY_CONFIG_ID,
                getMessageSource().getMessage("discovery.connection.select", null, locale));
        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowActionInfo getActionInfo()
    {
        return new WorkflowActionInfo(ACTION_NAME, null, new EntityQualifier("assets", "new"));
    }

    /**
     * Keeps assets that Nexpose has no scan record for, but reports each hostname or IP at most
     * once per configured window within this workflow. Trigger times are persisted under
     * ACTION_NAME, keyed by hostname and by IP. An asset that now has a scan record gets both
     * stored times deleted. The client is fetched only after the empty check.
     */
    @Override
    protected Collection<ObjectData> filterAndEnhanceAssets(Collection<ObjectData> assets, StepConfiguration config) throws ServiceException
    {
        Collection<ObjectData> unscannedAssets=new HashSet<ObjectData>();
        if (assets.isEmpty())
        {
            return unscannedAssets;
        }

        INexposeClient nexposeClient = getNexposeClient(config.getWorkflowID());

        // Get the amount of time the system must wait before triggering the action again
        int minTimeSinceLastTrigger=getMinTimeSinceLastTrigger(config);
        
        // First get the discovery config
        String discoveryConfigID=config.getConfigurationParams().getPropertyValue(DISCOVERY_CONFIG_ID).getStringValue();
        
        // First remove the assets with invalid hostnames (not resolvable to IP)
        assets=removeInvalidHostnames(assets,discoveryConfigID);
        
        // Now find out if any of the assets have been seen since
        for (ObjectData discoveredAsset : assets)
        {
            String hostname = discoveredAsset.getPropertyValue("hostname").getStringValue();
            String ipAddress = discoveredAsset.getPropertyValue("ipAddress").getStringValue();

            // Fetch the asset ID and site if possible, otherwise check to see if last trigger was too recently
            AssetSummary assetIDAndSite = findAssetIDAndSiteLastScanned(discoveredAsset, nexposeClient);
            if (assetIDAndSite==null)
            {
                // The asset hasn't been scanned yet, check to see if system is happy to trigger again
                // Force the system to prefer IP addresses over hostnames?
                String preference=System.getProperty("com.belbeno.eso.sites.prefer.ip");
                // Zero means never triggered, so the elapsed time equals the current epoch
                // milliseconds and the asset always passes the threshold check.
                long lastTriggerTime=0;
                if (preference!=null && preference.equals("true"))
                {
                    lastTriggerTime=getLastTriggerTimePreferIP(hostname,ipAddress,config.getWorkflowID());
                }
                else
                {
                    lastTriggerTime=getLastTriggerTime(hostname,ipAddress,config.getWorkflowID());
                }
                long timeSinceLastTrigger=System.currentTimeMillis()-lastTriggerTime;
                // Whole hours only: TimeUnit.convert truncates, so 23h59m counts as 23.
                if (TimeUnit.HOURS.convert(timeSinceLastTrigger, TimeUnit.MILLISECONDS)>=minTimeSinceLastTrigger)
                {
                    // If using IP over hostname and if the hostname had been previously used, then we need to reset the hostname
                    if (preference==null || !preference.equals("true") || ms_preferIPHostnameRequired)
                    {
                        // Save the hostname
                        saveLastTriggerTime(hostname,config.getWorkflowID());
                        // Cleared so that the next asset saves its hostname only if its own lookup
                        // sets the flag again.
                        ms_preferIPHostnameRequired=false;
                    }
                    // Save the IP address as well
                    saveLastTriggerTime(ipAddress,config.getWorkflowID());
                    // The asset is returned as discovered, without assetID or siteID, because
                    // Nexpose has none for it.
                    unscannedAssets.add(discoveredAsset);
                }
            }
            else
            {
                // This asset has now been discovered, delete both from the db
                deleteLastTriggerTime(hostname, config.getWorkflowID());
                // Null or empty keys are skipped inside deleteLastTriggerTime.
                deleteLastTriggerTime(ipAddress, config.getWorkflowID());
            }
        }
        return unscannedAssets;
    }
    
    /**
     * Get the minimum time the system needs to wait before re-triggering.
     * @param config The step configuration.
     * @return The minimum time in hours the system needs to wait before re-triggering.
     */
    private int getMinTimeSinceLastTrigger(StepConfiguration config)
    {
        // Get the amount of time required
        IDataValue minLastTriggerValue=config.getConfigurationParams().getPropertyValue(HOURS_SINCE_LAST_DISCOVERY);
        // An absent or null filter falls back to 24 hours.
        if (minLastTriggerValue==null || minLastTriggerValue.isNull())
        {
            return DEFAULT_MIN_HOURS_SINCE_LAST_TRIGGER;
        }
        // The largest operand1 of all filter rows wins: rows of 6 and 24 give 24. An empty array
        // yields 0, so every unscanned asset triggers on each run.
        int minTimeSinceLastTrigger=0;
        for (IDataValue value : ((ArrayData) minLastTriggerValue).getItems())
        {
            // We want the maximum value of all of these
            int time=((ObjectData) value).getPropertyValue("operand1").getIntegerValue();
            if (time>minTimeSinceLastTrigger)
            {
                minTimeSinceLastTrigger=time;
            }
        }
        return minTimeSinceLastTrigger;
    }
    
    /**
     * Get the last time the hostname or IP address triggered the action
     * @param hostname The hostname
     * @param ipAddress The IP address
     * @param workflowID The ID of the workflow
     * @return The earliest last trigger time available for the hostname or IP. If there was no previous trigger, return zero.
     */
    private long getLastTriggerTime(String hostname,String ipAddress,UUID workflowID)
    {
        // Get the last time we triggered the action, if it has been too recently, return (but don't save yet)
        long lastTriggerTime=0;
        if (hostname!=null && !hostname.isEmpty())
        {
            // These could be null, in which case the system hasn't been triggered
            String lastTrigger=getLastTrigger(workflowID, hostname);
            if (lastTrigger!=null)
            {
                // Stored values come from saveLastTriggerTime as Long.toString of epoch
                // milliseconds. Anything else makes Long.valueOf throw NumberFormatException.
                lastTriggerTime=Long.valueOf(lastTrigger);
            }
        }
        if (ipAddress!=null && !ipAddress.isEmpty())
        {
            String lastTrigger=getLastTrigger(workflowID, ipAddress);
            if (lastTrigger!=null)
            {
                // The earlier of the two times is used, so the wait ends as soon as either key's
                // window expires. With the hostname stored 2h ago and the IP 30h ago, 30h is used
                // and the asset triggers under the 24h default.
                Long lastTriggerForIP=Long.valueOf(lastTrigger);
                // If there hasn't been a trigger with the hostname, or if the IP's last trigger is older than the hostname's
                if (lastTriggerTime==0 || lastTriggerForIP<lastTriggerTime)
                {
                    lastTriggerTime=lastTriggerForIP;
                }
            }
        }
        return lastTriggerTime;
    }
    
    /**
     * Get the last trigger time trying hard to use the IP address over the hostname. If using the IP address,
     * hostname will not be used at all.
     * @param hostname The hostname
     * @param ipAddress The IP address
     * @param workflowID The ID of the workflow
     * @return Return the last trigger time for the IP or hostname. If there was no previous trigger, return zero.
     */
    private long getLastTriggerTimePreferIP(String hostname,String ipAddress,UUID workflowID)
    {
        // Get the last time we triggered the action, if it has been too recently, return (but don't save yet)
        long lastTriggerTime=0;
        // In this mode the hostname is consulted only when the IP is null or empty, and that
        // fallback sets the flag that makes the caller also persist the hostname.
        if (ipAddress!=null && !ipAddress.isEmpty())
        {
            // These could be null, in which case the system hasn't been triggered
            String lastTrigger=getLastTrigger(workflowID, ipAddress);
            if (lastTrigger!=null)
            {
                lastTriggerTime=Long.valueOf(lastTrigger);
            }
        }
        else if (hostname!=null && !hostname.isEmpty())
        {
            String lastTrigger=getLastTrigger(workflowID, hostname);
            if (lastTrigger!=null)
            {
                lastTriggerTime=Long.valueOf(lastTrigger);
            }
            // The caller also saves the hostname's trigger time while this is set. If the asset
            // later resolves to an IP, that hostname entry is still deleted when Nexpose knows the
            // asset.
            ms_preferIPHostnameRequired=true;
        }
        return lastTriggerTime;
    }
    
    /**
     * Save the last time this hostname or IP address triggered the action
     * @param hostnameOrIp The hostname or IP address
     * @param workflowID The workflow ID associated with the trigger
     */
    private void saveLastTriggerTime(String hostnameOrIp,UUID workflowID)
    {
        // Epoch milliseconds as a decimal string, the form Long.valueOf parses on read.
        String lastTriggerTime=Long.toString(System.currentTimeMillis());
        if (hostnameOrIp!=null && !hostnameOrIp.isEmpty())
        {
            // Save this info in the persistence
            try
            {
                getWorkflowServicePersistence().persistProperty(workflowID, ACTION_NAME, hostnameOrIp, lastTriggerTime);
            }
            catch (PersistenceException e)
            {
                // A failed write is only logged. The asset is still returned, so it may trigger
                // again on the next run.
                LOGGER.error("Could not persist the last time scanned to the database",e);
            }
        }
    }
    
    /**
     * Delete the last time this hostname or IP address triggered the action
     * @param hostnameOrIp The hostname or IP address
     * @param workflowID The workflow ID associated with the trigger
     */
    private void deleteLastTriggerTime(String hostnameOrIp,UUID workflowID)
    {
        if (hostnameOrIp!=null && !hostnameOrIp.isEmpty())
        {
            // Remove this info from the persistence
            try
            {
                getWorkflowServicePersistence().removeProperty(workflowID, ACTION_NAME, hostnameOrIp);
            }
            catch (PersistenceException e)
            {
                // A failed delete is only logged, and the old trigger time stays in the store.
                LOGGER.error("Could not delete the last time scanned from the database",e);
            }
        }
    }
    
    /**
     * Get the last trigger for the hostname or IP address
     * @param workflowID The ID of the workflow
     * @param hostnameOrIp The hostname or IP
     * @return The last time it was triggered, if available. Otherwise return null.
     */
    private String getLastTrigger(UUID workflowID,String hostnameOrIp)
    {
        // A failed read is logged and returns null, which callers treat as never triggered, so the
        // asset may trigger.
        String lastTrigger=null;
        try
        {
            // These could be null, in which case the system hasn't been triggered
            lastTrigger=getWorkflowServicePersistence().getProperty(workflowID, ACTION_NAME, hostnameOrIp);
        }
        catch (PersistenceException e)
        {
            LOGGER.error("Could not retrieve the last time scanned for {} from the database",hostnameOrIp,e);
        }
        return lastTrigger;
    }
    
    // Remember if we use the hostname when preferring IP address, if we switch to using the IP address,
    // we'll still need to delete the hostname if the asset becomes known.
    private static boolean ms_preferIPHostnameRequired;
}
