/*
 * Gathers a service principal's keys from a JAAS Subject. fromSubject picks the principal and
 * collects KeyTab and KerberosKey credentials, returning null when it finds neither. getKKeys
 * returns the collected KerberosKeys when there are no keytabs. Otherwise it reads the principal's
 * keys from each keytab and, in a writable Subject, swaps them in as ManagedKey entries. getEKeys
 * converts those keys to EncryptionKey objects. destroy clears the held references, so the other
 * methods must not be called after it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

public class ServiceCreds {
	
	private KerberosPrincipal principal;
	private List<KeyTab> keyTabs;
	private List<KerberosKey> kerberosKeys;
	private Subject subject;
	private EncryptionKey[] encryptionKeys = null;	

	
	//Gets the service credentials from the Subject
	static ServiceCreds fromSubject (Subject subject, String reqPrincipal) {
		ServiceCreds servicecreds = new ServiceCreds();
		servicecreds.subject = subject;
		
		for (Iterator<KerberosPrincipal> it = subject.getPrincipals(KerberosPrincipal.class).iterator(); it.hasNext();) {
			
			KerberosPrincipal ppal = it.next();
			
			// With no requested name, the first Subject principal is chosen. Otherwise the first
			// principal whose name matches exactly is chosen. The loop stops at the first choice.
			if (reqPrincipal == null) {
				servicecreds.principal = ppal;
				reqPrincipal = ppal.getName();
			}else if (ppal.getName().equals(reqPrincipal)) {
				servicecreds.principal = ppal;
				reqPrincipal = ppal.getName();
			}
			if (servicecreds.principal != null)
				break;
		}
		
		
		// If no principal matched, the fallback is the principal of the first KerberosKey
		// credential. If there are no KerberosKey credentials, the result is null.
		if (servicecreds.principal == null) {
			List<KerberosKey> kerberosKeys = CredentialUtils.getCredentials(subject, null, null, KerberosKey.class);
			if (kerberosKeys.isEmpty())
				return null;
			servicecreds.principal = kerberosKeys.get(0).getPrincipal();
			reqPrincipal = servicecreds.principal.getName();
		}
		
		servicecreds.keyTabs = CredentialUtils.getCredentials(subject, null, null, KeyTab.class);
		// Keytabs are gathered for any principal, but KerberosKeys only for the chosen name.
		servicecreds.kerberosKeys = CredentialUtils.getCredentials(subject, reqPrincipal, null, KerberosKey.class);

			
		if (servicecreds.keyTabs.isEmpty() && servicecreds.kerberosKeys.isEmpty()) {
			return null;
		}
		
		return servicecreds;
		
	}
	
	
	public String getName (){
		return principal.getName();
	}

	public KerberosKey[] getKKeys () {
		
		// With no keytabs, the stored KerberosKeys are returned directly, or null if there are
		// none.
		if (keyTabs.isEmpty()) {
			if (kerberosKeys != null && !kerberosKeys.isEmpty()) {
				return kerberosKeys.toArray(new KerberosKey[kerberosKeys.size()]);
			} else
				return null;
		}
		
		
		if (principal == null)	
			return null;
			
		List<KerberosKey> kerberosKeys = new ArrayList<KerberosKey>();
		
		for (Iterator<KeyTab> it = keyTabs.iterator(); it.hasNext(); ) {
			KeyTab keytab = it.next();
			// getKeys is called twice for each keytab, once for the null check and once for the
			// loop.
			if (keytab.getKeys(principal) != null) {
				for (KerberosKey keys : keytab.getKeys(principal)) {
					kerberosKeys.add(keys);
				}
			}
		}	
				

		// In a writable Subject, earlier ManagedKey entries for this principal are removed and the
		// freshly read keys are added, so repeated calls do not pile up copies. Only the removal
		// runs while holding the credential set's lock.
		if (!subject.isReadOnly()) {
			
			Set<Object> privateCreds = subject.getPrivateCredentials();
			
			synchronized (privateCreds) {
				Iterator<Object> it = privateCreds.iterator();
				while (it.hasNext()) {
					Object creds = it.next();
					if (creds instanceof ManagedKey) {
						KerberosKey ky = (KerberosKey) creds;
						if (Objects.equals(ky.getPrincipal(), principal))
							it.remove();
					}
				}
			}

			if (kerberosKeys != null) {
				for (KerberosKey key : kerberosKeys) {
					subject.getPrivateCredentials().add(new ManagedKey(key));				
				}
			}
		}
		
	
		return kerberosKeys == null ? null : kerberosKeys.toArray(new KerberosKey[kerberosKeys.size()]);
		
	}
	
	public EncryptionKey[] getEKeys () {
		KerberosKey[] kKeys = getKKeys ();
		if (kKeys == null || kKeys.length <= 0)
			return null;
		else {
			EncryptionKey[] encryptionKeys = new EncryptionKey[kKeys.length];
			for (int i=0; i < encryptionKeys.length; i++) {
				// Each EncryptionKey keeps the source key's encoded bytes, key type and version
				// number.
				encryptionKeys[i] = new EncryptionKey(kKeys[i].getEncoded(), kKeys[i].getKeyType(), new Integer(kKeys[i].getVersionNumber()));
			}
        	return encryptionKeys;
		}
		
	}

	public void destroy(){
		this.principal = null;
		this.keyTabs = null;
		this.kerberosKeys = null;
	}

}
