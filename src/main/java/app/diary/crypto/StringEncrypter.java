package app.diary.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings (passwords, secret question and answer) with AES under a key derived
 * from a passphrase. The salt is fixed and the IV comes from the same derivation, so one text
 * always gives the same result: login compares a stored value with the encrypted input.
 * The result is Base64 text on one line.
 */
public class StringEncrypter {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] SALT = {
		(byte) 0x41, (byte) 0x9e, (byte) 0x2c, (byte) 0x77,
		(byte) 0xd3, (byte) 0x05, (byte) 0x6b, (byte) 0xf0
	};
	private static final int ITERATIONS = 1000;

	private String mPassPhrase;

	public StringEncrypter(String passPhrase) {
		mPassPhrase = passPhrase;
	}

	public String encrypt(String str) throws GeneralSecurityException {
		byte[] enc = getCipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(UTF8));
		return Base64.encodeToString(enc, Base64.NO_WRAP);
	}

	/**
	 * Throws for text that was not made by encrypt with the same passphrase; malformed Base64
	 * gives IllegalArgumentException.
	 */
	public String decrypt(String str) throws GeneralSecurityException {
		byte[] dec = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.DEFAULT));
		return new String(dec, UTF8);
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException {
		// 256 bits: the first half is the AES-128 key, the second half the IV
		PBEKeySpec spec = new PBEKeySpec(mPassPhrase.toCharArray(), SALT, ITERATIONS, 256);
		byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		spec.clearPassword();

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(keyAndIv, 0, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 16, 32)));
		return cipher;
	}
}
