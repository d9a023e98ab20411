// Stand-in for Android's key store (the "AndroidKeyStore" security provider, which is the device's secure hardware and
// is not in Robolectric): a java.security.Provider named "AndroidKeyStore" giving the "AndroidKeyStore" KeyStore and an
// AES KeyGenerator, both in memory. The KeyGenerator takes an android.security.keystore.KeyGenParameterSpec and keeps
// the new key under its alias, where the KeyStore finds it. Keys are plain AES keys; nothing asks for the user.
// The host registers it: java.security.Security.addProvider(new keystore.AndroidKeyStoreProvider()).
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

	private static final Map<String, Key> KEYS = new ConcurrentHashMap<String, Key>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/** The "AndroidKeyStore" KeyStore: the keys made by AesGenerator, by alias. */
	public static class Store extends KeyStoreSpi {

		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		public Date engineGetCreationDate(String alias) {
			return KEYS.containsKey(alias) ? new Date() : null;
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, key);
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Encoded keys are not supported");
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificates are not supported");
		}

		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		public int engineSize() {
			return KEYS.size();
		}

		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		public void engineStore(OutputStream stream, char[] password) {
		}

		// Android's key store is loaded with null; there is nothing to read.
		public void engineLoad(InputStream stream, char[] password) {
		}
	}

	/** The "AES" KeyGenerator of this provider: init with a KeyGenParameterSpec, as on Android. */
	public static class AesGenerator extends KeyGeneratorSpi {

		private KeyGenParameterSpec spec;
		private SecureRandom random = new SecureRandom();

		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
		}

		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
			}
			spec = (KeyGenParameterSpec) params;
			if (random != null) {
				this.random = random;
			}
		}

		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
		}

		// A new key replaces the one kept under the same alias. Android's default AES key size is 128 bits.
		protected SecretKey engineGenerateKey() {
			if (spec == null) {
				throw new IllegalStateException("Not initialized");
			}
			byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
