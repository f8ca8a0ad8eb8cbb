// Stand-in for the host platform's ServerCrypto: how stored passwords are kept. AES-GCM with a key made
// from the setting "crypto.server.key" (Configuration); the text form is Base64 of IV and cipher text.
package com.qualara.crypto.server;

import com.qualara.configsys.Configuration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerCrypto {
	private static final String DEFAULT_KEY = "backend-stand-in-server-key";
	private static final int IV_LENGTH = 12;

	public static String encrypt(String plain) {
		if (plain == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			byte[] all = Base64.getDecoder().decode(encrypted);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, IV_LENGTH)).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("not a password encrypted with this key", e);
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		String setting = Configuration.getPropertyValue("crypto.server.key");
		byte[] key = MessageDigest.getInstance("SHA-256")
				.digest((setting == null || setting.isEmpty() ? DEFAULT_KEY : setting).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
