/*
 * Parses a Kerberos V credentials cache stream into header, principal, key, time, flag, address,
 * authorization-data and ticket values, using the integer, string and byte-array readers inherited
 * from KrbDataInputStream. readHeader reads the leading tagged header, and readPrincipal and
 * readCredential then read records whose layout depends on the inherited version value, so 1281
 * and 1283 are read differently. readCredential calls the smaller readers in a fixed order that
 * matches the record layout, so each reader must consume exactly its own bytes. All error and
 * debug text comes from the messages table, which the static initializer fills once when the class
 * is loaded.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * InputStream for a Kerberos V credentials cache.
 *
 * @see KrbDataInputStream
 * @see java.io.InputStream
 *
 */
public class CCacheInputStream extends KrbDataInputStream
implements CredentialsCache
{
    /**
     * Constructs a CCacheInputStream object from an InputStream.
     * @param in the InputStream
     */
    public CCacheInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads the header as a 2-byte total length followed by tags, each made of a 2-byte tag, a
     * 2-byte data length and that many data bytes, and returns the remaining length, the last tag
     * and any time-offset values found.
     */
    public CacheHeader readHeader() throws IOException {

        // only its length is used, as the upper bound of the header length
        char[] buf = new char[1024];

        // last tag read, -1 if there was none
        int headerTag = -1;
        Integer microseconds = null;
        Integer usecOffset = null;

        // A negative length or one over 1024 is rejected before any tag is read, so the loop below
        // never walks an unbounded header.
        int headerLen = readInt(2);
        try { if (headerLen < 0) {
            I18NException.throwIOException(messages[31]);
        } } catch (IOException e) { throw e; }
        try { if (headerLen > buf.length) {
            I18NException.throwIOException(messages[32]);
        } } catch (IOException e) { throw e; }
        // For example, a length of 12 holding one tag 1 with 8 data bytes reads the two ints,
        // skips 8 - 8 = 0 bytes and subtracts 4 + 8, leaving 0 and ending the loop.
        while (headerLen > 0) {
            headerTag = readInt(2);
            int tagDataLen = readInt(2);
            int tagDataRead = 0;
            // Only tag 1 is interpreted; every other tag has its whole data length skipped, so
            // unknown tags keep the stream aligned.
            switch(headerTag) {
                case 1:
                    microseconds = new Integer(readInt(4));
                    usecOffset = new Integer(readInt(4));
                    tagDataRead = 8;
                    break;
                default:
                    break;
            }
            // skip the tag data that was not read
            skipNBytes(tagDataLen - tagDataRead);
            // tag and data length take 2 bytes each
            headerLen -= 4 + tagDataLen;
        }
        // headerLen here is what is left after the loop, 0 when the tags exactly filled the
        // declared length.
        return new CacheHeader(headerLen,
            headerTag,
            microseconds,
            usecOffset);
    }

    /**
     * Read a PrincipalName from the InputStream.<br>
     * name type<br>
     * num of components<br>
     * realm (string)<br>
     * components (array of string)<br>
     * @return the read PrincipalName
     */
    public PrincipalName readPrincipal() throws IOException, RealmException {
        int nameType;
        String realmComponent = null;

        // Under version 1281 the record has no name type field, so the next int read is already
        // the component count.
        if (version == 1281) {
            // no nameType
            nameType = 0;
        } else {
            nameType = readInt();
        }

        // for version 1281 the count includes the realm
        int numComponents = readInt();
        // The 1281 count includes the realm, so a count of 3 means a realm plus 2 components, and
        // a count of 0 becomes -1 and is rejected below.
        if (version == 1281) {
            numComponents--;
        }
        try {
            if (numComponents < 0) {
                I18NException.throwIOException(
                messages[38],
                new Integer[] { new Integer(numComponents)});
            }
        } catch (IOException e) { throw e; }

        // The realm string comes before the components in the record, so it must be read first to
        // keep the stream in step.
        realmComponent = readString();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(messages[33]
            + Thread.currentThread().getName()
            + messages[35]
            ).out(Krb5Debug.CCACHE, messages[39]
            + realmComponent);
        }

        // read principal components
        String[] components = new String[numComponents];
        // Components are read in stream order into the array, which has exactly numComponents
        // slots.
        try { for (int i = 0; i < numComponents; i++) {
            components[i] = readString();
        } } catch (IOException e) { throw e; }
        // The name type read above, or 0 for version 1281, is passed with the components, and the
        // realm is attached afterwards.
        PrincipalName out = new PrincipalName(components, nameType);
        if (realmComponent != null) {
            out.setRealm(realmComponent);
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(messages[34]
            + Thread.currentThread().getName()
            + messages[36]
            ).out(Krb5Debug.CCACHE, messages[37]
            + out);
        }
        return out;
    }

    /**
     * Read the four times used in the Credential file.
     * @return a long[] containing time values:<br>
     * <ol>
     * <li>auth_time</li>
     * <li>start_time</li>
     * <li>end_time</li>
     * <li>renew_till</li>
     * </ol>
     */
    long[] readTimes() throws IOException {
        long[] times = new long[4];
        // Each stored value is in seconds; casting to long before multiplying by 1000 keeps large
        // values such as 2,000,000,000 seconds from overflowing int when turned into milliseconds.
        try { for (int i = 0; i < times.length; i++) {
            // getting milliseconds
            times[i] = (long) readInt() * 1000;
        } } catch (IOException e) { throw e; }
        return times;
    }

    /**
     * Read the byte array into a key and keyType.
     * @return key an EncryptionKey value
     */
    EncryptionKey readKey() throws IOException {
        // The key type is an unsigned 16-bit value, so it lies between 0 and 65535.
        int keyType = readUnsignedShort();
        if (version == 1283) {
            // discard the extra 16-bit field of this version
            readUnsignedShort();
        }
        // The key bytes follow the type field, or the extra field when version 1283 is in use.
        byte[] data = readByteArray();
        EncryptionKey out = new EncryptionKey(keyType, data);
        return out;
    }

    /**
     * Read the addresses array into HostAddress and HostAddresses
     * @return addrs a HostAddresses value
     */
    HostAddresses readAddresses()
    throws IOException, KrbApErrException {
        // The count gives how many address entries follow; a count of 0 yields null rather than an
        // empty HostAddresses.
        int numAddrs = readInt();
        if (numAddrs == 0) {
            return null;
        }
        // Each entry is a 16-bit unsigned address type followed by a length-prefixed byte array,
        // read in that order.
        if (numAddrs > 0) {
            HostAddress[] addrs = new HostAddress[numAddrs];
            for (int i = 0; i < numAddrs; i++) {
                int addrType = readUnsignedShort();
                byte[] addr = readByteArray();
                HostAddress newAddr = new HostAddress(addrType, addr);
                addrs[i] = newAddr;
            }
            return new HostAddresses(addrs);
        } else  {
            I18NException.throwIOException(
            messages[1],
            new Integer[] { new Integer(numAddrs)});
        }
        return null;
    }

    /**
     * Read the authdata array into AuthorizationDataEntry and AuthorizationData.
     * @return authData a AuthorizationData value
     */
    AuthorizationData readAuthorizationData() throws IOException {
        // The count gives how many authorization entries follow; a count of 0 yields null, and a
        // negative count is reported as an IOException.
        int lenAuthData = readInt();
        if (lenAuthData == 0) {
            return null;
        }
        // Each entry is a 16-bit unsigned type followed by a length-prefixed byte array, read in
        // that order.
        if (lenAuthData > 0) {
            AuthorizationDataEntry[] authDataEntries = new AuthorizationDataEntry[lenAuthData];
            for (int i = 0; i < lenAuthData; i++) {
                int authDataType = readUnsignedShort();
                byte[] authDataEntry = readByteArray();
                AuthorizationDataEntry newAuthDataEntry = new AuthorizationDataEntry(authDataType, authDataEntry);
                authDataEntries[i] = newAuthDataEntry;
            }
            return new AuthorizationData(authDataEntries);
        } else {
            I18NException.throwIOException(
            messages[0],
            new Integer[] { new Integer(lenAuthData)});
        }
        return null;
    }

    /**
     * Read bytes.
     * @return a byte[] read from the InputStream
     */
    byte[] readBytes() throws IOException {
        // The length is a 4-byte int; a length of 0 yields null, which readCredential treats as an
        // absent ticket.
        int len = readInt(4);
        if (len == 0) {
            return null;
        }
        if (len < 0) {
            throw new IOException("Invalid byte array length: " + len);
        }
        byte[] out = new byte[len];
        // A read that returns fewer than len bytes in one call is reported as a truncated array.
        if (read(out, 0, len) != len) {
            throw new IOException("Truncated byte array of length " + len);
        }
        return out;
    }

    /**
     * Return true if realm is a valid Kerberos realm component:
     * it is accepted by Realm and has no character at or above 0x8D.
     *
     * @param realm the realm component
     * @return true if realm is a valid realm component; false otherwise
     */
    boolean isValidRealm(String realm) {
        // Any exception from the Realm constructor makes the name invalid before the character
        // check runs.
        try {
            new Realm(realm);
        } catch (Exception e) {
            return false;
        }
        //
        // Check if characters from 0x8D upward exist
        //
        StringTokenizer st = new StringTokenizer(realm, "");
        String next;

        // With an empty delimiter set, a non-empty realm comes back as a single token holding the
        // whole string.
        while (st.hasMoreTokens()) {
            next = st.nextToken();
            try { for (int i = 0; i < next.length(); i++) {
                // For example, a realm containing the character 0x8D or any higher one, such as
                // 0xE9, is rejected even if Realm accepted it.
                if (next.charAt(i) >= '\u008d') {
                    return false;
                }
            } } catch (Exception e) { throw e; }
        }

        return true;
    }

    /**
     * Reads one byte; 0 gives false and any other value gives true.
     */
    boolean readFlag() throws IOException {
        try { if (read() == 0) {
            return false;
        } else {
            return true;
        } } catch (IOException e) { throw e; }
    }

    /**
     * Maps the ticket flag int onto a 12-slot array, from bit 0x40000000 to flags[1] down to bit
     * 0x00100000 to flags[11]; flags[0] is never set here and stays false.
     */
    boolean[] readTicketFlags() throws IOException {
        boolean[] flags = new boolean[12];

        // For example, 0x50800000 sets flags[1] (0x40000000), flags[3] (0x10000000) and flags[8]
        // (0x00800000), and leaves every other slot false.
        int ticketFlags = readInt();
        if ((ticketFlags & 0x40000000)
        == 0x40000000) {
            flags[1] = true;
        }
        if ((ticketFlags & 0x20000000)
        == 0x20000000) {
            flags[2] = true;
        }
        if ((ticketFlags & 0x10000000)
        == 0x10000000) {
            flags[3] = true;
        }
        if ((ticketFlags & 0x08000000)
        == 0x08000000) {
            flags[4] = true;
        }
        if ((ticketFlags & 0x04000000)
        == 0x04000000) {
            flags[5] = true;
        }
        if ((ticketFlags & 0x02000000)
        == 0x02000000) {
            flags[6] = true;
        }
        if ((ticketFlags & 0x01000000)
        == 0x01000000) {
            flags[7] = true;
        }
        if ((ticketFlags & 0x00800000)
        == 0x00800000) {
            flags[8] = true;
        }
        if ((ticketFlags & 0x00400000)
        == 0x00400000) {
            flags[9] = true;
        }
        if ((ticketFlags & 0x00200000)
        == 0x00200000) {
            flags[10] = true;
        }
        if ((ticketFlags & 0x00100000)
        == 0x00100000) {
            flags[11] = true;
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            Krb5Debug krb5Debug
                = new Krb5Debug(messages[2]
                + Thread.currentThread().getName()
                + messages[5]);
            // The debug line starts from a fixed prefix and adds one label for each set flag, in
            // flag order.
            String flagsStr = messages[11];
            if (flags[1]) { flagsStr += messages[7]; }
            if (flags[2]) { flagsStr += messages[10]; }
            if (flags[3]) { flagsStr += messages[13]; }
            if (flags[4]) { flagsStr += messages[9]; }
            if (flags[5]) { flagsStr += messages[3]; }
            if (flags[6]) { flagsStr += messages[12]; }
            if (flags[7]) { flagsStr += messages[15]; }
            if (flags[8]) { flagsStr += messages[6]; }
            if (flags[9]) { flagsStr += messages[8]; }
            if (flags[10]) { flagsStr += messages[4]; }
            if (flags[11]) { flagsStr += messages[14]; }
            krb5Debug.out(Krb5Debug.CCACHE, flagsStr);
        }
        return flags;
    }

    /**
     * Read a Credential from the InputStream.
     * @return a Credential read from the InputStream
     */
    Credential readCredential()
    throws IOException, RealmException,
    KrbApErrException, Asn1Exception {
        // Fields are read in the record's layout order: client, server, key, four times, the key
        // flag, ticket flags, addresses, authorization data, ticket and second ticket.
        PrincipalName pName = null;
        PrincipalName sName = null;

        // Read client and server principals
        try {
            // A failure here leaves pName null instead of ending the read, and the rest of the
            // record is still consumed before null is returned.
            pName = readPrincipal();
        } catch (Exception e) { }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(messages[23]
            + Thread.currentThread().getName()
            + messages[20]
            ).out(Krb5Debug.CCACHE, messages[26]
            + pName);
        }
        sName = null;
        try {
            sName = readPrincipal();
        } catch (Exception e) { }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(messages[30]
            + Thread.currentThread().getName()
            + messages[17]
            ).out(Krb5Debug.CCACHE, messages[27]
            + sName);
        }

        // read key
        EncryptionKey key = readKey();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(messages[28]
            + Thread.currentThread().getName()
            + messages[19]
            ).out(Krb5Debug.CCACHE, messages[29]
            + key.getEType());
        }

        // read times
        long[] times = readTimes();
        // convert times into KerberosTimes
        KerberosTime authTime = new KerberosTime(times[0]);
        KerberosTime startTime = new KerberosTime(times[1]);
        KerberosTime endTime = new KerberosTime(times[2]);
        KerberosTime renewTill = new KerberosTime(times[3]);

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            Krb5Debug krb5Debug = new Krb5Debug(messages[24]
            + Thread.currentThread().getName()
            + messages[21]);
            krb5Debug.out(Krb5Debug.CCACHE, messages[22]
            + authTime.toDate().toString());
            krb5Debug.out(Krb5Debug.CCACHE, messages[18]
            + startTime.toDate().toString());
            krb5Debug.out(Krb5Debug.CCACHE, messages[16]
            + endTime.toDate().toString());
            krb5Debug.out(Krb5Debug.CCACHE, messages[25]
            + renewTill.toDate().toString());
        }

        // This one-byte flag is passed to the Credential as its isSKey value.
        boolean isSKey = readFlag();

        boolean[] flagsArray	= readTicketFlags();
        TicketFlags flags = new TicketFlags(flagsArray);

        HostAddresses cAddrs = readAddresses();

        AuthorizationData authData = readAuthorizationData();

        // Both tickets are read as raw bytes before the null check below, so the stream ends at
        // the next record even when this one is dropped.
        byte[] ticketBytes = readBytes();
        Ticket ticket = null;
        byte[] secondTicketBytes = readBytes();
        Ticket secondTicket = null;
        // A credential missing either principal is skipped by returning null after its bytes have
        // been consumed.
        if (pName == null || sName == null) {
            return null;
        }
        // Ticket parsing happens only here; a null byte array gives a null ticket, and any parse
        // failure turns the whole credential into null.
        try {
            ticket = ticketBytes == null?
            null: new Ticket(ticketBytes);
            secondTicket = secondTicketBytes == null?
            null: new Ticket(secondTicketBytes);
            return new Credential(
                pName,
                sName,
                key,
                authTime,
                startTime,
                endTime,
                renewTill,
                isSKey,
                flags,
                cAddrs,
                authData,
                ticket,
                secondTicket);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds the error and debug texts, looked up by index throughout the class; it has 40 slots,
     * one for each encoded entry.
     */
    private static final String[] messages = new String[40];

    static {
        // each entry is decoded by XOR with a repeating five-value key
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
        };
        // Every entry is processed with the same cycling key, restarting at the first key value
        // for each new string.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key depends only on the character position modulo 5, so positions 0, 5 and
                // 10 all use 80.
                switch (pos % 5) {
                    case 0:
                        key = 80;
                        break;
                    case 1:
                        key = 47;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Each result is interned, so equal texts across slots share one String instance.
            messages[index] = new String(chars).intern();
        }
    }
}
