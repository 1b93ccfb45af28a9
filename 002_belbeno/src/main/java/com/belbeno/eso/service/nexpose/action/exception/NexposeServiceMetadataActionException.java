package com.belbeno.eso.service.nexpose.action.exception;

import com.belbeno.eso.exception.MetadataActionException;

/**
 * Nexpose metadata action exception class.
 */
public class NexposeServiceMetadataActionException extends MetadataActionException
{
    /**
     * These values are message keys passed as moreInfoKey, not display text, so changing a value
     * changes which message is looked up.
     */
    public static final String NO_DISCOVERY_CONFIGURATION_FOUND = "no.discovery.configurations.found";
    public static final String DISCOVERY_CONFIGURATION_DELETED = "discovery.configuration.deleted";
    public static final String NO_SITES_DEFINED = "no.site.configured";
    public static final String ASSET_GROUP_NOT_FOUND = "asset.group.not.found";
    public static final String SITE_NOT_FOUND = "site.not.found";
    public static final String NO_TAG_FOUND = "no.tags.found";
    public static final String TAG_DOES_NOT_EXIST = "tag.does.not.exist";
    public static final String SCAN_FAILED_START = "scan.failed.start";
    public static final String SCAN_ACTIVE = "scan.not.started";
    public static final String ENGINE_NOT_UPDATED_WARNING = "engine.not.updated.warning";
    public static final String ENGINE_NOT_UPDATED_ERROR = "engine.not.updated.error";
    public static final String ENGINE_OFFLINE_ERROR = "engine.offline.error";
    public static final String UNEXPECTED_ERROR = "unexpected.error";

    /**
     * Only the two-argument constructor uses these two codes; the other constructors pass neither,
     * so their codes come from the superclass.
     */
    private static final int HTTP_STATUS_ERROR_CODE = 409;
    private static final int ERROR_CODE = -1;

    /**
     * Constructs an exception reported with a 409 HTTP status code.
     * @param message the message that brief information about the exception
     * @param moreInfoKey the key of the message to look up to give more information about the exception
     */
    public NexposeServiceMetadataActionException(String message, String moreInfoKey) {
        super(message, ERROR_CODE, HTTP_STATUS_ERROR_CODE, moreInfoKey);
    }

    /**
     * Constructs a new instance of <code>NexposeServiceMetadataActionException</code>
     * with the specified detail message and cause.
     * @param message the message that brief information about the exception
     * @param cause the source exception
     * @param moreInfoKey the key of the message to look up to give more information about the exception
     */
    public NexposeServiceMetadataActionException(String message,
                                                 String moreInfoKey, Throwable cause) {
        super(message, cause, moreInfoKey);
    }

    /**
     * Constructs a new instance of <code>NexposeServiceMetadataActionException</code>
     * with the specified detail message.
     * @param message the message that brief information about the exception
     * @param moreInfoKey the key of the message to look up to give more information about the exception
     * @param args the parameters to be put inside {} brackets in the more info message, if any
     */
    public NexposeServiceMetadataActionException(String message,
                                                 String moreInfoKey, Object[] args) {
        super(message, moreInfoKey, args);
    }

    /**
     * {@inheritDoc}
     */
    public String getWorkflowServiceName()
    {
        // The same "nexpose" literal is passed as a message argument when a scan engine is
        // reported offline.
        return "nexpose";
    }
}
