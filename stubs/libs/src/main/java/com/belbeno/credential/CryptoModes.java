// Stand-in for the maker's shared credential library (com.belbeno.credential.CryptoModes), which no registry serves.
// Written from its callers: 004 CryptographyUtil and 021 CertificateProvider.
package com.belbeno.credential;

/**
 * Holder of the crypto modes a service can run in.
 */
public final class CryptoModes
{
    /**
     * The crypto mode: {@link #FIPS_140_2} keeps to FIPS 140-2 approved algorithms and key sizes.
     */
    public enum Mode
    {
        STANDARD,
        FIPS_140_2
    }

    private CryptoModes()
    {
    }
}
