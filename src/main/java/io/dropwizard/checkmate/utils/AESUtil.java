/*
 * Encrypts text into Base64 AES ciphertext and decrypts it back. Both methods derive the same key
 * from the key string and take the cipher transformation from the bundle's global configuration.
 * Decrypt therefore reverses encrypt only when the key string and the configured algorithm are the
 * same on both sides.
 */
package io.dropwizard.checkmate.utils;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import io.dropwizard.checkmate.CheckmateBundle;

import java.security.Key;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Util to encrypt and decrypt text with AES.
 *
 */
public interface AESUtil {
    String ALGORITHM = "AES";

    static String encrypt(String input, String encryptionKey) throws Exception {
        // SHA-1 yields 20 bytes, and copyOf keeps the first 16, giving a 128-bit AES key for any
        // key string.
        Key secretKey = new SecretKeySpec(Arrays.copyOf(Hashing.sha1().hashString(encryptionKey, Charsets.UTF_8).asBytes(), 16),
                                          ALGORITHM);
        // Uses the transformation the configuration itself defaults to when the bundle has no
        // configuration set.
        final Cipher cipher = Cipher.getInstance(null == CheckmateBundle.getConfig()
                                                 ? "AES/ECB/PKCS5Padding"
                                                 : CheckmateBundle.getConfig().getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        final byte[] encrypted =  cipher.doFinal(input.getBytes(Charsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    static String decrypt(String input, String encryptionKey) throws Exception {
        // Base64 decoding throws IllegalArgumentException on malformed input before any cipher
        // work starts.
        final byte[] encrypted = Base64.getDecoder().decode(input.getBytes(Charsets.UTF_8));
        Key secretKey = new SecretKeySpec(Arrays.copyOf(Hashing.sha1().hashString(encryptionKey, Charsets.UTF_8).asBytes(), 16),
                                          ALGORITHM);
        final Cipher cipher = Cipher.getInstance(null == CheckmateBundle.getConfig()
                                                 ? "AES/ECB/PKCS5Padding"
                                                 : CheckmateBundle.getConfig().getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // doFinal may throw when the key or transformation differs from the ones used to encrypt.
        final byte[] outputBytes =  cipher.doFinal(encrypted);
        return new String(outputBytes, Charsets.UTF_8);
    }
}
