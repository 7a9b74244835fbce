/*
 * Wraps an array of HostAddress that is passed in, read from DER, or built from this machine's
 * addresses, and encodes it back as one DER SEQUENCE OF. The array is cloned on the way in and on
 * the way out, so callers cannot change its contents. Equality and the hash compare the addresses
 * pairwise, in order.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The HostAddresses of RFC 4120: a sequence of HostAddress.
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    /** Reads the DER SEQUENCE OF HostAddress. */
    public HostAddresses(DerInputStream in) throws IOException, Asn1Exception {
        DerValue[] items = in.getSequence(2);
        addresses = new HostAddress[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each item's full encoding is read again through its own stream, so HostAddress
            // parses exactly one element.
            addresses[i] = new HostAddress(new DerInputStream(items[i].toByteArray()));
        }
    }

    /** The addresses of this machine's host name. */
    public static HostAddresses getLocalAddresses() throws IOException {
        // Resolves the host name again to get every address bound to it, not only the one
        // getLocalHost gives; an unknown host ends in an UnknownHostException.
        InetAddress[] local = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        HostAddress[] addresses = new HostAddress[local.length];
        for (int i = 0; i < local.length; i++) {
            addresses[i] = new HostAddress(local[i]);
        }
        return new HostAddresses(addresses);
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() {
        // Encodes each address on its own, then joins the encodings in array order into one
        // sequence.
        return KerberosDer.sequenceOf(Arrays.stream(addresses).map(HostAddress::asn1Encode).toArray(byte[][]::new));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAddresses
                && Arrays.equals(addresses, ((HostAddresses) other).addresses);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(addresses);
    }
}
