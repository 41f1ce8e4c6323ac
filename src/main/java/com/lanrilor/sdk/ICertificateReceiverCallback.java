package com.lanrilor.sdk;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * Receives the certificates that the agent hands back after requestCertificates.
 */
public interface ICertificateReceiverCallback {
    void onCertificateListReceived(List<CertificateDefinition> certificates);
}
