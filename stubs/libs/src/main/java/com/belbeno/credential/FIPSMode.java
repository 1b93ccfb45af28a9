// Stand-in for the maker's shared credential library (com.belbeno.credential.FIPSMode), which no registry serves.
// Written from its callers: 021 CertificateProvider (mode rule as in 004 CryptographyUtil.getCryptoMode).
// No certified FIPS module is bundled: FIPS 140-2 mode uses the same providers (JDK, BouncyCastle), whose algorithms
// here are approved ones (RSA-OAEP, AES-GCM, SHA256withRSA), and refuses RSA keys under MIN_RSA_KEY_BITS.
package com.belbeno.credential;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;

/**
 * Tells the crypto mode of this process and prepares the crypto providers for FIPS 140-2 mode.
 */
public final class FIPSMode
{
    /**
     * The smallest RSA key accepted in FIPS 140-2 mode.
     */
    public static final int MIN_RSA_KEY_BITS = 2048;

    private static boolean initialised;

    /**
     * @return {@link CryptoModes.Mode#FIPS_140_2} when the system property fipsMode is "1", else STANDARD
     */
    public static CryptoModes.Mode getCryptoMode()
    {
        return "1".equals( System.getProperty( "fipsMode" ) ) ? CryptoModes.Mode.FIPS_140_2 : CryptoModes.Mode.STANDARD;
    }

    /**
     * Checks once that the installed providers offer the key store and key algorithms used in FIPS 140-2 mode.
     *
     * @throws IllegalStateException if one of them is missing
     */
    public static synchronized void init()
    {
        if ( initialised )
            return;

        try
        {
            KeyPairGenerator.getInstance( "RSA" );
            Signature.getInstance( "SHA256withRSA" );
            KeyStore.getInstance( "PKCS12" );
        }
        catch ( GeneralSecurityException e )
        {
            throw new IllegalStateException( "An algorithm required in FIPS 140-2 mode is not available", e );
        }
        initialised = true;
    }

    private FIPSMode()
    {
    }
}
