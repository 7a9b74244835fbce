package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

// ----------------------------------------------------------------------------
//
// CLASS:       KrbException
//
// DESCRIPTION: This class represents the parent class for exceptions raised
//              by the KRB5 subpackage of the Security package.
//
// ----------------------------------------------------------------------------

public class KrbException extends Exception {

    // --------------------------------------------------------------------
    // Static Constants
    // --------------------------------------------------------------------

    /**
     * Specifies the Serial version UID for serialization.
     */
    private static final long serialVersionUID = 2128533996461728859L;

    // --------------------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------------------

    /**
     * Specifies the string which identifies the class name portion of the
     * exception message returned by the toString() method.
     */
    private String className;

    /**
     * Specifies the integer value of the KRB5 protocol return code contained
     * by this exception; <b>0</b> if no such code is contained.
     */
    private int returnCode;

    /**
     * Specifies the detail message for this Exception.
     */
    private String message;

    /**
     * Specifies an associated KRBError, if one.
     */
    private KRBError krbError;

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * localizable message value and formatting arguments.
     *
     * @param messageKey specifies the localizable message key for the
     *     desired detail message.
     * @param arguments specifies the optional formatting arguments for the
     *     desired detail message.
     */
    public KrbException(String messageKey, Object [] arguments) {
        // ----------------------------------------------------------------
        // Initialize my local variables.
        // ----------------------------------------------------------------

        className = strings[3];
        krbError = null;
        // ----------------------------------------------------------------
        // Generate the desired detail message (if any).
        // ----------------------------------------------------------------

        if (messageKey != null) {
            PropertyResource resource = PropertyResource.getExceptionInstance();
            if (arguments != null) {
                message = resource.getFormattedString(messageKey, arguments);
            } else {
                message = resource.getString(messageKey);
            }
        }
    }

    /** Constructs a <code>KrbException</code> instance with the
     *  specified class name and KRB5 protocol return code.
     */
    protected KrbException(String classNameArg, int krb5ErrorCodeArg) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(krb5ErrorCodeArg);

        // ----------------------------------------------------------------
        // Save the class name (if any).
        // ----------------------------------------------------------------

        if (classNameArg != null)
            className = classNameArg;

        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * class name and the specified localizable message value and formatting
     * arguments.
     *
     * @param classNameArg specifies the desired class name.
     * @param messageKey specifies the localizable message key for the
     *     desired detail message.
     * @param arguments specifies the optional formatting arguments for the
     *     desired detail message.
     */
    protected KrbException(String classNameArg, String messageKey,
        Object [] arguments) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(messageKey, arguments);

        // ----------------------------------------------------------------
        // Save the class name (if any).
        // ----------------------------------------------------------------

        if (classNameArg != null)
            className = classNameArg;

        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * class name, KRB5 protocol return code, and the specified localizable
     * message value and formatting arguments.
     *
     * @param classNameArg specifies the desired class name.
     * @param krb5ErrorCodeArg specifies the KRB5 protocol return code to be
     *     contained by this exception.
     * @param messageKey specifies the localizable message key for the
     *     desired detail message.
     * @param arguments specifies the optional formatting arguments for the
     *     desired detail message.
     */
    protected KrbException(String classNameArg, int krb5ErrorCodeArg,
        String messageKey, Object [] arguments) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(krb5ErrorCodeArg, messageKey, arguments);

        // ----------------------------------------------------------------
        // Save the class name (if any).
        // ----------------------------------------------------------------

        if (classNameArg != null)
            className = classNameArg;

        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * class name and detail message.
     *
     * @param classNameArg specifies the desired class name.
     * @param message specifies either the localization key, or the actual
     *     exception detail message.
     * @param isRawString is <code>true</code> if detailMessage should be used
     *     as the actual exception detail message, and <code>false</code> if it
     *     should be used as a localization key to obtain the actual detail
     *     message.
     */
    protected KrbException(String classNameArg, String message,
            boolean isRawString) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(message, isRawString);

        // ----------------------------------------------------------------
        // Save the class name (if any).
        // ----------------------------------------------------------------

        if (classNameArg != null)
            className = classNameArg;

