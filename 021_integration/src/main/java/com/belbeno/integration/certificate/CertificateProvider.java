package com.belbeno.integration.certificate;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.KeyStoreManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for providing unique certificate for each workflow service.
 */
public class CertificateProvider implements ICertificateProvider
{
    /**
     * A password to access a service's keystore
     */
    private static final char[] DPW = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    /**
     * The number of bits for the key length to use for new certs
     */
    private static final int KEY_LENGTH = 4096;

    /**
     * The number of years for the valid period of the cert
     */
    private static final int VALID_PERIOD_IN_YEARS = 10;
    
    /**
     * Logger for the certificate provider.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateProvider.class);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Certificate getCertificate(String serviceName)
    {
        // A null name would otherwise become the keystore file "null.ks" and the alias "CN=null",
        // so it is rejected before any file is touched.
        Objects.requireNonNull(serviceName, "The service name must not be null");
        
        //Load the key store manager for the service
        KeyStoreManager keyStoreManager = createKeyStoreManager(serviceName);
        if (keyStoreManager == null)
        {
            return null;
        }
        
        Certificate certificate;

        try
        {
            // The alias is the subject name "CN=<serviceName>". createCertificate and
            // getPrivateKey build the same string, so all three must stay in step.
            certificate = keyStoreManager.getCertificate("CN=" + serviceName);
        }
        catch (KeyStoreException e)
        {
            LOGGER.error("Could not retrieve the certificate for service {}", serviceName, e);
            // A failed read returns null without attempting creation, as the interface contract
            // allows.
            return null;
        }
        
        //If the certificate doesn't already exist create one
        if (certificate == null)
        {
            // Creation opens its own KeyStoreManager on the same keystore file rather than reusing
            // the one above.
            certificate = createCertificate(serviceName);
        }

        return certificate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrivateKey getPrivateKey(String serviceName) {
        KeyStoreManager keyStoreManager = createKeyStoreManager(serviceName);
        if (keyStoreManager == null)
        {
            return null;
        }
        return keyStoreManager.getPrivateKey("CN=" + serviceName);
    }

    private Certificate createCertificate(String serviceName)
    {
        KeyStoreManager keyStoreManager = createKeyStoreManager(serviceName);
        Certificate certificate = null;
        if (keyStoreManager == null)
        {
            return certificate;
        }

        try
        {
            // New certificates use a 4096-bit key and expire VALID_PERIOD_IN_YEARS (10) years from
            // now.
            Calendar expiration = KeyStoreManager.getDateYearsHence(VALID_PERIOD_IN_YEARS);
            CryptoModes.Mode cryptoMode = FIPSMode.getCryptoMode();
            certificate = keyStoreManager.createCertificate(null, "CN=" + serviceName, null, KEY_LENGTH, expiration, null, cryptoMode);
            // Flush right after creating, so the new entry is written to the service's keystore
            // file before the manager goes out of scope.
            keyStoreManager.flush();
        }
        catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | InvalidKeyException
                | SignatureException | UnrecoverableKeyException e)
        {
            LOGGER.error("Could not create a certificate for workflow service {}", serviceName); 
        }
            
        return certificate;
    }

    /**
     * For a given service this method will create a new instance of KeyStoreManager.
     */
    private static KeyStoreManager createKeyStoreManager(String serviceName)
    {
        //The keys will live in ./keystores/integrations/
        File ksDir = new File(".", "keystores/integrations");

        //Make sure that the keystores/integrations directory exists
        if (!ksDir.exists())
        {
            // A failed mkdirs is only logged, and execution carries on to opening the keystore.
            boolean success = ksDir.mkdirs();
            if (!success)
            {
                LOGGER.error("Could not create the keystores/integrations directory");
            }
        }

        // There is one keystore per service, relative to the working directory: for example,
        // service "alpha" maps to ./keystores/integrations/alpha.ks.
        File keyStoreFile = new File(ksDir, serviceName + ".ks");

        try
        {
            CryptoModes.Mode mode = FIPSMode.getCryptoMode();
            // FIPS initialisation runs only in FIPS 140-2 mode, and it must happen before the
            // keystore is opened.
            if (mode == CryptoModes.Mode.FIPS_140_2)
            {
                FIPSMode.init();
            }

            return KeyStoreManager.getInstance(false, keyStoreFile, DPW);
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e)
        {
            LOGGER.error("Cannot create a KeyStoreManager", e);
            // Failures are logged and yield null.
            return null;
        }
    }
}
