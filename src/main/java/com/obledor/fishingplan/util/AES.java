/*
 * Encrypts and decrypts byte streams with AES in CBC mode with PKCS5 padding, and short strings
 * under a built-in key. Password streams go through deriveKey, which stretches the password with
 * PBKDF2 into key bytes followed by verifier bytes; raw-key streams hash the key with sha256
 * instead. Each stream path gets its Cipher from initCipher, and transform then pumps the input
 * through update and ends with doFinal. Each encrypting method writes a fresh random IV from the
 * one shared SecureRandom ahead of the ciphertext, and the matching decrypting method reads it
 * back first.
 */
package com.obledor.fishingplan.util;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC stream and string encryption.
 *
 * encrypt/decrypt take a password. Their stream starts with a header: the key length in bytes (1),
 * a random salt (16), a password verifier (8) and the IV (16). Key and verifier both come from
 * PBKDF2 over the password and salt, so decrypt tells a wrong password from a damaged stream.
 *
 * encryptStream/decryptStream take raw key bytes of any length; the AES-256 key is their SHA-256.
 * Their stream starts with the IV (16).
 *
 * encryptString/decryptString keep a short text in Base64, under the one fixed key below.
 */
public class AES {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    /**
     * The header does not store the iteration count, so changing this makes every existing
     * password stream fail verification.
     */
    private static final int ITERATIONS = 10000;
    private static final int SALT_LENGTH = 16;
    /**
     * Together with SALT_LENGTH and IV_LENGTH this fixes the header layout, so changing any of
     * them makes older streams be misread.
     */
    private static final int VERIFIER_LENGTH = 8;
    private static final int IV_LENGTH = 16;

    // The key that protects the per-install UUID kept in preferences
    private static final byte[] STRING_KEY = {
            0x17, 0x55, 0x72, 0x06, 0x12, 0x74, 0x27, 0x13,
            0x08, 0x2D, 0x13, 0x26, 0x53, 0x5B, 0x27, 0x31
    };

    /**
     * Supplies every salt and IV.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Thrown only by decrypt, when the verifier stored in the header differs from the one derived
     * from the given password.
     */
    public static class WrongPasswordException extends Exception {
    }

    /**
     * Wraps a header that ends early, a key-length byte other than 16, 24 or 32, or a cipher
     * failure such as bad padding in a damaged body.
     */
    public static class DecryptionException extends Exception {
        DecryptionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown only by encrypt, before anything is written.
     */
    public static class InvalidKeyLengthException extends Exception {
        InvalidKeyLengthException(int keyLength) {
            super("Invalid AES key length: " + keyLength);
        }
    }

    /**
     * Thrown by initCipher when the provider rejects the key, for example a key size the platform
     * does not allow.
     */
    public static class UnavailableKeySizeException extends Exception {
        UnavailableKeySizeException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * keyLength is in bits: 128, 192 or 256. Neither stream is closed.
     */
    public static void encrypt(int keyLength, char[] password, InputStream input, OutputStream output)
            throws InvalidKeyLengthException, UnavailableKeySizeException, IOException {
        // Checked before any output, so a rejected length leaves the output stream untouched.
        if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
            throw new InvalidKeyLengthException(keyLength);
        }
        byte[] salt = randomBytes(SALT_LENGTH);
        // For 256 bits this asks for 32 key bytes, and deriveKey returns 40: bytes 0 to 31 are the
        // key and 32 to 39 the verifier.
        byte[] derived = deriveKey(password, salt, keyLength / 8);
        byte[] iv = randomBytes(IV_LENGTH);
        // The cipher is set up before the header is written, so an UnavailableKeySizeException
        // also leaves the output empty.
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE,
                Arrays.copyOfRange(derived, 0, keyLength / 8), iv);
        // One byte of 16, 24 or 32, so the header is 1 + 16 + 8 + 16 = 41 bytes.
        output.write(keyLength / 8);
        output.write(salt);
        output.write(derived, keyLength / 8, VERIFIER_LENGTH);
        output.write(iv);
        try {
            transform(cipher, input, output);
        } catch (GeneralSecurityException e) {
            // Encrypting with padding accepts input of any length, so a failure here is reported
            // unchecked instead of as a declared exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a stream written by encrypt. Neither stream is closed.
     */
    public static void decrypt(char[] password, InputStream input, OutputStream output)
            throws WrongPasswordException, DecryptionException, UnavailableKeySizeException,
            IOException {
        // readFully keeps reading until the array is full and throws EOFException if the stream
        // ends first.
        DataInputStream in = new DataInputStream(input);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] verifier = new byte[VERIFIER_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        int keyBytes;
        try {
            // Yields 0 to 255; an empty stream throws EOFException, which becomes a
            // DecryptionException.
            keyBytes = in.readUnsignedByte();
            in.readFully(salt);
            in.readFully(verifier);
            in.readFully(iv);
        } catch (EOFException e) {
            throw new DecryptionException(e);
        }
        // Checked before the costly derivation, so a damaged length byte is reported as damage,
        // not as a wrong password.
        if (keyBytes != 16 && keyBytes != 24 && keyBytes != 32) {
            throw new DecryptionException(new IOException("Invalid key length in header: " + keyBytes));
        }
        byte[] derived = deriveKey(password, salt, keyBytes);
        // The verifier is compared before any plaintext is written, so a wrong password produces
        // no output.
        if (!MessageDigest.isEqual(verifier,
                Arrays.copyOfRange(derived, keyBytes, keyBytes + VERIFIER_LENGTH))) {
            throw new WrongPasswordException();
        }
        Cipher cipher = initCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(derived, 0, keyBytes), iv);
        try {
            // Continues on the same DataInputStream, just past the 41 header bytes.
            transform(cipher, in, output);
        } catch (GeneralSecurityException e) {
            throw new DecryptionException(e);
        }
    }

