/*
 * Results of the two tagging methods of ISPITagService, one constant for each outcome.
 */
package com.belbeno.eso.nexpose.domain;

/**
 * The outcome of tagging assets.
 */
public enum TagResponse {
    SUCCEED,
    TAG_NOT_CREATED,
    TAG_MISSING
}
