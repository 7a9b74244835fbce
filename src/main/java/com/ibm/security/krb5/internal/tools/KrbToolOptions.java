package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * Implements the common command line options for Kerberos specific tools.
 */

class KrbToolOptions {

  static {
    strings = init();
  }

  /**
   * indicating whether to use the credentials cache
   */
  private boolean useCache = true;
  private boolean usePassword = false;
  private String keytabFile;

  public boolean verbose = false;

  /**
   * tri-state for forwarding indicating positive, negative or unspecified
   */
  public short forwardable = 0;

  /**
   * tri-state for renewable indicating positive, negative or unspecified
   */
  public short renewable = 0;

  /**
   * tri-state for proxy indicating positive, negative or unspecified
   */
  public short proxiable = 0;

  public boolean initialized = false;

  /**
   * ticket start time
   */
  public KerberosTime startTime;

  /**
   * ticket expiration time
   */
  public KerberosTime endTime;

  /**
   * service name
   */
  public String serviceName;

  /**
   * configuration file name
   */
  public String config;

  /**
   * credential cache
   */
  public String credentialCache;

  private PrincipalName principal;

  public String realm;

  String target;

  public boolean enabled;

  /**
   * Default constructor using the default credentials cache and the default
   * principal.
   */
  public KrbToolOptions() throws RuntimeException, RealmException {
    credentialCache = FileCredentialsCache.getDefaultPath();
    if (credentialCache == null)
      I18NException.throwRuntimeException(KrbToolOptions.strings[33]);
    principal = this.loadDefaultPrincipal();
  }

