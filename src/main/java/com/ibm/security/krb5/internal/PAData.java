package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The PA-DATA of RFC 4120: a pre-authentication type and its value.
 */
public class PAData {

    public static final int PA_PW_SALT = 3;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value == null ? new byte[0] : value.clone();
    }

    /** Reads one DER PA-DATA: padata-type [1], padata-value [2]. */
    public PAData(DerInputStream in) throws IOException, Asn1Exception {
        DerInputStream[] fields = KerberosDer.readFields(in, 3, 1, 2);
        type = fields[1].getInteger();
        value = fields[2].getOctetString();
    }

    /** Reads a DER SEQUENCE OF PA-DATA (METHOD-DATA). */
    public static PAData[] parseSequence(DerInputStream in) throws IOException, Asn1Exception {
        DerValue[] items = in.getSequence(2);
        PAData[] result = new PAData[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = new PAData(new DerInputStream(items[i].toByteArray()));
        }
        return result;
    }

    public byte[] asn1Encode() {
        return KerberosDer.writeFields(null, KerberosDer.integer(type), KerberosDer.octets(value));
    }

    /**
     * The salt and string-to-key parameters for an encryption type; both
     * null where the PA data gives none.
     */
    public static class SaltAndParams {
        private final int etype;
        public final String salt;
        public final byte[] params;

        SaltAndParams(int etype, String salt, byte[] params) {
            this.etype = etype;
            this.salt = salt;
            this.params = params;
        }
    }

    /**
     * Finds the salt and parameters for an etype: from its ETYPE-INFO2
     * entry, else its ETYPE-INFO entry, else PW-SALT.
     */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pa) {
        for (int wanted : new int[]{PA_ETYPE_INFO2, PA_ETYPE_INFO, PA_PW_SALT}) {
            for (PAData data : pa == null ? new PAData[0] : pa) {
                if (data.type == wanted && wanted == PA_PW_SALT) {
                    return new SaltAndParams(etype, new String(data.value, StandardCharsets.UTF_8), null);
                }
                if (data.type == wanted) {
                    for (SaltAndParams entry : etypeInfoEntries(data)) {
                        if (entry.etype == etype) {
                            return entry;
                        }
                    }
                }
            }
        }
        return new SaltAndParams(etype, null, null);
    }

    /** The first etype that ETYPE-INFO2, else ETYPE-INFO, offers; 0 if none. */
    static int getPreferredEType(PAData[] pa) {
        for (int wanted : new int[]{PA_ETYPE_INFO2, PA_ETYPE_INFO}) {
            for (PAData data : pa == null ? new PAData[0] : pa) {
                List<SaltAndParams> entries = data.type == wanted ? etypeInfoEntries(data) : List.of();
                if (!entries.isEmpty()) {
                    return entries.get(0).etype;
                }
            }
        }
        return 0;
    }

    /** Reads the entries of ETYPE-INFO (salt an OCTET STRING) or ETYPE-INFO2 (a KerberosString). */
    private static List<SaltAndParams> etypeInfoEntries(PAData data) {
        List<SaltAndParams> entries = new ArrayList<>();
        try {
            for (DerValue entry : new DerInputStream(data.value).getSequence(2)) {
                DerInputStream[] fields = KerberosDer.readFields(
                        new DerInputStream(entry.toByteArray()), 3, 0);
                String salt = fields[1] == null ? null : data.type == PA_ETYPE_INFO2
                        ? fields[1].getGeneralString()
                        : new String(fields[1].getOctetString(), StandardCharsets.UTF_8);
                byte[] params = fields[2] == null ? null : fields[2].getOctetString();
                entries.add(new SaltAndParams(fields[0].getInteger(), salt, params));
            }
        } catch (IOException | Asn1Exception e) {
            // a malformed list offers the entries read before the fault
        }
        return entries;
    }
}
