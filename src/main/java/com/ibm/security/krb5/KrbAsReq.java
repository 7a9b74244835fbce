/*
 * Builds an AS-REQ message for the KDC from a key, options, principals, times, encryption types
 * and addresses, and keeps it for later encoding. The constructor rejects some option bits, drops
 * times the options do not allow, adds pre-authentication when a key is given, and fills defaults
 * for addresses, server and till. encode and getAsReq only read the ASReq built there.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * This class encapsulates the information sent to KDC in an AS-REQ message.
 */
public class KrbAsReq {

    /**
     * Assigned only as the constructor's last step, so any instance that finishes construction
     * holds a built request.
     */
    private ASReq asReq;
    private final static String[] strings = new String[12];

    static {
        // the strings are stored XOR-masked and unmasked here
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        // Each entry is unmasked with a key chosen by index modulo 5, so index 7 uses 7 % 5 = 2,
        // key 31, and the result is interned into the same index of strings.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int c;
                switch (i % 5) {
                    case 0:
                        c = 9;
                        break;
                    case 1:
                        c = 45;
                        break;
                    case 2:
                        c = 31;
                        break;
                    case 3:
                        c = 13;
                        break;
                    default:
                        c = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ c);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Creates a KerberosAsReq message.
     */
    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses) throws KrbException, IOException {
        Krb5Debug debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[4]);

        PAData[] paData = null;
        EncryptedData encPAData;

        // A null options becomes an empty KDCOptions so the get calls below cannot fail on null.
        if (options == null) {
            options = new KDCOptions();
        }
        // If any of bits 2, 4, 28, 30 or 31 is set, the else branch logs which ones and throws
        // KrbException 101.
        if (!options.get(2) &&
                !options.get(4) &&
                !options.get(28) &&
                !options.get(30) &&
                !options.get(31)) {
            // from is kept only with bit 6 set and rtime only with bit 8 set.
            if (!options.get(6) && from != null)
                from = null;
            if (!options.get(8) && rtime != null)
                rtime = null;
        } else {
            debug.out(Krb5Debug.AS, strings[1] + (options.get(2) ? strings[5] : "") + (options.get(4) ? strings[6] : "") + (options.get(28) ? strings[10] : "") + (options.get(30) ? strings[0] : "") + (options.get(31) ? strings[9] : ""));
            throw new KrbException(101);
        }
        // With no key, paData stays null and the request carries no PAData entry.
        if (key != null) {
            debug.out(Krb5Debug.AS, strings[2]);
            PAEncTSEnc tsEnc = new PAEncTSEnc();
            byte[] temp = tsEnc.asn1Encode();
            encPAData = new EncryptedData(key, temp, 1);
            paData = new PAData[1];
            paData[0] = new PAData(2, encPAData.asn1Encode());
        }
        if (client.getRealm() == null)
            throw new RealmException(601, strings[3]);

        debug.out(Krb5Debug.AS, strings[8]);
        // Local addresses are looked up only when the caller gave none and the configuration
        // enables addresses.
        if (addresses == null && Config.getInstance().useAddresses()) {
            addresses = HostAddresses.getLocalAddresses();
        }

        if (server == null)
            server = new PrincipalName(strings[7] + client.getRealmString(), 2);

        if (till == null)
            till = new KerberosTime(0L);


        // Each request gets a fresh nonce, and the client's realm doubles as the request realm.
        KDCReqBody reqBody = new KDCReqBody(options, client, client.getRealm(), server, from, till, rtime, Nonce.value(), eTypes, addresses, null, null);

        asReq = new ASReq(paData, reqBody);
    }

    /**
     * Encodes this object to an ASN.1 DER encoding.
     */
    byte[] encode() throws IOException, Asn1Exception {
        // The ASReq is encoded again on every call rather than cached.
        return asReq.asn1Encode();
    }

    /**
     * Returns the ASReq Message.
     */
    ASReq getAsReq() {
        return asReq;
    }
}
