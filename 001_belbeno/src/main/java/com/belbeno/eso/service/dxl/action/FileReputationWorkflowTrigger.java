package com.belbeno.eso.service.dxl.action;

import com.google.common.base.Strings;
import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.dxl.Client;
import com.belbeno.dxl.DxlException;
import com.belbeno.dxl.IDxlTopicListener;
import com.belbeno.dxl.connection.status.IDxlConnectionStatusCallback;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.NumberData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.dxl.action.exception.DxlServiceMetadataActionException;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.dxl.DxlConnectionService;
import com.belbeno.integration.dxl.TIEFileReputation;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.LabelType;
import com.belbeno.integration.type.ServiceProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A workflow trigger that subscribes to TIE file reputation events over DXL, with one topic
 * listener per workflow step. Incoming detections are batched into asset events, and the
 * workflow's status follows the connection state of its DXL client.
 */
public class FileReputationWorkflowTrigger extends DxlWorkflowAction implements IDxlConnectionStatusCallback
{
   public FileReputationWorkflowTrigger()
   {
      // The system property overrides the default batching period. A value that is not an integer
      // makes Integer.valueOf throw, and construction fails.
      String eventDelayString = System.getProperty("com.belbeno.eso.service.dxl.event.delay");
      if (!Strings.isNullOrEmpty(eventDelayString))
      {
         m_fireEventDelayInSec = Integer.valueOf(eventDelayString);
      }
      else
      {
         m_fireEventDelayInSec = DEFAULT_FIRE_EVENT_DELAY_IN_SEC;
      }
   }

   @Autowired
   public void setConnectionService(DxlConnectionService dxlConnectionService)
   {
      m_connectionService = Objects
         .requireNonNull(dxlConnectionService, "The connection service cannot be null");
      // This object registers itself for connection status callbacks, so disconnectedDxlClient and
      // reconnectedDxlClient are called once the service is injected.
      m_connectionService.registerDxlConnectionStatusCallback(this);
   }

   @Override
   public void configureWorkflowStep(Workflow workflow, Step step) throws ServiceException
   {
      LOGGER.info("Configuring workflow option step: {}", step);

      // validate the workflow action configuration step
      String siloID = getSiloMappingService().lookupSiloId(workflow.getID());
      validateStep(
         step,
         ServiceProperties.builder().addProperty(ServiceProperty.LOCALE.toString(), Locale.getDefault().toString())
            .addProperty(ServiceProperty.SILO_ID.toString(), siloID).build());
      // retrieve the decrypted service configuration for the step
      ServiceConfiguration serviceConfiguration = this.getServiceConfigForStep(step);

      // getServiceConfigForStep returns null rather than throwing when the configuration ID is
      // unknown.
      if (serviceConfiguration == null)
      {
         LOGGER.error("The service configuration was null");
         throw new DxlServiceMetadataActionException(
            "The DXL configuration was not found",
            "no.dxl.configurations.found");
      }

      Client dxlClient = m_connectionService.getClientForStep(serviceConfiguration);

      // create and register the topic listener callback
      try
      {
         // The listener is stored before subscribing so removeWorkflowStep can find and
         // unsubscribe it. A failed subscribe is only logged, and the workflow is still registered
         // below.
         TIETopicListener tieTopicListener = new TIETopicListener(step);
         m_topicListeners.put(step.getUUID(), tieTopicListener);
         dxlClient.subscribe(tieTopicListener);

         LOGGER.info("Connected to dxl client {}",
            serviceConfiguration.getConfigurationAttributes().getPropertyValue("server"));
      }
      catch (DxlException e)
      {
         LOGGER.error("Failed to subscribe to {} on connection {}.", TIE_FILE_REPUTATION_TOPIC,
            serviceConfiguration.getConfigName(), e);
      }

      // The workflow is registered before the connection check, so a disconnected client still
      // leaves it registered and known to the connect and disconnect callbacks when the exception
      // below is thrown.
      addWorkflow(workflow.getID(), workflow);

      if (dxlClient.isConnected())
      {
         sendStatus(workflow.getID(), StatusCode.OK, "", null);
      }
      else
      {
         sendStatus(
            workflow.getID(),
            StatusCode.RESOURCE_UNAVAILABLE,
            "dxl.connection.retry",
            null
         );

         // The RESOURCE_UNAVAILABLE status is sent before throwing, so the workflow shows the
         // retry message even though configuration fails.
         throw new ServiceException("DXL client is currently disconnected.");
      }
   }

