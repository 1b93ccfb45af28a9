/*
 * Base class for workflow steps that apply one configured Nexpose tag to assets. When metadata is
 * requested, it fetches the asset tags from Nexpose, validates each one into a tag object, and
 * offers their IDs as the allowed values of the required tagID property. Configuring a step first
 * checks through the Nexpose client that the chosen tag exists, and only then registers the
 * workflow; removing a step drops the configuration stored under its workflow ID. For each event,
 * processEvent validates the data, asks the subclass's populateAssetIDs for Nexpose asset IDs,
 * tags them in one call if any were found, and then forwards the event data.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.service.ITagServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;
import com.belbeno.eso.service.nexpose.action.NexposeWorkflowAction;
import com.belbeno.eso.service.nexpose.action.exception.NexposeServiceMetadataActionException;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.LabelType;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This step contains abstract method as the tagging depends on the source of the data event.
 */
public abstract class TagAssetWorkflowAction extends NexposeWorkflowAction {

    /**
     * Property names shared by the action metadata and by the tag objects built from Nexpose
     * summaries; TAG also names both the metadata and the tag object type.
     */
    protected static final String TAG_ID = "tagID";
    protected static final String NAME = "name";
    protected static final String SOURCE = "source";
    protected static final String TAG_TYPE = "tagType";
    protected static final String TAG = "tag";
    protected static final String ASSET = "asset";
    protected static final String ESO_CORE = "eso-core";
    /**
     * Length bounds passed to every StringType in convertTagSummary for tag names, tag types and
     * sources.
     */
    protected static final int MIN = 1;
    protected static final int MAX = 1024;

