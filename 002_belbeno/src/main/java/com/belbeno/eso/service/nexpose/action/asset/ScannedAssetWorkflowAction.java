package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.service.nexpose.action.NexposeWorkflowAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class provides basic functionality to manage assets entity types.
 */
public abstract class ScannedAssetWorkflowAction extends NexposeWorkflowAction {

    /**
     * This method creates a map of asset IDs (which is the key) to our data structure (which is the value).
     *
     * @param assetIDs A collection of asset IDs which can be retrieved in different ways.
     * @return A map of asset IDs (which are the key) to our data structure (which is the value).
     */
    protected Map<Integer, ObjectData.Builder> createAssetBuilders(Collection<Integer> assetIDs) {
        // A null collection is rejected here; an empty one gives an empty map.
        Objects.requireNonNull(assetIDs, "The asset ids cannot be null");

        // Keyed by asset ID, so an ID that appears twice in the input ends up with one builder,
        // the one created last.
        Map<Integer, ObjectData.Builder> assetBuilders = new HashMap<>();
        for (Integer assetID : assetIDs) {
            ObjectData.Builder builder = new ObjectData.Builder("asset").withProperty("assetID", new IntegerData(assetID));
            assetBuilders.put(assetID, builder);
        }

        return assetBuilders;
    }

    /**
     * This method adds a specific asset property to a list of builders.
     *
     * @param assetBuilders A collection of asset builders.
     * @param dataValue     A property value to add in.
     * @param propertyName  The name of the property.
     */
    protected void addAssetProperty(Collection<ObjectData.Builder> assetBuilders, IDataValue dataValue, String propertyName) {
        Objects.requireNonNull(assetBuilders, "The asset builders cannot be null");
        Objects.requireNonNull(dataValue, "The property value cannot be null");
        Objects.requireNonNull(propertyName, "The property name cannot be null");

        for (ObjectData.Builder assetBuilder : assetBuilders) {
            // The same dataValue object is handed to every builder, and any earlier value under
            // propertyName is set again by withProperty.
            assetBuilder.withProperty(propertyName, dataValue);
        }
    }

    /**
     * Converts a collection of builders to a set of asset objects.
     *
     * @param assetBuilders A collection of asset builders.
     * @return A set of asset objects.
     */
    protected Set<ObjectData> buildAssets(Collection<ObjectData.Builder> assetBuilders) {
        Objects.requireNonNull(assetBuilders, "The asset builders cannot be null");

        // Being a set, builders that produce equal ObjectData collapse into one element, so the
        // result can be smaller than the input.
        Set<ObjectData> assets = new HashSet<>(assetBuilders.size());
        for (ObjectData.Builder assetBuilder : assetBuilders) {
            ObjectData asset = assetBuilder.build();
            assets.add(asset);
        }
        return assets;
    }
}
