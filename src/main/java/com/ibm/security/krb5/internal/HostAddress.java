/*
 * Represents a host address as a type code plus raw bytes, built from an InetAddress or from DER,
 * encoded as the two-field SEQUENCE of RFC 4120, and compared by value.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A Kerberos host address: an address type and its bytes.
 */
public class HostAddress {

    /**
     * The RFC 4120 address-type values for IPv4 and IPv6.
     */
    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address == null ? null : address.clone();
    }

    public HostAddress(InetAddress inetAddress) {
        // An Inet6Address gets type 24 with its 16 bytes; any other InetAddress gets type 2 with
        // the bytes getAddress returns.
        this(inetAddress instanceof Inet6Address ? ADDRTYPE_INET6 : ADDRTYPE_INET,
                inetAddress.getAddress());
    }

    /** Reads the DER HostAddress of RFC 4120. */
    public HostAddress(DerInputStream in) throws IOException, Asn1Exception {
        DerInputStream[] fields = KerberosDer.readFields(in, 2, 0, 1);
        addrType = fields[0].getInteger();
        address = fields[1].getOctetString();
    }

    public byte[] asn1Encode() {
        return KerberosDer.writeFields(KerberosDer.integer(addrType), KerberosDer.octets(address));
    }

    @Override
    public boolean equals(Object other) {
        // Equal when the type and the byte contents match; hashCode mixes the same two values, so
        // equal addresses hash alike.
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    @Override
    public int hashCode() {
        return 31 * addrType + Arrays.hashCode(address);
    }
}
