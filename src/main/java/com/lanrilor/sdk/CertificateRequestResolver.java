package com.lanrilor.sdk;

import android.os.RemoteException;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * Asks the agent for certificates and passes the ones it hands back to the caller's callback.
 */
class CertificateRequestResolver {
    private final String mEasId;
    private final String mAppKey;
    private final ICertificateReceiverCallback mCallback;

    CertificateRequestResolver(String easId, String appKey, ICertificateReceiverCallback callback) {
        mEasId = easId;
        mAppKey = appKey;
        mCallback = callback;
    }

    /**
     * @return the agent's status code for the request
     */
    int requestCert() throws LanriLorSDKException, RemoteException {
        ICertificateReceiver.Stub receiver = new ICertificateReceiver.Stub() {
            @Override
            public void handleCertificates(List<CertificateDefinition> certList) {
                mCallback.onCertificateListReceived(certList);
            }
        };
        return SDKManager.getLanriLorSDKServiceInstance().requestCertificates(mEasId, mAppKey, receiver);
    }
}
