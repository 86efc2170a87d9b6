/*
 * Wraps AES in CBC mode with PKCS5 padding for the cache: nextKey makes a 128-bit key, nextIv a
 * random 16-byte IV, and encrypt and decrypt run one whole buffer through the cipher. Each thread
 * gets its own Cipher and SecureRandom, since a Cipher holds state between init and doFinal; the
 * single shared KeyGenerator is locked instead.
 */
package com.syvolio.androidplayer.encryptedcache;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class Encryption {
	
	private static transient ThreadLocal<Cipher> cipher = new ThreadLocal<Cipher>() {
		@Override
		protected Cipher initialValue() {
			try {
				return Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				throw new RuntimeException(e);
			}
		};
	};
	private static transient ThreadLocal<SecureRandom> random = new ThreadLocal<SecureRandom>() {
		@Override
		protected SecureRandom initialValue() {
			return new SecureRandom();
		};
	};
	private static transient KeyGenerator keyGenerator;
	static {
		try {
			keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(128);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static SecretKey nextKey() {
		synchronized (keyGenerator) {
			return keyGenerator.generateKey();
		}
	}
	
	public static byte[] nextIv() {
		byte[] iv = new byte[16];
		random.get().nextBytes(iv);
		return iv;
	}
	
	public static byte[] encrypt(SecretKey secretKey, byte[] iv, byte[] bytes) throws EncryptionException {
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		try {
			// init resets this thread's cipher to the given mode, key and IV, so one Cipher serves
			// both directions in turn.
			cipher.get().init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			// A rejected key becomes a checked EncryptionException for the caller to handle, while
			// a rejected IV becomes an unchecked exception.
			throw new EncryptionException(e);
		}
		try {
			return cipher.get().doFinal(bytes);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new EncryptionException(e);
		}
	}
	
	public static byte[] decrypt(SecretKey secretKey, byte[] iv, byte[] bytes) throws EncryptionException {
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		try {
			cipher.get().init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e);
		}
		try {
			// A wrong key or damaged data usually shows as a padding error here, reported as
			// EncryptionException.
			return cipher.get().doFinal(bytes);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new EncryptionException(e);
		}
	}
	
}
