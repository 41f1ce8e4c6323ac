/*
 * Checks that a PKCS12 client certificate handed out by the fake agent loads as a KeyStore through
 * AWCertLoader and through getAuthCertificate. It also checks that a CertificateDefinition keeps
 * its installable flag and data through a Parcel. The test store is generated at run time by the
 * JDK's keytool.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.sdk.webkit.AWCertLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest extends AgentTestBase {

    /** A PKCS12 file with one key pair under the alias, made by the JDK's keytool. */
    private static byte[] pkcs12(String alias, String password) throws Exception {
        // Only the unique temporary name is used. The empty file is deleted because keytool would
        // try to load an existing file as a keystore.
        File store = File.createTempFile("client", ".p12");
        store.delete();
        // keytool comes from the JVM that runs the tests, so no separate tool needs to be on the
        // PATH.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=device.corp.example", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        // A nonzero exit means keytool wrote no store, so the test stops here.
        assertEquals(0, keytool.waitFor());
        byte[] bytes = Files.readAllBytes(store.toPath());
        store.delete();
        return bytes;
    }

    @Test
    public void agentCertificateLoadsAsKeyStore() throws Exception {
        CertificateDefinition certificate = new CertificateDefinition(
                Base64.getEncoder().encodeToString(pkcs12("vpn-client", "cert-pass")), "cert-pass");
        agent.certificates.add(certificate);
        agent.authCertificate = certificate;
        SDKManager sdk = initSdk();

        KeyStore clientStore = AWCertLoader.init(sdk).getClientCaAuthKeyStore(true);
        // The alias from keytool must come back as a key entry, which shows that the private key
        // loaded and not just the certificate.
        assertTrue(clientStore.isKeyEntry("vpn-client"));
        assertTrue(sdk.getAuthCertificate(app.getPackageName()).containsAlias("vpn-client"));
    }

    @Test
    public void certificateKeepsItsInstallableFlagThroughAParcel() {
        CertificateDefinition certificate = new CertificateDefinition("data", "pass");
        certificate.setCertificateInstallable(false);
        Parcel parcel = Parcel.obtain();
        certificate.writeToParcel(parcel, 0);
        // The parcel has to be rewound before reading, otherwise createFromParcel would start at
        // the end of the written data.
        parcel.setDataPosition(0);
        CertificateDefinition received = CertificateDefinition.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertFalse(received.isCertificateInstallable());
        assertEquals("data", received.getCertificateString());
    }
}