    /**
     * Neither stream is closed.
     */
    public static void encryptStream(byte[] key, InputStream input, OutputStream output)
            throws UnavailableKeySizeException, IOException {
        byte[] iv = randomBytes(IV_LENGTH);
        // SHA-256 always gives 32 bytes, so this is AES-256 whatever the length of the raw key,
        // and it may raise UnavailableKeySizeException where 256-bit keys are not allowed.
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, sha256(key), iv);
        output.write(iv);
        try {
            transform(cipher, input, output);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a stream written by encryptStream with the same key. Neither stream is closed.
     */
    public static void decryptStream(byte[] key, InputStream input, OutputStream output)
            throws DecryptionException, UnavailableKeySizeException, IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] iv = new byte[IV_LENGTH];
        try {
            // A stream shorter than 16 bytes becomes a DecryptionException.
            in.readFully(iv);
        } catch (EOFException e) {
            throw new DecryptionException(e);
        }
        Cipher cipher = initCipher(Cipher.DECRYPT_MODE, sha256(key), iv);
        try {
            // A wrong key or a damaged body normally shows up as a padding failure in doFinal and
            // becomes a DecryptionException.
            transform(cipher, in, output);
        } catch (GeneralSecurityException e) {
            throw new DecryptionException(e);
        }
    }

    /**
     * Returns the IV and the encrypted UTF-8 text in Base64.
     */
    public static String encryptString(String text) {
        try {
            // A new IV on every call, so the same text gives a different result each time.
            byte[] iv = randomBytes(IV_LENGTH);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(STRING_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: a 36-byte UTF-8 text pads to 48 encrypted bytes, giving 64 bytes here and
            // 88 Base64 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the result on one line with no line breaks; decryptString decodes with
            // the same flag.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encryptString. A value that encryptString did not give throws
     * IllegalArgumentException.
     */
    public static String decryptString(String encoded) {
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        // Fewer than 16 bytes cannot hold the IV, so it is rejected before the cipher is touched.
        if (data.length < IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted text too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STRING_KEY, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new IllegalArgumentException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Input of any length gives 32 bytes.
     */
    private static byte[] sha256(byte[] key) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // The key bytes followed by the verifier bytes
    private static byte[] deriveKey(char[] password, byte[] salt, int keyBytes) {
        try {
            // The length is in bits and covers key and verifier: 24 key bytes give (24 + 8) * 8 =
            // 256 bits.
            PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS,
                    (keyBytes + VERIFIER_LENGTH) * 8);
            byte[] derived = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            // Clears the password held by the spec once the bytes are derived.
            spec.clearPassword();
            return derived;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher initCipher(int mode, byte[] key, byte[] iv) throws UnavailableKeySizeException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (InvalidKeyException e) {
            throw new UnavailableKeySizeException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void transform(Cipher cipher, InputStream input, OutputStream output)
            throws IOException, GeneralSecurityException {
        // Processes 8192 bytes at a time, so memory use does not grow with the stream length.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // update may return null while less than one block is buffered; when decrypting it
            // also holds back the last block so that doFinal can strip the padding.
            byte[] block = cipher.update(buffer, 0, read);
            if (block != null) {
                output.write(block);
            }
        }
        // Writes the last block. When encrypting, 20 input bytes give 16 from update and 16 here,
        // and empty input still gives one 16-byte padding block.
        output.write(cipher.doFinal());
        // Flushes but never closes, so the caller still owns both streams.
        output.flush();
    }
}
