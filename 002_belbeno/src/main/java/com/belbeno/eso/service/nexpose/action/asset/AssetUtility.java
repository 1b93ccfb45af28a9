package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AssetUtility
{
    /**
     * The class is final and the constructor private, so only the static methods are used.
     */
    private AssetUtility(){

    }
    /**
     * Returns true if the <code>IDataValue</code> implementation has a usable IP address value.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @return True if the asset has IP address information, and false otherwise.
     * @throws ServiceException Thrown if an error occurs reading the value.
     */
    public static boolean assetHasIp(IDataValue asset)
    throws ServiceException
    {
        return (getAssetIp(asset) != null && !getAssetIp(asset).isEmpty()) && !ZERO_IP.equals(getAssetIp(asset));
    }

    /**
     * Proceses the asset information and returns the IP address or hostname of the asset depending on input
     * configuration. Can be used by services that operate on asset values given to it.
     *
     * @param dataValues The assets to process.
     * @return The set of IP address and/or host names (stored as string values), which is
     * guaranteed not to be null, but may be empty.
     * @throws ServiceException Thrown if an error occurs
     */
    public static Set<String> parseAssetNetworkAddress(Collection<ObjectData> dataValues) throws ServiceException {
        // A set, so assets sharing an address or hostname produce one entry.
        Set<String> assetsToScan = new HashSet<>();
        for (ObjectData asset : dataValues)
        {
            // Assets with neither a usable IP nor a hostname are skipped silently. A non-asset
            // value throws and aborts the whole call.
            if ((assetHasIp(asset) || assetHasHostname(asset)))
            {
                // Check if the configuration name and value exists.
                String preference = System.getProperty(PREFER_IP);
                if ((preference != null) && (preference.equals(TRUE)))
                {
                    // Add the IP address if we prefer IPs and they are available, otherwise do
                    // the hostname
                    if (assetHasIp(asset))
                        assetsToScan.add(getAssetIp(asset));
                    else if (assetHasHostname(asset))
                        assetsToScan.add(getAssetHostname(asset));
                }
                else
                {
                    // Prefer hostname if they are available, otherwise do the
                    // IP address
                    if (assetHasHostname(asset))
                        assetsToScan.add(getAssetHostname(asset));
                    else if (assetHasIp(asset))
                        assetsToScan.add(getAssetIp(asset));
                }
            }
        }
        return assetsToScan;
    }

    /**
     * Returns true if the <code>IDataValue</code> implementation has a usable hostname.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @return True if there is hostname information associated with this asset, and false
     * otherwise.
     * @throws ServiceException Thrown if an error occurs reading the value.
     */
    public static boolean assetHasHostname(IDataValue asset)
    throws ServiceException
    {
        String hostname = getAssetHostname(asset);

        // A hostname containing a space is treated as unusable.
        return (hostname != null && !hostname.isEmpty() && !hostname.contains(" "));
    }

    /**
     * Gets the asset string value of the value indicated by the name.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @param value The string value property name used to get the string value.
     * @return The property value, which is null if not found.
     * @throws ServiceException Thrown if the value is not an asset.
     */
    public static String getAssetStringValue(IDataValue asset, String value)
    throws ServiceException
    {
        // Only ObjectData with object type "asset" is accepted; anything else throws
        // ServiceException.
        if (!isAssetType(asset))
            throw new ServiceException("Error getting string value: " + value);

        ObjectData data = (ObjectData)asset;

        return data.getPropertyValue(value).getStringValue();
    }

    /**
     * Determines if this is an asset type.
     * @param probableAsset The probably asset
     * @return True if this is an asset, and false otherwise.
     */
    public static boolean isAssetType(IDataValue probableAsset)
    {
        if (probableAsset instanceof ObjectData)
        {
            ObjectData objectData = (ObjectData)probableAsset;

            // The constant comes first, so a null object type returns false instead of throwing.
            return ("asset".equals(objectData.getObjectType()));
        }

        return false;
    }

    /**
     * Returns the hostname of the <code>IDataValue</code> implementation.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @return The hostname, which could return null if not found.
     * @throws ServiceException Thrown if an error occurs reading the value.
     */
    public static String getAssetHostname(IDataValue asset)
    throws ServiceException
    {
        return getAssetStringValue(asset, "hostname");
    }


    /**
     * Returns the IP address of the <code>IDataValue</code> implementation.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @return The IP address, which could return null if not found.
     * @throws ServiceException Thrown if an error occurs reading the value.
     */
    public static String getAssetIp(IDataValue asset)
    throws  ServiceException
    {
        return getAssetStringValue(asset, "ipAddress");
    }


    /**
     * The <code>Integer</code> value of the property indicated by the name.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @param value The integer value property name used to get the integer value.
     * @return The property value, which is null if not found.
     * @throws ServiceException Thrown if the value is not an asset.
     */
    public static Integer getAssetIntegerValue(IDataValue asset, String value)
    throws ServiceException
    {
        // Same type check as the string accessor; non-assets throw ServiceException.
        if (!isAssetType(asset))
            throw new ServiceException("Error getting integer value: " + value);

        ObjectData data = (ObjectData)asset;

        return data.getPropertyValue(value).getIntegerValue();
    }

    /**
     * Returns the site ID of the <code>IDataValue</code> implementation, which is optional.
     * @param asset The <code>IDataValue</code> implementation, which is assumed to be an asset.
     * @return The site ID, or null if not specified.
     * @throws ServiceException Thrown if an error occurs reading the value.
     */
    public static Integer getAssetSiteID(IDataValue asset)
    throws  ServiceException
    {
        return getAssetIntegerValue(asset, "siteID");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Data Members
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String ZERO_IP = "0.0.0.0";
    private static final String PREFER_IP = "com.belbeno.eso.sites.prefer.ip";
    private static final String TRUE = "true";
}
