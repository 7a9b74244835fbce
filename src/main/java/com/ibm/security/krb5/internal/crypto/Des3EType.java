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
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    private static final byte KERBEROS[];
    private static final byte ZERO_IV[];
    private static String DES3;
    private byte decrypted[];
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

    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        for (int i1 = 0; i1 < ac.length; i1++)
        {
            char c2;
            switch(i1 % 5)
            {
                case 0: // '\0'
                  c2 = '<';
                  break;

                case 1: // '\001'
                  c2 = 'l';
                  break;

                case 2: // '\002'
                  c2 = 'D';
                  break;

                case 3: // '\003'
                  c2 = 'l';
                  break;

                default:
                  c2 = '\004';
                  break;
            }
            ac[i1] = (char)(ac[i1] ^ c2);
        }
        return new String(ac).intern();
    }

    @Override
    public final byte[] decryptedData(byte abyte0[])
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
        return 8;
    }

    @Override
    public byte[] calculateChecksum(byte abyte0[], int i)
        throws KrbCryptoException
    {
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
        return 24;
    }

    @Override
    public final byte[] encrypt(byte abyte0[], byte abyte1[])
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[14]);
        return null;
    }

    @Override
    public final void decrypt(byte abyte0[], byte abyte1[])
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[30]);
        return;
    }

    @Override
    public final byte[] encrypt(byte abyte0[], byte abyte1[], byte abyte2[])
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[13]);
        return null;
    }

    @Override
    public final void decrypt(byte abyte0[], byte abyte1[], byte abyte2[])
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(stringTable[43]);
        return;
    }

    @Override
    public final void decrypt(byte abyte0[], byte abyte1[], int i)
        throws KrbApErrException, KrbCryptoException
    {
        decrypt(abyte0, abyte1, null, i);
    }

    @Override
    public final void decrypt(byte abyte0[], byte abyte1[], byte abyte2[], int i)
        throws KrbApErrException, KrbCryptoException
    {
        byte abyte3[] = null;
        byte abyte4[] = null;
        if(Krb5Debug.on(7))
            (new Krb5Debug((new StringBuilder()).append(stringTable[3]).append(Thread.currentThread().getName()).append(stringTable[10]).toString())).out(7, (new StringBuilder()).append(DES3).append(stringTable[9]).append(i).toString());
        checkInputs(abyte0, abyte1, abyte2, i);
        if(abyte0.length < 20)
            I18NException.throwIllegalArgumentException(stringTable[1]);
        if(abyte2 == null)
            abyte2 = ZERO_IV;
        try
        {
            byte abyte5[] = new byte[5];
            intToBytesMSBF(i, abyte5);
            int j = abyte0.length - 20;
            byte abyte6[] = new byte[j];
            System.arraycopy(abyte0, 0, abyte6, 0, j);
            abyte5[4] = -86;
            abyte4 = deriveKey(abyte1, abyte5);
            byte abyte7[] = des3encrypt(abyte6, abyte2, abyte4, 2);
            byte abyte8[] = new byte[20];
            System.arraycopy(abyte0, j, abyte8, 0, abyte8.length);
            abyte5[4] = 85;
            abyte3 = deriveKey(abyte1, abyte5);
            byte abyte9[] = hmacSha1(abyte7, abyte3);
            if(!MessageDigest.isEqual(abyte9, abyte8))
            {
                if(Krb5Debug.on(7))
                {
                    Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(stringTable[7]).append(Thread.currentThread().getName()).append(stringTable[8]).toString());
                    krb5debug.out(7, (new StringBuilder()).append(DES3).append(stringTable[5]).toString());
                    krb5debug.out(7, (new StringBuilder()).append(DES3).append(stringTable[4]).append((new HexDumpEncoder()).encodeBuffer(abyte8)).toString());
                }
                throw new KrbApErrException(31);
            }
            if(abyte7.length < 8)
                throw new KrbApErrException(31, stringTable[6], null);
            byte abyte10[] = new byte[abyte7.length - 8];
            System.arraycopy(abyte7, 8, abyte10, 0, abyte10.length);
            decrypted = abyte10;
            if(Krb5Debug.on(7))
            {
                Krb5Debug krb5debug1 = new Krb5Debug((new StringBuilder()).append(stringTable[2]).append(Thread.currentThread().getName()).append(stringTable[12]).toString());
                krb5debug1.out(7, (new StringBuilder()).append(DES3).append(stringTable[11]).toString());
            }
        } catch(final KrbCryptoException | KrbApErrException e) {
          throw e;
        }
        catch(Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        } finally {
          if(abyte4 != null)
              Arrays.fill(abyte4, (byte)0);
          if(abyte3 != null)
              Arrays.fill(abyte3, (byte)0);
        }
    }

    @Override
    public final byte[] encrypt(byte abyte0[], byte abyte1[], int i)
        throws KrbCryptoException
    {
        return encrypt(abyte0, abyte1, null, i);
    }

    @Override
    public final byte[] encrypt(byte abyte0[], byte abyte1[], byte abyte2[], int i)
        throws KrbCryptoException
    {
        byte abyte3[] = null;
        byte abyte4[] = null;
        if(Krb5Debug.on(7))
            (new Krb5Debug((new StringBuilder()).append(stringTable[16]).append(Thread.currentThread().getName()).append(stringTable[20]).toString())).out(7, (new StringBuilder()).append(DES3).append(stringTable[15]).append(i).toString());
        checkInputs(abyte0, abyte1, abyte2, i);
        if(abyte2 == null)
            abyte2 = ZERO_IV;
        try
        {
            byte abyte5[] = new byte[5];
            intToBytesMSBF(i, abyte5);
            abyte5[4] = -86;
            abyte3 = deriveKey(abyte1, abyte5);
            abyte5[4] = 85;
            abyte4 = deriveKey(abyte1, abyte5);
            int j = abyte0.length % 8;
            int k = 0;
            if(j != 0)
                k = 8 - j;
            byte abyte6[] = Confounder.generate(8);
            byte abyte7[] = new byte[abyte6.length + abyte0.length + k];
            System.arraycopy(abyte6, 0, abyte7, 0, abyte6.length);
            System.arraycopy(abyte0, 0, abyte7, abyte6.length, abyte0.length);
            if(k != 0)
                Arrays.fill(abyte7, abyte6.length + abyte0.length, abyte7.length, (byte)0);
            byte abyte8[] = des3encrypt(abyte7, abyte2, abyte3, 1);
            byte abyte9[] = hmacSha1(abyte7, abyte4);
            byte abyte10[] = new byte[abyte8.length + abyte9.length];
            System.arraycopy(abyte8, 0, abyte10, 0, abyte8.length);
            System.arraycopy(abyte9, 0, abyte10, abyte8.length, abyte9.length);
            if(Krb5Debug.on(7))
            {
                Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(stringTable[18]).append(Thread.currentThread().getName()).append(stringTable[19]).toString());
                krb5debug.out(7, (new StringBuilder()).append(DES3).append(stringTable[17]).toString());
                krb5debug.out(7, abyte10);
            }
            byte abyte11[] = abyte10;
            return abyte11;
        } catch(final KrbCryptoException e1) {
            throw e1;
        } catch(Exception exception) {
            throw new KrbCryptoException(exception.toString(), true);
        } finally {
          if(abyte3 != null)
              Arrays.fill(abyte3, (byte)0);
          if(abyte4 != null)
              Arrays.fill(abyte4, (byte)0);
        }
    }

    private void checkInputs(byte abyte0[], byte abyte1[], byte abyte2[], int i)
    {
        if(abyte0 == null)
            I18NException.throwIllegalArgumentException(stringTable[39]);
        if(abyte1 == null)
            I18NException.throwIllegalArgumentException(stringTable[41]);
        if(abyte1.length != 24)
            I18NException.throwIllegalArgumentException(stringTable[42], new Integer[] {
                new Integer(24), new Integer(abyte1.length)
            });
        if(abyte2 != null && abyte2.length != 8)
            I18NException.throwIllegalArgumentException(stringTable[40], new Integer[] {
                new Integer(8), new Integer(abyte2.length)
            });
    }

    public static final byte[] des3encrypt(byte abyte0[], byte abyte1[], byte abyte2[], int i)
        throws KrbCryptoException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(stringTable[44]);
            SecretKeySpec secretkeyspec = new SecretKeySpec(abyte2, stringTable[46]);
            if(abyte1 == null)
                abyte1 = ZERO_IV;
            cipher.init(i, secretkeyspec, new IvParameterSpec(abyte1), new SecureRandom());
            byte abyte4[] = cipher.doFinal(abyte0);
            if(Krb5Debug.on(7))
            {
                Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(stringTable[47]).append(Thread.currentThread().getName()).append(stringTable[48]).toString());
                krb5debug.out(7, (new StringBuilder()).append(DES3).append(stringTable[45]).toString());
            }
            byte abyte3[] = abyte4;
            return abyte3;
        }
        catch(Exception exception)
        {
            throw new KrbCryptoException(exception.toString(), true);
        }
    }

    static final byte[] hmacSha1(byte abyte0[], byte abyte1[])
        throws KrbCryptoException
    {
        byte abyte2[] = null;
        try
        {
            Mac mac = Mac.getInstance(stringTable[33]);
            mac.init(new SecretKeySpec(abyte1, stringTable[36]));
            mac.update(abyte0);
            abyte2 = mac.doFinal();
        }
        catch(Exception exception)
        {
            throw new KrbCryptoException(exception.toString(), true);
        }
        if(abyte2.length != 20) {
            throw new KrbCryptoException(stringTable[34], new Integer[] {
                new Integer(abyte2.length), new Integer(20)
            });
        }
        if(Krb5Debug.on(7))
        {
            Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(stringTable[31]).append(Thread.currentThread().getName()).append(stringTable[35]).toString());
            krb5debug.out(7, (new StringBuilder()).append(DES3).append(stringTable[32]).toString());
            krb5debug.out(7, abyte2);
        }
        return abyte2;
    }

    static final void intToBytesMSBF(int i, byte abyte0[])
    {
        abyte0[0] = (byte)(i >>> 24);
        abyte0[1] = (byte)(i >>> 16);
        abyte0[2] = (byte)(i >>> 8);
        abyte0[3] = (byte)i;
    }

    private static final byte[] intToBytesMSBF(int i)
    {
        byte abyte0[] = new byte[4];
        abyte0[0] = (byte)(i >>> 24);
        abyte0[1] = (byte)(i >>> 16);
        abyte0[2] = (byte)(i >>> 8);
        abyte0[3] = (byte)i;
        return abyte0;
    }

    public static final byte[] stringToKey(String s)
        throws KrbCryptoException
    {
        if(s == null)
            I18NException.throwIllegalArgumentException(stringTable[0]);
        byte abyte0[] = (new NFold(s)).fold(21);
        abyte0 = makeKey(abyte0);
        return deriveKey(abyte0, KERBEROS);
    }

    public static final byte[] stringToKey(String s, String s1)
        throws KrbCryptoException
    {
        if(s1 != null)
            return stringToKey((new StringBuilder()).append(s).append(s1).toString());
        else
            return stringToKey(s);
    }

    public static final byte[] deriveKey(byte abyte0[], String s)
        throws KrbCryptoException
    {
        try {
          if(s == null)
              I18NException.throwIllegalArgumentException(stringTable[27]);
        } catch(final Exception e) {
          throw e;
        }
        byte abyte1[] = null;
        try
        {
            if(EncodingPolicy.useAlternateEncoding())
                abyte1 = s.getBytes(stringTable[29]);
            else
                abyte1 = s.getBytes(stringTable[28]);
        }
        catch(Exception exception)
        {
            abyte1 = s.getBytes();
        }
        return deriveKey(abyte0, abyte1);
    }

    public static final byte[] deriveKey(byte abyte0[], int i)
        throws KrbCryptoException
    {
        return deriveKey(abyte0, intToBytesMSBF(i));
    }

    public static final byte[] deriveKey(byte abyte0[], byte abyte1[])
        throws KrbCryptoException
    {
        byte abyte2[] = null;
        if(abyte0 == null)
          I18NException.throwIllegalArgumentException(stringTable[21]);
        if(abyte1 == null)
          I18NException.throwIllegalArgumentException(stringTable[25]);
        if(abyte0.length != 24)
          I18NException.throwIllegalArgumentException(stringTable[22], new Integer[] {
            new Integer(24), new Integer(abyte0.length)
          });

        byte abyte3[] = new byte[21];
        byte abyte5[];
        if(abyte1.length == 8)
        {
            abyte5 = new byte[8];
            System.arraycopy(abyte1, 0, abyte5, 0, 8);
        } else
        {
            abyte5 = (new NFold(abyte1)).fold(8);
        }
        // Chain 3DES encryptions of the folded constant to fill 21 key bytes
        for(int i = 0; i < 21; i += 8)
        {
            abyte2 = des3encrypt(abyte5, null, abyte0, 1);
            if(21 - i > 8)
            {
              System.arraycopy(abyte2, 0, abyte3, i, 8);
              System.arraycopy(abyte2, 0, abyte5, 0, 8);
            } else {
                System.arraycopy(abyte2, 0, abyte3, i, 21 - i);
                break;
            }
       }
        Arrays.fill(abyte5, (byte)0);
        Arrays.fill(abyte2, (byte)0);
        abyte0 = makeKey(abyte3);
        if(Krb5Debug.on(7))
        {
            Krb5Debug krb5debug = new Krb5Debug((new StringBuilder()).append(stringTable[26]).append(Thread.currentThread().getName()).append(stringTable[24]).toString());
            krb5debug.out(7, (new StringBuilder()).append(DES3).append(stringTable[23]).toString());
        }
        return abyte0;
    }

    private static final byte[] makeKey(byte abyte0[])
    {
        if(abyte0 == null)
            I18NException.throwIllegalArgumentException(stringTable[38]);
        if(abyte0.length != 21)
            I18NException.throwIllegalArgumentException(stringTable[37], new Integer[] {
                new Integer(abyte0.length), new Integer(21)
            });
        byte abyte1[] = new byte[24];
        for(int i = 0; i < 3; i++)
        {
            System.arraycopy(abyte0, i * 7, abyte1, i * 8, 7);
            abyte1[i * 8 + 7] = (byte)(((abyte1[i * 8] & 255 & 1) << 1 | (abyte1[i * 8 + 1] & 255 & 1) << 2 | (abyte1[i * 8 + 2] & 255 & 1) << 3 | (abyte1[i * 8 + 3] & 255 & 1) << 4 | (abyte1[i * 8 + 4] & 255 & 1) << 5 | (abyte1[i * 8 + 5] & 255 & 1) << 6 | (abyte1[i * 8 + 6] & 255 & 1) << 7) & 255);
            DesParity.setParity(abyte1, i * 8);
        }

        return abyte1;
    }

}
