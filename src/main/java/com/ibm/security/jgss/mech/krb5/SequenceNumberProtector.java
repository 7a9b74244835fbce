/*
 * Builds and reads the 8-byte sequence number field of wrap tokens, choosing the handling by the
 * key's encryption type: type 16 goes through triple DES with the token checksum as the initial
 * vector, types 17 and 18 pass the bytes through unchanged, and any other type uses a cipher named
 * in the strings table with a DES key made by Krb5Token. encryptSeqNumber pairs with
 * decryptSeqNumber and uses direction filler bytes, while encodeSeqNumber pairs with
 * decodeSeqNumber and places the number in bytes 4 to 7. The methods share no state beyond the
 * debug helpers, so they can be called in any order.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;

class SequenceNumberProtector {

    private Debug debug = new Debug();
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /*
     * this method returns an encrypted representation of a sequence
     * number to be placed in the WRAP Token.
     *
     */
    byte[] encryptSeqNumber(int seqNum, boolean initiator, byte[] calculatedCksum,
        EncryptionKey key) throws GSSException {
       // the input to be encrypted: the sequence number in the
       // first 4 bytes followed by 4 filler bytes that depend
       // on whether this side is the initiator

        try {

            // convert sequence number to an octet stream

            byte[] buf = new byte[8];

            // Bytes 0 to 3 carry the sequence number; bytes 4 to 7 are overwritten with filler
            // below.
            Krb5Token.writeInt(seqNum, buf, 0);

            byte val = 0;

            try {

                // The filler marks the sender's direction: 0x00 when this side is the initiator,
                // 0xFF when it is the acceptor.
                if (initiator)
                    val = (byte) 0x00;
                else
                    val = (byte) 0xFF;

            } catch (Exception e) { throw e; }

            for (int i = 4; i < buf.length; i++)
                buf[i] = val;

            debug.out(Debug.OPTS_CAT_MARSHAL, strings[4] + seqNum);
            debug.out(Debug.OPTS_CAT_MARSHAL, buf);

            byte[] encrypted = null;

            // encryption type 16: triple DES
            if (key.getEType() == 16) {

                // The IV is the first 8 bytes of calculatedCksum; des3Encrypt rejects a checksum
                // shorter than that.
                encrypted = des3Encrypt(buf, key.getBytes(), calculatedCksum, Cipher.ENCRYPT_MODE);

            // encryption types 17 and 18: AES, the field is left unencrypted
            } else if (key.getEType() == 17 ||
                    key.getEType() == 18){

                encrypted = buf;

            } else {

                // IvParameterSpec with offset 0 and length 8 throws if calculatedCksum holds fewer
                // than 8 bytes; the catch below turns that into a FAILURE GSSException.
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                    strings[5]);

                javax.crypto.spec.IvParameterSpec ivSpec =
                  new javax.crypto.spec.IvParameterSpec(calculatedCksum, 0, 8);

                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, Krb5Token.desKey(key.getBytes()),
                    ivSpec, new java.security.SecureRandom());

                encrypted = cipher.doFinal(buf);
            }

            // Types 17 and 18 always pass here because buf is 8 bytes; the other branches must
            // yield exactly one 8-byte block.
            if (encrypted.length != 8) {

                try {

                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                        strings[3], new Integer[] {
                        new Integer(encrypted.length), new Integer(8)});

                } catch (GSSException g) { throw g; }
            }

            debug.out(Debug.OPTS_CAT_MARSHAL, strings[1]  + hexEncoder.encode(encrypted));

            return encrypted;

        } catch (Exception e) {

            // Every exception reaches this catch, including the GSSException thrown for a bad
            // length, so each is rethrown as a FAILURE carrying its text.
            I18NException.throwGSSException(GSSException.FAILURE,
                0,
                strings[2], new String[] {e.toString()});

        }

        return null;
    }

    /*
     * this method returns an unencrypted representation of a sequence
     * number to be placed in the WRAP Token.
     *
     */
    byte[] encodeSeqNumber(int seqNum, boolean initiator, EncryptionKey key) throws GSSException {

        // the input to be transferred an octet stream

        byte[] buf = new byte[8];

        // ByteBuffer writes big endian, so bytes 0 to 3 stay zero; seqNum 1 gives 00 00 00 00 00
        // 00 00 01.
        java.nio.ByteBuffer.wrap(buf).putInt(4, seqNum);

        if (key.getEType() == 17 ||
            key.getEType() == 18){

              // Only types 17 and 18 log the field; the returned bytes are the same for every
              // type.
              debug.out(Debug.OPTS_CAT_MARSHAL, strings[16] + hexEncoder.encode(buf));
        }

        return buf;
     }

    /*
    * this method returns the sequence number extracted from an
    * unencrypted field of the WRAP Token.
    *
    */
    int decodeSeqNumber(byte[] transField, boolean initiator, EncryptionKey key)
                  throws GSSException {

        int seqNum = -1;

        try {

           // get the transferred field

           byte[] encrypted = new byte[transField.length];

           // Works on a copy, so the caller's token bytes are never touched.
           System.arraycopy(transField, 0, encrypted, 0, transField.length);

           byte[] buf = null;

           try {

               // buf is set only for types 17 and 18, the types encodeSeqNumber's layout is
               // written for.
               if (key.getEType() == 17 ||
                   key.getEType() == 18)
                   buf = encrypted;

           } catch (Exception e) { throw e; }

           // A field longer or shorter than 8 bytes is reported with its actual length and the
           // expected 8.
           if (buf.length != 8) {

               try {

                  I18NException.throwGSSException(GSSException.FAILURE, 0,
                   strings[12], new Integer[]{
                   new Integer(buf.length), new Integer(8)});

               } catch (Exception g) { throw g; }
           }

           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14] + hexEncoder.encode(buf));

           // Reads bytes 4 to 7 big endian, matching encodeSeqNumber: 00 00 00 00 00 00 00 2A
           // decodes to 42.
           seqNum = java.nio.ByteBuffer.wrap(buf).getInt(4);

           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[15] + seqNum);

           return seqNum;

       } catch (Exception ge) {
            // Like encryptSeqNumber, every exception, including the length GSSException, is
            // rewrapped as FAILURE.
            I18NException.throwGSSException(GSSException.FAILURE,
              0,
              strings[13], new String[] {ge.toString()});
       }

       return seqNum;
    }

    /*
    * this method returns an decrypted representation of a sequence
    * number extracted from the WRAP Token.
    *
    */
    int decryptSeqNumber(byte[] encrField, boolean initiator,
          byte[] calculatedCksum, EncryptionKey key) throws GSSException {

        int seqNum = -1;

        try {
           // get the transferred field

           byte[] encrypted = new byte[encrField.length];

           System.arraycopy(encrField, 0, encrypted, 0, encrField.length);

           byte[] buf = null;

           // Mirrors encryptSeqNumber's type choice; the same checksum must be passed so the IV
           // matches the one used on the sending side.
           if (key.getEType() == 16)
               buf = des3Encrypt(encrypted, key.getBytes(), calculatedCksum,
                 Cipher.DECRYPT_MODE);

           else if (key.getEType() == 17 ||
                    key.getEType() == 18)
                    buf = encrypted;
           else {
              javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                    strings[6]);

              javax.crypto.spec.IvParameterSpec ivSpec =
                  new javax.crypto.spec.IvParameterSpec(calculatedCksum, 0, 8);

              cipher.init(javax.crypto.Cipher.DECRYPT_MODE, Krb5Token.desKey(key.getBytes()),
                    ivSpec, new java.security.SecureRandom());

              buf = cipher.doFinal(encrypted);
           }

           if (buf.length != 8) {

               try {

                  I18NException.throwGSSException(GSSException.FAILURE, 0,
                   strings[8], new Integer[]{
                   new Integer(buf.length), new Integer(8)});

               } catch (Exception g) { throw g; }
           }

           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[11] + hexEncoder.encode(buf));

           byte val = 0;

           try {

               // The expected filler is the opposite of what this side writes, since the field
               // came from the peer: an initiator expects 0xFF, so a token produced by this same
               // side fails with BAD_MIC.
               if (initiator)
                   val = (byte)0xFF;
               else
                   val = (byte)0x00;

               for (int i = 4; i < 8; i++) {

                 if (buf[i] != val)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                        strings[7]);
               }

           } catch (Exception g) { throw g; }

           // Only bytes 0 to 3 feed the result; the filler has already been checked.
           seqNum = Krb5Token.readLittleEndianInt(buf);

           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10] + seqNum);

       } catch (GSSException ge) {
            // GSSException is rethrown as is, so a BAD_MIC from the filler check keeps its major
            // code instead of becoming FAILURE.
            throw ge;
       } catch (Exception ge) {
            I18NException.throwGSSException(GSSException.FAILURE,
              0,
              strings[9], new String[] {ge.toString()});
       }

       return seqNum;
    }

    /**
     * Shared by both directions; mode selects encrypt or decrypt for the triple DES call.
     */
    private byte[] des3Encrypt(byte[] buf, byte[] derivedKey, byte[] iv, int mode)
                throws Exception {
        // the initial vector must hold at least 8 bytes;
        // only the first 8 bytes are used

        byte[] ivector = null;
        try {
            // A 16-byte checksum passes and only its first 8 bytes become the IV; a 4-byte one
            // raises FAILURE with lengths 4 and 8.
            if (iv.length < 8)
                I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    strings[0], new Integer[] {
                    new Integer(iv.length), new Integer(8) });

        } catch (Exception g) {
            throw g;
        }

        ivector = new byte[8];

        System.arraycopy(iv, 0, ivector, 0, 8);

        return Des3EType.des3encrypt(buf, ivector, derivedKey, mode);
    }

    private static final String[] strings;

    static {
        // Each entry is unmasked once at class load, and message indexes in the methods refer to
        // positions in this array.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // the message texts are stored masked with a repeating five-value XOR key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        // Each char is XORed with a mask chosen by its position modulo 5, so the same routine both
        // masks and unmasks.
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        // Interning makes equal message texts share one String instance.
        return new String(chars).intern();
    }
}
