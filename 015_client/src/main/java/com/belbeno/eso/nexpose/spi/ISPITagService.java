/*
 * Lists tags, checks one tag by id, applies an existing tag to assets, or creates tags by name and
 * applies them. tagAssets takes asset ids as strings, as ISPIAssetService.getAssetIDs gives them,
 * while createAndAddTags keys its map by long asset id.
 */
package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The console's asset tags, in the silo bound to the calling thread.
 */
public interface ISPITagService {

    Collection<TagSummary> getTagSummaries() throws SPIServiceException;

    /**
     * Lets a caller check a tag id from a TagSummary before calling tagAssets.
     */
    boolean tagExist(int tagID) throws SPIServiceException;

    TagResponse tagAssets(int tagID, Set<String> assetIDs) throws SPIServiceException;

    /**
     * @param assetToTags The names of the tags to give each asset, keyed by asset id; missing tags
     *        are created
     */
    TagResponse createAndAddTags(Map<Long, Set<String>> assetToTags) throws SPIServiceException;

}
