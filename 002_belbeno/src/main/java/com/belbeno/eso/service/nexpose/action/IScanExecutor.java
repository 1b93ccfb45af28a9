/*
 * Starts a scan for a stored ScanConfiguration; NexposeScanService calls it and interprets the
 * returned ScanStartStatus.
 */
package com.belbeno.eso.service.nexpose.action;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.domain.ScanConfiguration;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;

import java.util.UUID;

public interface IScanExecutor {

    ScanStartStatus doScan(UUID workflowId, ScanConfiguration scanConfiguration) throws ServiceException;
}
