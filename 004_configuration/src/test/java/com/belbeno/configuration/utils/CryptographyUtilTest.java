/*
 * Checks that a password encrypted with one service's certificate decrypts only with that same
 * service's private key. Before each test it records whether the keystores directory already
 * existed. After each test it deletes any keystore file of the two test services under
 * keystores/integrations, and it removes the directories only when the test created them.
 */
package com.belbeno.configuration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belbeno.integration.certificate.CertificateProvider;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CryptographyUtilTest {

    private static final File KEYSTORES = new File("keystores");
    private static final String SERVICE = "cryptography-util-test";
    private static final String OTHER_SERVICE = "cryptography-util-test-other";

    /**
     * Read in removeKeyStores so that a keystores directory that was there before the test is
     * never deleted.
     */
    private boolean keystoresExisted;

    @Before
    public void noteKeyStoreDirectory() {
        keystoresExisted = KEYSTORES.exists();
    }

    @After
    public void removeKeyStores() throws Exception {
        for (String service : new String[] {SERVICE, OTHER_SERVICE}) {
            Files.deleteIfExists(new File(KEYSTORES, "integrations/" + service + ".ks").toPath());
        }
        if (!keystoresExisted) {
            // The child goes first because File.delete removes only an empty directory; files left
            // there by other services keep both directories in place.
            new File(KEYSTORES, "integrations").delete();
            KEYSTORES.delete();
        }
    }

    @Test
    public void passwordComesBackOnlyWithTheServiceKey() throws Exception {
        CertificateProvider provider = new CertificateProvider();
        Certificate certificate = provider.getCertificate(SERVICE);
        // The colon and the non-ASCII letter check that the text comes back unchanged after the
        // round trip.
        String blob = CryptographyUtil.encrypt(new Certificate[] {certificate}, "pa55:wörd");

        assertEquals("pa55:wörd", CryptographyUtil.decrypt(provider.getPrivateKey(SERVICE), certificate, blob));

        // The returned certificate is ignored; this call is made before getPrivateKey for the
        // other service, in the same order used for SERVICE above.
        provider.getCertificate(OTHER_SERVICE);
        try {
            CryptographyUtil.decrypt(provider.getPrivateKey(OTHER_SERVICE), certificate, blob);
            fail("another service's key must not decrypt the password");
        } catch (GeneralSecurityException expected) {
        }
    }
}