   @Override
   public void removeWorkflowStep(Step step)
   {
      // The configuration is removed first, so it is removed even when no listener was registered
      // or the service configuration cannot be found below.
      removeConfiguration(step.getStepConfiguration().getWorkflowID());

      // Steps whose configure call never got as far as storing a listener have nothing to
      // unsubscribe.
      if (!m_topicListeners.containsKey(step.getUUID()))
      {
         return;
      }

      // get the registered callback
      TIETopicListener tieTopicListener = m_topicListeners.get(step.getUUID());

      // get the necessary step config information from the step to lookup the serviceConfiguration
      StepConfiguration config = step.getStepConfiguration();
      int configID = config.getConfigurationParams().getPropertyValue("discoveryConfigID").getIntegerValue();
      String siloID = getSiloMappingService().lookupSiloId(step.getStepConfiguration().getWorkflowID());
      ServiceConfiguration serviceConfiguration;
      try
      {
         serviceConfiguration = getServiceConfigForStep(step);
      }
      catch (ServiceException e)
      {
         LOGGER.error("Could not retrieve the service configuration for config id {}", configID, e);
         // Without the service configuration the client cannot be found, so the listener stays
         // subscribed.
         return;
      }

      Client client = m_connectionService.getClientForStep(serviceConfiguration);

      try
      {
         client.unsubscribe(tieTopicListener);
      }
      catch (DxlException e)
      {
         LOGGER.error("Failed to unsubscribe from topic {} on connection {}", tieTopicListener.getTopic(),
            serviceConfiguration.getConfigName(), e);
      }
   }

   @Override
   public WorkflowActionInfo getActionInfo()
   {
      return new WorkflowActionInfo(ACTION_NAME, null, new EntityQualifier(
         "external-assets", "*"));
   }

