package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The span of a channel's messages that the device has, as PubNub time tokens: the first and the
 * last. It is kept encrypted in a file of the channel (AES-GCM, with a key of the app's private
 * preferences), together with the attendee the signed-in user talks to on it.
 */
public class MessageHistory {

    private static final String TAG = MessageHistory.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    private static final String DIRECTORY = "message_history";
    private static final String KEY_PREFERENCES = "message_history";
    private static final String KEY = "key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12-byte IV. The file is laid out as IV, then cipher text with the 128-bit tag at its end.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends this tag on encryption. On decryption, changed data or another key fails the
     * tag check.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private static final String OTHER_OID = "other_oid";
    private static final String START_TOKEN = "start_token";
    private static final String END_TOKEN = "end_token";

    private final String channelName;
    private TimeToken startToken;
    private TimeToken endToken;

    public MessageHistory(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Reads the channel's stored history of the conversation with the other attendee.
     *
     * @return true when the stored history is of that conversation (its tokens are then set),
     * false when it is of another attendee
     * @throws FileNotFoundException when no history of the channel is stored
     * @throws InvalidKeyException   when the history key is missing or not the one it was made with
     * @throws IOException           when the history cannot be read or decrypted
     */
    public boolean read(String otherAttendeeOid) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IOException {
        // Read before the key is looked up. A missing file throws FileNotFoundException, which
        // record() tells apart from other read failures.
        byte[] data = readFile();
        // Never made while reading: a new key could not decrypt a file written with an earlier
        // one.
        SecretKey key = getKey(false);
        if (key == null) {
            throw new InvalidKeyException("no key for the message history of " + channelName);
        }
        // A file holding no more than the IV has no cipher text. Data shorter than the tag fails
        // in doFinal and ends up as an IOException below.
        if (data.length <= IV_LENGTH) {
            throw new IOException("message history of " + channelName + " is too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        byte[] plain;
        try {
            // The IV is taken from the file's first 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("message history of " + channelName + " cannot be decrypted", e);
        }

        try {
            JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // A null attendee, or a history without other_oid, never matches. On false the tokens
            // keep whatever they held.
            if (otherAttendeeOid == null || !otherAttendeeOid.equals(json.optString(OTHER_OID, null))) {
                return false;
            }
            // A missing token becomes null. A non-number value makes getLong throw, reported as an
            // invalid history.
            startToken = json.has(START_TOKEN) ? new TimeToken(json.getLong(START_TOKEN)) : null;
            endToken = json.has(END_TOKEN) ? new TimeToken(json.getLong(END_TOKEN)) : null;
            return true;
        } catch (JSONException e) {
            throw new IOException("message history of " + channelName + " is not valid", e);
        }
    }

    /**
     * Records that the device has the message of the time token, in the conversation with the
     * other attendee: the stored span grows to take it in. A history stored of another attendee,
     * or one that cannot be read, is replaced.
     */
    public void record(String otherAttendeeOid, long timeToken) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        boolean known;
        try {
            // The tokens are only trusted when read returns true. After false or an exception they
            // may hold an earlier read's values, hence the !known tests below.
            known = read(otherAttendeeOid);
        } catch (FileNotFoundException e) {
            known = false;
        } catch (InvalidKeyException | IOException e) {
            CCLogger.warn(TAG, "record", "replacing the unreadable message history of " + channelName + ": " + e.getMessage());
            known = false;
        }
        // The span only grows. Stored 100..200: recording 150 keeps it, 250 makes 100..250, 50
        // makes 50..250. An unknown history becomes 150..150 for 150.
        if (!known || startToken == null || timeToken < startToken.getValue()) {
            startToken = new TimeToken(timeToken);
        }
        if (!known || endToken == null || timeToken > endToken.getValue()) {
            endToken = new TimeToken(timeToken);
        }

        byte[] plain;
        try {
            plain = new JSONObject()
                    .put(OTHER_OID, otherAttendeeOid)
                    .put(START_TOKEN, startToken.getValue())
                    .put(END_TOKEN, endToken.getValue())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("message history of " + channelName + " cannot be written", e);
        }

        // A fresh random IV on every write. GCM must not reuse an IV with the same key.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        byte[] cipherText;
        try {
            // The key is made and stored on the first write. If it was missing, read failed above
            // and the file is replaced under the new key.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(true), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            cipherText = cipher.doFinal(plain);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("message history of " + channelName + " cannot be encrypted", e);
        }

        // The file is named by the URL-encoded channel name, so characters such as '/' keep it a
        // single file in the directory.
        File file = getFile();
        File directory = file.getParentFile();
        // mkdirs returns false for a directory that already exists, so it is only called when the
        // directory is missing.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot make " + directory);
        }
        // The old file is truncated and rewritten whole. A write cut short leaves a file that read
        // reports as an IOException, and the next record replaces it.
        try (OutputStream out = new FileOutputStream(file)) {
            // Same layout that read expects: IV first.
            out.write(iv);
            out.write(cipherText);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "record", "channel = " + channelName + ", start = " + startToken + ", end = " + endToken);
        }
    }

    /**
     * @return the time token of the first message the device has, null when not read
     */
    public TimeToken getStartToken() {
        return startToken;
    }

    /**
     * @return the time token of the last message the device has, null when not read
     */
    public TimeToken getEndToken() {
        return endToken;
    }

    private File getFile() {
        return new File(new File(ApplicationDelegate.getContext().getFilesDir(), DIRECTORY), Uri.encode(channelName));
    }

    private byte[] readFile() throws IOException {
        try (InputStream in = new FileInputStream(getFile())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Returns the key of the message histories, made first when create is true and there is none.
     */
    private static synchronized SecretKey getKey(boolean create) throws NoSuchAlgorithmException {
        SharedPreferences preferences = ApplicationDelegate.getContext()
                .getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        String encoded = preferences.getString(KEY, null);
        if (encoded == null) {
            if (!create) {
                return null;
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit AES key.
            generator.init(256);
            SecretKey key = generator.generateKey();
            // commit, not apply: the key is stored on disk before any file encrypted with it is
            // written.
            preferences.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        }
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    /**
     * A PubNub time token: a time in 100-nanosecond units since 1970.
     */
    public static class TimeToken {

        private final long value;

        public TimeToken(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
