package com.qualara.work.spssb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password for a syntax command that takes ENCRYPTEDPWD=YES: AES with a 128-bit key
 * taken from the SHA-256 digest of the key string, written as upper-case hex. The same password
 * and key always give the same text.
 */
public class PassEncrypt
{
    private static final String KEY_SALT = "qualara.spssb.pwd:";

    public byte[] encryptPrintableString(byte[] inPassword, String inKey) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((KEY_SALT + inKey).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        String hex = HexFormat.of().withUpperCase().formatHex(cipher.doFinal(inPassword));
        return hex.getBytes(StandardCharsets.US_ASCII);
    }
}
