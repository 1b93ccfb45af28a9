// A plain stand-in of the console's tag service: the tags of the calling silo's console data, put on its assets.
package com.belbeno.console;

import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;
import com.belbeno.eso.nexpose.spi.ISPITagService;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConsoleTagService implements ISPITagService {

    private final ConsoleData m_data;

    public ConsoleTagService(final ConsoleData data) {
        m_data = data;
    }

    @Override
    public Collection<TagSummary> getTagSummaries() {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return silo.tags.stream().map(tag -> new TagSummary(tag.id, tag.name, tag.type, tag.source)).collect(Collectors.toList());
        }
    }

    @Override
    public boolean tagExist(final int tagID) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return silo.tag(tagID) != null;
        }
    }

    /**
     * Ids of assets the console does not have are passed over.
     */
    @Override
    public TagResponse tagAssets(final int tagID, final Set<String> assetIDs) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            if (silo.tag(tagID) == null) {
                return TagResponse.TAG_MISSING;
            }
            assetIDs.stream().map(id -> silo.asset(Long.parseLong(id))).filter(asset -> asset != null)
                    .forEach(asset -> asset.tags.add(tagID));
            return TagResponse.SUCCEED;
        }
    }

    /**
     * Tags of names the console does not have yet are made first.
     */
    @Override
    public TagResponse createAndAddTags(final Map<Long, Set<String>> assetToTags) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            for (final Map.Entry<Long, Set<String>> assetTags : assetToTags.entrySet()) {
                final ConsoleData.Asset asset = silo.asset(assetTags.getKey());
                if (asset == null) {
                    continue;
                }
                for (final String name : assetTags.getValue()) {
                    final ConsoleData.Tag tag = silo.tags.stream().filter(candidate -> candidate.name.equals(name)).findFirst()
                            .orElseGet(() -> {
                                final ConsoleData.Tag created = new ConsoleData.Tag();
                                created.id = silo.tags.stream().mapToInt(known -> known.id).max().orElse(0) + 1;
                                created.name = name;
                                silo.tags.add(created);
                                return created;
                            });
                    asset.tags.add(tag.id);
                }
            }
            return TagResponse.SUCCEED;
        }
    }
}
