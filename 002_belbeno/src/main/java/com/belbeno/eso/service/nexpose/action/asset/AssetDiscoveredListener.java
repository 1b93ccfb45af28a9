package com.belbeno.eso.service.nexpose.action.asset;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.spi.IAssetDiscoveredListener;
import com.belbeno.eso.workflow.IWorkflowIntegrator;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a common listener class that listens for asset discovery.  Algorithm:
 * The listener has a set of assets which is initially empty.
 * <p><ul>
 * <li>When an asset is reported to this implementation:
 *   <ul><li>Add the asset to the set of assets to be reported</li>
 *   <li>If no reporting thread is scheduled, schedule one that runs at a fixed rate</li>
 * </ul>
 * </li>
 * <li>When the thread to report the assets runs:
 *   <ul>
 *   <li>If there is nothing to report, stop the thread</li>
 *   <li>Otherwise, report a status with the number of assets</li>
 *   <li>From the set of assets to report, make an event with all the assets and report it using the associated workflow step</li>
 *   <li>Clear the set of assets to be reported</li>
 * </ul></li>
 * </ul>
 */
public abstract class AssetDiscoveredListener implements IAssetDiscoveredListener
{
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * The constructor.
     * @param workflowIntegrator The workflow integrator, which cannot be null.
     * @param workflowStep The workflow step, which cannot be null.
     * @param siteIDSet The set of site IDs this applies to, which cannot be null.
     * @param siloID The silo ID, which cannot be null.
     * @throws ServiceException Thrown if the set of site IDs is empty
     */
    public AssetDiscoveredListener(IWorkflowIntegrator workflowIntegrator, Step workflowStep, Set<Integer> siteIDSet, String siloID) 
    throws ServiceException
    {
        // The workflow ID is read once here, so the step must already carry a step configuration;
        // otherwise this throws NullPointerException.
        m_workflowIntegrator = Objects.requireNonNull(workflowIntegrator, "The workflow integrator cannot be null");
        m_workflowStep = Objects.requireNonNull(workflowStep, "The workflow step cannot be null");
        m_workflowID = m_workflowStep.getStepConfiguration().getWorkflowID();
        m_siteIDSet = Objects.requireNonNull(siteIDSet, "The set of site IDs must not be null");
        // The caller's set is kept as given, not copied, and getSiteIDSet returns this same
        // instance.
        if (m_siteIDSet.isEmpty())
            throw new ServiceException("Listener must apply to one or more sites.");
        // Every configuration property other than the two site keys must be an ArrayData of
        // ObjectData items, or this constructor fails with ClassCastException.
        m_searchCriteria = new AssetFilterCriteria(m_workflowStep.getStepConfiguration().getConfigurationParams().getAllProperties());
        m_siloID = Objects.requireNonNull(siloID, "The silo ID cannot be null.");
        
        // The event delay can be overridden by a system property.
        String eventDelayString = System.getProperty("com.belbeno.eso.service.nexpose.event.delay");
        if (!Strings.isNullOrEmpty(eventDelayString))
        {
            // A non-numeric value throws NumberFormatException out of the constructor. The value
            // is used as both the initial delay and the period, so zero or less makes
            // scheduleAtFixedRate throw IllegalArgumentException when the first asset arrives.
            m_fireEventDelayInSec = Integer.valueOf(eventDelayString);
        }
        else
        {
            m_fireEventDelayInSec = DEFAULT_FIRE_EVENT_DELAY_IN_SEC;
        }
    }
    
    public Set<Integer> getSiteIDSet()
    {
        return m_siteIDSet;
    }
    
    public UUID getWorkflowID()
    {
        return m_workflowID;
    }
    
    public String getSiloID()
    {
        return m_siloID;
    }
    
