/*
 * Workflow action, marked @DisabledAction, that reads an asset ID and a vulnerabilities array from
 * each event item. It asks Nexpose to create tags from the vulnerability IDs and attach them to
 * the matching assets. Configuring a step does no Nexpose check and only registers the workflow;
 * removing a step drops the stored configuration. processEvent validates events against both the
 * eso-core and assessment models, builds a map from asset ID to vulnerability ID strings, and
 * sends the whole map in one createAndAddTags call when the map is not empty. The response is only
 * logged.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.service.nexpose.action.NexposeWorkflowAction;
import com.belbeno.eso.service.spring.configuration.DisabledAction;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This workflow action will tag all assets that have vulnerabilities with those vulnerabilities' IDs as tags.
 */
@DisabledAction
public class TagAssetsWithVulnerabilitiesAction extends NexposeWorkflowAction {
    /**
     * Used as the name in both the action info and the action metadata.
     */
    private static final String ACTION_NAME = "tag-vulnerable-assets";
    private static final String ASSET_ID = "assetID";
    private static final String VULNERABILITIES = "vulnerabilities";
    /**
     * Read from each element of the vulnerabilities array; its string value becomes a tag.
     */
    private static final String VULN = "vulnID";

    @Override
    public void configureWorkflowStep(Workflow workflow, Step step) {
        Objects.requireNonNull(step, "Workflow step cannot be null");

        StepConfiguration config = step.getStepConfiguration();
        addWorkflow(config.getWorkflowID(), workflow);
    }

    @Override
    public void removeWorkflowStep(Step step) {
        Objects.requireNonNull(step, "Workflow step cannot be null");

        UUID workflowID = step.getStepConfiguration().getWorkflowID();
        removeConfiguration(workflowID);
    }

    @Override
    public WorkflowActionInfo getActionInfo() {
        // Consumes asset-assessment entities of the known kind, and passes null as the third
        // argument where the other tag actions pass an asset qualifier.
        return new WorkflowActionInfo(
            ACTION_NAME,
            new EntityQualifier("asset-assessment", "known"),
            null
        );
    }

    @Override
    public WorkflowActionMetadata getActionMetadata(ServiceProperties serviceProperties) {
        Objects.requireNonNull(serviceProperties, "Service Properties cannot be null");

        // The metadata declares no configurable properties, so configureWorkflowStep has nothing
        // to check.
        return new WorkflowActionMetadata(ACTION_NAME, Collections.EMPTY_MAP, null, null, null, null, null);
    }

    @Override
    public void processEvent(Step workflowStep, Event event)
            throws ServiceException {
        // Stays null when nothing is sent to Nexpose, so neither log branch below runs in that
        // case; responses other than the two checked are not logged either.
        TagResponse tagResponse = null;
        StepConfiguration config = workflowStep.getStepConfiguration();
        if (!passesPreProcessEventValidation(config, event)) {
            return;
        }

        // Validate that the event matches the domain model defined by eso
        if (!validate(DOMAIN_MODEL_TYPES, "asset", event.getData())) {
            return;
        }

        // Keys are asset IDs widened to long; each value is the set of vulnerability IDs for that
        // asset.
        Map<Long, Set<String>> taggingData = retrieveAssetsAndVulnerabilities(event);

        if (!taggingData.isEmpty()) {
            INexposeClient nexposeClient = getNexposeClient(config.getWorkflowID());
            tagResponse = nexposeClient.getTagServiceClient().createAndAddTags(taggingData);
        }

        if (tagResponse == TagResponse.SUCCEED) {
            LOGGER.debug("The assets {} have been successfully tagged", taggingData.keySet());
        } else if (tagResponse == TagResponse.TAG_NOT_CREATED) {
            LOGGER.warn("The tags {} were not created in Nexpose", taggingData.keySet());
        }
    }

    private Map<Long, Set<String>> retrieveAssetsAndVulnerabilities(Event event) {
        Map<Long, Set<String>> tagsByAssetID = new HashMap<>();
        Collection<ObjectData> data = event.getData();

        for (ObjectData value : data) {
            Integer assetID = value.getPropertyValue(ASSET_ID).getIntegerValue();
            IDataValue dataValue = value.getPropertyValue(VULNERABILITIES);

            // Items with no asset ID or with a null vulnerabilities value are skipped without
            // logging; an item whose array yields no IDs is logged as an error.
            if (assetID != null && !dataValue.isNull()) {
                // A non-null vulnerabilities value must be an ArrayData, or the cast throws
                // ClassCastException.
                Set<String> tags = parseArrayData((ArrayData) dataValue);
                if (!tags.isEmpty()) {
                    // When two items share an asset ID, the later non-empty set replaces the
                    // earlier one instead of merging with it: items (7, {A}) and (7, {B}) leave 7
                    // mapped to {B}.
                    tagsByAssetID.put(assetID.longValue(), tags);
                    LOGGER.debug("The assetID {} will be tagged with tags {}", assetID, tags);
                } else {
                    LOGGER.error("The assetID {} could not be tagged as there was no vulnerability information", assetID);
                }
            }
        }

        return tagsByAssetID;
    }

    private Set<String> parseArrayData(ArrayData arrayData) {
        List<IDataValue> items = arrayData.getItems();
        Set<String> vulnIds = new HashSet<>();
        // A null items list yields an empty set, which the caller treats as missing vulnerability
        // information.
        if (items != null) {
            for (IDataValue value : items) {
                // Each element must be an ObjectData; elements whose vulnID is absent or null are
                // skipped, and repeated IDs collapse in the set.
                ObjectData data = (ObjectData) value;
                if ((data.getPropertyValue(VULN) != null) && !data.getPropertyValue(VULN).isNull()) {
                    vulnIds.add(data.getPropertyValue(VULN).getStringValue());
                }
            }
        }
        return vulnIds;
    }

    /**
     * Filled by the static block below when the class is loaded, and used by processEvent as the
     * models an event must match.
     */
    private static final Collection<String> DOMAIN_MODEL_TYPES = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(TagAssetsWithVulnerabilitiesAction.class);

    static {
        // events must match these domain models, including the assessment model that carries the vulnerabilities
        DOMAIN_MODEL_TYPES.add("eso-core");
        DOMAIN_MODEL_TYPES.add("assessment");
    }
}
