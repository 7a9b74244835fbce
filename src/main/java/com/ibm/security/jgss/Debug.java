package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * A class that allows the debugging output for some key classes of the JGSS
 * provider to be turned on and off.
 */
public class Debug {

    /**
     * Turn on all debugging output.  This setting overrides all other
     * categories.
     */
    public static final int OPTS_ALL = 1;

    /**
     * Turn off all debugging output.  Setting this clears all other
     * categories.
     */
    public static final int OPTS_OFF = 2;

    /**
     * Debugging category: application.
     */
    public static final int OPTS_CAT_APPLICATION = 3;

    /**
     * Debugging category: context.
     */
    public static final int OPTS_CAT_CONTEXT = 4;

    /**
     * Debugging category: credential.
     */
    public static final int OPTS_CAT_CREDENTIAL = 5;

    /**
     * Debugging category: marshal.
     */
    public static final int OPTS_CAT_MARSHAL = 6;

    /**
     * Debugging category: MIC.
     */
    public static final int OPTS_CAT_MIC = 7;

    /**
     * Debugging category: provider.
     */
    public static final int OPTS_CAT_PROVIDER = 8;

    /**
     * Debugging category: wrap.
     */
    public static final int OPTS_CAT_WRAP = 9;

    /**
     * Debugging category: unmarshal.
     */
    public static final int OPTS_CAT_UNMARSHAL = 10;

    /**
     * Debugging category: QOP.
     */
    public static final int OPTS_CAT_QOP = 11;

    /**
     * The number of legal debug categories.
     */
    private final int optionCount = 12;

    /**
     * BitSet containing the debug categories the user has chosen.
     */
    private BitSet options = new BitSet(optionCount);

    /**
     * Used to turn the binary data into HEX and ASCII sections.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Debug option string read at class initialization; null if it could
     * not be read.
     */
    private static String debugOptions;

    /**
     * Text printed before the process exits when the corresponding option
     * is given.
     */
    private static String pendingValue;

    /**
     * Names of the debugging categories.
     */
    private static final String[] categoryNames;

    /**
     * Decoded message and option strings.
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[]{
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
        };

        categoryNames = new String[]{
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
        };

        try {
            debugOptions = AccessController.doPrivileged(new DebugPropertyAction());
        }
        catch (Exception e) {
            System.err.println(decode(unmask("")) + e.toString());
            debugOptions = null;
        }

        pendingValue = decode(unmask(""));

        // A special option value prints the package version
        if (decode(unmask("")).equalsIgnoreCase(debugOptions)) {
            System.out.println(decode(unmask("")) +
                    getPackageVersion(decode(unmask(""))));
        }
    }

    /**
     * Constructs a new instance of Debug, initialised from the debug
     * options read at class initialization.
     */
    public Debug() {
        try {
            parseOptions();
        }
        catch (Exception e) {
            System.out.println(lookupStrings[34] + e.toString());
            options = new BitSet(optionCount);
        }
    }

    /**
     * Constructs a new instance of Debug.
     *
     * @param opts a BitSet containing the categories to turn on/off.
     * A bit must be set for the debugging to be turned on.
     */
    public Debug(BitSet opts) {
        try {
            if (opts != null) {
                options = opts;
            }
            else {
                parseOptions();
            }
        }
        catch (Exception e) {
            System.out.println(lookupStrings[35] + e.toString());
            new BitSet(optionCount);
        }
    }

    /**
     * Debugging output
     *
     * @param category the category of the message (must be one of the valid
     * categories)
     * @param message the message to output
     */
    public void out(int category, String message) {
        String text = Thread.currentThread().getName();
        if (category == OPTS_ALL || category == OPTS_OFF) {
            return;
        }

        try {
            if (on(category) == false) {
                return;
            }

            if (message.indexOf(text) > 0) {
                text = "";
            }

            System.out.println(categoryNames[category]
                + " " + text + " " + message);
            System.out.flush();
        }
        catch (Exception e) {
            System.out.println(lookupStrings[37] + e.toString());
            options = new BitSet(optionCount);
        }
    }

    /**
     * Debugging output
     *
     * @param category the category of the message (must be one of the valid
     * categories)
     * @param b The byte array to output
     */
    public void out(int category, byte[] b) {
        String hexBytes = "";
        String text = Thread.currentThread().getName();
        if (category == OPTS_ALL || category == OPTS_OFF) {
            return;
        }

        try {
            if (on(category) == false) {
                return;
            }

            if (b == null) {
                System.out.println(categoryNames[category] + lookupStrings[36]);
                System.out.flush();
                return;
            }

            hexBytes = hexEncoder.encodeBuffer(b);
            System.out.println(categoryNames[category]
                + " " + text + " " + hexBytes);
            System.out.flush();
        }
        catch (Throwable e) {
            options = new BitSet(optionCount);
        }
    }

    /**
     * Debugging output
     *
     * @param category the category of the message (must be one of the valid
     * categories)
     * @param b The byte array to output
     * @param label unused label
     */
    void outBytesWithLabel(int category, byte[] b, String label) {
        out(category, b);
    }

    /**
     * Determines whether any debugging is turned on.
     *
     * @return true if any debugging is turned on
     */
    public boolean on() {
        return (options.get(OPTS_ALL) ||
                options.get(OPTS_CAT_APPLICATION) ||
                options.get(OPTS_CAT_CONTEXT) ||
                options.get(OPTS_CAT_CREDENTIAL) ||
                options.get(OPTS_CAT_MARSHAL) ||
                options.get(OPTS_CAT_MIC) ||
                options.get(OPTS_CAT_PROVIDER) ||
                options.get(OPTS_CAT_WRAP) ||
                options.get(OPTS_CAT_UNMARSHAL) ||
                options.get(OPTS_CAT_QOP));
    }

