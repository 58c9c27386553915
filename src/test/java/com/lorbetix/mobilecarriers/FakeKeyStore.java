/*
 * An in-memory java.security Provider named "AndroidKeyStore" that offers a KeyStore and an AES
 * KeyGenerator, both backed by one static alias-to-key map. Generating a key with a
 * KeyGenParameterSpec stores it under the spec's alias, so a later KeyStore.getKey with that alias
 * returns the same key. Only engineDeleteEntry removes keys, so keys last across instances and
 * tests in one JVM. install must run before code asks for KeyStore.getInstance("AndroidKeyStore")
 * or a KeyGenerator from this provider.
 */
package com.lorbetix.mobilecarriers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import android.security.keystore.KeyGenParameterSpec;

/** The device's AndroidKeyStore, which Robolectric lacks, kept in memory (for the tests and the Start host). */
public class FakeKeyStore extends Provider {
    /**
     * Shared by Store and AesGenerator: a generated key becomes visible to the key store only
     * because both read and write this one map. A plain HashMap, so it has no locking.
     */
    static final Map<String, Key> KEYS = new HashMap<>();

    FakeKeyStore() {
        super("AndroidKeyStore", 1.0, "in-memory AndroidKeyStore for tests");
        // The JCA looks services up by "Type.Algorithm" and creates the named class by reflection,
        // so Store and AesGenerator must stay public static classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static void install() {
        // Checking by name lets every test's setUp call this, yet the provider is added only once.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FakeKeyStore());
    }

    public static class Store extends KeyStoreSpi {
        /**
         * The password is ignored. An unknown alias gives null.
         */
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * No date is stored, so each call returns the current time.
         */
        public Date engineGetCreationDate(String alias) { return new Date(); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public int engineSize() { return KEYS.size(); }
        /**
         * Every stored entry counts as a key entry, and none as a certificate entry.
         */
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Loading must still succeed: KeyStore refuses other calls until load has run, and there
         * is nothing to read.
         */
        public void engineLoad(InputStream stream, char[] password) { }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        protected void engineInit(SecureRandom random) { }
        /**
         * A spec of any other type throws ClassCastException. Keys can only be generated after
         * this overload has set spec.
         */
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        protected void engineInit(int keySize, SecureRandom random) { }
        protected SecretKey engineGenerateKey() {
            // The spec gives the size in bits, so 256 becomes a 32-byte key.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // An existing key under the same alias is replaced.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
