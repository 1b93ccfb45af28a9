/*
 * Starts scans and registers or unregisters scan event handlers through the scan SPI service for
 * one connection. Each operation wraps the SPI call in an SPISiloTask named for the action and
 * tied to a SiloID built from the connection's silo ID. The task runs synchronously, and an
 * SPIServiceException is converted into a NexposeClientServiceException with a status code.
 * Connection details are fixed at construction, while the SPI service arrives later through one of
 * two setters that write the same field, so one of them must run before any scan call.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.IScanServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.AssetCollection;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.eso.nexpose.domain.VulnerabilityCollection;
import com.belbeno.eso.nexpose.spi.ISPIScanService;
import com.belbeno.eso.nexpose.spi.IScanEventHandler;
import com.belbeno.eso.service.domain.scan.ScansSummary;
import com.belbeno.integration.dto.Status;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(autowire = Autowire.BY_TYPE)
public class DirectScanServiceClient implements IScanServiceClient {

	/**
	 * Written by both setSpiScanService and setScanService, and whichever runs last wins.
	 */
	private ISPIScanService m_spiScanService;

	private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;

	public DirectScanServiceClient(NexposeClientConnectionDetails nexposeClientConnectionDetails) {

		m_nexposeClientConnectionDetails = Objects.requireNonNull(nexposeClientConnectionDetails);
	}

	@Autowired
	public void setSpiScanService(ISPIScanService spiScanService) {
		// This injection path stores the value without a null check, unlike setScanService below.
		m_spiScanService = spiScanService;
	}

	@Override
	public ScansSummary getScanSummary(long afterTime) throws NexposeClientServiceException {
		return null;

	}

	@Override
	public ScanStartStatus startScan(int siteID, AssetCollection assetCollection)
			throws NexposeClientServiceException {
		// Checked before the task is built, so a null collection throws NullPointerException
		// directly instead of being wrapped as a NexposeClientServiceException.
		Objects.requireNonNull(assetCollection, "scanTargets to be scanned cannot be null");
		try {

			final SPISiloTask<ScanStartStatus> startScanTask = 
					new SPISiloTask<>("perform-scan-when-feasible",
							new SiloID(m_nexposeClientConnectionDetails.getSiloId()), () -> {
								// siteID and assetCollection are captured by the lambda and read
								// only when the task runs.
								return m_spiScanService.startScan(siteID, assetCollection);
							});

			return startScanTask.runSynchronously();

		} catch (SPIServiceException sie) {
			throw new NexposeClientServiceException("Scan could not be started successfully by Nexpose", sie, Status.StatusCode.INTERNAL_ERROR);
		}
	}

	public void setScanService(ISPIScanService scanService) {
		// Manual alternative to the autowired setter, and it rejects null.
		m_spiScanService = Objects.requireNonNull(scanService);
	}

	@Override
	public ScanStartStatus startScan(int siteId, VulnerabilityCollection vulnerabilityCollection) throws NexposeClientServiceException {
		try {

			SPISiloTask<ScanStartStatus> startScanTask = new SPISiloTask<>("start-scan", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), () -> {
				return m_spiScanService.startScan(siteId, vulnerabilityCollection);
			});

			return startScanTask.runSynchronously();
		} catch (SPIServiceException e) {
			// The site ID is appended right after the text, so site 7 gives "Unable to start scan
			// on site Id7".
			String scanStartProblem = new StringBuilder().append("Unable to start scan on site Id").append(siteId).toString();
			throw new NexposeClientServiceException(scanStartProblem, e, Status.StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public void registerScanEventHandler(long scanId, IScanEventHandler scanEventHandler) throws NexposeClientServiceException {
		try {

			SPISiloTask<Void> registerScanHookTask = new SPISiloTask<>("register-scan-hook", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), () -> {
				m_spiScanService.registerScanEventHandler(scanId, scanEventHandler);
				// The task type is Void, so the lambda must still return a value, and null is the
				// only one it can return.
				return null;
			});
			registerScanHookTask.runSynchronously();
		} catch (SPIServiceException e) {
			// Both registration and unregistration failures map to RESOURCE_MISSING.
			throw new NexposeClientServiceException("Unable to register scan hook", e, Status.StatusCode.RESOURCE_MISSING);
		}
	}

	@Override
	public void unregisterScanEventHandler(long scanId, IScanEventHandler scanEventHandler) throws NexposeClientServiceException {
		try {

			SPISiloTask<Void> unregisterScanHookTask = new SPISiloTask<>("register-scan-hook", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), () -> {
				m_spiScanService.unregisterScanEventHandler(scanId, scanEventHandler);
				return null;
			});
			unregisterScanHookTask.runSynchronously();
		} catch (SPIServiceException e) {
			throw new NexposeClientServiceException("Unable to unregister scan hook", e, Status.StatusCode.RESOURCE_MISSING);
		}
	}

}
