/*
 * Exposes tag operations by handing each ISPITagService call to SPISiloTask as a Callable, with a
 * SiloID from the connection details, and blocking on runSynchronously. These operations are
 * listing tag summaries, checking that a tag exists, tagging assets, and creating tags and adding
 * them to assets. Any SPIServiceException becomes a NexposeClientServiceException with
 * StatusCode.INTERNAL_ERROR; unlike the site client, nothing is logged. The tag service arrives
 * through Spring's @Configurable by-type autowiring after construction.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.ITagServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;
import com.belbeno.eso.nexpose.spi.ISPITagService;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(autowire = Autowire.BY_TYPE)
public class DirectTagServiceClient implements ITagServiceClient {
	private ISPITagService m_tagService;
	/**
	 * Required at construction; each call builds a new SiloID from its silo id.
	 */
	private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;
	
	public DirectTagServiceClient(final NexposeClientConnectionDetails nexposeClientConnectionDetails) {
		m_nexposeClientConnectionDetails = Objects.requireNonNull(nexposeClientConnectionDetails);
	}
	
	/**
	 * Rejects null at injection, so a missing tag service fails during wiring rather than on the
	 * first call.
	 */
	@Autowired
	public void setSPITagService(final ISPITagService tagService) {
		m_tagService = Objects.requireNonNull(tagService);
	}
	
	@Override
	public Collection<TagSummary> getAssetTags() throws NexposeClientServiceException {
		try {
			final Callable<Collection<TagSummary>> getTagSummariesTask = () -> {
				return m_tagService.getTagSummaries();
			};
			
			// The SPI's collection is returned unchanged; unlike the site map lookup, a null or
			// empty result gets no special handling.
			return new SPISiloTask<Collection<TagSummary>>("get-tag-summary", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), getTagSummariesTask).runSynchronously();
		} catch (final SPIServiceException e) {
			throw new NexposeClientServiceException("An error occurred during validation", e, StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public boolean tagExist(final int tagId) throws NexposeClientServiceException {
		try {
			final Callable<Boolean> tagExistTask = () -> {
				return m_tagService.tagExist(tagId);
			};
			
			final Boolean exists = new SPISiloTask<Boolean>("test-tag-existence", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), tagExistTask).runSynchronously();
			
			// The task's Boolean is unboxed here, so the caller gets a primitive.
			return exists.booleanValue();
		} catch (SPIServiceException e) {
			throw new NexposeClientServiceException("An error occurred tag existence", e, StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public TagResponse tagAssets(int tagId, Set<String> assetIds) throws NexposeClientServiceException {
		try {
			final Callable<TagResponse> tagAssetsTask = () -> {
				// tagId and assetIds are passed through here without any checks.
				return m_tagService.tagAssets(tagId, assetIds);
			};
			
			return new SPISiloTask<TagResponse>("tag-assets", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), tagAssetsTask).runSynchronously();
		} catch (SPIServiceException e) {
			// From here on the SPI message is reused verbatim, whereas the first two methods use
			// fixed messages.
			throw new NexposeClientServiceException(e.getMessage(), e, StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public TagResponse createAndAddTags(final Map<Long, Set<String>> assetToTags) throws NexposeClientServiceException {
		try {
			final Callable<TagResponse> createTagTask = () -> {
				// The Long-keyed map is forwarded untouched, and the SPI's TagResponse is returned
				// as is.
				return m_tagService.createAndAddTags(assetToTags);
			};
			
			return new SPISiloTask<TagResponse>("create-tag", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), createTagTask).runSynchronously();
		} catch (SPIServiceException e) {
			throw new NexposeClientServiceException(e.getMessage(), e, StatusCode.INTERNAL_ERROR);
		}
	}
}
