// Stand-in for Google's Play Licensing library (LVL): an Obfuscator that encrypts with AES under a
// key derived from the salt, the application id and the device id.
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private final SecretKeySpec secret;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] hash = digest.digest((applicationId + deviceId).getBytes(StandardCharsets.UTF_8));
            secret = new SecretKeySpec(hash, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, (key + original).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        String plain = new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
        if (!plain.startsWith(key)) {
            // Throws unchecked here; LVL throws its checked ValidationException.
            throw new IllegalArgumentException("Value was not obfuscated for key " + key);
        }
        return plain.substring(key.length());
    }

    private byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, secret);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
