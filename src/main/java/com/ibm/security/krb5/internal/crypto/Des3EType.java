/*
 * Implements a triple-DES Kerberos encryption type that uses separate derived keys for encryption
 * and for integrity. encrypt(data, key, ivec, usage) derives a cipher key and an HMAC key from the
 * base key and the usage number. It then prepends an 8-byte random confounder, zero-pads to the
 * 8-byte block size, encrypts with des3encrypt and appends a 20-byte HMAC of the plaintext. The
 * four-argument decrypt reverses these steps, checks the HMAC and stores the plaintext in the
 * decrypted field that decryptedData returns. deriveKey chains 3DES encryptions of a folded
 * constant into 21 bytes, which makeKey expands to a 24-byte key, and stringToKey puts a password
 * through the same steps.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingPolicy;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType
{
    /**
     * Named key usage numbers; a caller's usage value becomes the first four bytes, most
     * significant first, of the constant from which encrypt and decrypt derive their keys.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * These byte values fill the fifth byte of the derivation constant; encrypt and decrypt set it
     * to KD_ENCRYPTION for the cipher key and to KD_INTEGRITY for the HMAC key, so usage 3 gives
     * bytes 00 00 00 03 followed by the KD byte.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    /**
     * Twenty-four bytes hold three 8-byte DES keys; the 21 bytes are the raw material, seven per
     * DES key, before makeKey adds an eighth byte to each group.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Constant passed to deriveKey as the last step of stringToKey.
     */
    private static final byte KERBEROS[];
    /**
     * IV used whenever a caller passes a null ivec; a single array shared by all calls.
     */
    private static final byte ZERO_IV[];
    /**
     * Prefix put on every debug line this class writes.
     */
    private static String DES3;
    /**
     * Plaintext from the most recent successful four-argument decrypt on this instance; a failed
     * decrypt leaves the earlier value in place, so each decrypt must be followed by its own
     * decryptedData call.
     */
    private byte decrypted[];
    /**
     * Message texts and algorithm names, looked up by fixed index throughout the class.
     */
    private static final String stringTable[];

    static
    {
        // Message strings are stored XOR-obfuscated and decoded at class load
        String as[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        for (int i = 0; i < as.length; i++)
            as[i] = decodeString(as[i]);
        stringTable = as;
        KERBEROS = new byte[] {};
        ZERO_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        DES3 = decodeString("");
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, so the mask repeats every
     * five characters, and interns the result so that equal entries share one String instance.
     */
    private static String decodeString(String s)
    {
        char chars[] = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            char mask;
            switch(i % 5)
            {
                case 0: // '\0'
                  mask = '<';
                  break;

                case 1: // '\001'
                  mask = 'l';
                  break;

                case 2: // '\002'
                  mask = 'D';
                  break;

                case 3: // '\003'
                  mask = 'l';
                  break;

                default:
                  mask = '\004';
                  break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Ignores its argument and returns the array stored by the last successful decrypt, or null if
     * none has succeeded yet.
     */
    @Override
    public final byte[] decryptedData(byte data[])
    {
        return decrypted;
    }

    @Override
    public int eType()
    {
        return 16;
    }

    @Override
    public int confounderSize()
    {
        return 8;
    }

    @Override
    public int minimumPadSize()
    {
        return 0;
    }

    @Override
    public int blockSize()
    {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte data[], int size)
        throws KrbCryptoException
    {
        // No standalone checksum is offered here; integrity data is produced by hmacSha1 inside
        // encrypt and decrypt.
        return null;
    }

    @Override
    public int checksumSize()
    {
        return -1;
    }

    @Override
    public int checksumType()
    {
        return -1;
    }

    @Override
    public int keyType()
    {
        return 16;
    }

    @Override
    public int keySize()
    {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte data[], byte key[])
        throws KrbCryptoException
    {
        // Every overload without a usage number throws; only the variants that take a usage can
        // derive the two keys.
        I18NException.throwUnsupportedOperationException(stringTable[14]);
        return null;
    }

    @Override
    public final void decrypt(byte cipher[], byte key[])
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[30]);
    }

    @Override
    public final byte[] encrypt(byte data[], byte key[], byte ivec[])
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[13]);
        return null;
    }

    @Override
    public final void decrypt(byte cipher[], byte key[], byte ivec[])
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[43]);
    }

    @Override
    public final void decrypt(byte cipher[], byte key[], int usage)
        throws KrbApErrException, KrbCryptoException
    {
        // Passes a null IV, which the four-argument form replaces with ZERO_IV.
        decrypt(cipher, key, null, usage);
    }

    @Override
    public final void decrypt(byte cipher[], byte key[], byte ivec[], int usage)
        throws KrbApErrException, KrbCryptoException
    {
        byte ki[] = null;
        byte ke[] = null;
        if(Krb5Debug.on(Krb5Debug.CRYPTO))
            (new Krb5Debug(stringTable[3] + Thread.currentThread().getName() + stringTable[10])).out(Krb5Debug.CRYPTO, DES3 + stringTable[9] + usage);
        // Rejects null data or key, a key that is not exactly 24 bytes and a non-null IV that is
        // not exactly 8 bytes, all before any key is derived.
        checkInputs(cipher, key, ivec, usage);
        // The input must at least hold the 20-byte HMAC trailer; exactly 20 bytes leaves an empty
        // ciphertext part.
        if(cipher.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[1]);
        if(ivec == null)
            ivec = ZERO_IV;
        try
        {
            // Five bytes: the usage goes in bytes 0 to 3, and byte 4 is set to the KD byte before
            // each deriveKey call, so one array serves both keys.
            byte constant[] = new byte[5];
            intToBytesMSBF(usage, constant);
            // Splits the input into ciphertext and trailing HMAC; a 44-byte input has its first 24
            // bytes deciphered and its last 20 used as the checksum.
            int dataLength = cipher.length - SHA1_DIGEST_SIZE;
            byte encrypted[] = new byte[dataLength];
            System.arraycopy(cipher, 0, encrypted, 0, dataLength);
            constant[4] = KD_ENCRYPTION;
            ke = deriveKey(key, constant);
            byte deciphered[] = des3encrypt(encrypted, ivec, ke, Cipher.DECRYPT_MODE);
            byte checksum[] = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, dataLength, checksum, 0, checksum.length);
            constant[4] = KD_INTEGRITY;
            ki = deriveKey(key, constant);
            // The HMAC is taken over the deciphered text with the confounder and padding still in
            // it, which matches how encrypt computes it over its plaintext.
            byte myChecksum[] = hmacSha1(deciphered, ki);
            if(!MessageDigest.isEqual(myChecksum, checksum))
            {
                if(Krb5Debug.on(Krb5Debug.CRYPTO))
                {
                    Krb5Debug krb5debug = new Krb5Debug(stringTable[7] + Thread.currentThread().getName() + stringTable[8]);
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[5]);
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[4] + (new HexDumpEncoder()).encodeBuffer(checksum));
                }
                // On a mismatch no plaintext is stored.
                throw new KrbApErrException(31);
            }
            // Even with a valid checksum, text shorter than the 8-byte confounder raises the same
            // error code, this time with a message.
            if(deciphered.length < 8)
                throw new KrbApErrException(31, stringTable[6], null);
            // Only the confounder is stripped; zero bytes that encrypt appended as padding remain
            // in the result.
            byte plain[] = new byte[deciphered.length - 8];
            System.arraycopy(deciphered, 8, plain, 0, plain.length);
            decrypted = plain;
            if(Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug krb5debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[12]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[11]);
            }
        } catch(final KrbCryptoException | KrbApErrException e) {
          // Rethrown unchanged so that the generic handler below does not wrap them.
          throw e;
        }
        catch(Exception exception) {
            // Any other failure, such as a provider error, becomes a KrbCryptoException carrying
            // the original exception's text.
            throw new KrbCryptoException(exception.toString(), true);
        } finally {
          // Derived keys are zeroed on every exit path, including after a checksum failure.
          if(ke != null)
              Arrays.fill(ke, (byte)0);
          if(ki != null)
              Arrays.fill(ki, (byte)0);
        }
    }

    @Override
    public final byte[] encrypt(byte data[], byte key[], int usage)
        throws KrbCryptoException
    {
        // Passes a null IV, which becomes ZERO_IV in the four-argument form.
        return encrypt(data, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte data[], byte key[], byte ivec[], int usage)
        throws KrbCryptoException
    {
        byte ke[] = null;
        byte ki[] = null;
        if(Krb5Debug.on(Krb5Debug.CRYPTO))
            (new Krb5Debug(stringTable[16] + Thread.currentThread().getName() + stringTable[20])).out(Krb5Debug.CRYPTO, DES3 + stringTable[15] + usage);
        checkInputs(data, key, ivec, usage);
        if(ivec == null)
            ivec = ZERO_IV;
        try
        {
            // Same constant layout as in decrypt: the usage in bytes 0 to 3 and the KD byte in
            // byte 4, which is changed between the two derivations.
            byte constant[] = new byte[5];
            intToBytesMSBF(usage, constant);
            constant[4] = KD_ENCRYPTION;
            ke = deriveKey(key, constant);
            constant[4] = KD_INTEGRITY;
            ki = deriveKey(key, constant);
            // Pads to a multiple of 8. For 13 bytes of data the remainder is 5, so 3 zero bytes
            // are added, giving 8 + 13 + 3 = 24 bytes of plaintext; 16 bytes of data need no
            // padding.
            int remainder = data.length % BLOCK_SIZE;
            int padSize = 0;
            if(remainder != 0)
                padSize = BLOCK_SIZE - remainder;
            // A fresh random prefix for each call, so equal data gives different ciphertext;
            // decrypt discards these 8 bytes.
            byte confounder[] = Confounder.generate(8);
            byte plain[] = new byte[confounder.length + data.length + padSize];
            System.arraycopy(confounder, 0, plain, 0, confounder.length);
            System.arraycopy(data, 0, plain, confounder.length, data.length);
            if(padSize != 0)
                Arrays.fill(plain, confounder.length + data.length, plain.length, (byte)0);
            byte encrypted[] = des3encrypt(plain, ivec, ke, Cipher.ENCRYPT_MODE);
            // The HMAC covers the plaintext, not the ciphertext, and is appended after the
            // ciphertext; decrypt takes the last 20 bytes as this value.
            byte checksum[] = hmacSha1(plain, ki);
            byte result[] = new byte[encrypted.length + checksum.length];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(checksum, 0, result, encrypted.length, checksum.length);
            if(Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug krb5debug = new Krb5Debug(stringTable[18] + Thread.currentThread().getName() + stringTable[19]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[17]);
                // Logs the whole output when crypto debugging is on.
                krb5debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch(final KrbCryptoException e) {
            // Rethrown unchanged rather than wrapped again.
            throw e;
        } catch(Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        } finally {
          // Derived keys are cleared whether encryption succeeded or failed.
          if(ke != null)
              Arrays.fill(ke, (byte)0);
          if(ki != null)
              Arrays.fill(ki, (byte)0);
        }
    }

    /**
     * Each check depends on I18NException actually throwing, because the key-length test reads key
     * right after the null test.
     */
    private void checkInputs(byte data[], byte key[], byte ivec[], int usage)
    {
        if(data == null)
            I18NException.throwIllegalArgumentException(stringTable[39]);
        if(key == null)
            I18NException.throwIllegalArgumentException(stringTable[41]);
        if(key.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[42], new Integer[] {
                new Integer(KEY_SIZE), new Integer(key.length)
            });
        if(ivec != null && ivec.length != BLOCK_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[40], new Integer[] {
                new Integer(BLOCK_SIZE), new Integer(ivec.length)
            });
    }

    /**
     * Runs one cipher pass, using the transformation and key algorithm named in the string table.
     * encrypt pads its input to a multiple of 8 first, and deriveKey always passes a single 8-byte
     * block.
     */
    public static final byte[] des3encrypt(byte data[], byte ivec[], byte key[], int mode)
        throws KrbCryptoException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(stringTable[44]);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, stringTable[46]);
            if(ivec == null)
                ivec = ZERO_IV;
            // A new SecureRandom is created on every call and handed to init.
            cipher.init(mode, secretKeySpec, new IvParameterSpec(ivec), new SecureRandom());
            byte result[] = cipher.doFinal(data);
            if(Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug krb5debug = new Krb5Debug(stringTable[47] + Thread.currentThread().getName() + stringTable[48]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[45]);
            }
            return result;
        }
        catch(Exception exception)
        {
            // Any provider, key or input error is wrapped with its original text.
            throw new KrbCryptoException(exception.toString(), true);
        }
    }

    /**
     * Computes a MAC over all of data with the algorithm named in the table, keyed by key, and
     * rejects any result that is not exactly 20 bytes, since encrypt and decrypt split their data
     * at that fixed size.
     */
    static final byte[] hmacSha1(byte data[], byte key[])
        throws KrbCryptoException
    {
        byte hmac[] = null;
        try
        {
            Mac mac = Mac.getInstance(stringTable[33]);
            mac.init(new SecretKeySpec(key, stringTable[36]));
            mac.update(data);
            hmac = mac.doFinal();
        }
        catch(Exception exception)
        {
            throw new KrbCryptoException(exception.toString(), true);
        }
        if(hmac.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(stringTable[34], new Integer[] {
                new Integer(hmac.length), new Integer(SHA1_DIGEST_SIZE)
            });
        }
        if(Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug krb5debug = new Krb5Debug(stringTable[31] + Thread.currentThread().getName() + stringTable[35]);
            krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[32]);
            krb5debug.out(Krb5Debug.CRYPTO, hmac);
        }
        return hmac;
    }

    /**
     * Writes n into the first four bytes only, most significant first, and leaves later bytes
     * untouched, which lets encrypt and decrypt keep byte 4 for the KD byte; 258 gives 00 00 01
     * 02.
     */
    static final void intToBytesMSBF(int n, byte bytes[])
    {
        bytes[0] = (byte)(n >>> 24);
        bytes[1] = (byte)(n >>> 16);
        bytes[2] = (byte)(n >>> 8);
        bytes[3] = (byte)n;
    }

    /**
     * Same encoding into a new 4-byte array, used by deriveKey(key, usage).
     */
    private static final byte[] intToBytesMSBF(int n)
    {
        byte bytes[] = new byte[4];
        bytes[0] = (byte)(n >>> 24);
        bytes[1] = (byte)(n >>> 16);
        bytes[2] = (byte)(n >>> 8);
        bytes[3] = (byte)n;
        return bytes;
    }

    /**
     * Folds the password text to 21 bytes with NFold, expands them to a 24-byte key with makeKey,
     * then derives the final key from it with the KERBEROS constant; a null password is rejected.
     */
    public static final byte[] stringToKey(String password)
        throws KrbCryptoException
    {
        if(password == null)
            I18NException.throwIllegalArgumentException(stringTable[0]);
        byte key[] = (new NFold(password)).fold(NFOLD_SIZE);
        key = makeKey(key);
        return deriveKey(key, KERBEROS);
    }

    public static final byte[] stringToKey(String password, String salt)
        throws KrbCryptoException
    {
        // The salt is appended to the password text, and a null salt means the password is used
        // alone.
        if(salt != null)
            return stringToKey(password + salt);
        else
            return stringToKey(password);
    }

    /**
     * Encodes the constant with one of two charsets named in the table, chosen by EncodingPolicy,
     * and falls back to the platform default encoding if that encoding fails.
     */
    public static final byte[] deriveKey(byte key[], String constant)
        throws KrbCryptoException
    {
        if(constant == null)
            I18NException.throwIllegalArgumentException(stringTable[27]);
        byte constantBytes[] = null;
        try
        {
            if(EncodingPolicy.useAlternateEncoding())
                constantBytes = constant.getBytes(stringTable[29]);
            else
                constantBytes = constant.getBytes(stringTable[28]);
        }
        catch(Exception exception)
        {
            constantBytes = constant.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    /**
     * The 4-byte usage encoding is not 8 bytes long, so the byte-array form folds it to 8 bytes.
     */
    public static final byte[] deriveKey(byte key[], int usage)
        throws KrbCryptoException
    {
        return deriveKey(key, intToBytesMSBF(usage));
    }

    /**
     * Produces a new 24-byte key from a 24-byte base key and a non-null constant of any length;
     * the base key is not changed.
     */
    public static final byte[] deriveKey(byte key[], byte constant[])
        throws KrbCryptoException
    {
        byte block[] = null;
        if(key == null)
          I18NException.throwIllegalArgumentException(stringTable[21]);
        if(constant == null)
          I18NException.throwIllegalArgumentException(stringTable[25]);
        if(key.length != KEY_SIZE)
          I18NException.throwIllegalArgumentException(stringTable[22], new Integer[] {
            new Integer(KEY_SIZE), new Integer(key.length)
          });

        byte keyBytes[] = new byte[NFOLD_SIZE];
        byte folded[];
        // An 8-byte constant is copied as it is; a constant of any other length is n-folded into
        // one 8-byte block.
        if(constant.length == BLOCK_SIZE)
        {
            folded = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, folded, 0, BLOCK_SIZE);
        } else
        {
            folded = (new NFold(constant)).fold(BLOCK_SIZE);
        }
        // Chain 3DES encryptions of the folded constant to fill 21 key bytes
        for(int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
        {
            // Each pass encrypts the previous output under the base key with a zero IV. The passes
            // at offsets 0 and 8 copy 8 bytes each and feed the block back, and the pass at 16
            // copies the last 5 bytes and stops, filling 21 bytes.
            block = des3encrypt(folded, null, key, Cipher.ENCRYPT_MODE);
            if(NFOLD_SIZE - i > BLOCK_SIZE)
            {
              System.arraycopy(block, 0, keyBytes, i, BLOCK_SIZE);
              System.arraycopy(block, 0, folded, 0, BLOCK_SIZE);
            } else {
                System.arraycopy(block, 0, keyBytes, i, NFOLD_SIZE - i);
                break;
            }
       }
        // Clears the working buffers before the key is built.
        Arrays.fill(folded, (byte)0);
        Arrays.fill(block, (byte)0);
        // Turns the 21 chained bytes into the 24-byte result.
        key = makeKey(keyBytes);
        if(Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug krb5debug = new Krb5Debug(stringTable[26] + Thread.currentThread().getName() + stringTable[24]);
            krb5debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[23]);
        }
        return key;
    }

    /**
     * Expands 21 bytes to 24 by giving each 7-byte group an eighth byte in which the low bit of
     * the group's byte j becomes bit j + 1. DesParity.setParity is then applied from offset i * 8.
     * For example, keyBytes 7 to 13 become key 8 to 14, and key 15 is built from them.
     */
    private static final byte[] makeKey(byte keyBytes[])
    {
        // Only a non-null array of exactly 21 bytes is accepted.
        if(keyBytes == null)
            I18NException.throwIllegalArgumentException(stringTable[38]);
        if(keyBytes.length != NFOLD_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[37], new Integer[] {
                new Integer(keyBytes.length), new Integer(NFOLD_SIZE)
            });
        byte key[] = new byte[KEY_SIZE];
        for(int i = 0; i < 3; i++)
        {
            System.arraycopy(keyBytes, i * 7, key, i * 8, 7);
            key[i * 8 + 7] = (byte)(((key[i * 8] & 255 & 1) << 1 | (key[i * 8 + 1] & 255 & 1) << 2 | (key[i * 8 + 2] & 255 & 1) << 3 | (key[i * 8 + 3] & 255 & 1) << 4 | (key[i * 8 + 4] & 255 & 1) << 5 | (key[i * 8 + 5] & 255 & 1) << 6 | (key[i * 8 + 6] & 255 & 1) << 7) & 255);
            DesParity.setParity(key, i * 8);
        }

        return key;
    }

}
