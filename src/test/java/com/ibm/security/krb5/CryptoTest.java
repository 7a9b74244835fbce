/*
 * Checks the Kerberos crypto layer against outside references and against itself. Password-derived
 * keys are compared with what the ktutil tool writes to a keytab and with fixed vectors, and NFold
 * output is compared with fixed values. AES EncryptedData and keyed Checksum are checked through
 * DER round trips and single-bit tampering. The static hex and aesKey helpers supply inputs across
 * these tests and are reused by KrbSafeMessageTest. defaultsAndLookup points
 * java.security.krb5.conf at a missing path for a moment and restores the earlier value in a
 * finally block, so later tests keep their configuration.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.NFold;
import com.ibm.security.util.DerInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class CryptoTest {

    /**
     * Spaces are stripped first, so a vector can be written in readable groups; parseHex throws on
     * an odd length or a non-hex character.
     */
    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /**
     * Gives a fixed key: 16 bytes for etype 17 and 32 for any other etype, with byte i = i*7 +
     * etype cut to 8 bits, so etype 18 gives 18, 25, 32 and so on.
     */
    static EncryptionKey aesKey(int etype) {
        byte[] bytes = new byte[etype == 17 ? 16 : 32];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7 + etype);
        }
        return new EncryptionKey(bytes, etype, 1);
    }

    @Test
    void passwordKeysMatchWhatKtutilWrites(@TempDir Path dir) throws Exception {
        File keytab = dir.resolve("alice.keytab").toFile();
        // Needs ktutil on the PATH; stderr is merged into stdout so that draining stdout alone
        // keeps the process from blocking on a full pipe.
        Process ktutil = new ProcessBuilder("ktutil").redirectErrorStream(true).start();
        try (OutputStream in = ktutil.getOutputStream()) {
            // Each addent line is followed by the password on its own line, which ktutil reads as
            // the answer to its prompt.
            in.write(("addent -password -p alice@TEST.REALM -k 1 -e aes256-cts-hmac-sha1-96\nsecret1\n"
                    + "addent -password -p alice@TEST.REALM -k 1 -e aes128-cts-hmac-sha1-96\nsecret1\n"
                    + "wkt " + keytab + "\nquit\n").getBytes(StandardCharsets.US_ASCII));
        }
        ktutil.getInputStream().readAllBytes();
        assertEquals(0, ktutil.waitFor());

        KerberosKey[] written = KeyTab.getInstance(keytab).getKeys(new KerberosPrincipal("alice@TEST.REALM"));
        assertEquals(2, written.length);
        for (KerberosKey key : written) {
            // The salt is the realm followed by the name, the same joining that getSalt shows in
            // KrbNamesTest; a null last argument leaves the iteration count at its default.
            EncryptionKey ours = EncryptionKey.acquireSecretKey("secret1".toCharArray(), "TEST.REALMalice",
                    key.getKeyType(), null);
            assertArrayEquals(key.getEncoded(), ours.getBytes(), "etype " + key.getKeyType());
        }
    }

    @Test
    void stringToKeyFollowsTheIterationCountOfRfc3962() throws Exception {
        // Four big-endian bytes give an iteration count of 1 in place of the default, so the
        // result can be checked against fixed one-iteration vectors.
        byte[] oneIteration = {0, 0, 0, 1};
        assertArrayEquals(hex("42a27ca8d938251dad4fdbbc35be9349"), EncryptionKey.acquireSecretKey(
                "password".toCharArray(), "ATHENA.MIT.EDUraeburn", 17, oneIteration).getBytes());
        assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
                EncryptionKey.acquireSecretKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", 18,
                        oneIteration).getBytes());
    }

    @Test
    void nFoldGivesRfc3961Values() {
        // fold(n) returns n bytes; the six-byte input is folded out to 8, and the eight-byte input
        // both down to 7 and out to 21 and 16.
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password").fold(7));
        assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
        assertArrayEquals(hex("6b65726265726f737b9b5b2b93132b93"), new NFold("kerberos").fold(16));
    }

    @Test
    void aesEncryptedDataRoundTripsAndDetectsTampering() throws Exception {
        // Three lengths per etype: 5 is shorter than one 16-byte AES block, 16 is exactly one
        // block, and 40 spans blocks with a partial last one.
        for (int etype : new int[]{17, 18}) {
            EncryptionKey key = aesKey(etype);
            for (int length : new int[]{5, 16, 40}) {
                byte[] plain = new byte[length];
                // A non-zero last byte makes any trimming or loss of trailing bytes show in the
                // comparison.
                plain[length - 1] = 9;
                // 3 is the key usage; decrypting the same data under usage 4 must be refused with
                // the same code as altered bytes.
                EncryptedData sealed = new EncryptedData(key, plain, 3);
                EncryptedData read = new EncryptedData(new DerInputStream(sealed.asn1Encode()));
                assertEquals(etype, read.getEType());
                assertArrayEquals(plain, read.decrypt(key, 3));
                assertEquals(31, assertThrows(KrbApErrException.class, () -> read.decrypt(key, 4)).returnCode());

                byte[] der = sealed.asn1Encode();
                // The cipher field ends the EncryptedData encoding, so flipping the lowest bit of
                // the last byte changes the ciphertext, and decryption must then throw instead of
                // returning data.
                der[der.length - 1] ^= 1;
                EncryptedData altered = new EncryptedData(new DerInputStream(der));
                assertEquals(31, assertThrows(KrbApErrException.class, () -> altered.decrypt(key, 3)).returnCode());
            }
        }
    }

    @Test
    void keyedChecksumVerifiesOnlyTheSameData() throws Exception {
        EncryptionKey key = aesKey(18);
        byte[] data = "safe body".getBytes(StandardCharsets.US_ASCII);
        // The checksum is DER-encoded and parsed back before verification, so the checks run on
        // the decoded form.
        Checksum checksum = new Checksum(new DerInputStream(
                new Checksum(Checksum.SAFECKSUMTYPE_DEFAULT, data, key).asn1Encode()));
        assertTrue(checksum.verifyKeyedChecksum(data, key));
        assertFalse(checksum.verifyKeyedChecksum("safe bodY".getBytes(StandardCharsets.US_ASCII), key));
        // A key of etype 17 must give false, not an exception.
        assertFalse(checksum.verifyKeyedChecksum(data, aesKey(17)));
        // The constructor refuses checksum type 15 with this etype-18 key.
        assertThrows(KrbApErrException.class, () -> new Checksum(15, data, key));
    }

    @Test
    void defaultsAndLookup() throws Exception {
        String old = System.getProperty("java.security.krb5.conf");
        // With no file to read, the defaults come out as 18 then 17, and getDefaultsForKeys keeps
        // only the etypes present among the given keys.
        System.setProperty("java.security.krb5.conf", "/nonexistent/krb5.conf");
        try {
            assertArrayEquals(new int[]{18, 17}, EncryptionType.getDefaults("default_tkt_enctypes"));
            assertArrayEquals(new int[]{17}, EncryptionType.getDefaultsForKeys("default_tkt_enctypes",
                    new EncryptionKey[]{aesKey(17)}));
        } finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
        }
        // An unknown etype gives KrbException code 14, and findKey returns null when no key has
        // the requested etype.
        assertEquals(14, assertThrows(KrbException.class, () -> EncryptionType.getInstance(99)).returnCode());
        assertSame(null, EncryptionKey.findKey(18, new EncryptionKey[]{aesKey(17)}));
    }

    @Test
    void des3AndRc4StopAtTheirHiddenCipherNames() {
        // Etypes 16 and 23 are known to the lookup but throw KrbCryptoException when a key is
        // derived, data is sealed, or data is decrypted.
        assertThrows(KrbCryptoException.class,
                () -> EncryptionKey.acquireSecretKey("secret1".toCharArray(), "TEST.REALMalice", 16, null));
        assertThrows(KrbCryptoException.class,
                () -> new EncryptedData(new EncryptionKey(new byte[24], 16, null), new byte[8], 3));
        assertThrows(KrbCryptoException.class,
                () -> EncryptionType.getInstance(23).decrypt(new byte[32], new byte[16], 3));
    }
}
