/*
 * Holds the claims of a signed attestation token as a JSON web token payload. The Google HTTP
 * client's JSON parser fills each @Key field from the JSON member of the same name. The getters
 * hand those values back, Base64-decoding the nonce, the response signature and every
 * certificate-chain entry into raw bytes.
 */
package com.ixririx.pruksa.utils.RootDetection;

import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;

/**
 * Attestation statement fields mapped from the JSON response.
 */
public class AttestationResponse extends com.google.api.client.json.webtoken.JsonWebToken.Payload {

    @Key
    private String nonce;

    @Key
    private boolean basicIntegrity;

    @Key
    private String[] certificateChain;

    @Key
    private long timestampMs;

    @Key
    private String responseSignature;

    @Key
    private boolean ctsProfileMatch;

    @Key
    private String apkPackageName;

    /**
     * Keeps the chain order and converts each entry with Base64.decodeBase64. A null certificateChain throws
     * NullPointerException.
     */
    public byte[][] getCertificateChainBytes() {
        byte[][] bytes = new byte[certificateChain.length][];
        for (int i = 0; i < certificateChain.length; ++i) {
            bytes[i] = Base64.decodeBase64(certificateChain[i]);
        }
        return bytes;
    }

    public byte[] getResponseSignatureBytes() {
        return Base64.decodeBase64(responseSignature);
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    /**
     * Decodes on every call and caches nothing, so repeated calls redo the work and return new
     * arrays.
     */
    public byte[] getNonceBytes() {
        return Base64.decodeBase64(nonce);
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
