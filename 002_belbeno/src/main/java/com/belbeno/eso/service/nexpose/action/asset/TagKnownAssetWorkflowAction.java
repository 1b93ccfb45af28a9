/*
 * Applies the configured tag to assets whose Nexpose IDs already arrive in the event, reading each
 * item's assetID as a string with no Nexpose lookup.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.workflow.WorkflowActionInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * This workflow action applies a Nexpose tag to known assets, identified by their asset IDs.
 */
@Component
public class TagKnownAssetWorkflowAction extends TagAssetWorkflowAction {

    private static final String ASSET_ID = "assetID";

    @Override
    public WorkflowActionInfo getActionInfo() {
        // Consumes known assets and gives known assets again as the second qualifier, under the
        // action name tag.
        return new WorkflowActionInfo("tag",
            new EntityQualifier("assets", "known"),
            new EntityQualifier("assets", "known")
        );
    }

    @Override
    protected Set<String> populateAssetIDs(final Collection<ObjectData> data, final UUID workflowID) {
        Set<String> assetIds = new HashSet<>();

        for (ObjectData objectData : data) {
            String assetID = objectData.getPropertyValue(ASSET_ID).getStringValue();
            // Items with no assetID value are skipped, and repeated IDs collapse into one entry.
            if (assetID != null) {
                assetIds.add(assetID);
            }
        }

        return assetIds;
    }
}