        return;
    }

    /** Constructs an <code>KrbException</code> instance using
     *  the specified KRB5 protocol return code.
     */
    public KrbException(int krb5ErrorCode) {
        className = strings[2];
        returnCode = krb5ErrorCode;

        message = errorMessage(krb5ErrorCode);
        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * KRB5 protocol return code, and the specified KRBError.
     *
     * @param krb5ErrorCodeArg specifies the KRB5 protocol return code to be
     *     contained by this exception.
     * @param krbErrorArg contains the KRBError associated with this
     *     Krb5Exception
     */
    public KrbException(int krb5ErrorCodeArg, KRBError krbErrorArg)
    {
        className = strings[1];
        returnCode = krb5ErrorCodeArg;

        message = errorMessage(krb5ErrorCodeArg);
        krbError = krbErrorArg;
        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * KRB5 protocol return code and the specified localizable
     * message value and formatting arguments.
     *
     * @param krb5ErrorCode specifies the KRB5 protocol return code to be
     *     contained by this exception.
     * @param messageKey specifies the localizable message key for the
     *     desired detail message.
     * @param arguments specifies the optional formatting arguments for the
     *     desired detail message.
     */
    public KrbException(int krb5ErrorCode, String messageKey,
        Object [] arguments) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(messageKey, arguments);

        // ----------------------------------------------------------------
        // Save the KRB5 protocol return code.
        // ----------------------------------------------------------------

        returnCode = krb5ErrorCode;
        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * KRB5 protocol return code and detail message.
     *
     * @param krb5ErrorCode specifies the KRB5 protocol return code to be
     *     contained by this exception.
     * @param message specifies either the localization key, or the actual
     *     exception detail message.
     * @param isRawString is <code>true</code> if message should be used
     *     as the actual exception detail message, and <code>false</code> if it
     *     should be used as a localization key to obtain the actual detail
     *     message.
     */
    public KrbException(int krb5ErrorCode, String message,
            boolean isRawString) {
        className = strings[0];

        if (isRawString)
            this.message = message;
        else
            this.message = PropertyResource.getExceptionInstance()
                               .getString(message);

        returnCode = krb5ErrorCode;
        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * detail message.
     *
     * @param message specifies either the localization key, or the actual
     *     exception detail message.
     * @param isRawString is <code>true</code> if detailMessage should be used
     *     as the actual exception detail message, and <code>false</code> if it
     *     should be used as a localization key to obtain the actual detail
     *     message.
     */
    public KrbException(String message,
            boolean isRawString) {
        className = strings[4];

        if (isRawString)
            this.message = message;
        else
            this.message = PropertyResource.getExceptionInstance()
                               .getString(message);

        return;
    }

    /** Constructs an <code>KrbException</code> instance
     *  with the specified localizable detail message string
     *  and the formatting arguments.
     */
    public KrbException(String messageKey, Object [] arguments,
    I18NResource i18nResourceInstance) {
        className = strings[5];

        // ----------------------------------------------------------------
        // Generate the desired detail message (if any).
        // ----------------------------------------------------------------

        if (messageKey == null || i18nResourceInstance == null)
            return;

        if (arguments != null)
            message = i18nResourceInstance.getFormattedString(
                messageKey, arguments);
        else
            message = i18nResourceInstance.getString(messageKey);

        return;
    }

    /** Constructs an <code>KrbException</code> instance
     *  with the specified  KRB5 protocol return code and
     *  the specified localizable detail message string
     *  and the formatting arguments.
     */
    public KrbException(int krb5ErrorCode, String messageKey,
        Object [] arguments, I18NResource i18nResourceInstance) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(messageKey, arguments, i18nResourceInstance);

        // ----------------------------------------------------------------
        // Save the KRB5 protocol return code.
        // ----------------------------------------------------------------

        returnCode = krb5ErrorCode;
        return;
    }

    /**
     * Constructs a <b><code>KrbException</code></b> with the specified
     * class name, KRB5 protocol return code, and the specified detail
     * message.
     *
     * @param classNameArg specifies the desired class name.
     * @param krb5ErrorCodeArg specifies the KRB5 protocol return code to be
     *     contained by this exception.
     * @param detailMessage specifies the desired detail message.
     */
    protected KrbException(String classNameArg, int krb5ErrorCodeArg,
        String detailMessage) {
        // ----------------------------------------------------------------
        // Let the other constructor do its thing.
        // ----------------------------------------------------------------

        this(krb5ErrorCodeArg);

        // ----------------------------------------------------------------
        // Save the class name (if any).
        // ----------------------------------------------------------------

        if (classNameArg != null)
            className = classNameArg;

        // ----------------------------------------------------------------
        // Concatenate the detail message onto the standard detail message
        // generated for the specified KRB5 protocol return code.
        // ----------------------------------------------------------------

        StringBuffer workBuffer = new StringBuffer();
        workBuffer.append(message);
        workBuffer.append(" ");
        workBuffer.append(detailMessage);
        message = workBuffer.toString();
        returnCode = krb5ErrorCodeArg;

        return;
    }

    // ------------------------------------------------------------------------
    //
    // METHOD:      returnCode
    //
    // DESCRIPTION: This method returns the integer value of the KRB5 protocol
    //              return code contained by this exception.
    //
    // ARGUMENTS:   None.
    //
    // RETURNS:     If this exception contains a KRB5 protocol return code,
    //              that value is returned; otherwise, <b>0</b> is returned.
    //
    // THROWS:      None.
    //
    // ------------------------------------------------------------------------

    public int returnCode() {
        return returnCode;
    }

    // ------------------------------------------------------------------------
    //
    // METHOD:      returnCodeMessage
    //
    // DESCRIPTION: This method returns the String value of the KRB5 protocol
    //              return code contained by this exception.
    //
    // ARGUMENTS:   None.
    //
    // RETURNS:     If a message exists for the contained KRB5 protocol return
    //              code, that message is returned; otherwise, <b>null</b> is
    //              returned.
    //
    // THROWS:      None.
    //
    // ------------------------------------------------------------------------

    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    // ------------------------------------------------------------------------
    //
    // METHOD:      errorMessage
    //
    // DESCRIPTION: This method returns the String value of the specified KRB5
    //              protocol return code.
    //
    // ARGUMENTS:   The KRB5 protocol return code.
    //
    // RETURNS:     If a message exists for the specified return code, that
    //              message is returned; otherwise, <b>null</b> is returned.
    //
    // THROWS:      None.
    //
    // ------------------------------------------------------------------------

    public static String errorMessage(int krb5ErrorCode) {
        // ----------------------------------------------------------------
        // Try to get the message for the specified error code.
        // ----------------------------------------------------------------

        PropertyResource resource = PropertyResource.getExceptionInstance();
        String messageKey = Krb5.getErrorMessageKey(krb5ErrorCode);
        if (messageKey != null)
            return resource.getString(messageKey);
        else
            return null;
    }

    // ------------------------------------------------------------------------
    //
    // METHOD:      toString
    //
    // DESCRIPTION: This method returns the string representation of this
    //              exception.
    //
    // ARGUMENTS:   None.
    //
    // RETURNS:     The desired string.
    //
    // THROWS:      None.
    //
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        PropertyResource resource = PropertyResource.getGeneralInstance();
        if (message != null)
            return resource.getFormattedString(strings[7],
                new Object [] {className, new Integer(returnCode), message});
        else
            return resource.getFormattedString(strings[6],
                new Object [] {className, new Integer(returnCode)});
    }

    /** Returns the detailed message string of this exception.
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Returns the KRBError associated with this KrbException.  May be
     * null, but only if message and returnCode are used instead.
     */
    public KRBError getError() {
        return krbError;
    }

    @Override
    public int hashCode() {
        int result = 17;

        result = 37*result + returnCode;
        if (krbError != null)
            result = 37*result + krbError.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Standard test for equality.
        if (this == obj)
            return true;

        // Ensure that we're looking at the right kind of object.
        if (!(obj instanceof KrbException))
            return false;

        // Check the values of the return code.
        KrbException other = (KrbException)obj;
        if (returnCode != other.returnCode)
            return false;

        // Check the saved KRB5 error structure (if applicable).
        if (krbError == null)
            return other.krbError == null;

        return krbError.equals(other.krbError);
    }

    private static final String[] strings;

    static {
        String[] obfuscatedStrings;
        char[] chars;
        int length, offset;

        obfuscatedStrings = new String[] {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        };


        strings = obfuscatedStrings;
        for (int i = 0; i < strings.length; i++) {
            chars = strings[i].toCharArray();
            length = chars.length;
            offset = 0;
            while (offset < length) {
                char oc = chars[offset];
                char key;
                switch (offset++ % 5) {
                    case 0:
                        key = 86;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 124;
                        break;
                    default:
                        key = 54;
                        break;
                }
                chars[offset-1] = (char)(oc ^ key);
            }
            obfuscatedStrings[i] = new String(chars).intern();
        }
    }
}
