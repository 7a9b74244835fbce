package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A Kerberos host address: an address type and its bytes.
 */
public class HostAddress {

    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address == null ? null : address.clone();
    }

    public HostAddress(InetAddress inetAddress) {
        this(inetAddress instanceof Inet6Address ? ADDRTYPE_INET6 : ADDRTYPE_INET,
                inetAddress.getAddress());
    }

    /** Reads the DER HostAddress of RFC 4120. */
    public HostAddress(DerInputStream in) throws IOException, Asn1Exception {
        DerValue[] fields = in.getSequence(2);
        if (fields.length != 2 || (fields[0].getTag() & 0x1F) != 0 || (fields[1].getTag() & 0x1F) != 1) {
            throw new Asn1Exception(906);
        }
        addrType = fields[0].getData().getInteger();
        address = fields[1].getData().getOctetString();
    }

    public byte[] asn1Encode() {
        DerOutputStream type = new DerOutputStream();
        type.putInteger(addrType);
        DerOutputStream bytes = new DerOutputStream();
        bytes.putOctetString(address);
        DerOutputStream fields = new DerOutputStream();
        fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
        fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), bytes);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, fields);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    @Override
    public int hashCode() {
        return 31 * addrType + Arrays.hashCode(address);
    }
}
