/*
 * A workflow trigger that fires an event whenever a watched asset group gains or loses assets.
 * Configuring a step builds a listener, which reads the group's current assets as its baseline,
 * then registers it with the information service and records it under the workflow ID. The service
 * later calls groupChanged or groupDeleted on that listener. groupChanged re-reads the group,
 * diffs it against the baseline, fires one event to the step and then adopts the new list as the
 * baseline. Removing the step, or destroying the action, unregisters the listeners.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.google.common.collect.Sets;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.service.nexpose.api.IAssetGroupChangeListener;
import com.belbeno.eso.service.spring.configuration.DisabledAction;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.exception.StatusBearingException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * In general, this trigger can only support one specific asset group per workflow step.
 */
@DisabledAction
public class AssetGroupChangeAction extends ScannedAssetWorkflowAction
{
    /**
     * Injected by Spring and used by configure, remove and destroy to register or drop listeners,
     * so it must be set before any of them run.
     */
    @Autowired
    private AssetGroupInformationService m_assetGroupInformationService;

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * The constructor.
     */
    public AssetGroupChangeAction()
    {
    }
    

    ////////////////////////////////////////////////////////////////////////////////////
    
    public void destroy()
    {
        ms_logger.info("Shutting down the AssetGroupChangeAction");
        // Every listener is unregistered from the service before the map is cleared, so no group
        // change can reach a destroyed action.
        m_listeners.values().stream().forEach(m_assetGroupInformationService::removeAssetGroupChangeListener);
        m_listeners.clear();
    }

    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties)
    throws ServiceException
    {
        return new WorkflowActionMetadata("asset-group-changed", Collections.EMPTY_MAP, null, null, null, null, null);
    }

    public void processEvent(Step workflowStep, Event event)
    {
        // This action only produces events through its listeners; a step that routes events to it
        // gets an exception instead.
        throw new UnsupportedOperationException("This is a trigger and should never receive events");
    }

    public void configureWorkflowStep(Workflow workflow, Step step)
    throws ServiceException
    {
        UUID workflowID = step.getStepConfiguration().getWorkflowID();
        addWorkflow(workflowID, workflow);
                
        // The step configuration must hold an "assetGroupID" property whose integer value names
        // the single group this step watches.
        int groupID = step.getStepConfiguration().getConfigurationParams().getPropertyValue("assetGroupID").getIntegerValue();
        // The listener fetches its baseline in its constructor, so the group is read from Nexpose
        // before the listener is registered and can receive change calls.
        AssetGroupChangeListener listener = new AssetGroupChangeListener(groupID, step);
        getWorkflowServicePersistence();
        m_assetGroupInformationService.addAssetGroupChangeListener(listener, groupID, workflowID);
        // Keyed by workflow ID, so a workflow has one entry here and removeWorkflowStep finds the
        // listener by the step's workflow ID alone.
        m_listeners.put(workflowID, listener);
    }

    public void removeWorkflowStep(Step step)
    {
        UUID workflowID = step.getStepConfiguration().getWorkflowID();
        // If the workflow was never configured this returns null and nothing is unregistered.
        AssetGroupChangeListener listener = m_listeners.remove(workflowID);
        if (listener != null)
        {
            m_assetGroupInformationService.removeAssetGroupChangeListener(listener);
        }
    }

    /**
     * Returns the general action information.
     * @return The action information for this instance, which cannot be null.
     */
    @Override
    public WorkflowActionInfo getActionInfo()
    {
        return new WorkflowActionInfo("asset-group-changed", null,
                new EntityQualifier("assets", "known"));
    }
    

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Subclasses
    //
    
    private class AssetGroupChangeListener implements IAssetGroupChangeListener
    {
        private int m_assetGroupID;
        private UUID m_workflowID;
        private Step m_step;
        private Set<Asset> m_assets;
        
        public AssetGroupChangeListener(int assetGroupID, Step step)
        {
            m_step = step;
            m_workflowID = m_step.getStepConfiguration().getWorkflowID();
            m_assetGroupID = assetGroupID;
            
            // Populate the existing set of assets
            try
            {
                // The baseline is a copy of the client's list. Diffs rely on Asset's equals and
                // hashCode. On ServiceException the error is logged and the baseline starts empty.
                m_assets = new HashSet<Asset>(getNexposeClient(m_workflowID).getAssetGroupServiceClient().getAssets(assetGroupID));
            }
            catch (ServiceException e)
            {
                // With an empty baseline, the first groupChanged call reports every asset
                // currently in the group as added.
                ms_logger.error("Cannot retrieve the assets in group " + assetGroupID + " from Nexpose", e);
                m_assets = new HashSet<Asset>();
            }
        }
        
        @Override
        public void groupChanged()
        {
            // An asset group has changed.  We need to get the new asset list and compare.
            try 
            {
                Set<Asset> currentAssets = new HashSet<Asset>(getNexposeClient(m_workflowID).getAssetGroupServiceClient().getAssets(m_assetGroupID));
                // Get those that were added (in currentAssets but not in m_assets (difference)
                Set<Asset> newAssets = Sets.difference(currentAssets, m_assets);
                Set<Asset> removedAssets = Sets.difference(m_assets, currentAssets);
                
                // A list left null means its property is left off the event, so consumers see
                // "assetsAdded" or "assetsRemoved" only when that side is non-empty.
                List<IDataValue> newAssetObjects = null;
                List<IDataValue> removedAssetObjects = null;
                if (newAssets != null && !newAssets.isEmpty())
                {
                    ms_logger.info("{} assets added to group {}", newAssets.size(), m_assetGroupID);
                    newAssetObjects = assetsToAssetObjects(newAssets);
                }
                
                if (removedAssets != null && !removedAssets.isEmpty())
                {
                    ms_logger.info("{} assets removed from group {}", removedAssets.size(), m_assetGroupID);
                    removedAssetObjects = assetsToAssetObjects(removedAssets);
                }
                
                // The event is built and fired even when both differences are empty, in which case
                // it carries only the group ID.
                ObjectData.Builder assetGroupChangeBuilder = new ObjectData.Builder("asset-group-change-event")
                        .withProperty("assetGroup", new IntegerData(m_assetGroupID));
                
                if (newAssetObjects != null)
                    assetGroupChangeBuilder.withProperty("assetsAdded", new ArrayData(newAssetObjects));
                
                if (removedAssetObjects != null)
                    assetGroupChangeBuilder.withProperty("assetsRemoved", new ArrayData(removedAssetObjects));
                
                ObjectData assetGroupChange = assetGroupChangeBuilder.build();
                
                // One object in the event, addressed to this step's UUID only.
                Event event = new Event(Collections.singleton(assetGroupChange), Collections.singleton(m_step.getUUID()));
                fireWorkflowEvent(m_step, event);
                
                // Now set the assets to the current assets
                m_assets = currentAssets;
            }
            catch (ServiceException e)
            {
                // A failed read leaves the baseline unchanged, so the next change is diffed
                // against the last successfully read asset list and reports changes from both
                // calls together.
                ms_logger.error("Cannot retrieve the assets in group " + m_assetGroupID + " from Nexpose", e);
            }
        }
        
        
        @Override
        public void groupDeleted()
        {
            // If a group has been deleted, we need to somehow notify the user
            StatusBearingException statusBearingException = new StatusBearingException(getServiceName(), "The asset group was deleted", Status.StatusCode.RESOURCE_MISSING, "asset.group.not.found");
            // The deletion is reported as a RESOURCE_MISSING status for this listener's workflow.
            // This method does not unregister the listener.
            handleServiceException(statusBearingException, m_workflowID);
        }
        
        
        /**
         * Translates the asset objects from Nexpose to the ESO DataValue format.
         * @param assets The assets, which cannot be null.
         * @return The list of asset data, which is never null.
         */
        private List<IDataValue> assetsToAssetObjects(Set<Asset> assets)
        {
            // Each asset always gets all three properties. Unlike AssetDiscoveredListener,
            // hostname and IP are not dropped when absent, and the long asset ID is cast to int,
            // which truncates values outside the int range.
            return assets.stream()
                    .map((asset) -> new ObjectData.Builder("asset")
                            .withProperty("assetID", new IntegerData((int)asset.getAssetID()))
                            .withProperty("hostname", new StringData(asset.getHostname()))
                            .withProperty("ipAddress", new StringData(asset.getIpAddress())).build())
                            .collect(Collectors.toList());
        }
        
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Data Members
    //
    
    private Map<UUID, AssetGroupChangeListener> m_listeners = new ConcurrentHashMap<UUID, AssetGroupChangeListener>();
    
    private static final Logger ms_logger = LoggerFactory.getLogger(AssetGroupChangeAction.class);
}
