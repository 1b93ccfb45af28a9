/*
 * Gives Nexpose site actions their shared workflow-step lifecycle: metadata that offers selectable
 * sites, configuring a step and removing one. Configure and remove both hold a per-workflow lock
 * while they read persisted data stored under getBaseDBId() plus the site id, and then add or drop
 * the workflow in m_workflows. Subclasses supply that key prefix, the stored type, data validation
 * and the job that does the work. A job whose first run fails during configure goes to the
 * requeable job service, and cleanup stops that service when the bean is destroyed.
 */
package com.belbeno.eso.service.nexpose.action.site;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.service.nexpose.action.NexposeWorkflowAction;
import com.belbeno.eso.service.nexpose.action.exception.NexposeServiceMetadataActionException;
import com.belbeno.eso.workflow.IWorkflowActionJob;
import com.belbeno.eso.workflow.RequeableWorkflowActionJobService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.LabelType;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The AddToSiteWorkflow acts as an abstract acting as an action - presents
 * basic implementations not specific to whether it is dealing with vulnerability
 * or assets/nodes to add to a site.
 */

public abstract class AddToSiteWorkflowAction extends NexposeWorkflowAction
{
	/**
	 * Holds jobs whose first doJob call returned false during configureWorkflowStep.
	 */
	@Autowired
	private RequeableWorkflowActionJobService m_requeableWorkflowActionJobService;

