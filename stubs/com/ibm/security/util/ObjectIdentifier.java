// Stand-in for the platform's com.ibm.security.util.ObjectIdentifier: an ASN.1 OID in dotted and DER form, written here.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * An ASN.1 object identifier.
 */
public class ObjectIdentifier {

    private static final BigInteger FORTY = BigInteger.valueOf(40);

    /**
     * No equals or hashCode is defined in this stub, so two identifiers with the same components
     * are unequal unless they are one object; the platform's ObjectIdentifier compares them by
     * value.
     */
    private final BigInteger[] components;

    /** Parses the dotted form, such as "1.2.840.113554.1.2.2". */
    public ObjectIdentifier(String dotted) throws IOException {
        String[] parts = dotted.split("\\.", -1);
        components = new BigInteger[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].matches("[0-9]+")) {
                    throw new NumberFormatException(parts[i]);
                }
                components[i] = new BigInteger(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("OID: not a dotted number string: " + dotted);
        }
        if (parts.length < 2 || components[0].intValue() > 2
                || (components[0].intValue() < 2 && components[1].compareTo(FORTY) >= 0)) {
            throw new IOException("OID: bad first components: " + dotted);
        }
    }

    /** Reads a DER-encoded OID from the stream. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        byte[] content = in.readContent(DerValue.tag_ObjectId);
        List<BigInteger> values = new ArrayList<>();
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < content.length; i++) {
            value = value.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7F));
            if ((content[i] & 0x80) == 0) {
                values.add(value);
                value = BigInteger.ZERO;
            } else if (i == content.length - 1) {
                throw new IOException("OID: last subidentifier is cut short");
            }
        }
        if (values.isEmpty()) {
            throw new IOException("OID: empty");
        }
        BigInteger first = values.get(0);
        int arc = first.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : first.intValue() / 40;
        values.set(0, first.subtract(BigInteger.valueOf(40L * arc)));
        values.add(0, BigInteger.valueOf(arc));
        components = values.toArray(new BigInteger[0]);
    }

    /** Returns the DER contents: the subidentifiers in base 128. */
    byte[] encodeContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < components.length; i++) {
            BigInteger value = i == 1 ? components[0].multiply(FORTY).add(components[1]) : components[i];
            int groups = Math.max(1, (value.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                int bits = value.shiftRight(7 * g).intValue() & 0x7F;
                out.write(g > 0 ? bits | 0x80 : bits);
            }
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (BigInteger component : components) {
            if (text.length() > 0) {
                text.append('.');
            }
            text.append(component);
        }
        return text.toString();
    }
}
