package com.ibm.security.krb5.internal;

/**
 * One entry of AuthorizationData: an ad-type and its data.
 */
public class AuthorizationDataEntry {

    public final int adType;
    public final byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        this.adType = adType;
        this.adData = adData.clone();
    }
}
