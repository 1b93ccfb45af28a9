// Stand-in for the maker's shared credential library (com.belbeno.credential.EncryptedCredentials), which no registry
// serves. Written from its caller 004 CryptographyUtil; BouncyCastle CMS (AuthEnvelopedData) does the work.
package com.belbeno.credential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;

/**
 * Credentials encrypted for one or more recipient certificates: a random AES-256-GCM key encrypts the credentials
 * and is wrapped with each recipient's RSA key (RSA-OAEP, SHA-256), packed as CMS AuthEnvelopedData. The security
 * blob is the Base64 of that structure; each recipient is named in it by issuer and serial number.
 *
 * @param <T> the type of the credentials
 */
public class EncryptedCredentials<T extends ICredentials>
{
    /**
     * The cipher provider, used without installing it in the JCA provider list.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private final String securityBlob;

    /**
     * Encrypts the credentials for the recipients.
     *
     * @throws GeneralSecurityException a recipient has no usable RSA key or the encryption failed
     */
    public EncryptedCredentials( T credentials, Certificate[] recipients, CryptoModes.Mode mode ) throws GeneralSecurityException
    {
        if ( !( credentials instanceof UserCredentials ) )
            throw new IllegalArgumentException( "Unsupported credentials: " + credentials );
        if ( recipients == null || recipients.length == 0 )
            throw new IllegalArgumentException( "At least one recipient certificate is required" );
        Objects.requireNonNull( mode, "The crypto mode must not be null" );
        if ( mode == CryptoModes.Mode.FIPS_140_2 )
            FIPSMode.init();

        AlgorithmIdentifier keyTransport = new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(
                PKCSObjectIdentifiers.id_RSAES_OAEP,
                new OAEPParameterSpec( "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT ) );
        CMSAuthEnvelopedDataGenerator generator = new CMSAuthEnvelopedDataGenerator();
        for ( Certificate recipient : recipients )
        {
            if ( !( recipient instanceof X509Certificate ) || !( recipient.getPublicKey() instanceof RSAPublicKey ) )
                throw new CertificateException( "A recipient certificate must be an X.509 certificate with an RSA key" );
            if ( mode == CryptoModes.Mode.FIPS_140_2
                    && ( (RSAPublicKey) recipient.getPublicKey() ).getModulus().bitLength() < FIPSMode.MIN_RSA_KEY_BITS )
                throw new InvalidKeyException( "RSA keys under " + FIPSMode.MIN_RSA_KEY_BITS + " bits are not approved in FIPS 140-2 mode" );
            generator.addRecipientInfoGenerator( new JceKeyTransRecipientInfoGenerator( (X509Certificate) recipient, keyTransport )
                    .setProvider( PROVIDER ) );
        }

        byte[] plainText = ( (UserCredentials) credentials ).toText().getBytes( StandardCharsets.UTF_8 );
        try
        {
            securityBlob = Base64.getEncoder().encodeToString( generator.generate( new CMSProcessableByteArray( plainText ),
                    (OutputAEADEncryptor) new JceCMSContentEncryptorBuilder( CMSAlgorithm.AES256_GCM ).setProvider( PROVIDER ).build() ).getEncoded() );
        }
        catch ( CMSException | IOException e )
        {
            throw new GeneralSecurityException( "Could not encrypt the credentials", e );
        }
    }

    /**
     * Reads a security blob made by {@link #toSecurityBlob()}.
     */
    protected EncryptedCredentials( String securityBlob )
    {
        this.securityBlob = Objects.requireNonNull( securityBlob, "The security blob must not be null" );
    }

    /**
     * @return the encrypted credentials as Base64 text
     */
    public String toSecurityBlob()
    {
        return securityBlob;
    }

    /**
     * Decrypts the content addressed to the certificate with its private key.
     *
     * @throws GeneralSecurityException the blob is not addressed to the certificate, the key does not fit or the
     * content was altered
     */
    protected byte[] decryptContent( Certificate certificate, PrivateKey privateKey ) throws GeneralSecurityException
    {
        if ( !( certificate instanceof X509Certificate ) )
            throw new CertificateException( "The certificate must be an X.509 certificate" );
        try
        {
            RecipientInformation recipient = new CMSAuthEnvelopedData( Base64.getDecoder().decode( securityBlob ) ).getRecipientInfos()
                    .get( new JceKeyTransRecipientId( (X509Certificate) certificate ) );
            if ( recipient == null )
                throw new GeneralSecurityException( "The credentials are not encrypted for "
                        + ( (X509Certificate) certificate ).getSubjectX500Principal() );

            return recipient.getContent( new JceKeyTransAuthEnvelopedRecipient( privateKey ).setProvider( PROVIDER ) );
        }
        catch ( CMSException | IllegalArgumentException | RuntimeCryptoException e )
        {
            // A key that does not fit can fail inside the RSA engine, with the wrapped key too large for its modulus.
            throw new GeneralSecurityException( "Could not decrypt the credentials", e );
        }
    }
}
