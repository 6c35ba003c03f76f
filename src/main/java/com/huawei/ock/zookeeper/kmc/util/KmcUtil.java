package com.huawei.ock.zookeeper.kmc.util;

import com.huawei.kmc.common.AppException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the store passwords with the KMC key file named by the system property
 * "kmc.key.file": line N of the file (from 0) is the passphrase of domain N.
 * A cipher text is what "openssl enc -aes-256-cbc -pbkdf2 -a -A" prints:
 * Base64 of "Salted__", an 8-byte salt and the AES-256-CBC cipher text.
 */
public final class KmcUtil {
    private static final String KEY_FILE_PROPERTY = "kmc.key.file";

    private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);

    private static final int SALT_LENGTH = 8;

    private static final int ITERATIONS = 10000;

    private static final int KEY_LENGTH = 32;

    private static final int IV_LENGTH = 16;

    /**
     * No instances: static methods only.
     */
    private KmcUtil() {
    }

    /**
     * Decrypts a cipher text with the passphrase of the given domain.
     *
     * @param cipherText Base64 cipher text as openssl prints it.
     * @param domainId   line of the key file that holds the passphrase.
     * @return the plain text.
     * @throws AppException when the key file or its domain can't be read,
     *                      or the value can't be decrypted.
     */
    public static String decrypt(String cipherText, int domainId) throws AppException {
        char[] passphrase = readPassphrase(domainId);
        byte[] data;
        try {
            data = Base64.getDecoder().decode(cipherText.trim());
        } catch (IllegalArgumentException e) {
            throw new AppException("KMC: cipher text is not Base64", e);
        }
        int header = MAGIC.length + SALT_LENGTH;
        if (data.length <= header || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
            throw new AppException("KMC: cipher text has no Salted__ header");
        }
        byte[] salt = Arrays.copyOfRange(data, MAGIC.length, header);
        try {
            PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, (KEY_LENGTH + IV_LENGTH) * 8);
            byte[] keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, KEY_LENGTH, "AES"),
                    new IvParameterSpec(keyIv, KEY_LENGTH, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, header, data.length - header);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new AppException("KMC: decryption failed, wrong key or cipher text", e);
        } finally {
            Arrays.fill(passphrase, '\0');
        }
    }

    /**
     * Reads the passphrase of a domain from the key file.
     *
     * @param domainId line of the key file, from 0.
     * @return the passphrase.
     * @throws AppException when the property is unset, the file unreadable or the line missing.
     */
    private static char[] readPassphrase(int domainId) throws AppException {
        String keyFile = System.getProperty(KEY_FILE_PROPERTY);
        if (keyFile == null || keyFile.isEmpty()) {
            throw new AppException("KMC: system property " + KEY_FILE_PROPERTY + " is not set");
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(keyFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AppException("KMC: cannot read key file " + keyFile, e);
        }
        if (domainId < 0 || domainId >= lines.size()) {
            throw new AppException("KMC: key file has no key for domain " + domainId);
        }
        return lines.get(domainId).toCharArray();
    }
}
// vim: et ts=4 sw=4
