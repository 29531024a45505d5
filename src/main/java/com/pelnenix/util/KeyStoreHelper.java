package com.pelnenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short secrets (such as the app database password) with a named AES key. The keys are
 * made with javax.crypto and kept in the app's private preferences (the Android key store is not
 * there on every runtime the app runs on). Encrypted text is Base64 of IV followed by the AES-GCM
 * cipher text.
 */
public class KeyStoreHelper {

    private static final String TAG = KeyStoreHelper.class.getSimpleName();
    private static final String KEYS_PREFERENCES = "pelnenix_key_store";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    public boolean isKeyExisting(String alias) {
        return getKeys().contains(alias);
    }

    /**
     * Makes a new 256-bit AES key under the alias, replacing any key it had.
     */
    public void createKey(String alias) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit key, 32 bytes once encoded.
            generator.init(256);
            SecretKey key = generator.generateKey();
            // commit() writes before returning, so the key is stored before anything uses it. Text
            // encrypted with a replaced key can no longer be decrypted.
            getKeys().edit().putString(alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        } catch (GeneralSecurityException e) {
            CCLogger.error(TAG, "createKey", "failed to create key " + alias, e);
        }
    }

    /**
     * @return the data encrypted with the alias's key, or null when there is no such key or the
     * encryption failed
     */
    public String encryptData(String alias, String data) {
        SecretKey key = getKey(alias);
        if (key == null || data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for every encryption, since GCM must not reuse an IV with the same
            // key. The output holds 12 IV bytes, then the text, then a 16-byte tag, so "abc"
            // becomes 12 + 3 + 16 = 31 bytes before Base64.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            CCLogger.error(TAG, "encryptData", "failed to encrypt with key " + alias, e);
            return null;
        }
    }

    /**
     * @return the plain text of encryptedData, or null when there is no such key or the text was
     * not made with it
     */
    public String decryptData(String alias, String encryptedData) {
        SecretKey key = getKey(alias);
        if (key == null || encryptedData == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encryptedData, Base64.NO_WRAP);
            // Input no longer than the IV holds no cipher text. Input too short for the tag fails
            // in doFinal and is caught below.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
            // Fails the tag check with a different key or altered text, which throws a
            // GeneralSecurityException.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            CCLogger.error(TAG, "decryptData", "failed to decrypt with key " + alias, e);
            return null;
        }
    }

    private SecretKey getKey(String alias) {
        String encoded = getKeys().getString(alias, null);
        // The key is kept as Base64 of its raw bytes, as written by createKey.
        return encoded == null ? null : new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    private SharedPreferences getKeys() {
        return ApplicationDelegate.getContext().getSharedPreferences(KEYS_PREFERENCES, Context.MODE_PRIVATE);
    }
}
