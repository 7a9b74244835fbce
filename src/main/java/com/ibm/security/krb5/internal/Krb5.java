/*
 * Maps numeric Kerberos error codes to message keys: a static initializer fills a map once, and
 * lookups only read it afterwards.
 */
package com.ibm.security.krb5.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Kerberos error codes: those of RFC 4120 section 7.5.9, and the codes
 * this library raises itself.
 */
public final class Krb5 {

    /**
     * Written only in the static initializer; after class initialization it is only read.
     */
    private static final Map<Integer, String> ERROR_KEYS = new HashMap<>();

    static {
        // The array index is the error code, so order matters: index 25 is
        // KDC_ERR_PREAUTH_REQUIRED and index 60 is KRB_ERR_GENERIC. The null slots at 30, 43 and
        // 53 to 59 keep later names at their codes; inserting or removing an entry shifts every
        // name after it.
        String[] rfc4120 = {
            "KDC_ERR_NONE", "KDC_ERR_NAME_EXP", "KDC_ERR_SERVICE_EXP", "KDC_ERR_BAD_PVNO",
            "KDC_ERR_C_OLD_MAST_KVNO", "KDC_ERR_S_OLD_MAST_KVNO", "KDC_ERR_C_PRINCIPAL_UNKNOWN",
            "KDC_ERR_S_PRINCIPAL_UNKNOWN", "KDC_ERR_PRINCIPAL_NOT_UNIQUE", "KDC_ERR_NULL_KEY",
            "KDC_ERR_CANNOT_POSTDATE", "KDC_ERR_NEVER_VALID", "KDC_ERR_POLICY", "KDC_ERR_BADOPTION",
            "KDC_ERR_ETYPE_NOSUPP", "KDC_ERR_SUMTYPE_NOSUPP", "KDC_ERR_PADATA_TYPE_NOSUPP",
            "KDC_ERR_TRTYPE_NOSUPP", "KDC_ERR_CLIENT_REVOKED", "KDC_ERR_SERVICE_REVOKED",
            "KDC_ERR_TGT_REVOKED", "KDC_ERR_CLIENT_NOTYET", "KDC_ERR_SERVICE_NOTYET",
            "KDC_ERR_KEY_EXPIRED", "KDC_ERR_PREAUTH_FAILED", "KDC_ERR_PREAUTH_REQUIRED",
            "KDC_ERR_SERVER_NOMATCH", "KDC_ERR_MUST_USE_USER2USER", "KDC_ERR_PATH_NOT_ACCEPTED",
            "KDC_ERR_SVC_UNAVAILABLE", null, "KRB_AP_ERR_BAD_INTEGRITY", "KRB_AP_ERR_TKT_EXPIRED",
            "KRB_AP_ERR_TKT_NYV", "KRB_AP_ERR_REPEAT", "KRB_AP_ERR_NOT_US", "KRB_AP_ERR_BADMATCH",
            "KRB_AP_ERR_SKEW", "KRB_AP_ERR_BADADDR", "KRB_AP_ERR_BADVERSION", "KRB_AP_ERR_MSG_TYPE",
            "KRB_AP_ERR_MODIFIED", "KRB_AP_ERR_BADORDER", null, "KRB_AP_ERR_BADKEYVER",
            "KRB_AP_ERR_NOKEY", "KRB_AP_ERR_MUT_FAIL", "KRB_AP_ERR_BADDIRECTION", "KRB_AP_ERR_METHOD",
            "KRB_AP_ERR_BADSEQ", "KRB_AP_ERR_INAPP_CKSUM", "KRB_AP_PATH_NOT_ACCEPTED",
            "KRB_ERR_RESPONSE_TOO_BIG", null, null, null, null, null, null, null,
            "KRB_ERR_GENERIC", "KRB_ERR_FIELD_TOOLONG", "KDC_ERROR_CLIENT_NOT_TRUSTED",
            "KDC_ERROR_KDC_NOT_TRUSTED", "KDC_ERROR_INVALID_SIG", "KDC_ERR_KEY_TOO_WEAK",
            "KDC_ERR_CERTIFICATE_MISMATCH", "KRB_AP_ERR_NO_TGT", "KDC_ERR_WRONG_REALM",
            "KRB_AP_ERR_USER_TO_USER_REQUIRED", "KDC_ERR_CANT_VERIFY_CERTIFICATE",
            "KDC_ERR_INVALID_CERTIFICATE", "KDC_ERR_REVOKED_CERTIFICATE",
            "KDC_ERR_REVOCATION_STATUS_UNKNOWN", "KDC_ERR_REVOCATION_STATUS_UNAVAILABLE",
            "KDC_ERR_CLIENT_NAME_MISMATCH", "KDC_ERR_KDC_NAME_MISMATCH"
        };
        for (int code = 0; code < rfc4120.length; code++) {
            // Null slots add no key, so lookups of those codes return null.
            if (rfc4120[code] != null) {
                ERROR_KEYS.put(code, rfc4120[code]);
            }
        }
        // Codes of this library
        ERROR_KEYS.put(101, "KRB_ERR_REQ_OPTIONS");
        // Library codes sit above 76, the last RFC index here, so they never overwrite an RFC
        // entry; 906 is the code the message readers in this package throw for a bad tag or a
        // missing field.
        ERROR_KEYS.put(600, "REALM_ILLCHAR");
        ERROR_KEYS.put(601, "REALM_NULL");
        ERROR_KEYS.put(906, "ASN1_BAD_ID");
    }

    private Krb5() {
    }

    /** Returns the message key of an error code, or null for an unknown code. */
    public static String getErrorMessageKey(int code) {
        // An unknown code, including a null slot such as 30, yields null.
        return ERROR_KEYS.get(code);
    }
}