	@Override
	public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) throws ServiceException
	{
		// The filter keeps hosted-engine and discovery-only sites and leaves out the agent site;
		// the map keys become the values offered for siteID.
		Map<Integer, ObjectData> sites = getNexposeClient(serviceProperties).getSiteServiceClient().getSiteMap(
				new SiteFilter()
						.setIncludeHostedEngine(true)
						.setIncludeDiscoveryOnly(true)
						.setIncludeAgentSite(false));
		Locale locale = LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE.toString()));

		// A null or empty site map throws instead of returning metadata with nothing to choose
		// from.
		if (sites != null && !sites.isEmpty())
		{
			// siteID is an IntegerType built from 0, Integer.MAX_VALUE and the site ids. It is
			// marked required and labelled with the "site.select" message in the locale from the
			// service properties.
			return new WorkflowActionMetadata.Builder("site")
					.withProperty("siteID", new IntegerType(0, false, Integer.MAX_VALUE, false, sites.keySet()))
					.withDetails(sites.values())
					.withRequiredProperty("siteID")
					.withLabel(LabelType.PROPERTIES, "siteID", getMessageSource().getMessage("site.select", null, locale))
					.build();
		}
		else
			throw new NexposeServiceMetadataActionException("There are no qualifying sites in Nexpose, please configure one and try again", "no.site.configured");

	}

	@PreDestroy
	public void cleanup()
	{
		m_requeableWorkflowActionJobService.stopJobs();
	}


	protected abstract String getBaseDBId();

	protected abstract  Class getStoredDataType();


	/**
	 * The method checks whether the given event data consists of its implementors
	 * assets or vulnerabilities
	 *
	 * @param data to be verified
	 * @return true if it is valid assets or vulnerabilities
	 */
	protected abstract boolean validateData(Collection<ObjectData> data);

	/**
	 * This method must return the underlying job that will implement the logic.
	 * @param siteId to associate with this job
	 * @param workflowId of the workflow the job belongs to
	 * @return an AbstractSiteJob or subclass for this asset of vulnerability implementation.
	 */
	protected abstract AbstractSiteJob buildJob(int siteId, UUID workflowId);


	@Override
	public void removeWorkflowStep(final Step workflowStep)
	{
		Objects.requireNonNull(workflowStep, "Workflow step cannot be null");

		StepConfiguration stepConfiguration = workflowStep.getStepConfiguration();

		// SiteUtility throws IllegalArgumentException when siteID holds no integer, so a bad
		// configuration fails before any lock is taken.
		int siteId = SiteUtility.getSiteID(stepConfiguration.getConfigurationParams());

		UUID workflowId = stepConfiguration.getWorkflowID();

		// A workflow that was never registered is only logged; no lock is taken and no stored data
		// is touched.
		if (!m_workflows.containsKey(workflowId))
		{
			LOGGER.warn("Request to removed a workflow step from a workflow: {} that is not configured", workflowId);
			return;
		}

		Lock lock = getWorkflowLock(workflowId);
		lock.lock();
		try
		{
			final String actionName = getActionInfo().getActionName();
			// The storage key is the subclass prefix followed by the site id, so site 12 appends
			// "12" to the prefix.
			final String dbId = getBaseDBId() + siteId;

			Object storedData = getPersistenceWrapperService().getDBObject(workflowId, actionName, dbId, getStoredDataType());

			// Pending data that was never processed is deleted along with the step, and a warning
			// records what was lost.
			if (storedData != null)
			{
				getPersistenceWrapperService().removeDBObject(workflowId, actionName, dbId);
				LOGGER.warn("There was data to be processed in workflow: {} being removed: {}", workflowId, storedData);
			}

			m_workflows.remove(stepConfiguration.getWorkflowID());
		}
		finally
		{
			// The lock is released before removeWorkflowLock is called for this workflow, on the
			// normal path and on the exception path.
			lock.unlock();
			removeWorkflowLock(workflowId);
		}
	}


	@Override
	public void configureWorkflowStep(final Workflow workflow, final Step workflowStep) throws ServiceException
	{
		Objects.requireNonNull(workflowStep, "Workflow step cannot be null");

		final StepConfiguration stepConfiguration = workflowStep.getStepConfiguration();

		final int siteId = SiteUtility.getSiteID(stepConfiguration.getConfigurationParams());

		final UUID workflowId = stepConfiguration.getWorkflowID();

		// One lock covers the site check, the stored-data read, the registration and the first job
		// run, so configure and remove for the same workflow do not interleave.
		final Lock lock = getWorkflowLock(workflowId);
		lock.lock();

		try
		{
			boolean siteExists = getNexposeClient(stepConfiguration.getWorkflowID()).getSiteServiceClient().siteExists(siteId);

			final String actionName = getActionInfo().getActionName();

			final Object storedData = getPersistenceWrapperService().getDBObject(workflowId, actionName, getBaseDBId() + siteId, getStoredDataType());

			// For a missing site, handleMissingSite reports the problem and clears stored data,
			// and the throw then keeps the workflow out of m_workflows.
			if (!siteExists)
			{
				handleMissingSite(storedData, siteId, workflowId);

				throw new ServiceException("The site does not exist");
			}

			// The workflow is registered only after the site is confirmed to exist.
			m_workflows.put(workflowId, workflow);

			IWorkflowActionJob job = buildJob(siteId, workflowId);

			// The job runs only when stored data is waiting. If doJob returns false, the job is
			// queued for retry; a null storedData short-circuits the check, so doJob is never
			// called.
			if (storedData != null && !job.doJob())
			{
				m_requeableWorkflowActionJobService.addRequeableWorkflowJob(job);
			}

		}
		finally
		{
			lock.unlock();
		}
	}

	protected RequeableWorkflowActionJobService getJobService()
	{
		return m_requeableWorkflowActionJobService;
	}

	/**
	 * Wraps an INTERNAL_ERROR exception inside a RESOURCE_MISSING one with the "site.not.found"
	 * key and passes it to handleServiceException for the workflow. It then deletes any data
	 * stored for that site.
	 */
	protected void handleMissingSite(Object storedData, int siteId, UUID workflowId)
	{
		StatusBearingException statusBearingException
				= new StatusBearingException(getServiceName(),
				"The site identifier does not exist: " + siteId, Status.StatusCode.INTERNAL_ERROR);

		//Ensure that ESX has a message that will be visible to the end user
		handleServiceException(
				new StatusBearingException(getServiceName(), statusBearingException.getMessage(), statusBearingException,
						Status.StatusCode.RESOURCE_MISSING, "site.not.found"), workflowId);

		if (storedData != null)
		{
			LOGGER.info("Clearing data due to missing site: {}", storedData);
			getPersistenceWrapperService().removeDBObject(workflowId,
					getActionInfo().getActionName(), getBaseDBId() + siteId);
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(AddToSiteWorkflowAction.class);
}
