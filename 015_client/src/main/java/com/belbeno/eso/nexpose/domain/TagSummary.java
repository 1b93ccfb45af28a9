/*
 * Immutable description of one tag, as ISPITagService.getTagSummaries lists them. The id is the
 * value that tagExist and tagAssets take, and the type and source are free strings kept as given.
 */
package com.belbeno.eso.nexpose.domain;

/**
 * A tag the console knows.
 */
public class TagSummary {

    public TagSummary(final int tagID, final String name, final String tagType, final String source) {
        m_tagID = tagID;
        m_name = name;
        m_tagType = tagType;
        m_source = source;
    }

    public int getTagID() {
        return m_tagID;
    }

    public String getName() {
        return m_name;
    }

    public String getTagType() {
        return m_tagType;
    }

    public String getSource() {
        return m_source;
    }

    private final int m_tagID;
    private final String m_name;
    private final String m_tagType;
    private final String m_source;
}
