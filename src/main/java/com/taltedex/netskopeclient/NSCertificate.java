/*
 * Checks whether the CA certificate in a PEM file is installed and currently valid in the device's
 * certificate store. getCertBytes reads the file and cuts out the first BEGIN/END CERTIFICATE
 * block. isCertificateInstalled strips the markers, base64-decodes the body into an X.509
 * certificate, finds a store entry with the same subject DN through getDeviceStoreCert, and checks
 * that entry's validity dates. getCertData wraps getCertBytes with an error log.
 */
package com.taltedex.netskopeclient;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class NSCertificate {
    private final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----";
    private final String END_CERT_MARKER = "-----END CERTIFICATE-----";

    /**
     * Loads the AndroidCAStore keystore and returns the first certificate whose subject DN string
     * equals the argument exactly, or null when none matches or loading throws.
     */
    public X509Certificate getDeviceStoreCert(String certificateSubject) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                // load(null, null) must run before aliases can be listed; this store takes no
                // stream or password.
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    if (cert != null && (true == cert.getSubjectDN().getName().equals(
                            certificateSubject))) {
                        return cert;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.security.KeyStoreException e) {
            e.printStackTrace();
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (java.security.cert.CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isCertFileExist(String certFilePath) {
        return new File(certFilePath).exists();
    }

    public byte[] getCertBytes(String certFilePath) {
        try {
            FileInputStream fileInputStream = new FileInputStream(certFilePath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            // available stream to be read
            int bytesAvailable = bufferedInputStream.available();
            byte[] buffer = new byte[bytesAvailable];
            bufferedInputStream.read(buffer);
            String str = new String(buffer, "UTF-8");
            NSLogger.d(" bytes read from cert file " + bytesAvailable + " cert string buf len " +
                    str.length());

            bufferedInputStream.close();
            // indexOf finds the first occurrence of each marker, so only the first certificate of
            // a multi-certificate file is returned.
            int beginCertMarkerIndex = str.indexOf(BEGIN_CERT_MARKER);
            int endCertMarkerIndex = str.indexOf(END_CERT_MARKER);
            if (-1 == beginCertMarkerIndex || -1 == endCertMarkerIndex) {
                NSLogger.e("begin or end cert marker not present");
                return null;
            }
            NSLogger.d("BEGIN cert marker index " + beginCertMarkerIndex
                    + " END cert marker index " + endCertMarkerIndex);

            // The end index is extended by the marker length to include the END line, e.g. begin 0
            // and end 1000 keep characters 0 through 1024.
            String certificate =
                    str.substring(beginCertMarkerIndex, (endCertMarkerIndex + END_CERT_MARKER.length()));
            NSLogger.d("cert " + certificate);
            return certificate.getBytes();
        } catch (FileNotFoundException e) {
            NSLogger.e("cert file does not exist " + certFilePath);
            e.printStackTrace();
        } catch (IOException e) {
            NSLogger.e("Failed to open cert file: " + certFilePath);
            e.printStackTrace();
        }
        return null;
    }

    public Boolean isCertificateInstalled(String certFilePath) {
        try {
            // Offsets skip the 27-character BEGIN marker plus one newline and the 25-character END
            // marker plus one preceding character, so a 1025-byte block yields 1025 - (28 + 26) =
            // 971 base64 bytes.
            int startIndex = BEGIN_CERT_MARKER.length() + 1 ;
            int endMarkerLen = END_CERT_MARKER.length() + 1;

            byte[] certBytes = getCertBytes(certFilePath);
            if (certBytes == null || certBytes.length == 0) {
                NSLogger.e("Failed to get cert bytes.");
                return false;
            }

            int base64Len = certBytes.length - (startIndex + endMarkerLen);
            byte[] base64Bytes = new byte[base64Len];
            System.arraycopy(certBytes, startIndex, base64Bytes, 0, base64Len);

            Base64InputStream base64Stream =
                    new Base64InputStream(new ByteArrayInputStream(base64Bytes), Base64.DEFAULT);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // A malformed body throws CertificateException, which the outer catch turns into
            // false.
            X509Certificate cert = (X509Certificate)cf.generateCertificate(base64Stream);
            if (cert == null) {
                NSLogger.e("Failed to get cert info from cert file");
                return false;
            }

            NSLogger.i("Subject in cert file " + cert.getSubjectDN().getName());
            // Matching is by subject only, and the validity check applies to the store's copy, not
            // the file's.
            cert = getDeviceStoreCert(cert.getSubjectDN().getName());
            if (cert == null) {
                NSLogger.e("Failed to find cert in device cert store.");
                return false;
            }

            try {
                cert.checkValidity();
            } catch (java.security.cert.CertificateExpiredException e) {
                NSLogger.e("device cert is expired");
                return false;
            } catch (java.security.cert.CertificateNotYetValidException e) {
                NSLogger.e("device cert is not valid yet");
                return false;
            }
        } catch (java.security.cert.CertificateException e) {
            NSLogger.e("Cert exception: ");
            e.printStackTrace();
            return false;
        }
        // Reached only when the store copy exists and is within its validity period.
        return true;
    }

    /**
     * Same result as getCertBytes, null included, with an extra error log on failure.
     */
    byte[] getCertData(String certFilePath) {
        byte[] certdata = getCertBytes(certFilePath);
        if (certdata == null) {
            NSLogger.e("Failed to get cert bytes.");
        }
        return certdata;
    }
}