    /**
     * Builds a new ObjectMapper on each call and returns null if serialization fails, so callers
     * must handle null.
     */
    public String getAssetFilterCriteria()
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            return mapper.writeValueAsString(m_searchCriteria);
        }
        catch (JsonProcessingException e)
        {
            // Just return null
            LOGGER.error("Could not unmarshal filter criteria", e);
            return null;
        }
    }
    
    protected abstract String getActionName();
    
    protected abstract String getEventMessage();
    
    ///////////////////////////////////////////////////////////////////////////////
    
    
    /**
     * Converts the asset data to an object data.
     * @param assetID The asset ID.
     * @param hostName The host name, which could have the value of {@link AssetDiscoveredListener#UNKNOWN}
     * @param ipAddress The IP address, which could be null
     * @return The object data.
     */
    private ObjectData convertAssetData(long assetID, String hostName, String ipAddress)
    {
        // The cast keeps only the low 32 bits of the ID, for example 4294967297 becomes 1.
        ObjectData.Builder builder = new ObjectData.Builder(ASSET)
                .withProperty(ASSET_ID, new IntegerData((int)assetID));
        
        if (ipAddress != null)
            builder.withProperty(IP_ADDRESS, new StringData(ipAddress));
        
        // hostName must not be null. The match ignores case, so "-unknown-" is also left out of
        // the object.
        if (!hostName.equalsIgnoreCase(UNKNOWN))
            builder.withProperty(HOSTNAME, new StringData(hostName));
        
        return builder.build();
    }
    
    
    /**
     * Starts the timer if not already started and adds the asset to the list to report when the timer ends.
     * @param assetID The asset ID.
     * @param hostName The host name, which could have the value of {@link AssetDiscoveredListener#UNKNOWN}.
     * @param ipAddress The IP address, which could be null.
     * @param action The action, which is typically "Created" or "Updated".
     */
    protected void sendStatusAndEvent(long assetID, String hostName, String ipAddress, String action)
    {
        // Turn the asset data to an object to be add to the events.
        ObjectData asset = convertAssetData(assetID, hostName, ipAddress);
        // The asset is added before scheduling, so a newly created executor's first run always has
        // at least this asset to report.
        addAsset(asset);
        
        // If the thread has not started yet, then start it.
        Runnable fireEventTask = () ->
        {
            // A scheduled task that throws never runs again, so runtime errors are caught here to
            // keep the periodic reporting alive.
            try
            {
                // We don't care what happened on the previous execution, we just want
                // to keep the thread alive.  If it was a transient error, let's report the event
                // again.
                fireEvent();
            }
            catch (RuntimeException e)
            {
                // Just report the error.
                LOGGER.error("Could not fire an event with {} assets", m_assets.size(), e);
            }
        };
        // A new Runnable is built on every call, but it is only used when no executor exists;
        // otherwise it is discarded.
        scheduleEvent(fireEventTask);
    }
    
    
    /**
     * Shares the monitor with fireEvent, so an add cannot land between the copy and the clear and
     * get lost.
     */
    private synchronized void addAsset(ObjectData asset)
    {
        m_assets.add(asset);
    }
    
    private synchronized void scheduleEvent(Runnable fireEventTask)
    {
        if (m_executorService == null)
        {
            // A single thread means reports never overlap. The thread is non-daemon, so it keeps
            // the JVM alive until shutdownNow.
            m_executorService = Executors.newSingleThreadScheduledExecutor((runnable) -> 
            {
                Thread thread = new Thread(runnable);
                thread.setDaemon(false);
                thread.setName("asset-discovered-listener-thread");
                return thread;
            });
            
            // With the default 60, an asset added at t=0 is reported at t=60. Runs repeat every 60
            // seconds until one finds nothing to report.
            m_executorService.scheduleAtFixedRate(fireEventTask, m_fireEventDelayInSec, m_fireEventDelayInSec, TimeUnit.SECONDS);
        }
    }
    
    
    /**
     * Synchronized with scheduleEvent, so shutting down and nulling the executor cannot race with
     * a new asset creating one.
     */
    private synchronized void fireEvent()
    {
        // First, check to see if there is anything to report.
        if (m_assets.isEmpty())
        {
            // An idle tick stops the executor, and the next asset starts a fresh one. There is
            // always one empty tick after the last report before shutdown.
            m_executorService.shutdownNow();
            m_executorService = null;
            return;
        }
        
        // At this point, asset data has been added to the list, so use it.
        Collection<UUID> workflowStepIDs = Collections.singleton(m_workflowStep.getUUID());  
        
        // The count is taken before the copy, and the status is fired before the event.
        Object[] statusArgs = {m_assets.size()};  
        WorkflowActionStatus workflowActionStatus = new WorkflowActionStatus(m_workflowStep.getServiceName(), m_workflowStep.getStepConfiguration().getTypeName(),
                m_workflowStep.getStepConfiguration().getWorkflowID(), Status.StatusCode.PROCESSING, Status.StatusContext.EVENT_PROCESSED, getEventMessage(), statusArgs);
        m_workflowIntegrator.fireStatus(workflowActionStatus);
        
        // Now, push a copy of the data out so that the event gets produced.
        Collection<ObjectData> assets = new HashSet<ObjectData>();
        // The event gets its own copy, so the clear below does not empty it.
        assets.addAll(m_assets);
        
        Event workflowEvent = new Event(assets, workflowStepIDs);
        // If fireStatus or fireEvent throws, the clear is skipped, and the same assets plus any
        // new ones are sent on the next tick.
        m_workflowIntegrator.fireEvent(m_workflowStep, workflowEvent);
        
        // Now clear the data.
        m_assets.clear();
    }

    
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Data Members
    //
    
    private final IWorkflowIntegrator m_workflowIntegrator;
    private final AssetFilterCriteria m_searchCriteria;
    private final Set<Integer> m_siteIDSet;
    private final Step m_workflowStep;
    private final UUID m_workflowID;
    private final String m_siloID;
    /**
     * Guarded by this object's monitor. A HashSet merges assets that are equal by
     * ObjectData.equals.
     */
    private final Collection<ObjectData> m_assets = new HashSet<ObjectData>();
    
    /**
     * Null means no reporting thread is scheduled. It is only read or written while holding the
     * monitor.
     */
    private ScheduledExecutorService m_executorService;
    private final int m_fireEventDelayInSec;
    
    // By default, only send one event every minute.
    private static final int DEFAULT_FIRE_EVENT_DELAY_IN_SEC = 60;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetDiscoveredListener.class);
    
    // Constants
    public static final String ASSET = "asset";
    public static final String ASSET_ID = "assetID";
    public static final String HOSTNAME = "hostname";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String UNKNOWN = "-Unknown-";
}
