/*
 * Loads a client certificate into a PKCS12 key store. It asks the SDK manager for certificates and
 * blocks until its callback delivers them. init must be called first: it stores the SDKManager and
 * creates the single shared instance. getClientCaAuthKeyStore then calls requestCertificates with
 * this object as the receiver, waits on a latch that onCertificateListReceived releases, and
 * builds the key store from the first certificate in the list. The result is cached statically and
 * is rebuilt only when it is absent or when reload is true.
 */
package com.lanrilor.sdk.webkit;

import android.util.Log;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.sdk.ICertificateReceiverCallback;
import com.lanrilor.sdk.SDKManager;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This is the initial class to be called to load the certs into a key store
 */
public class AWCertLoader implements ICertificateReceiverCallback {
    private List<CertificateDefinition> mCertList;
    private static SDKManager mSdkManager;
    private static KeyStore mKeyStore;
    private static AWCertLoader instance;
    private CountDownLatch mLatch;

    public static synchronized AWCertLoader init(SDKManager sdkManager) throws IllegalStateException {
        mSdkManager = sdkManager;
        if(mSdkManager == null)
            throw new IllegalArgumentException("SdkManager not initialised");
        if(instance == null)
            instance = new AWCertLoader();

        return instance;
    }

    // TODO: Make this thread safe
    private AWCertLoader(){
    }

    @Override
    public void onCertificateListReceived(List<CertificateDefinition> certificates) {
        mCertList =  certificates;
        Log.i("LanriLorSDK", "CertAuth: Receiving Certificate Call Back");
        if(mLatch != null){
            mLatch.countDown();
        }
    }

    public KeyStore getClientCaAuthKeyStore(boolean reload){
        try {
            if (mKeyStore == null || reload) {
                // Each request gets a fresh one-count latch, so the await below returns as soon as
                // the callback delivers the list, or after 30 seconds.
                mLatch = new CountDownLatch(1);
                mSdkManager.requestCertificates(this);
                Log.i("LanriLorSDK", "CertAuth: Requesting Key");
                mLatch.await(30000, TimeUnit.MILLISECONDS);
                mLatch = null;
                // On timeout, mCertList still holds whatever an earlier callback stored, or null.
                // Null or empty falls through to return null, and only the first certificate is
                // used.
                if(null != mCertList && !mCertList.isEmpty()){
                    Log.i("LanriLorSDK", "CertAuth: Cetificate list Received "+mCertList.size());
                    mKeyStore = getKeyStoreFromCertificate(mCertList.get(0));
                    return mKeyStore;
                }
            }else{
                Log.i("LanriLorSDK", "CertAuth: Returning Cached Key");
                return mKeyStore;
            }
        } catch (Exception e) {
            Log.e("LanriLorSDK", "CertAuth: ",e);
        }
        return null;
    }

    private static synchronized KeyStore getKeyStoreFromCertificate(CertificateDefinition certificateDefinition) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            // The certificate bytes are read as a PKCS12 archive unlocked with the certificate's
            // password. If loading fails, the exception is logged and the store returned may be
            // unloaded or null.
            keyStore.load(new ByteArrayInputStream(certificateDefinition.getCertificateData()), certificateDefinition.getPassword().toCharArray());
        } catch (Exception e) {
            Log.e("LanriLorSDK", "CertAuth:", e);
        }
        return keyStore;
    }

}
