package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.nexpose.spi.IAssetGroupEventConsumer;
import com.belbeno.eso.service.nexpose.api.IAssetGroupChangeListener;
import com.belbeno.eso.service.nexpose.api.IAssetGroupInformationService;
import com.belbeno.eso.workflow.IWorkflowServicePersistence;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class for managing asset group change listeners.
 */
public class AssetGroupInformationService implements IAssetGroupEventConsumer, IAssetGroupInformationService
{
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Construction
    //
    
    /**
     * Use spring to inject the workflow service persistence.
     * @param workflowServicePersistence The workflow service persistence, which cannot be null.
     */
    @Autowired
    public AssetGroupInformationService(IWorkflowServicePersistence workflowServicePersistence)
    {
        // Used only to map workflow IDs to silo IDs when listeners are added.
        m_workflowServicePersistence = Objects.requireNonNull(workflowServicePersistence, "The workflow service persistence cannot be null");
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //

    /**
     * This method gets called when an asset group changes.
     * @param assetGroupID The ID of the asset group that changed.
     * @param siloID The silo ID.
     */
    public void assetGroupChanged(int assetGroupID, String siloID)
    {
        // For the given group, find a previous registered listener
        // to fire an event change for.
        LOGGER.info("Asset group {} changed", assetGroupID);
        // The key pairs silo and group, so the same group number in two silos is tracked
        // separately. A null siloID throws NullPointerException.
        SiloAssetGroupID siloAssetGroupID = new SiloAssetGroupID(siloID, assetGroupID);
        if (m_listeners.containsKey(siloAssetGroupID))
        {
            LOGGER.info("This asset group is being listened for");
            
            Collection<IAssetGroupChangeListener> listeners = m_listeners.get(siloAssetGroupID);
            // For each listener, we need get the new set of assets and compare them then pass along the new ones.
            listeners.stream().forEach(IAssetGroupChangeListener::groupChanged);
        }
    }
    
    
    /**
     * This method gets called when an asset group has been deleted.
     * @param assetGroupID The ID of the asset group that was deleted.
     * @param siloID The silo ID.
     */
    public void assetGroupDeleted(int assetGroupID, String siloID)
    {
        // For the given group, find a previous registered listener
        // so that we can properly handle it being deleted
        LOGGER.info("Asset group {} was deleted", assetGroupID);
        SiloAssetGroupID siloAssetGroupID = new SiloAssetGroupID(siloID, assetGroupID);
        if (m_listeners.containsKey(siloAssetGroupID))
        {
            LOGGER.info("This asset group is being listened for");
            
            Collection<IAssetGroupChangeListener> listeners = m_listeners.get(siloAssetGroupID);
            listeners.stream().forEach(IAssetGroupChangeListener::groupDeleted);
        }
    }
    

    /**
     * Adds the asset group change listener.
     * @param listener The listener to call when the asset group has changed.
     * @param groupID The group ID to match.
     * @param workflowID The workflow ID, used to look up the silo ID.
     */
    @Override
    public void addAssetGroupChangeListener(IAssetGroupChangeListener listener, int groupID, UUID workflowID)
    {
        // The silo is resolved once at registration, and the listener stays under that key until
        // removed.
        String siloID = m_workflowServicePersistence.getMappedSiloId(workflowID);
        SiloAssetGroupID siloAssetGroupID = new SiloAssetGroupID(siloID, groupID);
        // The per-key set uses the listener's equals. AssetGroupChangeListener does not
        // override it, so duplicates are detected by identity.
        Collection<IAssetGroupChangeListener> listeners = m_listeners.computeIfAbsent(siloAssetGroupID, key -> ConcurrentHashMap.newKeySet());
        listeners.add(listener);
        // Re-puts the same instance, restoring the key if a concurrent removal dropped it.
        m_listeners.put(siloAssetGroupID, listeners);
    }
    
    
    @Override
    public void removeAssetGroupChangeListener(IAssetGroupChangeListener listener)
    {
        // Only the listener is supplied, so every key is scanned. A listener registered under
        // several keys is removed from all of them. ConcurrentHashMap iteration tolerates the
        // removals.
        for (Map.Entry<SiloAssetGroupID, Collection<IAssetGroupChangeListener>> entry : m_listeners.entrySet())
        {
            Collection<IAssetGroupChangeListener> listeners = entry.getValue();
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
                SiloAssetGroupID siloAssetGroupID = entry.getKey();
                // Empty sets are dropped, so containsKey in the event methods only matches groups
                // that still have listeners.
                if (listeners.isEmpty())
                {
                    m_listeners.remove(siloAssetGroupID);
                }
                else
                {
                    m_listeners.put(siloAssetGroupID, listeners);
                }
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Subclasses
    //
    
    private static class SiloAssetGroupID
    {
        public SiloAssetGroupID(String siloID, int groupID)
        {
            m_siloID = Objects.requireNonNull(siloID, "The silo id must not be null");
            m_groupID = groupID;
        }
        
        
        public String getSiloID()
        {
            return m_siloID;
        }
        
        public int getGroupID()
        {
            return m_groupID;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            
            if (obj == null || obj.getClass() != getClass())
                return false;
            
            SiloAssetGroupID other = (SiloAssetGroupID) obj;
            // equals and hashCode both use the silo and the group, as required for a map key.
            return ((m_groupID == other.m_groupID) && m_siloID.equals(other.m_siloID));
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hash(m_groupID, m_siloID);
        }
        
        private final String m_siloID;
        private final int m_groupID;
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Data Members
    //
 
    private final Map<SiloAssetGroupID, Collection<IAssetGroupChangeListener>> m_listeners = new ConcurrentHashMap<>();
    private IWorkflowServicePersistence m_workflowServicePersistence;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetGroupInformationService.class);
}
