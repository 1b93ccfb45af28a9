/*
 * Tags assets named in external data by their unique identifiers. For each event item, it reads
 * the optional uniqueIdentifiers array and collects a UniqueID for each entry that has both a
 * source and an ID. The whole collection is then resolved to Nexpose asset IDs with one asset
 * service lookup, and the parent class does the tagging itself.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.workflow.WorkflowActionInfo;
import com.belbeno.model.asset.types.UniqueID;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Associate external asset uniqueIdentifiers property and applies Nexpose tags to the asset,
 * if these assets exist.
 */
public class TagExternalAssetWorkflowAction extends TagAssetWorkflowAction {

    /**
     * An array property on each event item; its elements are objects read for their ID and source
     * properties.
     */
    private static final String UNIQUE_IDENTIFIERS = "uniqueIdentifiers";
    private static final String ID_VALUE = "ID";

    @Override
    public WorkflowActionInfo getActionInfo() {
        // Accepts external assets of any kind and gives known assets as the second qualifier.
        return new WorkflowActionInfo("tag-external-assets",
            new EntityQualifier("external-assets", "*"),
            new EntityQualifier("assets", "known")
        );
    }

    @Override
    protected Set<String> populateAssetIDs(final Collection<ObjectData> eventData, final UUID workflowID) throws ServiceException {
        Collection<UniqueID> uniqueIDs = new HashSet<>();

        // get the property found in the data event
        for (ObjectData data : eventData) {
            IDataValue uniqueIDsData = data.getPropertyValue(UNIQUE_IDENTIFIERS);

            // the unique identifiers are optional
            if (!uniqueIDsData.isNull()) {
                ArrayData uniqueIDArray = (ArrayData) uniqueIDsData;
                // collect every identifier that has both a source and an ID
                for (IDataValue uniqueIDItem : uniqueIDArray.getItems()) {
                    // Each element must be an ObjectData, or the cast throws ClassCastException.
                    ObjectData identifier = (ObjectData) uniqueIDItem;

                    String uniqueIDValue = identifier.getPropertyValue(ID_VALUE).getStringValue();
                    String source = identifier.getPropertyValue(SOURCE).getStringValue();

                    if ((source != null) && (uniqueIDValue != null)) {
                        uniqueIDs.add(new UniqueID(source, uniqueIDValue));
                    }
                }
            }
        }

        Set<String> assetIDs = new HashSet<>();
        // Without any identifiers, Nexpose is not queried and an empty set is returned, so the
        // parent skips tagging.
        if (!uniqueIDs.isEmpty()) {
            IAssetServiceClient assetServiceClient = getNexposeClient(workflowID).getAssetServiceClient();
            assetIDs = assetServiceClient.getAssetIDs(uniqueIDs);
        }

        return assetIDs;
    }
}
