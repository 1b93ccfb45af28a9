/*
 * Polls Nexpose in the background for scans that have completed and reports the assets each scan
 * found to every workflow that uses this trigger. The first configureWorkflowStep creates one
 * shared scheduler whose NexposePoller runs after 2 seconds and then every 300 seconds, using the
 * Nexpose client of the workflow that started it. Each run asks for scans completed after the last
 * seen scan, builds asset objects tagged with the scan ID and completion date, and fires them to
 * each registered workflow's scan-completed step. The scheduler stops when the last configuration
 * is removed or on destroy.
 */
package com.belbeno.eso.service.nexpose.action.scan;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.service.domain.scan.ScansSummary;
import com.belbeno.eso.service.nexpose.action.asset.ScannedAssetWorkflowAction;
import com.belbeno.eso.service.spring.configuration.DisabledAction;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow action that polls for completed scans and reports the known assets that were scanned.
 */
@DisabledAction
public class ScanCompletedWorkflowAction extends ScannedAssetWorkflowAction {
    /**
     * {@inheritDoc}
     */
    public void destroy() {
        if(m_scheduledExecutorService != null)
        {
            m_scheduledExecutorService.shutdown();
            // Clearing the field lets a later configureWorkflowStep create a fresh scheduler.
            m_scheduledExecutorService = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException {
        // The action name here must match the one fireEvent uses to find each workflow's step.
        return new WorkflowActionMetadata("scan-completed", Collections.EMPTY_MAP, null, null, null, null, null);
    }

    /**
     * Not supported since this is a trigger and not a service.
     * {@inheritDoc} 
     */
    public void processEvent(Step workflowStep, Event event) {
        throw new UnsupportedOperationException("This is a trigger and should never receive events");
    }

    /**
     * {@inheritDoc}
     */
    public void configureWorkflowStep(Workflow workflow, Step step) throws ServiceException {
        UUID workflowID = step.getStepConfiguration().getWorkflowID();
        
        // The workflow is registered before polling starts, so the first poll already fires events
        // to it.
        addWorkflow(workflowID, workflow);

        // Only the first configuration, or the first after a shutdown, creates the scheduler;
        // later workflows reuse the running poller and its client.
        if(m_scheduledExecutorService == null) {
            ms_logger.info("Starting to poll for completed scans");

            // A single daemon thread, so that polls run sequentially and never overlap
            m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                thread.setName("poll-for-completed-scans");
                return thread;
            });

            m_scheduledExecutorService.scheduleAtFixedRate(new NexposePoller(getNexposeClient(workflowID)),
                    FIRST_POLL_DELAY_IN_SEC, DEFAULT_DELAY_BETWEEN_POLLS_IN_SEC, TimeUnit.SECONDS);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeWorkflowStep(Step step) {
        // Polling stops only after the last configuration is gone; shutdown lets a poll already in
        // progress finish.
        removeConfiguration(step.getStepConfiguration().getWorkflowID());

        if(!hasConfigurations()) {
            if(m_scheduledExecutorService != null) {
                m_scheduledExecutorService.shutdown();
                m_scheduledExecutorService = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowActionInfo getActionInfo() {
        // Input qualifier is null and output is known assets, matching this action's role as a
        // trigger.
        return new WorkflowActionInfo(
                "scan-completed",
                null, // This is a trigger and not a service, so it expects no data
                new EntityQualifier("assets", "known")
        );
    }

    /**
     * Every registered workflow receives the same asset set, each event addressed only to that
     * workflow's scan-completed step.
     */
    private void fireEvent(Set<ObjectData> assets ) {
        for (Map.Entry<UUID,Workflow> workflowEntry : getWorkflows()) {
            Step step = getWorkflowStepForAction(workflowEntry.getKey(), "scan-completed");
            Event workflowEvent = new Event(assets, Collections.singleton(step.getUUID()));
            fireWorkflowEvent(step, workflowEvent);
        }
    }

    /**
     * Polls periodically for completed scans
     */
    private class NexposePoller implements Runnable {

        private final INexposeClient m_nexposeClient;

        /**
         * Constructor
         *
         * @param nexposeClient nexpose client
         */
        NexposePoller(INexposeClient nexposeClient) {
            m_nexposeClient = Objects.requireNonNull(nexposeClient);
        }

        /**
         * Queries Nexpose for scans that are completed and fires events for the assets found in them
         */
        @Override
        public void run() {
            // Maps scan ID to completion time in epoch milliseconds; empty when nothing is new or
            // the query failed.
            Map<Integer, Long> scanIDs = getNewlyCompletedScans();
            if (!scanIDs.isEmpty()) {
                ms_logger.info(scanIDs.size() + " new scans have been completed since the last check");
            }
            // Each scan is handled independently, so a failure on one scan skips only that scan.
            for (Map.Entry<Integer, Long> scanIDEntry : scanIDs.entrySet()) {
                try {
                    Integer scanID = scanIDEntry.getKey();
                    Long timeCompleted = scanIDEntry.getValue();

                    IAssetServiceClient assetServiceClient = m_nexposeClient.getAssetServiceClient();
                    // Get from Nexpose all the assets that were found in the scan
                    Set<Asset> assetsFound = assetServiceClient.getAssetsFoundForScan(scanID);
                    Set<Integer> assetIDs = new HashSet<>();
                    for (Asset asset : assetsFound) {
                        // IDs are narrowed to int because createAssetBuilders takes Integer keys.
                        assetIDs.add((int) asset.getAssetID());
                    }

                    Map<Integer, ObjectData.Builder> assetBuilders = createAssetBuilders(assetIDs);

                    // Add information about the scan that we already have
                    addAssetProperty(assetBuilders.values(), new IntegerData(scanID), "scanID");
                    addAssetProperty(assetBuilders.values(),
                            new StringData(new Date(timeCompleted)), "lastScanDate");
                    ms_logger.info("scan {} has {} assets", scanID, assetBuilders.size());

                    // Build all the assets and fire the event for them
                    if (!assetBuilders.isEmpty()) {
                        // Scans that produced no known assets fire no event, so workflows never
                        // receive an empty payload.
                        Set<ObjectData> assets = buildAssets(assetBuilders.values());
                        fireEvent(assets);
                    }
                } catch (NexposeClientServiceException e) {
                    ms_logger.error("Problem retrieving scan info", e);
                    // Errors from background polling are not tied to any workflow
                    handleServiceException(e, null);
                } catch (RuntimeException e) {
                    // Other runtime failures are only logged, which keeps the loop and future
                    // polls running.
                    ms_logger.error("Problem retrieving scan info", e);
                }
            }
        }

        /**
         * Gets the scans completed since the last time we checked
         *
         * @return the IDs of the newly completed scans mapped to their completion times. Will not be null.
         */
        protected Map<Integer, Long> getNewlyCompletedScans() {
            // The watermark advances only after a successful summary. For example, if
            // m_lastScanSeen is 0 and the latest completed scan is 42, the next poll asks from 42;
            // if the request fails, the watermark stays at 0 and the same range is asked again.
            m_newLastScanSeen = m_lastScanSeen;
            try {
                ScansSummary scansSummary = m_nexposeClient.getScanServiceClient().getScanSummary(m_newLastScanSeen);
                m_newLastScanSeen = scansSummary.getLatestCompletedScan();
                m_lastScanSeen = m_newLastScanSeen;
                return scansSummary.getScanIdToCompletionTime();
            } catch (ServiceException e) {
                ms_logger.error("Cannot request sites with recent scans from Nexpose", e);
                // An empty map makes run do nothing until the next scheduled poll.
                return Collections.emptyMap();
            }
        }
    }

    private static final Logger ms_logger = LoggerFactory.getLogger(ScanCompletedWorkflowAction.class);
    private ScheduledExecutorService m_scheduledExecutorService;
    /**
     * Watermark of the latest completed scan already reported; it starts at 0 and lives only in
     * this instance.
     */
    private long m_lastScanSeen = 0;
    private long m_newLastScanSeen = 0;

    private static final int FIRST_POLL_DELAY_IN_SEC = 2;
    /**
     * Polls run five minutes apart, measured from the start of each run because the rate is fixed.
     */
    private static final int DEFAULT_DELAY_BETWEEN_POLLS_IN_SEC = 300;
}
