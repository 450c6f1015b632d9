/*
 * A stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks; for tests and the start
 * command, not part of the app. It offers a KeyStore "AndroidKeyStore" that delegates to one in-memory JDK PKCS12
 * store, and a KeyGenerator "AES" that takes android.security.keystore.KeyGenParameterSpec and stores the new key
 * under the spec's alias. Enough for security-crypto's MasterKey and EncryptedSharedPreferences.
 */
package swipefood.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    /** Every entry of the shared store is protected with this one password; callers pass none. */
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static KeyStore store;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, StoreSpi.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new StoreSpi(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGeneratorSpi.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new AesGeneratorSpi(); }
        });
    }

    /** Adds the provider once per JVM (a later call does nothing). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    static synchronized KeyStore store() {
        if (store == null) {
            try {
                store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return store;
    }

    /** KeyStore "AndroidKeyStore": loading does nothing; every call goes to the shared PKCS12 store. */
    public static final class StoreSpi extends KeyStoreSpi {
        private static final KeyStore.PasswordProtection PROTECTION = new KeyStore.PasswordProtection(PASSWORD);

        @Override public Key engineGetKey(String alias, char[] password) {
            try { return store().getKey(alias, PASSWORD); } catch (Exception e) { return null; }
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            try { return store().getCertificateChain(alias); } catch (KeyStoreException e) { return null; }
        }
        @Override public Certificate engineGetCertificate(String alias) {
            try { return store().getCertificate(alias); } catch (KeyStoreException e) { return null; }
        }
        @Override public Date engineGetCreationDate(String alias) {
            try { return store().getCreationDate(alias); } catch (KeyStoreException e) { return null; }
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store().setKeyEntry(alias, key, PASSWORD, chain);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store().setKeyEntry(alias, key, chain);
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store().setCertificateEntry(alias, cert);
        }
        @Override public void engineDeleteEntry(String alias) throws KeyStoreException { store().deleteEntry(alias); }
        @Override public Enumeration<String> engineAliases() {
            try { return store().aliases(); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            try { return store().containsAlias(alias); } catch (KeyStoreException e) { return false; }
        }
        @Override public int engineSize() {
            try { return store().size(); } catch (KeyStoreException e) { return 0; }
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            try { return store().isKeyEntry(alias); } catch (KeyStoreException e) { return false; }
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            try { return store().isCertificateEntry(alias); } catch (KeyStoreException e) { return false; }
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            try { return store().getCertificateAlias(cert); } catch (KeyStoreException e) { return null; }
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
            try {
                return store().isCertificateEntry(alias) ? store().getEntry(alias, null) : store().getEntry(alias, PROTECTION);
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
            store().setEntry(alias, entry, entry instanceof KeyStore.TrustedCertificateEntry ? null : PROTECTION);
        }
        @Override public void engineStore(OutputStream stream, char[] password) { /* nothing to write: in memory */ }
        @Override public void engineLoad(InputStream stream, char[] password) { store(); }
        @Override public void engineLoad(KeyStore.LoadStoreParameter param) { store(); }
    }

    /**
     * KeyGenerator "AES": init with a KeyGenParameterSpec (read by reflection, so the class may come from any class
     * loader, e.g. one Robolectric sandbox's), then generateKey stores the key under the spec's alias.
     */
    public static final class AesGeneratorSpi extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int s = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                size = s > 0 ? s : 256;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (alias == null || alias.isEmpty()) throw new InvalidAlgorithmParameterException("no key alias");
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(size);
                SecretKey key = jdk.generateKey();
                store().setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(PASSWORD));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
