package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * Class that wraps a <i>org.ietf.jgss.ChannelBinding</i> object and creates
 * a digest (hash) out of its encoded form, which can be compared with a
 * digest received from a peer.
 */
class ChannelBindingDigest extends ChannelBinding {

    /* Encoded binding data. */
    private byte[] bindingData = null;

    /* digest of the binding data */
    private byte[] digest = null;

    /*
     * Copies of the addresses and application data of the wrapped binding.
     */
    HostAddress initiatorHost = null, acceptorHost = null;
    byte[] applicationData = null;

    /* bytes of a zeroed out address. */
    static final byte[] zeroAddress = new byte[] {0x00, 0x00, 0x00, 0x00};

    private static Debug debug = new Debug();

    /**
     * Constructor.
     * @param binding the ChannelBinding object used to construct this one.
     */
    ChannelBindingDigest(ChannelBinding binding) {
        super(binding.getInitiatorAddress(),
              binding.getAcceptorAddress(),
              binding.getApplicationData());

        /* Copy the addresses and application data so that later changes to
         * the original binding do not affect this object. */
        InetAddress initiatorAddr = binding.getInitiatorAddress();
        InetAddress acceptorAddr = binding.getAcceptorAddress();
        byte[] appData = binding.getApplicationData();

        if (initiatorAddr != null) {
            initiatorHost = new HostAddress(initiatorAddr);
        }

        if (acceptorAddr != null) {
            acceptorHost = new HostAddress(acceptorAddr);
        }

        if (appData != null) {
            applicationData = new byte[appData.length];
            System.arraycopy(appData, 0, applicationData, 0, appData.length);
        }
    }

    /**
     * Encodes the bindings represented by this object such that they
     * can be included in a hash.
     * @return a byte array representation of the bindings.
     */
    byte[] encodeBindings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        /* A missing address or address value is encoded as zero bytes. */
        if (initiatorHost != null) {
            byte[] type = Krb5Token.intToBytes(initiatorHost.addrType);
            baos.write(type, 0, type.length);

            if (initiatorHost.address != null) {
                byte[] initiatorLen =
                    Krb5Token.intToBytes(initiatorHost.address.length);
                baos.write(initiatorLen, 0, initiatorLen.length);
                baos.write(initiatorHost.address, 0, initiatorHost.address.length);
            } else {
                baos.write(zeroAddress, 0, zeroAddress.length);
            }
        } else {
            baos.write(zeroAddress, 0, zeroAddress.length);
            baos.write(zeroAddress, 0, zeroAddress.length);
        }

        if (acceptorHost != null) {
            byte[] type = Krb5Token.intToBytes(acceptorHost.addrType);
            baos.write(type, 0, type.length);

            if (acceptorHost.address != null) {
                byte[] acceptorLen =
                    Krb5Token.intToBytes(acceptorHost.address.length);
                baos.write(acceptorLen, 0, acceptorLen.length);
                baos.write(acceptorHost.address, 0, acceptorHost.address.length);
            } else {
                baos.write(zeroAddress, 0, zeroAddress.length);
            }
        } else {
            baos.write(zeroAddress, 0, zeroAddress.length);
            baos.write(zeroAddress, 0, zeroAddress.length);
        }

        if (applicationData != null) {
            byte[] appData = Krb5Token.intToBytes(applicationData.length);
            baos.write(appData, 0, appData.length);
            baos.write(applicationData, 0, applicationData.length);
        } else {
            baos.write(zeroAddress, 0, zeroAddress.length);
        }

        bindingData = baos.toByteArray();
        debug.out(Debug.OPTS_CAT_MARSHAL, messages[0]);
        debug.out(Debug.OPTS_CAT_MARSHAL, bindingData);
        return bindingData;
    }

    /**
     * Computes a message digest of the encoded bindings.
     * @return a byte array of the hash generated from the ChannelBinding.
     */
    byte[] computeDigest() throws GSSException {
        if (bindingData == null) {
            /* The bindings must have been encoded first. */
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                MINOR_CODE, messages[5]);
        }

        try {
            /* Instantiate MessageDigest Object */
            MessageDigest md = MessageDigest.getInstance(messages[4]);

            try {
                /* update digest with encoded bindings */
                md.update(bindingData);
                /* retrieve digest */
                digest = md.digest();

                if (digest.length != 16) {
                    Integer[] lengths = {new Integer(digest.length), new Integer(16)};
                    digest = null;
                    I18NException.throwGSSException(GSSException.FAILURE,
                        MINOR_CODE, messages[6], lengths);
                }
            } catch (GSSException gsse) {
                throw gsse;
            }
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[7]);
            debug.out(Debug.OPTS_CAT_MARSHAL, digest);
            return digest;
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                MINOR_CODE, messages[3], new String[] {e.toString()});
        }
        return null; // shouldn't get here.
    }

    /**
     * Returns a digest of 16 zero bytes.
     * @return a zero-filled digest.
     */
    static byte[] zeroDigest() {
        byte[] digest = new byte[16];
        for (int i = 0; i < digest.length; i++) {
            digest[i] = 0;
        }
        debug.out(Debug.OPTS_CAT_MARSHAL, messages[1]);
        return digest;
    }

    /* Compares a digest to the digest of this object, encoding the bindings
     * and computing the digest first if that has not been done yet.
     * @param peerDigest the digest to compare
     * @return true if the specified digest equals this object's digest
     * @exception GSSException if the digest is null or cannot be computed
     */
    private boolean verifyDigest(byte[] peerDigest) throws GSSException {
        if (peerDigest == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                MINOR_CODE, messages[2]);
        }

        if (bindingData == null) {
            this.encodeBindings();
        }

        if (digest == null) {
            this.computeDigest();
        }

        return Arrays.equals(digest, peerDigest);
    }

    /**
     * Checks a peer digest against the digest of the given binding.
     * @param userCb the local binding; if null, the check succeeds.
     * @param peerDigest the digest received from the peer.
     */
    protected static boolean matches(ChannelBindingDigest userCb,
                                     byte[] peerDigest)
    throws GSSException {
        boolean success = true;

        if (userCb != null) {
            success = userCb.verifyDigest(peerDigest);
        }
        return success;
    }

    /**
     * Returns true if two ChannelBinding objects are equal.
     * @param o The ChannelBinding object to compare.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        try {
            if (o == null || !(o instanceof ChannelBindingDigest))
                equal = super.equals(o);
            else {

                /* Compare application data of both ChannelBinding. */
                ChannelBindingDigest otherBinding = (ChannelBindingDigest) o;
                if (!Arrays.equals(applicationData, otherBinding.applicationData))
                    return false;

                /* Compare initiator's address. */
                if ((initiatorHost == null && otherBinding.initiatorHost == null) ||
                     (initiatorHost != null && initiatorHost.equals(otherBinding.initiatorHost)))
                    equal = true;
                else
                    return false;

                /* Compare acceptor's address. */
                if ((acceptorHost == null && otherBinding.acceptorHost == null) ||
                     (acceptorHost != null && acceptorHost.equals(otherBinding.acceptorHost)))
                    equal = true;
                else equal = false;

            }
        } catch (Exception e) {
            equal = false;
        }
        return equal;
    }

    /**
     * Returns the HostAddress of the initiator if specified, otherwise null.
     * @return the initiator's host address.
     */
    HostAddress getInitiatorHost() {
        return initiatorHost;
    }

    /* Decodes a string constant. */
    private static String decodeString(String encoded) {
        int[] key = {126, 1, 73, 34, 78};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    private static final String[] messages = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    /* Minor status code used for thrown exceptions. */
    private static final int MINOR_CODE = 0;
}
