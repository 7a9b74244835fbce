package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CipherUtil;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/*  SequenceNumberCodec class defines methods that
 *  are needed to calculate and verify the checksum
 *  field in GSS-API per message tokens.
 *
 */
class SequenceNumberCodec {
    private boolean initiator;
    private byte[] keyBytes;
    private EncryptionKey key;
    private static final int zero = 0;
    private Debug debug = new Debug();

    SequenceNumberCodec(boolean initiator, byte[] sessionKey,
        EncryptionKey subKey) {

        if (subKey == null)
            I18NException.throwIllegalArgumentException(strings[zero]);
        if (sessionKey == null)
            I18NException.throwIllegalArgumentException(strings[1]);

        this.initiator = initiator;
        this.keyBytes = sessionKey;
        this.key = subKey;
    }

    /*
     * this method takes a sequence number and returns a checksum field for
     * message token
     *
     */
    byte[] makeChecksum(int seqNum) throws GSSException {
        try {

            // convert sequence number to an octet stream (big endian)
            byte[] buf = new byte[8];
            byte val = 0;

            try {

                Krb5Token.writeBigEndianInt(seqNum, buf);

                if (initiator)
                    val = (byte)0;
                else
                    val = (byte)0xFF;

            } catch (GSSException g) { throw g; }

            Arrays.fill(buf, 4, buf.length, val);

            debug.out(Debug.OPTS_CAT_MARSHAL, strings[2] + seqNum +
                strings[4] + initiator);
            debug.out(Debug.OPTS_CAT_MARSHAL, buf);

            // compute checksum
            KerberosCipher kCipher = new KerberosCipher(key, keyBytes, 0);

            byte[] chkSum = CipherUtil.process(kCipher.getCipher(), buf, true);

            byte[] str = null;
            int len = 8;
            if (chkSum.length > len) {
                // strip off extra from checksum on the right side;
                str = new byte[len];
                System.arraycopy(chkSum, 0, str, 0, len);
            }
            else {
                try {

                    if (chkSum.length < len)
                        I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[3], new Integer[] {
                            new Integer(chkSum.length), new Integer(len)});

                    str = chkSum;

                } catch (GSSException g) { throw g; }

            } // end of else

            debug.out(Debug.OPTS_CAT_MARSHAL, strings[5]);
            debug.out(Debug.OPTS_CAT_MARSHAL, str);

            return str;

        } catch (GSSException ge) { throw ge; }
        catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE,
                0, strings[6],
                new String[] {e.toString()});
        }

        return null;
    }

    /*
    * this method extracts the sequence number from the encrypted
    * field in wrap tokens
    *
    */
    int extractSeqNumber(byte[] encrypted) throws GSSException {

        try {
            // decrypt the encrypted field
            byte[] buf;

            KerberosCipher kCipher = new KerberosCipher(key, keyBytes, 0);

            buf = CipherUtil.process(kCipher.getCipher(), encrypted, false);

            /*
            * the decrypted field contains the seq number in 32 bits
            *
            */
            byte[] str = null;
            int len = 8;
            if (buf.length > len) {
                // strip off extra from checksum on the right side;
                str = new byte[len];
                System.arraycopy(buf, 0, str, 0, len);
            }
            else {
                try {

                    if (buf.length < len)
                        I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[7], new Integer[]{
                            new Integer(buf.length), new Integer(len)});

                    str = buf;

                } catch (GSSException g) { throw g; }
            }

            /*
            * first 4 bytes contain the sequence number and the
            * following bytes are filler bytes
            *
            */
            debug.out(Debug.OPTS_CAT_MARSHAL, strings[10]);
            debug.out(Debug.OPTS_CAT_MARSHAL, str);

            byte val = 0;

            try {

                if (initiator)
                    val = (byte)0xFF;
                else
                    val = (byte)0x00;

                for (int i = 4; i < 8; i++) {

                    if (str[i] != val)
                        I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                            strings[9]);
                }

            } catch (GSSException g) { throw g; }

            int seqNum = Krb5Token.readBigEndianInt(str);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[11] + seqNum);

            return seqNum;

        } catch (GSSException ge) { throw ge; }
        catch (Exception e) {
           I18NException.throwGSSException(GSSException.FAILURE,
            0,
            strings[8], new String[] {e.toString()});
        }

        return -1;
    } // end of extractSeqNumber

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // the message texts are stored masked with a repeating five-value XOR key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 31;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
