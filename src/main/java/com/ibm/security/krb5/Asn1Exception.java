package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = -1976048972908891791L;

    private final static String errorText;

    /**
     * Constructs an Asn1Exception with a message specifying the cause of error.
     */
    public Asn1Exception(int type) {
        super(errorText, type);
    }

    static {
        // the message text is stored XOR-masked and unmasked here
        char[] ac = "".toCharArray();
        for (int i = 0; i < ac.length; i++) {
            int c;
            switch (i % 5) {
                case 0:
                    c = 62;
                    break;
                case 1:
                    c = 125;
                    break;
                case 2:
                    c = 93;
                    break;
                case 3:
                    c = 96;
                    break;
                default:
                    c = 104;
                    break;
            }
            ac[i] = (char) (ac[i] ^ c);
        }

        errorText = (new String(ac)).intern();
    }
}
