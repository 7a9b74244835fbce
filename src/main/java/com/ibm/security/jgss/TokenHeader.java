/*
 * Builds and parses the framing of an initial context token: a DER value with tag 0x60 that holds
 * the mechanism OID followed by the mechanism's own token. The byte-array constructor does the
 * parsing. The stream constructor first uses readFramed to pull exactly one framed element off the
 * stream, then passes those bytes to the array constructor. asn1Encode rebuilds the same framing.
 * The mechanism token is cloned on the way in and on the way out, so a caller's array and this
 * object never share storage.
 */
package com.ibm.security.jgss;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token (RFC 2743 section 3.1):
 * [APPLICATION 0] holding the mechanism's OID and then the mechanism's token.
 */
public class TokenHeader {

    private final Oid mechanism;
    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken.clone();
    }

    /**
     * Reads a framed token from bytes; with exact, the framing must span
     * all of them.
     */
    public TokenHeader(byte[] token, boolean exact) throws GSSException {
        try {
            DerValue framed = new DerInputStream(token).getDerValue();
            // With exact, any bytes after the first DER value are rejected. The check compares
            // that value's encoded length with the whole input.
            if (exact && framed.toByteArray().length != token.length) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bytes after the framed token");
            }
            if (framed.getTag() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not a framed GSS token");
            }
            // The OID is read first. Whatever the content stream still holds is the mechanism
            // token, taken as the last in.available() bytes of the encoding. For example, with 20
            // encoded bytes and 11 left unread, it copies bytes 9 to 19.
            DerInputStream in = framed.getData();
            mechanism = new Oid(new ObjectIdentifier(in).toString());
            byte[] rest = framed.toByteArray();
            mechToken = Arrays.copyOfRange(rest, rest.length - in.available(), rest.length);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    /** Reads a framed token from a stream: its tag, its length, then that many bytes. */
    public TokenHeader(InputStream stream, boolean exact) throws GSSException {
        this(readFramed(stream), exact);
    }

    private static byte[] readFramed(InputStream stream) throws GSSException {
        try {
            DataInputStream in = new DataInputStream(stream);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(in.readUnsignedByte());
            int first = in.readUnsignedByte();
            header.write(first);
            int length = first;
            // A first length byte above 0x7F is the long form: its low 7 bits count the length
            // bytes that follow. For example, 82 01 2C gives length 300.
            if (first > 0x7F) {
                length = 0;
                for (int i = 0; i < (first & 0x7F); i++) {
                    int next = in.readUnsignedByte();
                    header.write(next);
                    length = (length << 8) | next;
                }
            }
            byte[] content = new byte[length];
            in.readFully(content);
            // Tag, length bytes and content are returned together, so the array constructor sees
            // one complete DER value.
            header.writeBytes(content);
            return header.toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    public byte[] asn1Encode() throws GSSException {
        try {
            DerOutputStream content = new DerOutputStream();
            content.putOID(new ObjectIdentifier(mechanism.toString()));
            content.writeBytes(mechToken);
            return new DerValue((byte) 0x60, content.toByteArray()).toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken.clone();
    }
}
