// Stand-in for the maker's LstEncryptor (io.moderne.crypto), written from its callers.
package io.moderne.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;

/**
 * Encrypts LST files with AES-GCM. The key is the base64 encoding of 16, 24 or 32 random bytes
 * (for example {@code openssl rand -base64 32}). The output is a random 12-byte IV followed by the
 * ciphertext with its 128-bit authentication tag.
 */
public final class LstEncryptor {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private LstEncryptor() {
    }

    public static void encrypt(String key, Path plain, Path out) throws IOException, GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(decodeKey(key), "AES");
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));

        try (InputStream in = Files.newInputStream(plain);
             OutputStream fileOut = Files.newOutputStream(out)) {
            fileOut.write(iv);
            try (OutputStream cipherOut = new CipherOutputStream(fileOut, cipher)) {
                in.transferTo(cipherOut);
            }
        }
    }

    /**
     * @throws IllegalArgumentException naming what is wrong with the key
     */
    public static void validate(@Nullable String key) {
        byte[] bytes = decodeKey(key);
        try {
            Cipher.getInstance(TRANSFORMATION).init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, "AES"),
                    new GCMParameterSpec(TAG_BITS, new byte[IV_LENGTH]));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Symmetric key of " + bytes.length * 8 +
                                               " bits is not usable for AES-GCM on this JVM: " + e.getMessage(), e);
        }
    }

    private static byte[] decodeKey(@Nullable String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Symmetric key is empty");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(key.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Symmetric key is not valid base64: " + e.getMessage(), e);
        }
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            throw new IllegalArgumentException("Symmetric key must be the base64 encoding of 16, 24 or 32 bytes " +
                                               "(AES-128, AES-192 or AES-256) but decodes to " + bytes.length + " bytes");
        }
        return bytes;
    }
}
