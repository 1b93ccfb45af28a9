/*
 * Lists tags, checks that a tag exists, and applies existing or new tags to assets.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ITagServiceClient {

    Collection<TagSummary> getAssetTags() throws NexposeClientServiceException;

    boolean tagExist(int tagId) throws NexposeClientServiceException;

    /**
     * Asset ids are Strings here but Long keys in createAndAddTags, so callers must convert
     * between the two forms.
     */
    TagResponse tagAssets(int tagId, Set<String> assetIds) throws NexposeClientServiceException;

    /**
     * @param assetToTags The names of the tags to give each asset, keyed by asset id
     */
    TagResponse createAndAddTags(Map<Long, Set<String>> assetToTags) throws NexposeClientServiceException;

}
