package com.ixririx.pruksa.utils.RootDetection;

import b.g.b.a.c.b_2;
import b.g.b.a.c.k;

/**
 * Attestation statement fields mapped from the JSON response.
 */
public class AttestationResponse extends b.g.b.a.a.b.b_2.b_3 {

    @k
    private String nonce;

    @k
    private boolean basicIntegrity;

    @k
    private String[] certificateChain;

    @k
    private long timestampMs;

    @k
    private String responseSignature;

    @k
    private boolean ctsProfileMatch;

    @k
    private String apkPackageName;

    /**
     * Keeps the chain order and converts each entry with b_2.a. A null certificateChain throws
     * NullPointerException.
     */
    public byte[][] getCertificateChainBytes() {
        byte[][] bytes = new byte[certificateChain.length][];
        for (int i = 0; i < certificateChain.length; ++i) {
            bytes[i] = b_2.a(certificateChain[i]);
        }
        return bytes;
    }

    public byte[] getResponseSignatureBytes() {
        return b_2.a(responseSignature);
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public byte[] getNonceBytes() {
        return b_2.a(nonce);
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public boolean isBasicIntegrity() {
        return basicIntegrity;
    }
}
