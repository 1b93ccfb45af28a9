package com.belbeno.configuration.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.EncryptedCredentials;
import com.belbeno.credential.EncryptedUserCredentials;
import com.belbeno.credential.ICredentials;
import com.belbeno.credential.UserCredentials;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.integration.service.api.ConfigurationType;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utility class for accessing the encrypting and decrypting values that are stored within the service.
 * Use this for encrypting and decrypting individual objects, such as passwords. To decrypt an entire
 * configuration, use {@link #decryptConfiguration(ObjectData, PrivateKey, Certificate, ConfigurationType)}.
 *
 */
public final class CryptographyUtil
{
    /**
     * Encrypts the provided plain text using the public keys contained in the X509 certificate list. The resulting
     * string can only be decrypted using the private key that was used to generate the client certificates.
     * In most cases, only one certificate is needed.
     *
     * @param certList The list of client certificates used to secure the data.
     * @param clearText The plain text that should be secured.
     *
     * @return The encrypted text that can only be read by the associated private key.
     * @throws GeneralSecurityException could not complete the encryption operation.
     */
    public static String encrypt( Certificate[] certList, String clearText ) throws GeneralSecurityException
    {
        // The clear text goes into the password slot of a UserCredentials, and the other two slots
        // are null. decrypt reads it back with getPassword, so both sides must use the same slot.
        UserCredentials userCredentials  = new UserCredentials( null, clearText, null );
        // The crypto mode is read from the fipsMode system property on every call. A change to the
        // property applies to the next encryption.
        EncryptedCredentials<ICredentials> encryptedCredentials = new EncryptedCredentials<>( userCredentials, certList, getCryptoMode() );

        // This blob is the string form that decrypt expects as encryptedText.
        return encryptedCredentials.toSecurityBlob();
    }

    /**
     * Decrypts the provided text using the private key.
     *
     * @param privateKey The decryption key.
     * @param cert The client certificate
     * @param encryptedText The text that was encrypted with the client certificates.
     *
     * @return the plain text
     *
     * @throws GeneralSecurityException could not complete the decryption operation.
     */
    public static String decrypt( PrivateKey privateKey, Certificate cert, String encryptedText ) throws GeneralSecurityException
    {
        EncryptedUserCredentials encryptedUserCredentials = new EncryptedUserCredentials(encryptedText);
        // The cast assumes the blob holds UserCredentials, as encrypt produces. Any other
        // credential type throws ClassCastException.
        UserCredentials userCredentials = (UserCredentials)encryptedUserCredentials.decrypt( cert, privateKey );
        return userCredentials.getPassword();
    }

    /**
     * Decrypts the string value of the provided {@link IDataValue} using the private key and maps the
     * decrypted JSON to a {@link StringData}.
     *
     * @param privateKey The decryption key.
     * @param cert The client certificate
     * @param encryptedData The data that was encrypted with the client certificate/
     *
     * @return the plain text data
     *
     * @throws IOException if there was a problem mapping the decrypted value
     * @throws GeneralSecurityException could not complete the decryption operation.
     */
    public static StringData decrypt( final PrivateKey privateKey, final Certificate cert, final IDataValue encryptedData )
            throws GeneralSecurityException, IOException
    {
        // The decrypted string must be JSON for a StringData. A value encrypted from bare text
        // fails to map and ends in IOException.
        final String decryptedJsonString = decrypt( privateKey, cert, encryptedData.getStringValue() );

        return new ObjectMapper().readValue( decryptedJsonString, StringData.class );
    }

    /**
     * This method decrypts sensitive fields within a {@link ObjectData}, such as credentials or passwords
     *
     * @param encryptedConfigurationAttributes ObjectData with encrypted sensitive fields
     * @param privateKey Private Key used to decrypt data
     * @param certificate Certificate of integration service
     * @param configurationType Configuration Type describing the {@link ObjectData}
     *
     * @return plaintext {@link ObjectData} or null if failed to decrypt
     */
    public static ObjectData decryptConfiguration( final ObjectData encryptedConfigurationAttributes,
                                                   final PrivateKey privateKey,
                                                   final Certificate certificate,
                                                   final ConfigurationType configurationType )
    {
        // With no sensitive fields there is nothing to decrypt, and the same instance is returned
        // rather than a new one.
        final Set<String> sensitiveProperties = configurationType.getConfigFields().getSensitive();
        if ( sensitiveProperties == null || sensitiveProperties.isEmpty() )
            return encryptedConfigurationAttributes;

        final ObjectData.Builder plaintextBuilder = new ObjectData.Builder( encryptedConfigurationAttributes.getObjectType() );
        final Map<String, IDataValue> properties = encryptedConfigurationAttributes.getAllProperties();
        // Every property is copied into the new object. Only names listed as sensitive are
        // decrypted; all others pass through unchanged. A sensitive name absent from the
        // attributes is ignored.
        for ( Map.Entry<String, IDataValue> property : properties.entrySet() )
        {
            final String propertyName = property.getKey();
            IDataValue value = property.getValue();
            if ( sensitiveProperties.contains( propertyName ) )
            {
                try
                {
                    value = CryptographyUtil.decrypt( privateKey, certificate, value );
                }
                catch ( IOException | GeneralSecurityException e )
                {
                    // One failed field fails the whole configuration. Returning null keeps a
                    // partly decrypted object from escaping, so callers must check for null. Only
                    // the field name is logged.
                    LOGGER.error( "Could not decrypt field {}", propertyName, e );

                    return null;
                }
            }
            plaintextBuilder.withProperty( propertyName, value );
        }

        return plaintextBuilder.build();
    }

    /**
     * Is the provided `propertyName` a sensitive `propertyName` for the `ConfigurationType`
     *
     * @return is propertyName sensitive for configurationType
     */
    public static boolean isSensitiveData( final String propertyName, final ConfigurationType configurationType )
    {
        // A null sensitive set counts as no sensitive fields, so the result is false.
        Objects.requireNonNull( configurationType, "The configuration type cannot be null" );
        final Set<String> sensitiveProperties = configurationType.getConfigFields().getSensitive();
        return sensitiveProperties != null && sensitiveProperties.contains( propertyName );
    }

    /**
     * Get the mode which this service is being run in.
     *
     * @return crypto mode
     */
    public static CryptoModes.Mode getCryptoMode()
    {
        // Only the exact string "1" selects FIPS 140-2. Unset, "0" or "true" all give STANDARD.
        String fipsMode = System.getProperty( "fipsMode" );
        return "1".equals( fipsMode ) ? CryptoModes.Mode.FIPS_140_2 : CryptoModes.Mode.STANDARD;
    }

    /**
     * The class holds only static methods and is not meant to be instantiated.
     */
    private CryptographyUtil()
    {
    }

//------------------------------------------------------------------------------------------------//
// class data
//------------------------------------------------------------------------------------------------//

    private static final Logger LOGGER = LoggerFactory.getLogger( CryptographyUtil.class );
}