  /**
   * Constructor for creating KrbToolOptions. It parses the command line
   * arguments and extracts the supported parameters.
   * <p>
   * If no credentials cache is specified, the default one is used. If no
   * principal is specified and no password is to be used, the default
   * principal is loaded.
   *
   * @param args
   *            String[] command line arguments.
   */
  public KrbToolOptions(String[] args) throws KrbException, RuntimeException, IOException {

    String principalOption = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(KrbToolOptions.strings[13]))
        forwardable = 1;
      else if (args[i].equals(KrbToolOptions.strings[8]))
        forwardable = -1;
      else if (args[i].equals(KrbToolOptions.strings[6]))
        proxiable = 1;
      else if (args[i].equals(KrbToolOptions.strings[26]))
        proxiable = -1;
      else if (args[i].equals(KrbToolOptions.strings[15]))
        renewable = 1;
      else if (args[i].equals(KrbToolOptions.strings[28]))
        renewable = -1;
      else if (args[i].equals(KrbToolOptions.strings[17])) {
        if (i + 1 < args.length && args[i + 1].startsWith(""))
          I18NException.throwIllegalArgumentException(KrbToolOptions.strings[27]);
        else if (i == args.length - 1)
          I18NException.throwIllegalArgumentException(KrbToolOptions.strings[21],
            new String[] { KrbToolOptions.strings[22], KrbToolOptions.strings[19] });
        else {
          if (args[i + 1].length() < 5
            || !args[i + 1].substring(0, 5).equalsIgnoreCase(KrbToolOptions.strings[3]))
            I18NException.throwIllegalArgumentException(KrbToolOptions.strings[0], new String[] { KrbToolOptions.strings[14], KrbToolOptions.strings[20] });
          credentialCache = args[i + 1].substring(5);
          ++i;
        }
      }
      else if (args[i].equals(KrbToolOptions.strings[4]))
        useCache = false;
      else if (args[i].equals(KrbToolOptions.strings[2]))
        usePassword = true;
      else if (args[i].equals(KrbToolOptions.strings[11])) {
        if (keytabFile != null)
          I18NException.throwIllegalArgumentException(KrbToolOptions.strings[7],
            new String[] { KrbToolOptions.strings[12] });
        else if (i + 1 < args.length)
          keytabFile = args[++i];
        else
          I18NException.throwIllegalArgumentException(KrbToolOptions.strings[10],
            new String[] { KrbToolOptions.strings[23] });
        usePassword = true;
      }
      else if (args[i].equalsIgnoreCase(KrbToolOptions.strings[16])) {
        printUsage();
        System.exit(0);
      }
      else if (principalOption == null) {
        principalOption = args[i];
        try {
          principal = new PrincipalName(principalOption);
        }
        catch (Exception e) {
          I18NException.throwIllegalArgumentException(KrbToolOptions.strings[5],
            new String[] { principalOption });
        }

        if (principal.getRealm() == null) {
          String realm = Config.getInstance().getDefault(KrbToolOptions.strings[9],
            KrbToolOptions.strings[1]);
          if (realm != null)
            principal.setRealm(realm);
          else {
            I18NException.throwIllegalArgumentException(KrbToolOptions.strings[18]);
          }
        }
      }
      else if (target == null) {
        target = args[i];
      }
      else {
        I18NException.throwIllegalArgumentException(KrbToolOptions.strings[24]);
      }
    } // end of outer-most for loop

    if (principal == null && !usePassword) {
      principal = this.loadDefaultPrincipal();
    }

    if (credentialCache == null) {
      credentialCache = FileCredentialsCache.getDefaultPath();
      if (credentialCache == null)
        I18NException.throwRuntimeException(KrbToolOptions.strings[25]);
    }
  }

  /**
   * Sets the realm.
   *
   * @param realm
   *            String
   * @exception RealmException
   *                The RealmException.
   */
  public void setRealm(String realm) throws RealmException {
    this.realm = realm;
  }

  /**
   * Get realm.
   *
   * @return the name of realm.
   */
  public String getRealm() {
    if (realm != null)
      return realm;
    else if (principal != null)
      return principal.getRealmString();
    else
      return null;
  }

  /**
   * Load and return the default principal. It is read from the default
   * ticket cache, or else built from the looked-up user name.
   */
  PrincipalName loadDefaultPrincipal() {
    String defaultTicketCache = null;
    String defaultRealm = null;
    try {
      defaultRealm = Config.getInstance().getDefaultRealm();
    }
    catch (KrbException e) {
      return null;
    }

    defaultTicketCache = (String)AccessController.doPrivileged(new SystemPropertyAction(this));
    if (defaultTicketCache != null && defaultTicketCache.length() >= 5
      && defaultTicketCache.substring(0, 5).equalsIgnoreCase(KrbToolOptions.strings[30]))
      defaultTicketCache = defaultTicketCache.substring(5);
    defaultTicketCache = canonicalizePath(defaultTicketCache);

    if (defaultTicketCache != null) {
      try (CCacheInputStream in = new CCacheInputStream(new FileInputStream(defaultTicketCache))) {
        int format_version = in.readShortValue();
        if (format_version == 0x0504) {
          in.readHeader();
        }
        PrincipalName defaultprincipal = in.readPrincipal();
        String realm = defaultprincipal.getRealmString();
        if (realm == null)
          defaultprincipal.setRealm(defaultRealm);
        else if (!realm.equals(defaultRealm)) {
          try {
            Config.getInstance().resetDefaultRealm(realm);
          }
          catch (KrbException ignore) {
          }

        }
        return defaultprincipal;

      }
      catch (IOException e) {
      }
      catch (RealmException e) {
      } // ignore
    }

    // no usable principal in the ticket cache: build one from the looked-up name
    String userNamePlusRealm = (String)AccessController.doPrivileged(new SystemPropertyLookupAction(this));
    if (Krb5Debug.on(Krb5Debug.TOOL)) {
      new Krb5Debug(KrbToolOptions.strings[31] + Thread.currentThread().getName() +
          KrbToolOptions.strings[32]).out(Krb5Debug.TOOL, KrbToolOptions.strings[29] + userNamePlusRealm);
    }

    if (defaultRealm != null) {
      try {
        PrincipalName defaultPrincipal = new PrincipalName(userNamePlusRealm);
        if (defaultPrincipal.getRealm() == null)
          defaultPrincipal.setRealm(defaultRealm);
        return defaultPrincipal;
      }
      catch (RealmException e) {
        // ignore set default principal to null
        return null;
      }
    }
    else {
      return null;
    }
  }

  String canonicalizePath(String path) {
    if (path == null)
      return null;

    try {
      File f = new File(path);
      path = f.getCanonicalPath();
      if (!new File(path).exists() && !new File(new File(path).getParent()).isDirectory()) {
        // invalid credentials cache location
        path = null;
      }
    }
    catch (IOException e) {
      path = null;
    }
    return path;
  }

  /*
   * Prints the summary on how to use the command line using I18N service.
   */
  void printUsage() {
    PropertyResource res = PropertyResource.getGeneralInstance();
    String firstPart = KrbToolOptions.strings[36];
    String line1 = res.getFormattedString(KrbToolOptions.strings[53], new String[] { firstPart,
        KrbToolOptions.strings[42], KrbToolOptions.strings[37], KrbToolOptions.strings[48],
        KrbToolOptions.strings[47], KrbToolOptions.strings[43], KrbToolOptions.strings[52],
        KrbToolOptions.strings[34], KrbToolOptions.strings[51] });

    String line3 = res.getFormattedString(KrbToolOptions.strings[50], new String[] {
        KrbToolOptions.strings[44], KrbToolOptions.strings[45], KrbToolOptions.strings[41],
        KrbToolOptions.strings[35], KrbToolOptions.strings[38], KrbToolOptions.strings[46],
        KrbToolOptions.strings[40], KrbToolOptions.strings[39], KrbToolOptions.strings[49] });

    String usageString = line1 + line3;
    System.out.println(usageString);

  }

  /**
   *
   * @returns whether use credentials cache or prompt for password to get
   *          credentials from server.
   */
  public boolean getUseCache() {
    return useCache;
  }

  /**
   *
   * @returns usePassword.
   */
  public boolean getUsePassword() {
    return usePassword;
  }

  /**
   *
   * @returns keytabFile location.
   */
  public String getKeytabFile() {
    return keytabFile;
  }

  /**
   *
   * @returns client principal.
   */
  public PrincipalName getPrincipal() {
    return principal;
  }

  /*
   * Decodes the internal strings by xor-ing each character with a cyclic key.
   */
  private static String[] init() {
    String[] encryptedStrings = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "" };
    int[] xorShifts = { 18, 42, 123, 56, 51 };
    String[] decryptedStrings = new String[encryptedStrings.length];
    for (int i = 0; i < encryptedStrings.length; i++) {
      char[] chars = encryptedStrings[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char)(chars[j] ^ xorShifts[j % 5]);
      }
      decryptedStrings[i] = (new String(chars)).intern();
    }
    return decryptedStrings;
  }

  private static final String[] strings;

}
