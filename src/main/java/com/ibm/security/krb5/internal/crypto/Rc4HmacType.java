/*
 * Implements an EncryptionType whose encrypt step prepends a random 8-byte confounder, appends a
 * 16-byte checksum and runs the whole buffer through a JCE Cipher. Its decrypt step runs the
 * cipher the other way, writes the result over the caller's array and then checks the checksum.
 * Every encrypt and decrypt overload funnels into the two-argument forms, which share runCipher.
 * The algorithm names it passes to the JCE come from a table that is unmasked once when the class
 * loads.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public final class Rc4HmacType extends EncryptionType {

	// Strings are stored XOR-masked and unmasked once when the class loads.
	private static final String[] strings = new String[] { decode(""),
			decode(""), decode(""), decode("") };

	/**
	 * XORs each char with a mask picked by its position modulo 5, so the masks repeat every five
	 * chars; applying it twice gives back the input.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 65;
				break;
			case 1:
				mask = 51;
				break;
			case 2:
				mask = 102;
				break;
			case 3:
				mask = 39;
				break;
			default:
				mask = 75;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes each decoded name a shared canonical String instance.
		return new String(chars).intern();
	}

	@Override
	public int eType() {
		return 23;
	}

	@Override
	public int confounderSize() {
		return 8;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return 0;
	}

	@Override
	public byte[] calculateChecksum(byte[] data, int ksUsage)
			throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return 16;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 1;
	}

	@Override
	public int keySize() {
		return 8;
	}

	@Override
	public byte[] encrypt(byte[] plainText, byte[] keyBytes, byte[] keyUsage)
			throws KrbCryptoException {
		// The key usage is ignored, so every usage value gives the same output for the same key
		// and confounder.
		return encrypt(plainText, keyBytes);
	}

	@Override
	public void decrypt(byte[] cipherText, byte[] keyBytes, byte[] keyUsage)
			throws KrbApErrException, KrbCryptoException {
		decrypt(cipherText, keyBytes);
	}

	@Override
	public byte[] encrypt(byte[] plainText, byte[] keyBytes)
			throws KrbCryptoException {

		// Layout is confounder, then plaintext, then checksum; a 10-byte plaintext gives an 8 + 10
		// + 16 = 34-byte buffer.
		byte[] temp = new byte[plainText.length + confounderSize()
				+ checksumSize()];

		System.arraycopy(Confounder.generate(confounderSize()), 0, temp, 0,
				confounderSize());
		System.arraycopy(plainText, 0, temp, confounderOffset(),
				plainText.length);

		// The checksum is computed over the whole buffer, including the still-empty checksum slot,
		// with the buffer length as the usage argument.
		byte[] checksum = calculateChecksum(temp, temp.length);
		System.arraycopy(checksum, 0, temp, checksumOffset(), checksumSize());

		byte[] encryptedData = new byte[temp.length];
		encryptedData = runCipher(temp, keyBytes, true);
		return encryptedData;
	}

	@Override
	public void decrypt(byte[] cipherText, byte[] keyBytes) throws KrbApErrException,
			KrbCryptoException {

		// The decrypted bytes are the same length as the input, so they can be copied back over
		// cipherText in place before the check.
		byte ret[] = runCipher(cipherText, keyBytes, false);
		try {
			System.arraycopy(ret, 0, cipherText, 0, cipherText.length);
			// On a checksum mismatch cipherText already holds the decrypted bytes, and error code
			// 31 is raised.
			if (!verifyChecksum(ret))
				throw new KrbApErrException(31);
		} catch (KrbApErrException e) {
			throw e;
		}
	}

	private byte[] runCipher(byte[] data, byte[] keyBytes, boolean encrypt)
			throws KrbCryptoException {
		Cipher cipher = null;
		try {
			// If no provider offers the transformation, the failure is rethrown as a
			// KrbCryptoException carrying the cause's message.
			cipher = Cipher.getInstance(strings[2]);
		} catch (Exception e) {
			throw new KrbCryptoException(strings[1], new String[] { e
					.getMessage() });
		}

		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, strings[0]);
		SecretKey key = null;
		try {
			// The raw key bytes pass through a SecretKeyFactory, so the provider can reject keys
			// that are invalid for the algorithm.
			key = SecretKeyFactory.getInstance(strings[3]).generateSecret(
					keySpec);
		} catch (Exception e) {
			throw new KrbCryptoException(e.getMessage(), true);
		}

		try {
			// Mode 1 is Cipher.ENCRYPT_MODE and 2 is Cipher.DECRYPT_MODE; doFinal processes all of
			// the data in one call.
			if (encrypt)
				cipher.init(1, key);
			else
				cipher.init(2, key);
			byte[] writtenData = cipher.doFinal(data);
			return writtenData;
		} catch (Exception e) {
			throw new KrbCryptoException(e.getMessage(), true);
		}
	}

	@Override
	public byte[] encrypt(byte[] plainText, byte[] keyBytes, int keyUsage)
			throws KrbCryptoException {
		return encrypt(plainText, keyBytes);
	}

	@Override
	public void decrypt(byte[] cipherText, byte[] keyBytes, int keyUsage)
			throws KrbApErrException, KrbCryptoException {
		// As with encrypt, the integer key usage has no effect.
		decrypt(cipherText, keyBytes);
	}

}
