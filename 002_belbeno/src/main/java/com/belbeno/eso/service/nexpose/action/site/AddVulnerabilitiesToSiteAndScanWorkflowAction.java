/*
 * Adds vulnerability ids from workflow events to a chosen Nexpose site and starts a scan of them.
 * Metadata offers sites that include dynamic sites but not the agent site. mergeEventData collects
 * the vulnID values from event objects and merges them with any pending ScanConfiguration into a
 * new one for the site. doScan hands that site and vulnerability collection to the scan client.
 */
package com.belbeno.eso.service.nexpose.action.site;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.domain.ScanConfiguration;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.VulnerabilityCollection;
import com.belbeno.eso.service.nexpose.action.exception.NexposeServiceMetadataActionException;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.type.LabelType;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The AddVulnerabilitiesToSiteAndScanWorkflowAction is the vulnerability implementation
 * for the abstract AddToSiteAndScanWorkflow.  Its purpose is to add vulnerabilities to
 * a nexpose site and start scan them.
 */

@Component
@SuppressWarnings("PMD.TooManyMethods")
public class AddVulnerabilitiesToSiteAndScanWorkflowAction extends AddToSiteAndScanWorkflowAction
{
	/**
	 * Returned through getActionInfo, whose action name the base class uses as the persistence
	 * namespace for stored data.
	 */
	private static final String ACTION_NAME = "add-vulnerabilities-to-site-and-scan";

	@Override
	public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException
	{
		Map<Integer, ObjectData> sites = getNexposeClient(serviceProperties).getSiteServiceClient().getSiteMap(
				new SiteFilter().setIncludeDynamicSites(true).setIncludeAgentSite(false));

		// The check comes first, so the locale is parsed only when there are sites to offer.
		if (sites == null || sites.isEmpty())
		{
			throw new NexposeServiceMetadataActionException("There are no qualifying sites in Nexpose; please configure one and try again", "no.site.configured");
		}

		Locale locale = LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE.toString()));

		// Two labels are set for siteID in turn, first "site.id" and then "site.select", both
		// under LabelType.PROPERTIES.
		return new WorkflowActionMetadata.Builder("site")
				.withProperty("siteID", new IntegerType(0, false, Integer.MAX_VALUE, false, sites.keySet()))
				.withDetails(sites.values())
				.withRequiredProperty("siteID")
				.withLabel(LabelType.PROPERTIES, "siteID", getMessageSource().getMessage("site.id", null, locale))
				.withLabel(LabelType.PROPERTIES, "siteID", getMessageSource().getMessage("site.select", null, locale))
				.build();
	}

	@Override
	public WorkflowActionInfo getActionInfo()
	{
		return new WorkflowActionInfo(ACTION_NAME, new EntityQualifier("vulnerability", "*"), null);
	}

	@Override
	public ScanStartStatus doScan(UUID workflowId, ScanConfiguration scanConfiguration) throws ServiceException
	{

		ScanStartStatus scanStartStatus = getNexposeClient(workflowId).getScanServiceClient()
				.startScan(scanConfiguration.getSiteId(), scanConfiguration.getVulnerabilityCollection());

		// A scan id of 1 or more is logged as a started scan; the status is returned whatever the
		// id.
		if (scanStartStatus.getScanId() >= 1)
		{
			LOGGER.info("Started a scan for new and updated vulnerabilities. {}", scanConfiguration.getVulnerabilityCollection());
		}
		return scanStartStatus;
	}



	@Override
	protected ScanConfiguration mergeEventData(final ScanConfiguration scanConfiguration, final Collection<ObjectData> eventData, final int siteId) throws ServiceException
	{
		Set<String> parsedVulnerabilities = parseCollection(eventData);

		// An event with no usable ids returns null even when a pending configuration exists.
		// Otherwise the pending ids are added, so event {A,B} with pending {B,C} gives a
		// configuration for {A,B,C}.
		if (parsedVulnerabilities.isEmpty())
			return null;
		else if (scanConfiguration != null)
			parsedVulnerabilities.addAll(scanConfiguration.getVulnerabilityCollection().getCollection());

		return new ScanConfiguration(siteId, new VulnerabilityCollection(parsedVulnerabilities));
	}

	@Override
	protected boolean validateData(final Collection<ObjectData> data)
	{
		// Checks the event objects against the "vulnerability" type of "eso-core".
		return validate("eso-core", "vulnerability", data);
	}

	/**
	 * This method must return a collection a data to act upon.  For a vulnerability action,
	 * this will be a collection of unique vulerability IDs.
	 *
	 * @param eventData to be parsed - cannot be null
	 * @return a potentially empty set of data, never null
	 */
	private Set<String> parseCollection(Collection<ObjectData> eventData)
	{
		// A HashSet, so a vulnID repeated in one event is kept once.
		Set<String> newVulnIDs = new HashSet<>();

		for (ObjectData vulnerability : eventData)
		{
			IDataValue value = vulnerability.getPropertyValue("vulnID");

			// Skips objects with no vulnID, a null value or an empty string.
			if (value != null && !value.isNull() && !value.getStringValue().isEmpty())
				newVulnIDs.add(value.getStringValue());
		}

		// An empty result is logged as an error here; the caller turns it into a null
		// configuration.
		if (newVulnIDs.isEmpty())
			LOGGER.error("Event {} contains no valid vuln ids.", eventData);

		return newVulnIDs;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(AddVulnerabilitiesToSiteAndScanWorkflowAction.class);

}