    @Override
    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties)
            throws ServiceException {
        Objects.requireNonNull(serviceProperties, "Service properties cannot be null");

        // The tag list is fetched from Nexpose on every metadata request, through the client
        // chosen by the given service properties.
        Collection<TagSummary> tagSummaries = getNexposeClient(serviceProperties).getTagServiceClient().getAssetTags();

        // Conversion throws as soon as one tag fails validation, so a single malformed tag makes
        // the whole metadata request fail.
        Map<Integer, ObjectData> tags = convertTagSummary(tagSummaries);
        // The LOCALE service property selects the language of the label messages looked up below.
        final Locale locale = LocaleUtils.toLocale(serviceProperties.getProperty(ServiceProperty.LOCALE.toString()));

        // An empty tag list is reported as a metadata error with the message key no.tags.found
        // instead of returning metadata.
        if ((tags == null) || tags.isEmpty()) {
            throw new NexposeServiceMetadataActionException("No tags found in Nexpose. There should be at least 5 built-in tags",
                "no.tags.found");
        } else {
            // The tagID property is limited to the IDs just fetched, passed as the last
            // IntegerType argument, and the tag objects themselves go in as details.
            return new WorkflowActionMetadata.Builder(TAG)
                .withProperty(TAG_ID, new IntegerType(0, false, Integer.MAX_VALUE, false, tags.keySet()))
                .withDetails(tags.values())
                .withRequiredProperty(TAG_ID)
                .withLabel(LabelType.PROPERTIES, TAG_ID, getMessageSource().getMessage("tag.id", null, locale))
                .withLabel(LabelType.PROPERTIES, TAG_ID, getMessageSource().getMessage("tag.select", null, locale))
                .build();
        }
    }

    @Override
    public void configureWorkflowStep(Workflow workflow, Step step) throws ServiceException {
        Objects.requireNonNull(step, "Workflow step cannot be null");

        StepConfiguration config = step.getStepConfiguration();
        // getTagID throws IllegalArgumentException when tagID cannot be read as an integer, before
        // any Nexpose call is made.
        Integer tagID = getTagID(config.getConfigurationParams());

        INexposeClient nexposeClient = getNexposeClient(config.getWorkflowID());
        // this confirms that tag exists in Nexpose or not
        if (!nexposeClient.getTagServiceClient().tagExist(tagID)) {
            LOGGER.error("Could not retrieve the tag {} summary from Nexpose", tagID);
            // The missing tag is reported through handleServiceException with RESOURCE_MISSING and
            // then also thrown, so the workflow below is never registered.
            handleServiceException(new StatusBearingException(getServiceName(), "Tag does not exist",
                Status.StatusCode.RESOURCE_MISSING, "tag.does.not.exist"), config.getWorkflowID());

            throw new ServiceException("Could not retrieve the tag " + tagID + " summary from Nexpose");
        }

        // Registration is reached only after the tag check passes.
        addWorkflow(config.getWorkflowID(), workflow);
    }

    @Override
    public void removeWorkflowStep(Step step) {
        Objects.requireNonNull(step, "Workflow step cannot be null");

        UUID workflowID = step.getStepConfiguration().getWorkflowID();
        // Only the stored per-workflow configuration is removed; no Nexpose call is made, so
        // assets that were already tagged keep the tag.
        removeConfiguration(workflowID);
    }

    @Override
    public void processEvent(Step workflowStep, Event event)
            throws ServiceException {
        StepConfiguration config = workflowStep.getStepConfiguration();

        // Events rejected here, or by the eso-core asset validation below, are dropped without
        // logging: nothing is tagged and nothing is forwarded.
        if (!passesPreProcessEventValidation(config, event)) {
            return;
        }

        // Validate that the event matches the domain model defined by eso
        if (!validate(ESO_CORE, ASSET, event.getData())) {
            return;
        }

        int tagID = getTagID(config.getConfigurationParams());
        // Asset IDs are strings here; each subclass decides how to derive them from the event
        // data, and may query Nexpose to do so.
        Set<String> assetIDs = populateAssetIDs(event.getData(), config.getWorkflowID());
        // When no IDs are found, Nexpose is not called, but the event is still forwarded below.
        if (!assetIDs.isEmpty()) {
            processNexposeAssetEvents(workflowStep, tagID, assetIDs);
        }

        // The forwarded event carries the same data, with a set holding only this step's UUID,
        // whether or not any asset was tagged.
        Event newEvent = new Event(event.getData(), Collections.singleton(workflowStep.getUUID()));
        fireWorkflowEvent(workflowStep, newEvent);
    }

    /**
     * Returns the Nexpose asset IDs for the event data; an empty set skips tagging. The workflow
     * ID lets an implementation reach that workflow's Nexpose client.
     */
    protected abstract Set<String> populateAssetIDs(final Collection<ObjectData> eventData, final UUID workflowID) throws ServiceException;

    /**
     * Tags all given assets with one request. Only TAG_MISSING is acted on, by reporting
     * RESOURCE_MISSING for the workflow; any other response is ignored and nothing is thrown.
     */
    protected void processNexposeAssetEvents(Step workflowStep, int tagID, Set<String> assetIDs)
            throws ServiceException {
        UUID workflowID = workflowStep.getStepConfiguration().getWorkflowID();

        ITagServiceClient tagServiceClient = getNexposeClient(workflowID).getTagServiceClient();
        TagResponse response = tagServiceClient.tagAssets(tagID, assetIDs);
        if (response == TagResponse.TAG_MISSING) {
            LOGGER.error("The tag {} was missing", tagID);
            handleServiceException(new StatusBearingException(getServiceName(), "Tag does not exist",
                Status.StatusCode.RESOURCE_MISSING, "tag.does.not.exist"), workflowID);
        }
    }

    // Converts the Nexpose tag summaries into validated tag objects, keyed by tag ID
    private Map<Integer, ObjectData> convertTagSummary(Collection<TagSummary> tagSummaries) throws ServiceException {
        Map<Integer, ObjectData> tags = new HashMap<>();
        // The ID, name and source types are built once and shared by every tag.
        IntegerType tagIDType = new IntegerType(1, false, Integer.MAX_VALUE, false, null);
        StringType tagNameType = new StringType(MIN, MAX, null, null, null);
        StringType tagSourceType = new StringType(MIN, MAX, null, null, null);

        ObjectData tagObject;
        for (TagSummary tagSummary : tagSummaries) {
            // Each tag gets its own object type because the allowed tag-type set holds only this
            // summary's own type.
            Set<String> tagTypes = new HashSet<>();
            tagTypes.add(tagSummary.getTagType());
            StringType tagTypeType = new StringType(MIN, MAX, null, null, tagTypes);

            ObjectType tagObjectType = new ObjectType.Builder(TAG)
                .withProperty(TAG_ID, tagIDType)
                .withProperty(NAME, tagNameType)
                .withProperty(TAG_TYPE, tagTypeType)
                .withProperty(SOURCE, tagSourceType)
                .withRequiredProperty(TAG_ID)
                .withRequiredProperty(NAME)
                .withRequiredProperty(TAG_TYPE)
                .withRequiredProperty(SOURCE)
                .build();

            tagObject = new ObjectData.Builder(TAG)
                .withProperty(TAG_ID, new IntegerData(tagSummary.getTagID()))
                .withProperty(NAME, new StringData(tagSummary.getName()))
                .withProperty(TAG_TYPE, new StringData(tagSummary.getTagType()))
                .withProperty(SOURCE, new StringData(tagSummary.getSource())).build();

            // validate the tag object before adding it
            try {
                // A validation failure is rethrown as a NexposeClientServiceException with
                // INTERNAL_ERROR, which aborts the conversion and discards the tags already
                // converted.
                tagObjectType.validate(null, tagObject);
            } catch (DataValidationException e) {
                throw new NexposeClientServiceException("Tag returned from Nexpose does not have a valid format",
                    e, Status.StatusCode.INTERNAL_ERROR);
            }

            // A later summary with the same tag ID replaces the earlier entry.
            tags.put(tagSummary.getTagID(), tagObject);
        }

        return tags;
    }

    /**
     * Retrieves the tagID portion out of the config params.
     *
     * @param configParams The configuration parameters that were given to the Nexpose instance.
     * @return tagID The tagID from the configuration parameters.
     */
    protected Integer getTagID(ObjectData configParams) {
        Objects.requireNonNull(configParams, "The configuration parameters cannot be null");

        // When getIntegerValue gives null, the exception message quotes the string value of the
        // same property to show what was configured.
        Integer tagID = configParams.getPropertyValue(TAG_ID).getIntegerValue();
        if (tagID == null) {
            throw new IllegalArgumentException(
                "The tag ID must be set to a valid integer; received "
                    + configParams.getPropertyValue(TAG_ID)
                    .getStringValue());
        }

        return tagID;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(TagAssetWorkflowAction.class);
}
