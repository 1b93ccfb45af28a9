package com.belbeno.eso.service.domain.site;

import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringType;

/**
 * Site instances that have all of their necessary properties validated at build time
 */
public final class SiteBuilder {
    public static final String IDENTIFIER = "site";

    /**
     * Each builder owns one ObjectData builder, so every build call produces data from the
     * properties set so far.
     */
    private final ObjectData.Builder m_objectDataBuilder = new ObjectData.Builder(IDENTIFIER);

    private static final ObjectType SITE_DEFINITION;
    /**
     * These keys name the properties in both the built data and SITE_DEFINITION, so they must stay
     * the same in both.
     */
    private static final String SITE_ID = "siteID";
    private static final String SITE_NAME = "name";

    /**
     * Get an instance of a builder for site objects
     * @return Builder for sites
     */
    public static SiteBuilder instance() {
        return new SiteBuilder();
    }

    /**
     * The site identity
     * @param siteId The site identity
     * @return Site builder that calls invoked upon to continue site building
     */
    public SiteBuilder siteId(final int siteId) {
        m_objectDataBuilder.withProperty(SITE_ID, new IntegerData(siteId));
        return this;
    }

    /**
     * Name of the site
     * @param siteName Name of the site
     * @return  Site builder that calls to which calls invoked upon to continue to site building
     */
    public SiteBuilder siteName(final String siteName) {
        m_objectDataBuilder.withProperty(SITE_NAME, new StringData(siteName));
        return this;
    }

    /**
     * Build the site, which if successful will contain all of its required properties validated
     * @return Successfully created instance of an validated site
     * @throws DataValidationException When the site fails to validate
     */
    public ObjectData build() throws DataValidationException {
        final ObjectData siteData = m_objectDataBuilder.build();
        // Validation runs on the built data. A site missing siteId or siteName throws here instead
        // of being returned.
        SITE_DEFINITION.validate(IDENTIFIER, siteData);
        return siteData;
    }

    /**
     * Private so that instances come only from instance().
     */
    private SiteBuilder() {}

    private static final IntegerType SITE_ID_TYPE
            = new IntegerType(1, false, Integer.MAX_VALUE, false, null);
    private static final StringType SITE_NAME_TYPE
            = new StringType(1, 1024, null, null, null);

    static {
        // Static initializers run in textual order, so this block must stay below SITE_ID_TYPE and
        // SITE_NAME_TYPE.
        SITE_DEFINITION = new ObjectType.Builder(IDENTIFIER)
                .withProperty(SITE_ID, SITE_ID_TYPE)
                .withProperty(SITE_NAME, SITE_NAME_TYPE)
                .withRequiredProperty(SITE_ID)
                .withRequiredProperty(SITE_NAME)
                .build();
    }
}