   @Override
   public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties)
      throws ServiceException
   {
      Objects.requireNonNull(serviceProperties, "The service properties cannot be null");
      Locale locale = LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE
         .toString()));

      // Set up the metadata builder
      WorkflowActionMetadata.Builder metadataBuilder = new WorkflowActionMetadata.Builder(
         DXL_CONFIG_METADATA);

      String siloID = serviceProperties.getProperty(ServiceProperty.SILO_ID.toString());

      // create the metadata from the configurations
      Map<Integer, ObjectData> configs = populateConfigurationSummary(siloID);

      // if no configuration summary exists, throw with a message
      if (configs == null || configs.isEmpty())
      {
         throw new DxlServiceMetadataActionException(
            "There are no DXL configurations, please configure one and try again",
            "no.dxl.configurations.found");
      }

      // add the 'discoveryConfigID' property
      metadataBuilder.withProperty("discoveryConfigID",
         new IntegerType(1, false, Integer.MAX_VALUE, false, configs.keySet()))
         .withRequiredProperty("discoveryConfigID").withDetails(configs.values());

      // Add labels to the 'discoveryConfigID' property for connection
      metadataBuilder.withLabel(LabelType.PROPERTIES, "discoveryConfigID",
         getMessageSource().getMessage("connection.select", null, locale));

      return metadataBuilder.build();
   }

   /**
    * Triggers only start workflows, so any call here is a usage error.
    */
   @Override
   public void processEvent(Step workflowStep, Event event) throws ServiceException
   {
      // this action is not an intermediate step in a workflow (i.e. triggers cannot receive events)
      throw new UnsupportedOperationException("This is a trigger and should never receive events");
   }

   @Override
   public void disconnectedDxlClient(Client client)
   {
      LOGGER.warn("The client {} is disconnected", client);
      // get all the dxl workflow steps
      Collection<Step> steps =
         getWorkflows().stream()
            .map(Map.Entry::getKey)
            .map(workflowID -> getWorkflowStepForAction(workflowID, ACTION_NAME))
            .collect(Collectors.toList());

      // collect the steps whose configuration uses this client
      Collection<Step> stepsForThisClient = new ArrayList<>();
      // A step whose configuration cannot be read gets SERVICE_UNAVAILABLE and is skipped, so one
      // bad step does not stop the others from being matched.
      for (Step step : steps)
      {
         UUID workflowID = step.getStepConfiguration().getWorkflowID();
         ServiceConfiguration serviceConfiguration = null;
         try
         {
            serviceConfiguration = getServiceConfigForStep(step);
         }
         catch (ServiceException e)
         {
            LOGGER.error("The configuration for step {} could not be retrieved",
               step.getStepConfiguration(), e);
            sendStatus(
               workflowID,
               StatusCode.SERVICE_UNAVAILABLE,
               "no.dxl.configurations.found",
               null);
            continue;
         }
         Client clientForConfig = m_connectionService.getClientForStep(serviceConfiguration);
         // A workflow is affected only if its own configuration resolves to the same client that
         // dropped, since the connection service can hold several clients.
         if (client.equals(clientForConfig))
         {
            stepsForThisClient.add(step);
         }
      }

      // indicate that these steps have a disconnected client
      for (Step step : stepsForThisClient)
      {
         LOGGER.warn("The disconnected client affects step {}", step);
         UUID workflowID = step.getStepConfiguration().getWorkflowID();
         sendStatus(
            workflowID,
            StatusCode.RESOURCE_UNAVAILABLE,
            "dxl.connection.retry",
            null);
      }
   }

   @Override
   public void reconnectedDxlClient(Client client)
   {
      LOGGER.info("The client {} is reconnected", client);
      // get all the dxl workflow steps
      Collection<Step> steps =
         getWorkflows().stream()
            .map(Map.Entry::getKey)
            .map(workflowID -> getWorkflowStepForAction(workflowID, ACTION_NAME))
            .collect(Collectors.toList());

      // collect the steps whose configuration uses this client
      Collection<Step> stepsForThisClient = new ArrayList<>();
      // This mirrors disconnectedDxlClient. Matching steps go back to OK, while steps whose
      // configuration cannot be read get SERVICE_UNAVAILABLE and are skipped.
      for (Step step : steps)
      {
         ServiceConfiguration serviceConfiguration;
         try
         {
            serviceConfiguration = getServiceConfigForStep(step);
         }
         catch (ServiceException e)
         {
            LOGGER.error("The configuration for step {} could not be retrieved",
               step.getStepConfiguration(), e);
            sendStatus(step.getStepConfiguration().getWorkflowID(), StatusCode.SERVICE_UNAVAILABLE,
               "no.dxl.configurations.found", null);
            continue;
         }
         Client clientForConfig = m_connectionService.getClientForStep(serviceConfiguration);
         if (client.equals(clientForConfig))
         {
            stepsForThisClient.add(step);
         }
      }

      // indicate that these steps have a reconnected client
      for (Step step : stepsForThisClient)
      {
         LOGGER.info("The reconnected client affects step {}", step);
         UUID workflowID = step.getStepConfiguration().getWorkflowID();
         sendStatus(workflowID, StatusCode.OK, "", null);
      }
   }


   /**
    * Retrieves the {@link ServiceConfiguration} associated with a given {@link Step}.
    * 
    * @param step -
    *           the step to fetch the configuration for
    * @return the {@code ServiceConfiguration} for the step, or {@code null} if it could not be found.
    * @throws ServiceException -
    *            the service exception
    */
   private ServiceConfiguration getServiceConfigForStep(Step step) throws ServiceException
   {
      // get the necessary step config information from the step to lookup the serviceConfiguration
      StepConfiguration config = step.getStepConfiguration();
      // The step must carry an integer discoveryConfigID. It is the same key that
      // getActionMetadata requires and validateStep checks.
      int configID = config.getConfigurationParams().getPropertyValue("discoveryConfigID").getIntegerValue();
      ServiceConfiguration serviceConfiguration =
         getConfigurationRetrievalService().getConfiguration(configID,
            getSiloMappingService().lookupSiloId(config.getWorkflowID()), true);

      if (Objects.isNull(serviceConfiguration))
      {
         LOGGER.error("The configuration with ID:{} could not be found for step:{}",
            configID, step.getUUID());
         return null;
      }

      // decrypt the configuration attributes
      ObjectData plaintextConfig =
         this.decryptConfiguration(serviceConfiguration.getConfigurationAttributes());
      // modify serviceConfiguration with decrypted data
      serviceConfiguration =
         new ServiceConfiguration(serviceConfiguration.getServiceName(),
            serviceConfiguration.getConfigID(), serviceConfiguration.getConfigName(),
            plaintextConfig, serviceConfiguration.isEnabled());

      return serviceConfiguration;
   }

   /**
    * Populates a map of configuration IDs to configuration summaries (name and ID).
    *
    * @param siloID the silo id or {@code null}.
    * @return the mapping of configuration IDs to summaries
    */
   private Map<Integer, ObjectData> populateConfigurationSummary(String siloID)
   {
      // Maps the configuration ID to its name and ID
      Map<Integer, ObjectData> configMap = new HashMap<>();

      Collection<ServiceConfiguration> serviceConfigurations;
      try
      {
         // A null silo ID means the lookup is not scoped to a silo.
         if (siloID == null)
         {
            serviceConfigurations =
               getConfigurationRetrievalService().getConfigurations(this.getServiceName(), false);
         }
         else
         {
            serviceConfigurations =
               getConfigurationRetrievalService().getConfigurations(this.getServiceName(), siloID,
                  false);
         }
      }
      catch (ServiceException e)
      {
         // On a failed lookup or no configurations the map comes back empty, never null, so
         // callers only need the empty check.
         LOGGER.error("Failed to retrieve service configurations.", e);
         return configMap;
      }

      if (Objects.isNull(serviceConfigurations) || serviceConfigurations.isEmpty())
      {
         return configMap;
      }

      for (ServiceConfiguration serviceConfiguration : serviceConfigurations)
      {
         ObjectData.Builder objectDataBuilder = new ObjectData.Builder("dxlConfigIDMetadata");

         objectDataBuilder.withProperty(CONFIG_NAME,
            new StringData(serviceConfiguration.getConfigName()));
         objectDataBuilder.withProperty("discoveryConfigID",
            new IntegerData(serviceConfiguration.getConfigID()));
         // The map is keyed by configuration ID, so a repeated ID keeps the last configuration
         // seen.
         configMap.put(serviceConfiguration.getConfigID(), objectDataBuilder.build());
      }
      return configMap;
   }

   /**
    * Validates a step {@code configuration} from the user
    *
    * @param step the client provided configuration.
    * @param properties the properties that describe the user's context (e.g. Locale).
    * @throws ServiceException if the configuration is invalid.
    */
   private void validateStep(Step step, ServiceProperties properties) throws ServiceException
   {
      Objects.requireNonNull(step, "The step cannot be null");

      // get the configuration information from the step
      StepConfiguration config = step.getStepConfiguration();

      // the metadata describes what a valid configuration looks like
      WorkflowActionMetadata metadata = null;
      // A missing configuration is reported to the workflow as RESOURCE_MISSING before the
      // exception is rethrown to the caller.
      try
      {
         metadata = getActionMetadata(properties);
      }
      catch (DxlServiceMetadataActionException e)
      {
         StatusBearingException statusBearingException =
            new StatusBearingException(getServiceName(), "There is no DXL configuration",
               StatusCode.INTERNAL_ERROR);
         handleServiceException(new StatusBearingException(getServiceName(),
            statusBearingException.getMessage(), statusBearingException,
            StatusCode.RESOURCE_MISSING,
            "no.dxl.configurations.found"), step.getStepConfiguration()
            .getWorkflowID());
         LOGGER.error("There were no dxl configs", e);
         throw e;
      }

      int configID = config.getConfigurationParams().getPropertyValue("discoveryConfigID").getIntegerValue();
      // The cast holds because getActionMetadata always builds discoveryConfigID as an
      // IntegerType.
      IntegerType validConfigIDType = (IntegerType)metadata.getProperties().get("discoveryConfigID");
      Set<Integer> validConfigIDs = validConfigIDType.getEnumeration();

      // The ID is checked against the enumeration before schema validation, so a deleted
      // configuration gets the specific "not found" status instead of a generic invalid-parameters
      // one.
      if (!validConfigIDs.contains(configID))
      {
         StatusBearingException statusBearingException =
            new StatusBearingException(getServiceName(),
               "The dxl config does not exist: " + configID, StatusCode.INTERNAL_ERROR);
         handleServiceException(new StatusBearingException(getServiceName(),
            statusBearingException.getMessage(), statusBearingException,
            StatusCode.RESOURCE_MISSING,
            "no.dxl.configurations.found"), step.getStepConfiguration()
            .getWorkflowID());
         LOGGER.error("The config id {} was not found", configID);
         throw new ServiceException("The dxl config id was not found", statusBearingException);
      }

      try
      {
         // create a schema object from the metadata
         ObjectType schema =
            new ObjectType(metadata.getTypeName(), metadata.getProperties(),
               metadata.getRequired(), metadata.getDependencies());
         // Full schema validation runs last, after the configuration is known to exist.
         schema.validate(null, config.getConfigurationParams());
      }
      catch (DataValidationException e)
      {
         handleServiceException(
            new StatusBearingException(getServiceName(), e.getMessage(), e, StatusCode.INTERNAL_ERROR,
               "invalid.configuration.params", Collections
                  .singletonList(getActionInfo().getActionName()).toArray()), config.getWorkflowID());
         LOGGER.error("The following configuration parameters {} are invalid ",
            config.getConfigurationParams());
         throw new ServiceException("The configuration was invalid", e);
      }
   }

   /**
    * Map {@link UUID} workflow step ID to {@link TIETopicListener}. This is used to unsubscribe a
    * previously registered topic listener when its workflow step is removed.
    */
   private final Map<UUID, TIETopicListener> m_topicListeners = new ConcurrentHashMap<>();

   /**
    * Listens for TIE events
    */
   private class TIETopicListener implements IDxlTopicListener
   {
      /**
       * Creates the topic listener
       * 
       * @param workflowStep -
       *           the step that describes the event input data
       */
      public TIETopicListener(Step workflowStep)
      {
         m_step = workflowStep;
      }

      @Override
      public void onEvent(String payload)
      {
         // check if the discovery config is still valid

         UUID workflowID = m_step.getStepConfiguration().getWorkflowID();
         Map<Integer, ObjectData> configs =
            populateConfigurationSummary(getSiloMappingService().lookupSiloId(workflowID));
         int configID =
            m_step.getStepConfiguration().getConfigurationParams()
               .getPropertyValue("discoveryConfigID").getIntegerValue();
         if (!configs.containsKey(configID))
         {
            StatusBearingException statusBearingException =
               new StatusBearingException(getServiceName(), "The dxl config does not exist: "
                  + configID, StatusCode.INTERNAL_ERROR);
            handleServiceException(new StatusBearingException(getServiceName(),
               statusBearingException.getMessage(), statusBearingException,
               StatusCode.RESOURCE_MISSING,
               "no.dxl.configurations.found"), workflowID);
            LOGGER.error("The config id {} was not found, shutting down workflow", configID);
            return;
         }

         // get the necessary information from the payload
         TIEFileReputation tieFileReputation;
         try
         {
            tieFileReputation = getObjectMapper().readValue(payload, TIEFileReputation.class);
         }
         catch (IOException e)
         {
            // A payload that cannot be parsed is logged and dropped; it never stops later events.
            LOGGER.error("Failed to unmarshal payload: {}", payload, e);
            return;
         }

         // add the event to the list of events to be sent to the workflow
         ObjectData uniqueID =
            new ObjectData.Builder(UNIQUE_IDENTIFIER)
               .withProperty("ID", new StringData(tieFileReputation.getAgentGuid()))
               .withProperty("source", new StringData(MCAFEE_AGENT_SOURCE))
               .build();
         // Date(long) reads the detection time as milliseconds since the epoch.
         ObjectData asset =
            new ObjectData.Builder("asset")
               .withProperty(UNIQUE_IDENTIFIERS, new ArrayData(Collections.singletonList(uniqueID)))
               .withProperty("dataOrigin", new StringData(getServiceName()))
               .withProperty("detectionTime",
                  new StringData(new Date(tieFileReputation.getDetectionTime())))
               .withProperty("reputation", new NumberData(tieFileReputation.getLocalReputation()))
               .build();

         addAsset(asset);
         scheduleEvent();
      }

      @Override
      public String getTopic()
      {
         return TIE_FILE_REPUTATION_TOPIC;
      }

      /**
       * Fires the TIE file reputation event to the respective workflow
       */
      private synchronized void fireEvent()
      {
         // A tick with no buffered assets stops the scheduler and clears the field, so the next
         // scheduleEvent builds a new one. With the default of 60, a first event at t=0 starts it,
         // the tick at t=60 fires everything from that period, and if nothing arrives before t=120
         // the tick at t=120 shuts it down.
         if (m_assets.isEmpty())
         {
            m_executorService.shutdownNow();
            m_executorService = null;
            return;
         }

         // create an event to the workflow
         Collection<UUID> workflowStepIDs = Collections.singleton(m_step.getUUID());
         Object[] statusArgs = { m_assets.size() };
         sendStatus(m_step.getStepConfiguration().getWorkflowID(), StatusCode.PROCESSING,
            "file.reputation.event", statusArgs);
         // The assets are copied before firing because the shared set is cleared straight after.
         // This method, addAsset and scheduleEvent share the listener's lock, so no asset can
         // arrive between the copy and the clear.
         Collection<ObjectData> assets = new HashSet<>();
         assets.addAll(m_assets);

         Event workflowEvent = new Event(assets, workflowStepIDs);
         fireWorkflowEvent(m_step, workflowEvent);
         m_assets.clear();
      }

      /**
       * Schedules the {@link Event} that will be sent to the workflow
       */
      private synchronized void scheduleEvent()
      {
         // A scheduler is created only when none is running, so events arriving within one period
         // share a single timer and are delivered as one batch.
         if (m_executorService == null)
         {
            m_executorService =
               Executors.newSingleThreadScheduledExecutor((final Runnable runnable) ->
               {
                  final Thread thread = new Thread(runnable);
                  // A non-daemon thread keeps the JVM running for as long as this scheduler is
                  // active.
                  thread.setDaemon(false);
                  thread.setName("tie-reputation-trigger-thread");
                  return thread;
               });

            // scheduleAtFixedRate suppresses all later runs once a run throws, so
            // RuntimeExceptions are caught and logged here to keep the batching schedule alive
            // after one failed fire.
            final Runnable fireEventTask = () -> {
               try
               {
                  fireEvent();
               }
               catch (final RuntimeException e)
               {
                  LOGGER.error("Could not fire an event with {} assets", m_assets.size(), e);
               }
            };

            // The delay is both the first wait and the period, so the first batch fires one full
            // delay after the first event, never at once.
            m_executorService.scheduleAtFixedRate(fireEventTask, m_fireEventDelayInSec, m_fireEventDelayInSec,
               TimeUnit.SECONDS);
         }
      }

      /**
       * Adds an {@link ObjectData} to be sent to the trigger event. This is synchronized so that
       * assets are not added to the collection while the event is being fired.
       * 
       * @param asset -
       *           the asset to add to a collection
       */
      private synchronized void addAsset(ObjectData asset)
      {
         m_assets.add(asset);
      }


      /**
       * The set of assets that were observed.
       */
      private final Collection<ObjectData> m_assets = new HashSet<>();

      /**
       * Executor service used as a scheduler
       */
      private ScheduledExecutorService m_executorService;

      /**
       * The workflow step associated with this listener
       */
      private final Step m_step;
   }

   /**
    * The delay in seconds to wait before firing an event when a TIE message comes in. This stops
    * events from getting flooded each 'n' seconds.
    */
   private final int m_fireEventDelayInSec;

   /**
    * Service that manages handling client connections/disconnections.
    */
   private DxlConnectionService m_connectionService;

   /**
    * The name of this workflow action.
    */
   private static final String ACTION_NAME = "tie-file-reputation-trigger";

   /**
    * The TIE file reputation topic
    */
   private static final String TIE_FILE_REPUTATION_TOPIC = "/mcafee/event/tie/file/detection";

   /**
    * The name for the {@link WorkflowActionMetadata}
    */
   private static final String DXL_CONFIG_METADATA = "dxlConfigMetadata";

   /**
    * The name of the field that is the configuration name to IDs in the DXL config metadata.
    */
   private static final String CONFIG_NAME = "configName";

   /**
    * Default number of seconds to wait before firing a TIE file reputation event to the workflow.
    */
   private static final int DEFAULT_FIRE_EVENT_DELAY_IN_SEC = 60;

   /**
    * The source type for the mcafee file reputation agent configuration
    */
   private static final String MCAFEE_AGENT_SOURCE = "epo";

   /**
    * The name of many objects/fields
    */
   private static final String UNIQUE_IDENTIFIER = "uniqueIdentifier";
   private static final String UNIQUE_IDENTIFIERS = "uniqueIdentifiers";

   /**
    * The logger
    */
   private static final Logger LOGGER = LoggerFactory
      .getLogger(FileReputationWorkflowTrigger.class);
}
