/*
 * Turns strings into Base64 text and back with AES-GCM. The constructor hashes the key text with
 * SHA-256 and keeps the first 16 bytes as an AES-128 key. Encryption puts a fresh random IV in
 * front of the cipher text and its tag, and decryption splits that IV off again. The key and the
 * SecureRandom are shared by both directions, while each call builds its own Cipher.
 */
package com.torneno.suiteapi.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key derived from the configured text; the result is Base64 of the IV and the cipher text.
 */
public class EncryptionServiceImpl implements EncryptionService {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decryptToString reads exactly this many leading bytes as the IV, so changing the value makes
     * text encrypted earlier unreadable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The full 128-bit authentication tag is appended to the cipher text by doFinal, and
     * decryption fails if it does not match.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public EncryptionServiceImpl(String keyText) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            // The same key text always yields the same key, so text encrypted before a restart
            // still decrypts with a new instance.
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String encryptToString(String plainText) {
        // Null passes through as null instead of being encrypted.
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every call makes the same plain text encrypt to different output
            // each time, and GCM must not reuse an IV under one key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then cipher text, then tag. For example, a 5-byte UTF-8 input
            // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text was not encrypted with this key
     */
    @Override
    public String decryptToString(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException here, and the catch below rewraps
            // it.
            byte[] bytes = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read in place from the first IV_LENGTH bytes. Input shorter than that
            // makes the spec constructor throw IllegalArgumentException, which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            // doFinal checks the tag before returning, so a wrong key or altered text throws
            // AEADBadTagException, which is a GeneralSecurityException.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | ProviderException e) {
            // All the caught failures become one IllegalArgumentException, so callers cannot tell
            // bad Base64 apart from a wrong key.
            throw new IllegalArgumentException("The text was not encrypted with this key", e);
        }
    }
}