    /**
     * Determines whether debugging is turned on for a particular category.
     *
     * @param category the category of the message (must be one of the valid
     * categories)
     *
     * @return true if debugging is turned on for the category.
     */
    public boolean on(int category) {
        return (options.get(category) || options.get(OPTS_ALL));
    }

    /**
     * Turns on debugging for a category.
     *
     * @param category  One of the available options on this class
     */
    public void set(int category) {
        if (category == OPTS_OFF) {
            options = new BitSet(optionCount);
            return;
        }
        options.set(category);
    }

    /**
     * Turns off debugging for a category.
     *
     * @param category  One of the available options on this class
     */
    public void unset(int category) {
        if (category == OPTS_OFF) {
            return;
        }

        if (category == OPTS_ALL) {
            options = new BitSet(optionCount);
            return;
        }

        options.clear(category);
    }

    /**
     * Returns a string representation of the class.
     *
     * @return the string representation of the class
     */
    @Override
    public String toString() {
        String text = getClass().getName() + "";
        PropertyResource mainResource = null;

        if (options.get(OPTS_ALL)) {
            mainResource = PropertyResource.getGeneralInstance();
            text += mainResource.getString(lookupStrings[33]) + "";
            return text;
        }

        if (on() == false) {
            mainResource = PropertyResource.getGeneralInstance();
            text += mainResource.getString(lookupStrings[30]) + "";
            return text;
        }

        if (options.get(OPTS_CAT_APPLICATION)) {
            text += lookupStrings[31];
        }

        if (options.get(OPTS_CAT_CONTEXT)) {
            text += lookupStrings[24];
        }

        if (options.get(OPTS_CAT_CREDENTIAL)) {
            text += lookupStrings[26];
        }

        if (options.get(OPTS_CAT_MARSHAL)) {
            text += lookupStrings[32];
        }

        if (options.get(OPTS_CAT_MIC)) {
            text += lookupStrings[23];
        }

        if (options.get(OPTS_CAT_PROVIDER)) {
            text += lookupStrings[28];
        }

        if (options.get(OPTS_CAT_WRAP)) {
            text += lookupStrings[27];
        }

        if (options.get(OPTS_CAT_UNMARSHAL)) {
            text += lookupStrings[25];
        }

        if (options.get(OPTS_CAT_QOP)) {
            text += lookupStrings[29];
        }

        return text + "";
    }

    /**
     * Examines the debug option string to work out which options
     * are required, and stores these options in the <code>options</code>
     * BitSet.
     */
    private void parseOptions() {
        String key;

        if (debugOptions == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        StringTokenizer tokenizer =
            new StringTokenizer(debugOptions,
                lookupStrings[9]);

        while (tokenizer.hasMoreTokens()) {
            key = tokenizer.nextToken();
            if (key.equalsIgnoreCase(lookupStrings[15])) {
                options = new BitSet(optionCount);
                return;
            }
            else if (key.equalsIgnoreCase(lookupStrings[7])) {
                options.set(OPTS_ALL);
                return;
            }
            else if (key.equalsIgnoreCase(lookupStrings[10])
                  || key.equalsIgnoreCase(lookupStrings[5])) {
                options.set(OPTS_CAT_APPLICATION);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[22])
                  || key.equalsIgnoreCase(lookupStrings[1])) {
                options.set(OPTS_CAT_CONTEXT);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[19])) {
                options.set(OPTS_CAT_WRAP);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[2])) {
                options.set(OPTS_CAT_MIC);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[13])
                  || key.equalsIgnoreCase(lookupStrings[8])) {
                options.set(OPTS_CAT_MARSHAL);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[16])
                  || key.equalsIgnoreCase(lookupStrings[18])) {
                options.set(OPTS_CAT_UNMARSHAL);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[3])
                  || key.equalsIgnoreCase(lookupStrings[21])
                  || key.equalsIgnoreCase(lookupStrings[17])
                  || key.equalsIgnoreCase(lookupStrings[14])) {
                options.set(OPTS_CAT_PROVIDER);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[0])
                  || key.equalsIgnoreCase(lookupStrings[11])
                  || key.equalsIgnoreCase(lookupStrings[20])
                  || key.equalsIgnoreCase(lookupStrings[12])) {
                options.set(OPTS_CAT_CREDENTIAL);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[4])) {
                options.set(OPTS_CAT_QOP);
            } // end-if
            else if (key.equalsIgnoreCase(lookupStrings[6])) {
                System.out.println(pendingValue);
                System.out.flush();
                System.exit(1);
            } // end-if
        } // end-while

        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }

    private static String getPackageVersion(String packageTitle) {
        String packageVersion = lookupStrings[38];

        try {
            String impVer = Class.forName(packageTitle).getPackage().getImplementationVersion();
            packageVersion = impVer.substring(impVer.indexOf("") + 1);
        }
        catch (Exception e) {
            // Might get NPE or ClassNotFound
        }

        return packageVersion;
    } // end of method

    /**
     * First step of decoding a masked string constant: single characters
     * get an extra mask.
     */
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5d;
        }
        return chars;
    }

    /**
     * Second step of decoding a masked string constant: each character is
     * XORed with a repeating five-value key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
