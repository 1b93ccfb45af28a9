package com.belbeno.eso.service.nexpose.action.scan;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.domain.AssetCollection;
import com.belbeno.eso.nexpose.domain.ScanConfiguration;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.eso.service.nexpose.action.IScanExecutor;
import com.belbeno.eso.service.nexpose.action.NexposeScanService;
import com.belbeno.eso.service.nexpose.action.NexposeWorkflowAction;
import com.belbeno.eso.service.nexpose.action.asset.AssetUtility;
import com.belbeno.eso.service.nexpose.action.exception.NexposeServiceMetadataActionException;
import com.belbeno.eso.service.nexpose.action.site.AbstractSiteJob;
import com.belbeno.eso.workflow.RequeableWorkflowActionJobService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.exception.StatusBearingException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This action takes known assets, groups them by site, and merges them into a stored scan
 * configuration for each site and workflow. It then queues a job for each site, and the job starts
 * the scan while holding the workflow lock.
 */
@Component
public class ScanKnownAssetWorkflowAction extends NexposeWorkflowAction implements IScanExecutor {

    /**
     * Scan Service to handle the complex parts of the scan execution 
     */
    @Autowired
    private NexposeScanService m_scanService;
    /**
     * Job Service to manage the queued scan jobs. 
     */
    @Autowired
    private RequeableWorkflowActionJobService m_requeableWorkflowActionJobService;
    
    /**
     * {@inheritDoc}
     */
    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException {
        return new WorkflowActionMetadata(ACTION_NAME, new HashMap<>(), 
                null, null, null, null, null);
    }
    
    /**
     * Cleans up remaining internal resources 
     */
    @PreDestroy
    public void cleanup()
    {
        // On shutdown, queued scan jobs are stopped so that none run after the bean is gone.
        m_requeableWorkflowActionJobService.stopJobs();
    }

