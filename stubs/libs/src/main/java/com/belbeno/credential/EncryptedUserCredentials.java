// Stand-in for the maker's shared credential library (com.belbeno.credential.EncryptedUserCredentials), which no
// registry serves. Written from its caller 004 CryptographyUtil.
package com.belbeno.credential;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * {@link UserCredentials} read back from a security blob.
 */
public class EncryptedUserCredentials extends EncryptedCredentials<UserCredentials>
{
    public EncryptedUserCredentials( String securityBlob )
    {
        super( securityBlob );
    }

    /**
     * @return the {@link UserCredentials} in the blob
     * @throws GeneralSecurityException the blob is not for this certificate and key, or it was altered
     */
    public ICredentials decrypt( Certificate certificate, PrivateKey privateKey ) throws GeneralSecurityException
    {
        return UserCredentials.fromText( new String( decryptContent( certificate, privateKey ), StandardCharsets.UTF_8 ) );
    }
}
