/*
 * Starts a scan from a ScanConfiguration saved earlier for a site, delegates the start to an
 * IScanExecutor, and turns the returned no-start reasons into a status code or a ServiceException.
 * Fatal reasons throw at once. A lone engine-not-updated, engine-offline or scan-start-error
 * reason returns a retry status until a first-attempt timestamp stored per site is older than the
 * configured timeout, and then throws. A successful start removes both the stored configuration
 * and the timestamp, while any ServiceException removes the configuration and is rethrown.
 */
package com.belbeno.eso.service.nexpose.action;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.domain.ScanConfiguration;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.integration.dto.Status;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NexposeScanService {
    /**
     * Public so that whatever stores the configuration uses the same key; the site id is appended,
     * e.g. site 42 gives "nexpose.workflow.service.scan.configuration.42".
     */
    public static final String BASE_SCAN_CONFIGURATION_DB_KEY = "nexpose.workflow.service.scan.configuration.";
    @Autowired
    private ActionPersistenceWrapperService m_persistenceWrapperService;

    /**
     * Returns OK once the scan has started, a retry or error code when it did not, or throws for
     * fatal or timed-out failures.
     */
    public Status.StatusCode doScan(IScanExecutor scanExecutor, UUID workflowId, String actionName, int siteId) throws ServiceException {
        Objects.requireNonNull(scanExecutor, "The scan executor cannot be null");
        Objects.requireNonNull(workflowId, "The workflow id cannot be null");
        Objects.requireNonNull(actionName, "The action name cannot be null");

        ScanConfiguration scanConfiguration = null;
        String databaseIdentifier = BASE_SCAN_CONFIGURATION_DB_KEY + siteId;

        try {
            scanConfiguration = m_persistenceWrapperService.getDBObject(workflowId, actionName, databaseIdentifier, ScanConfiguration.class);
            // A missing configuration, or one that could not be read or parsed (getDBObject
            // reports both as null), returns INTERNAL_ERROR without calling the executor.
            if (null == scanConfiguration) {
                LOGGER.debug("Scan configurations was null for workflow: {}, action: {}, site: {}", workflowId, actionName, siteId);
                return Status.StatusCode.INTERNAL_ERROR;
            }
            LOGGER.debug("Attempting to start scan with configuration: {}", scanConfiguration);
            ScanStartStatus scanStartStatus = scanExecutor.doScan(workflowId, scanConfiguration);

            if (scanStartStatus == null) {
                // Thrown inside the try, so the catch below also removes the stored configuration
                // for this case.
                throw new ServiceException("The scan start status is unexpectedly null");
            }

            final Set<ScanStartStatus.NoStartReason> noStartReasons = scanStartStatus.getNoStartReasons();
            if (!noStartReasons.isEmpty()) {
                // Fatal reasons throw here before any mapping; otherwise the reasons are only
                // logged.
                handleNoScanStartReason(noStartReasons, scanConfiguration);
                // On this path the stored configuration and first-attempt timestamp stay in place,
                // including when NOTHING_TO_SCAN maps to OK.
                return noStartReasonsToStatusCode(noStartReasons, workflowId, actionName, siteId, scanConfiguration);
            }
            //remove from db
            m_persistenceWrapperService.removeDBObject(workflowId, actionName, databaseIdentifier);
            // Clearing the first-attempt timestamp restarts the timeout window for any later run
            // of failures.
            m_persistenceWrapperService.removeDBObject(workflowId, actionName, BASE_SCAN_FIRST_ATTEMPT_DB_KEY + siteId);
            return Status.StatusCode.OK;
        } catch (ServiceException e) {
            // Catches exceptions from the executor, the fatal-reason checks, the reason text
            // builder and the timed-out handlers alike.
            LOGGER.error("Unable to start scan on site {} with configuration {}, removing stored assets", siteId, scanConfiguration, e);
            m_persistenceWrapperService.removeDBObject(workflowId, actionName, databaseIdentifier);
            throw e;
        }
    }

    /**
     * Examples: {ENGINE_OFFLINE} goes to handleEngineOffline; {ENGINE_OFFLINE, BLACKOUT} gives
     * INTERNAL_ERROR; {ENGINE_OFFLINE, NOTHING_TO_SCAN} gives OK, because NOTHING_TO_SCAN is
     * accepted alongside any other reasons.
     */
    private Status.StatusCode noStartReasonsToStatusCode(Set<ScanStartStatus.NoStartReason> noStartReasons, UUID workflowId, String actionName, int siteId,
            ScanConfiguration scanConfiguration) throws ServiceException {

        // The size check means each retryable reason is handled only when it is the sole reason.
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.ENGINE_NOT_UPDATED) && noStartReasons.size() == 1) {
            return handleEngineNotUpdated(workflowId, actionName, siteId, scanConfiguration);
        }
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.ENGINE_OFFLINE) && noStartReasons.size() == 1) {
            return handleEngineOffline(workflowId, actionName, siteId, scanConfiguration);
        }
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.SCAN_START_ERROR) && noStartReasons.size() == 1) {
            return handleUnexpectedError(workflowId, actionName, siteId, scanConfiguration);
        }
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.NOTHING_TO_SCAN)) {
            //When there is nothing to scan, just report a completed scan
            return Status.StatusCode.OK;
        }
        // Any other combination of reasons is reported as an internal error.
        return Status.StatusCode.INTERNAL_ERROR;
    }

    /**
     *
     * @param noStartReasons the reasons for not starting the scan.
     * @param scanConfiguration the scan configuration that failed.
     * @throws ServiceException if one of the reasons is a fatal error.
     */
    private void handleNoScanStartReason(Set<ScanStartStatus.NoStartReason> noStartReasons, ScanConfiguration scanConfiguration) throws ServiceException {
        // The order of checks decides the message when several fatal reasons arrive: SYSTEM_ERROR
        // wins over ILLEGAL_SCAN_ENGINE, which wins over SITE_DOES_NOT_EXIST.
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.SYSTEM_ERROR)) {
            throw new ServiceException("An unexpected error occurred when trying to configure scan: " + scanConfiguration, "scan.failed.start");
        }
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.ILLEGAL_SCAN_ENGINE)) {
            throw new ServiceException("The scan engine specified is not supported for this operation: " + scanConfiguration, "scan.failed.start");
        }
        if (noStartReasons.contains(ScanStartStatus.NoStartReason.SITE_DOES_NOT_EXIST)) {
            throw new ServiceException("The site id specified does not exist or the user does not have permissions: " + scanConfiguration, "site.not.found");
        }
        int siteID = scanConfiguration.getSiteId();
        // The text builder throws for any reason it has no case for, so an unlisted non-fatal
        // reason also ends in a ServiceException.
        String noScanStartReason = buildNoScanStartReasonString(siteID, noStartReasons);
        // The full configuration is logged only at debug level; otherwise a warning carries just
        // the reasons.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Scan did not start for reasons {} with configuration {}", noScanStartReason, scanConfiguration);
        } else {
            LOGGER.warn("Scan did not start for reasons {}", noScanStartReason);
        }
    }

    /**
     * Appends one line per reason in set iteration order, e.g. site 7 with {BLACKOUT} gives
     * "Unable to start scan due to: \nThere is currently a blackout for site 7".
     */
    private String buildNoScanStartReasonString(int siteID, Set<ScanStartStatus.NoStartReason> noStartReasons) throws ServiceException {
        StringBuilder builder = new StringBuilder("Unable to start scan due to: ");
        for (ScanStartStatus.NoStartReason noStartReason : noStartReasons) {
            switch (noStartReason) {
                case SCAN_RUNNING:
                case SCAN_PAUSED:
                    builder.append("\nSite cannot be updated as a scan for site ").append(siteID).append(" is active.");
                    break;
                case SCAN_WITH_CONFIG_ALREADY_RUNNING:
                    builder.append("\nA scan with the same configuration for site ").append(siteID).append(" is already active.");
                    break;
                case SYSTEM_RESOURCES_LOW:
                    builder.append("\nScan resources are limited, unable to start scan for site: ").append(siteID);
                    break;
                case BLACKOUT:
                    builder.append("\nThere is currently a blackout for site ").append(siteID);
                    break;
                case SCAN_STATE_UNKNOWN:
                    builder.append("\nA scan for site ").append(siteID).append(" is currently in an unknown state.");
                    break;
                case NOTHING_TO_SCAN:
                    builder.append("\n Nothing passed in to scan on the site ").append(siteID)
                            .append(" is eligible to be scanned.");
                    break;
                case ENGINE_NOT_UPDATED:
                    builder.append("\n The engine this site uses is not up-to-date enough to run the desired scan.");
                    break;
                case ENGINE_OFFLINE:
                    builder.append("\n The engine this site uses is offline.");
                    break;
                case SCAN_START_ERROR:
                    builder.append("\n The scan failed to start for an unexpected reason.");
                    break;
                // SYSTEM_ERROR, ILLEGAL_SCAN_ENGINE and SITE_DOES_NOT_EXIST never reach this
                // switch, because handleNoScanStartReason throws on them before calling it.
                default:
                    throw new ServiceException("Unexpected scan start status returned: " + noStartReason);
            }
        }
        return builder.toString();
    }

    /**
     * The first call for a site finds no timestamp, records the current time and returns false;
     * later calls compare the elapsed time against the timeout.
     */
    private boolean checkScanAttemptTimedOut(UUID workflowID, String actionName, int siteID) {
        String databaseIdentifier = BASE_SCAN_FIRST_ATTEMPT_DB_KEY + siteID;
        Long firstAttempt = m_persistenceWrapperService.getDBObject(workflowID, actionName, databaseIdentifier, Long.class);
        if (firstAttempt == null) {
            m_persistenceWrapperService.saveDBObject(workflowID, System.currentTimeMillis(), actionName, databaseIdentifier);
            return false;
        }
        // With the default of 1440 minutes the limit is 86,400,000 ms, so an attempt exactly 24
        // hours after the first is not yet timed out, while one a millisecond later is.
        return (System.currentTimeMillis() - firstAttempt) > (m_scanAttemptTimeout * ONE_MINUTE_IN_MS);
    }

    /**
     * On timeout the timestamp is cleared so a later failure starts a fresh window, and the thrown
     * exception makes doScan remove the stored configuration.
     */
    private Status.StatusCode handleEngineNotUpdated(UUID workflowID, String actionName, int siteID, ScanConfiguration scanConfiguration) throws ServiceException {
        boolean scanAttemptTimedOut = checkScanAttemptTimedOut(workflowID, actionName, siteID);
        if (scanAttemptTimedOut) {
            LOGGER.error("The engine was not updated after {} minutes; timed out attempting to scan for new vulnerabilities", m_scanAttemptTimeout);
            m_persistenceWrapperService.removeDBObject(workflowID, actionName, BASE_SCAN_FIRST_ATTEMPT_DB_KEY + siteID);
            throw new ServiceException("The scan engine specified is out of date for the scan configuration: " + scanConfiguration, "engine.not.updated.error");
        } else {
            LOGGER.warn("The engine has not been updated; cannot scan for new vulnerabilities");
            // This distinct warning code lets callers tell an outdated engine apart from an
            // unavailable one.
            return Status.StatusCode.RESOURCE_OUT_OF_DATE_WARNING;
        }
    }

    private Status.StatusCode handleEngineOffline(UUID workflowID, String actionName, int siteID, ScanConfiguration scanConfiguration) throws ServiceException {
        boolean scanAttemptTimedOut = checkScanAttemptTimedOut(workflowID, actionName, siteID);
        if (scanAttemptTimedOut) {
            LOGGER.error("The engine did not come back online after {} minutes; timed out attempting to scan", m_scanAttemptTimeout);
            m_persistenceWrapperService.removeDBObject(workflowID, actionName, BASE_SCAN_FIRST_ATTEMPT_DB_KEY + siteID);
            throw new ServiceException("The scan engine specified is offline for the scan configuration: " + scanConfiguration, "engine.offline.error");
        } else {
            LOGGER.warn("The engine this site uses is offline; cannot scan");
            return Status.StatusCode.RESOURCE_UNAVAILABLE;
        }
    }

    private Status.StatusCode handleUnexpectedError(UUID workflowID, String actionName, int siteID, ScanConfiguration scanConfiguration) throws ServiceException {
        boolean scanAttemptTimedOut = checkScanAttemptTimedOut(workflowID, actionName, siteID);
        if (scanAttemptTimedOut) {
            LOGGER.error("The unexpected problems continued for {} minutes; timed out attempting to scan", m_scanAttemptTimeout);
            m_persistenceWrapperService.removeDBObject(workflowID, actionName, BASE_SCAN_FIRST_ATTEMPT_DB_KEY + siteID);
            throw new ServiceException("Unexpected errors repeatedly occurred for the scan configuration: " + scanConfiguration, "unexpected.error");
        } else {
            LOGGER.warn("Received an unexpected exception starting a scan");
            // Unexpected start errors share RESOURCE_UNAVAILABLE with an offline engine, so
            // callers see both as transient.
            return Status.StatusCode.RESOURCE_UNAVAILABLE;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NexposeScanService.class);
    private static final String BASE_SCAN_FIRST_ATTEMPT_DB_KEY = "nexpose.workflow.service.first.attempt.";
    private static final long ONE_MINUTE_IN_MS = 60000;
    /**
     * The timeout is given in minutes and defaults to 1440 (one day) when the property is not set.
     */
    @Value("${service.scan.attempt.timeout.minutes:1440}")
    private Long m_scanAttemptTimeout;
}
