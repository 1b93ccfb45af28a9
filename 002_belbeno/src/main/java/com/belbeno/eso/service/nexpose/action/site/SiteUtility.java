package com.belbeno.eso.service.nexpose.action.site;

import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.Objects;

/**
 * This class is intended to negate code duplication for setting a site in other classes
 */
public final class SiteUtility
{


	/**
	 * @param configParams to get the site id from
	 * @return ID of the site (has to be an Integer)
	 */
	public static int getSiteID(ObjectData configParams)
	{
		Objects.requireNonNull(configParams, "The configuration parameters cannot be null");

		Integer siteID = configParams.getPropertyValue("siteID").getIntegerValue();

		// A siteID that is not an integer fails here, and the message shows the raw string value.
		if (siteID == null)
			throw new IllegalArgumentException("The site ID must be set to a valid integer; received " + configParams.getPropertyValue("siteID").getStringValue());

		return siteID;

	}

	/**
	 * A private constructor keeps this static helper from being instantiated.
	 */
	private SiteUtility()
	{

	}
}
