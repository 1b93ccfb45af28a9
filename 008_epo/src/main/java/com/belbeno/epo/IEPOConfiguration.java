/*
 * Declares a single check that reports, as a boolean, whether authentication with a given
 * EPOConfiguration succeeded.
 */
package com.belbeno.epo;

public interface IEPOConfiguration {

    /**
     * Authenticates the provided EPO client configuration.
     *
     * @param configuration ePO configuration.
     * @return true if authentication succeeded, otherwise false.
     */
    boolean authenticate(final EPOConfiguration configuration);
}
