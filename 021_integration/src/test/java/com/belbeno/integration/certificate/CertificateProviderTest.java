/*
 * Tests the per-service key store of CertificateProvider. Before the test it notes whether the
 * keystores folder exists. Afterwards it deletes the service's key store file and, only if that
 * folder was new, the integrations and keystores folders. The test itself asks two providers for
 * the same service and expects equal certificates.
 */
package com.belbeno.integration.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CertificateProviderTest {

    /**
     * A path relative to the working directory, so the key store is written where the test runs.
     */
    private static final File KEYSTORES = new File("keystores");
    private static final String SERVICE = "certificate-provider-test";

    private boolean keystoresExisted;

    @Before
    public void noteKeyStoreDirectory() {
        keystoresExisted = KEYSTORES.exists();
    }

    @After
    public void removeKeyStore() throws Exception {
        // The file path is keystores/integrations/<service>.ks; deleteIfExists does not fail when
        // no file was written.
        Files.deleteIfExists(new File(KEYSTORES, "integrations/" + SERVICE + ".ks").toPath());
        if (!keystoresExisted) {
            // File.delete removes only empty folders and returns false otherwise, so other files
            // in these folders are kept.
            new File(KEYSTORES, "integrations").delete();
            KEYSTORES.delete();
        }
    }

    @Test
    public void certificateIsKeptInTheServiceKeyStore() {
        Certificate created = new CertificateProvider().getCertificate(SERVICE);
        assertNotNull(created);

        // The second provider is a new instance, so its certificate must come from what the first
        // one stored, not from the first object's fields.
        assertEquals(created, new CertificateProvider().getCertificate(SERVICE));
    }
}
