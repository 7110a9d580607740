/*
 * Keys are kept by alias in one static map that the generator fills and the store reads. A cipher
 * operation whose key needs authentication joins the shared waiting set when it is initialised,
 * and authorizeWaiting marks it able to finish.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Stand-in for the device's Android Keystore: the "AndroidKeyStore" JCA provider with its key store,
 * AES key generator (from a KeyGenParameterSpec) and "AES/CBC/PKCS7Padding" cipher. Keys stay inside
 * (getEncoded() is null). A key made with setUserAuthenticationRequired(true) serves each cipher
 * operation only after the {@link FingerprintSensor} has matched a finger for it: an operation
 * initialised before the match may finish, one without a match fails at doFinal.
 */
public final class StandInKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /**
     * Keys live only in this process's memory and are gone when it ends, whereas the platform's
     * keystore keeps them across restarts.
     */
    private static final Map<String, StoredKey> keys = new ConcurrentHashMap<>();
    private static final Set<CipherOp> waiting = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public StandInKeyStore() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", CipherOp.class.getName());
    }

    /** Registers the provider once, as the device does at start. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new StandInKeyStore());
        }
    }

    /** The operations waiting for a user authentication may now finish. */
    static void authorizeWaiting() {
        // Any match authorizes every operation waiting at that moment. The platform authorizes
        // only the operation whose CryptoObject was handed to the prompt.
        for (CipherOp op : waiting) {
            op.authorized = true;
        }
        waiting.clear();
    }

    static final class StoredKey implements SecretKey {
        final SecretKey material;
        final boolean authRequired;

        StoredKey(SecretKey material, boolean authRequired) {
            this.material = material;
            this.authRequired = authRequired;
        }

        @Override
        public String getAlgorithm() {
            return material.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The platform's keystore gives an entry's creation date; this always gives null.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store is not exported");
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                // Only the alias, the key size and the authentication flag are used from the spec.
                // Purposes, block modes, paddings, an authentication validity duration and
                // invalidation on new enrollment are ignored, all of which the platform enforces.
                StoredKey key = new StoredKey(aes.generateKey(), spec.isUserAuthenticationRequired());
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class CipherOp extends CipherSpi {
        private final Cipher cipher;
        private StoredKey key;
        volatile boolean authorized;

        public CipherOp() throws NoSuchAlgorithmException, NoSuchPaddingException, java.security.NoSuchProviderException {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        private StoredKey begin(Key k) throws InvalidKeyException {
            if (!(k instanceof StoredKey)) {
                throw new InvalidKeyException("not a key of this key store");
            }
            authorized = false;
            waiting.remove(this);
            if (((StoredKey) k).authRequired) {
                waiting.add(this);
            }
            return (StoredKey) k;
        }

        private void checkAuthorized() {
            if (key.authRequired && !authorized) {
                throw new ProviderException("Key user not authenticated");
            }
        }

        @Override
        protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
            key = begin(k);
            cipher.init(opmode, key.material, random);
        }

        @Override
        protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            key = begin(k);
            cipher.init(opmode, key.material, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            key = begin(k);
            cipher.init(opmode, key.material, params, random);
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            checkAuthorized();
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            checkAuthorized();
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            try {
                if (key.authRequired && !authorized) {
                    throw new IllegalBlockSizeException("Key user not authenticated");
                }
                return cipher.doFinal(input, offset, len);
            } finally {
                authorized = false;
            }
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            byte[] out = engineDoFinal(input, offset, len);
            if (output.length - outputOffset < out.length) {
                throw new ShortBufferException();
            }
            System.arraycopy(out, 0, output, outputOffset, out.length);
            return out.length;
        }
    }
}
