/*
 * Writes a credentials cache in the binary layout of the version given to the constructor; that
 * version changes how principals and keys are written. Creating the writer writes the version. The
 * expected order is then writeClient once, followed by writeCredential for each credential,
 * matching readCache, which reads the principal and then credentials.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache file of the given version (0x0501 to 0x0504):
 * the version, then the client, then credentials, as CCacheInputStream reads them.
 */
public class CredentialsWriter extends KrbDataOutputStream {

    public CredentialsWriter(OutputStream out, int version) throws IOException {
        super(out, version);
        writeShort(version);
        if (version == 0x0504) {
            // Version 0x0504 has a header whose length field comes first; writing 0 gives a header
            // with no tags.
            writeShort(0); // an empty header
        }
    }

    /** Writes the cache's default principal. */
    public void writeClient(PrincipalName client) throws IOException {
        writePrincipal(client);
    }

    private void writePrincipal(PrincipalName name) throws IOException {
        String[] components = name.getNameStrings();
        // Version 0x0501 stores no name type and counts the realm with the components: a principal
        // of two components is written as 3, then the realm and the two strings. Later versions
        // write the name type and then 2.
        if (version == 0x0501) {
            writeInt(components.length + 1);
        } else {
            writeInt(name.getNameType());
            writeInt(components.length);
        }
        writeString(name.getRealmString());
        for (String component : components) {
            writeString(component);
        }
    }

    public void writeCredential(Credential cred) throws IOException {
        writePrincipal(cred.client);
        writePrincipal(cred.server);
        writeShort(cred.key.getEType());
        if (version == 0x0503) {
            // Under 0x0503 the key's etype is written a second time, so the layout has two 16-bit
            // fields before the key bytes.
            writeShort(cred.key.getEType());
        }
        writeBytes(cred.key.getBytes());
        for (KerberosTime time : new KerberosTime[]{cred.authTime, cred.startTime, cred.endTime, cred.renewTill}) {
            // Each time becomes getTime() divided by 1000, truncated to an int; a null time is
            // written as 0.
            writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
        }
        writeByte(cred.isSKey ? 1 : 0);
        writeInt(cred.flags.toInt());
        HostAddress[] addresses = cred.cAddr == null ? new HostAddress[0] : cred.cAddr.getAddresses();
        writeInt(addresses.length);
        for (HostAddress address : addresses) {
            writeShort(address.addrType);
            writeBytes(address.address);
        }
        AuthorizationDataEntry[] entries = cred.authorizationData == null
                ? new AuthorizationDataEntry[0] : cred.authorizationData.getEntries();
        writeInt(entries.length);
        for (AuthorizationDataEntry entry : entries) {
            writeShort(entry.adType);
            writeBytes(entry.adData);
        }
        writeTicket(cred.ticket);
        writeTicket(cred.secondTicket);
    }

    private void writeTicket(Ticket ticket) throws IOException {
        // A missing ticket is written as a zero length with no bytes after it.
        writeBytes(ticket == null ? new byte[0] : ticket.asn1Encode());
    }

    /** A counted octet string: a 4-byte length, then the bytes. */
    private void writeBytes(byte[] bytes) throws IOException {
        writeInt(bytes.length);
        write(bytes);
    }
}
