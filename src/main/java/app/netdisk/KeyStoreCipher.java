/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a secret key held in the Android Keystore
 * under keyAlias. generateKey or importKey must first put a key under that alias, and encrypt and
 * decrypt fetch it through getSecretKey on every call. The ciphertext is framed with a 4-byte IV
 * length and the IV, so decrypt can rebuild the GCMParameterSpec. Any checked crypto failure is
 * logged and reported as null.
 */
package app.netdisk;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreCipher {
    /**
     * The constructor replaces this default, so each instance uses the alias it was built with.
     */
    public String keyAlias = "com.example.vault";

    public KeyStoreCipher(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    // Input layout: int IV length, IV bytes, ciphertext.
    public byte[] decrypt(byte[] data) {
        SecretKey key = this.getSecretKey();
        try {
            ByteBuffer buf = ByteBuffer.wrap(data);
            // A negative or oversized length here throws NegativeArraySizeException or
            // BufferUnderflowException. These are not caught and escape decrypt.
            int ivlen = buf.getInt();
            byte[] iv = new byte[ivlen];
            buf.get(iv);
            byte[] cipherText = new byte[buf.remaining() ];
            buf.get(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match what encrypt used. A tampered ciphertext, or one
            // made with another key, fails the tag check in doFinal, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return cipher.doFinal(cipherText);
        } catch (InvalidKeyException  e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Output layout: int IV length, IV bytes, ciphertext.
    public ByteBuffer encrypt(byte[] data) {
        SecretKey key = getSecretKey();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // No IV is supplied, so the provider makes a fresh one for each call; it is read back
            // after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(data);
            byte[] iv = cipher.getIV();
            // Example: a 12-byte IV and 20 plaintext bytes give 36 ciphertext bytes (the data plus
            // a 16-byte tag), so the buffer holds 4 + 12 + 36 = 52 bytes.
            ByteBuffer buf = ByteBuffer.allocate(4 + iv.length + cipherText.length);
            buf.putInt(iv.length);
            buf.put(iv);
            buf.put(cipherText);
            // The buffer is returned with its position at the end, so a caller must use array() or
            // flip() before reading it.
            return buf;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;

    }

    public SecretKey getSecretKey() {
        KeyStore store = null;
        try {
            store = KeyStore.getInstance("AndroidKeyStore");
            // A missing alias yields null rather than an exception.
            if (!store.containsAlias(this.keyAlias)) {
                return null;
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        try {
            store.load(null);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        KeyStore.SecretKeyEntry entry = null;
        try {
            KeyStore.ProtectionParameter param = this.buildProtectionParameter();
            // The entry is read with no protection parameter, and a null entry also yields null.
            entry = (KeyStore.SecretKeyEntry) store.getEntry(this.keyAlias, null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        if (entry == null) {
            return null;
        }
        return entry.getSecretKey();
    }

    public final KeyStore.ProtectionParameter buildProtectionParameter() {
        KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        return builder.build();
    }

    /**
     * Does nothing if the alias already holds a key, so an existing key is never overwritten. The
     * raw bytes are wrapped as an AES key and stored with the same restrictions that generateKey
     * sets: GCM, no padding, encrypt and decrypt.
     */
    public void importKey(byte[] key) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(this.keyAlias)) {
            return;
        }
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(secretKey);
        KeyStore.ProtectionParameter protectionParameter = this.buildProtectionParameter();
        keyStore.setEntry(this.keyAlias, keyEntry, protectionParameter);
    }

    /**
     * The key is created inside the Android Keystore and stored under keyAlias by the generator
     * itself. The returned key object is not kept; later calls reach the key through getSecretKey.
     */
    public void generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();
        keyGen.init(spec);
        SecretKey key = keyGen.generateKey();

    }
}
