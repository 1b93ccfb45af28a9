// Stand-in for the maker's shared credential library (com.belbeno.credential.cert.KeyStoreManager), which no registry
// serves. Written from its caller 021 CertificateProvider; a JDK PKCS12 KeyStore and BouncyCastle's certificate
// builder do the work.
package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * One PKCS12 key store file, held in memory and written back by {@link #flush()}. Key entries are protected by the
 * store password.
 */
public final class KeyStoreManager
{
    private static final String KEY_STORE_TYPE = "PKCS12";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean readOnly;

    private final File file;

    private final char[] password;

    private final KeyStore keyStore;

    private KeyStoreManager( boolean readOnly, File file, char[] password, KeyStore keyStore )
    {
        this.readOnly = readOnly;
        this.file = file;
        this.password = password;
        this.keyStore = keyStore;
    }

    /**
     * Opens the key store file, or starts an empty store if the file does not exist yet.
     *
     * @param readOnly true to refuse {@link #flush()}
     */
    public static KeyStoreManager getInstance( boolean readOnly, File file, char[] password )
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        Objects.requireNonNull( file, "The key store file must not be null" );
        KeyStore keyStore = KeyStore.getInstance( KEY_STORE_TYPE );
        if ( file.exists() )
        {
            try ( InputStream in = new FileInputStream( file ) )
            {
                keyStore.load( in, password );
            }
        }
        else
        {
            keyStore.load( null, password );
        }
        return new KeyStoreManager( readOnly, file, password == null ? null : password.clone(), keyStore );
    }

    /**
     * @return the certificate under the alias, or null if there is none
     */
    public Certificate getCertificate( String alias ) throws KeyStoreException
    {
        return keyStore.getCertificate( alias );
    }

    /**
     * @return the private key under the alias, or null if there is none
     * @throws IllegalStateException the key cannot be read with the store password
     */
    public PrivateKey getPrivateKey( String alias )
    {
        try
        {
            Key key = keyStore.getKey( alias, password );
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        }
        catch ( KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e )
        {
            throw new IllegalStateException( "Cannot read the private key " + alias + " from " + file, e );
        }
    }

    /**
     * @return the current time plus the number of years
     */
    public static Calendar getDateYearsHence( int years )
    {
        Calendar date = Calendar.getInstance();
        date.add( Calendar.YEAR, years );
        return date;
    }

    /**
     * Creates an RSA key pair and an X.509 certificate for it, and stores both under the alias.
     *
     * @param issuerAlias alias of the key entry that signs the certificate; null for a self-signed certificate
     * @param subjectDN the subject distinguished name, e.g. "CN=name"
     * @param alias the alias of the new entry; null for the subject DN
     * @param keyBits the RSA key length
     * @param notAfter end of validity
     * @param notBefore start of validity; null for now
     * @param mode the crypto mode; FIPS 140-2 refuses RSA keys under {@link FIPSMode#MIN_RSA_KEY_BITS} bits
     * @return the new certificate
     */
    public Certificate createCertificate( String issuerAlias, String subjectDN, String alias, int keyBits, Calendar notAfter,
                                          Calendar notBefore, CryptoModes.Mode mode )
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException,
            UnrecoverableKeyException
    {
        if ( mode == CryptoModes.Mode.FIPS_140_2 && keyBits < FIPSMode.MIN_RSA_KEY_BITS )
            throw new InvalidKeyException( "RSA keys under " + FIPSMode.MIN_RSA_KEY_BITS + " bits are not approved in FIPS 140-2 mode" );

        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( keyBits, RANDOM );
        KeyPair keyPair = generator.generateKeyPair();

        X500Name subject = new X500Name( subjectDN );
        X500Name issuer = subject;
        PrivateKey signingKey = keyPair.getPrivate();
        Certificate[] issuerChain = new Certificate[0];
        if ( issuerAlias != null )
        {
            signingKey = (PrivateKey) keyStore.getKey( issuerAlias, password );
            issuerChain = keyStore.getCertificateChain( issuerAlias );
            if ( signingKey == null || issuerChain == null )
                throw new KeyStoreException( "No key entry " + issuerAlias + " in " + file );
            issuer = X500Name.getInstance( ( (X509Certificate) issuerChain[0] ).getSubjectX500Principal().getEncoded() );
        }

        Date start = notBefore == null ? new Date() : notBefore.getTime();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( issuer, new BigInteger( 63, RANDOM ).add( BigInteger.ONE ),
                start, notAfter.getTime(), subject, keyPair.getPublic() );
        X509Certificate certificate;
        try
        {
            certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build( new JcaContentSignerBuilder( SIGNATURE_ALGORITHM ).build( signingKey ) ) );
        }
        catch ( OperatorCreationException e )
        {
            throw new SignatureException( "Cannot sign the certificate for " + subjectDN, e );
        }

        Certificate[] chain = Arrays.copyOf( new Certificate[] { certificate }, 1 + issuerChain.length );
        System.arraycopy( issuerChain, 0, chain, 1, issuerChain.length );
        keyStore.setKeyEntry( alias == null ? subjectDN : alias, keyPair.getPrivate(), password, chain );
        return certificate;
    }

    /**
     * Writes the store to its file (through a temporary file beside it, so a failed write leaves the old file).
     */
    public void flush() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        if ( readOnly )
            throw new KeyStoreException( "The key store " + file + " was opened read-only" );

        File directory = file.getAbsoluteFile().getParentFile();
        File temporary = File.createTempFile( file.getName(), ".tmp", directory );
        try
        {
            try ( OutputStream out = new FileOutputStream( temporary ) )
            {
                keyStore.store( out, password );
            }
            Files.move( temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        finally
        {
            Files.deleteIfExists( temporary.toPath() );
        }
    }
}