    /**
     * {@inheritDoc}
     */
    public void processEvent(Step workflowStep, Event event) throws ServiceException {
        
        // Events that fail validation are dropped silently, without taking the lock.
        if( !passesPreProcessEventValidation( workflowStep.getStepConfiguration(), event ) )
        {
            return;
        }

        // We will use the workflow ID here a lot so cache it in a local variable.
        UUID workflowId = workflowStep.getStepConfiguration().getWorkflowID();

        // This ensures no other thread that could be servicing a different call regarding this particular workflow can
        // proceed in this critical section until we are done.
        Lock lock = getWorkflowLock(workflowId);
        lock.lock();

        try {
            // This workflow was since deleted, exit without doing anything.
            if (!m_workflows.containsKey(workflowId)) {
                return;
            }
            // Data that is not assessment assets is ignored without an error.
            if (validate("assessment", "asset", event.getData())) {

                // Group the assets sent to us by site
                Collection<ObjectData> assets = event.getData();
                Map<Integer, Collection<ObjectData>> assetsPerSite = assetsBySite(assets);

                // Parse all valid assets at all sites and create or update the scan configuration.
                updateSitesAndScanAssets(assetsPerSite, workflowId);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void configureWorkflowStep(Workflow workflow, Step step) throws ServiceException {
        Objects.requireNonNull(step, "The workflow step cannot be null");
        
        // We will use the workflow ID here a lot so cache it in a local variable.
        UUID workflowId = step.getStepConfiguration().getWorkflowID();

        // This ensures no other thread that could be servicing a different call regarding this particular workflow can
        // proceed in this critical section until we are done. If no other thread is servicing this call the lock will
        // be instantly available.
        Lock lock = getWorkflowLock(workflowId);
        lock.lock();

        try {
            addWorkflow(workflowId, workflow);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeWorkflowStep(Step step) {
        Objects.requireNonNull(step, "The workflow step cannot be null");
        
        // We will use the workflow ID here a lot so cache it in a local variable.
        UUID workflowId = step.getStepConfiguration().getWorkflowID();

        // This ensures no other thread that could be servicing a different call regarding this particular workflow can
        // proceed in this critical section until we are done. If no other thread is servicing this call the lock will
        // be instantly available.
        Lock lock = getWorkflowLock(workflowId);
        lock.lock();

        try {
            // Stored scan configurations are deleted while the lock is held. A job already queued
            // for this workflow is then skipped by shouldProcess, because the configuration is
            // gone.
            getPersistenceWrapperService().removeAllData(workflowId, ACTION_NAME);
            removeConfiguration(workflowId);
        } finally {
            lock.unlock();
            // The lock is removed only after it has been released, so it is never dropped while
            // held.
            removeWorkflowLock(workflowId); // Also remove the lock used for this workflow.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowActionInfo getActionInfo() {
        return new WorkflowActionInfo(
                ACTION_NAME,
                new EntityQualifier("assets", "known"), 
                null
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScanStartStatus doScan(UUID workflowId, ScanConfiguration scanConfiguration) throws ServiceException {

        // NexposeScanService calls this back through IScanExecutor; it starts a scan of exactly
        // the stored asset collection for the site.
        return getNexposeClient(workflowId).getScanServiceClient()
                .startScan(scanConfiguration.getSiteId(), scanConfiguration.getAssetCollection());
    }
    
    /**
     * Assets with no site ID, or whose site lookup throws, are logged and left out, and the
     * remaining assets are still grouped. Each site's assets go into a HashSet, so equal assets
     * are collapsed.
     */
    private Map<Integer, Collection<ObjectData>> assetsBySite( Collection<ObjectData> assets) {

        Map<Integer, Collection<ObjectData>> assetsPerSite = new HashMap<>();

        // Organize the assets by sites
        for (ObjectData asset : assets) {
            Integer siteID = null;

            try {
                siteID = AssetUtility.getAssetSiteID(asset);
            } catch (ServiceException e) {
                // Unexpected or unrecoverable exception
                LOGGER.error("Error retrieving the site id from an asset", e);
                // Keep going and ignore the asset
            }

            if (siteID == null) {
                LOGGER.error("These are supposed to be known assets, but {} had no site", asset);
                continue;
            }

            Collection<ObjectData> assetsForThisSite = assetsPerSite.get(siteID);
            if (assetsForThisSite == null) {
                assetsForThisSite = new HashSet<>();
            }
            assetsForThisSite.add(asset);

            assetsPerSite.put(siteID, assetsForThisSite);
        }
        
        return assetsPerSite;
    }
    
    private void updateSitesAndScanAssets(Map<Integer, Collection<ObjectData>> assetsPerSite, UUID workflowId)
            throws ServiceException {

        for (Map.Entry<Integer, Collection<ObjectData>> entry : assetsPerSite.entrySet()) {
            Integer siteID = entry.getKey();
            Collection<ObjectData> assetsForThisSite = entry.getValue();

            Set<String> parsedAssets = AssetUtility.parseAssetNetworkAddress(assetsForThisSite);
            // A site whose assets yield no parsable address gets nothing stored and no job queued.
            if (parsedAssets.isEmpty()) {
                LOGGER.debug("Received invalid assets for known-scan action site: {}, workflow: {}", 
                        siteID, workflowId);
                continue;
            }

            // Check for the existence of a scan configuration for this site and workflow in the data store.
            // If one exists, add the assets from the assets payload to this configuration
            String dbKey = "nexpose.workflow.service.scan.configuration." + siteID;
            ScanConfiguration storedScanConfiguration = 
                    getPersistenceWrapperService().getDBObject(workflowId, ACTION_NAME, dbKey, 
                            ScanConfiguration.class);
            if (storedScanConfiguration != null) {
                // New assets are added to the ones already stored for this site. Because a set is
                // used, stored {a, b} plus incoming {b, c} gives {a, b, c}.
                parsedAssets.addAll(storedScanConfiguration.getAssetCollection().getCollection());
            }

            // Persist the assets queued up for this site
            ScanConfiguration scanConfiguration = new ScanConfiguration(siteID, new AssetCollection(parsedAssets));
            getPersistenceWrapperService().saveDBObject(workflowId, scanConfiguration, ACTION_NAME, dbKey);

            // Queue up a job to further process the scans
            ScanJob scanJob = new ScanJob(this, workflowId, ACTION_NAME, siteID);
            // A job is queued for every site on every event, even if a job for that site is still
            // pending.
            m_requeableWorkflowActionJobService.addRequeableWorkflowJob(scanJob);
        }
    }
    
    private class ScanJob extends AbstractSiteJob {

        private final IScanExecutor m_scanExecutor;

        public ScanJob(IScanExecutor scanExecutor, UUID workflowId, String actionName, int siteId) {
            super(workflowId, actionName, siteId);
            m_scanExecutor = scanExecutor;
        }

        /**
         * Jobs belonging to a workflow that has since been removed are not processed.
         */
        public boolean shouldProcess() {
            return m_workflows.containsKey(this.getWorkflowID());
        }

        @Override
        public boolean doJob() {
            LOGGER.debug("Running scan job for workflow: {}, action: {}, site: {}", 
                    this.getWorkflowID(), this.getActionName(), this.getSiteID());
            // This is the same per-workflow lock used by processEvent and removeWorkflowStep, so
            // starting a scan never interleaves with merging new assets or removing the workflow.
            Lock lock = getWorkflowLock(this.getWorkflowID());
            lock.lock();

            try {
                Status.StatusCode statusCode = 
                        m_scanService.doScan(m_scanExecutor, this.getWorkflowID(), this.getActionName(), 
                                this.getSiteID());
                    
                // Status codes other than the three checked here send no status.
                if (statusCode.equals(Status.StatusCode.OK)) {
                    sendStatus(this.getWorkflowID(), Status.StatusCode.OK, "", null);
                } else if (statusCode.equals(Status.StatusCode.RESOURCE_OUT_OF_DATE_WARNING)) {
                    sendStatus(this.getWorkflowID(), Status.StatusCode.RESOURCE_OUT_OF_DATE_WARNING, 
                            NexposeServiceMetadataActionException.ENGINE_NOT_UPDATED_WARNING, null);
                } else if (statusCode.equals(Status.StatusCode.RESOURCE_UNAVAILABLE)) {
                    String[] arguments = { this.getActionName(), "nexpose" };
                    sendStatus(this.getWorkflowID(), Status.StatusCode.RESOURCE_UNAVAILABLE, 
                            NexposeServiceMetadataActionException.ENGINE_OFFLINE_ERROR, arguments);
                }
                
                // This returns true only for OK.
                return statusCode.equals(Status.StatusCode.OK);
                
            } catch (ServiceException e) {
                handleServiceException(
                        new StatusBearingException(
                                getServiceName(), 
                                "Problem starting scan", Status.StatusCode.INTERNAL_ERROR, 
                                e.getKey()), 
                        this.getWorkflowID());
                // A ServiceException is reported as INTERNAL_ERROR against the workflow, and the
                // job then returns true, the same value it returns on success.
                return true;
            } finally {
                lock.unlock();
            }
        }
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanKnownAssetWorkflowAction.class);

    /**
     * The action name also scopes the persisted scan configurations and the queued jobs, so data
     * stored under an earlier name would no longer be read.
     */
    private static final String ACTION_NAME = "scan";
}
