/*
 * Checks NativeCrypto against the platform AES cipher. Data encrypted with the default key must
 * decrypt both through the JCE, using the key from getDefaultKey, and through decrypt. A
 * passphrase key must equal the MD5 of the passphrase. Decrypting with the wrong key, or
 * encrypting with a 5-byte key, yields null rather than throwing.
 */
package com.brinevik.safe.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCryptoTest {
	private final NativeCrypto crypto = NativeCrypto.getInstance();

	@Test
	public void defaultKeyRoundTrip() throws Exception {
		// Plain "AES" leaves the mode and padding to the provider's default, so encrypt must
		// produce output in that default form.
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(crypto.getDefaultKey(), "AES"));
		// The lengths 0, 1, 16 and 31 cover an empty input, a partial block, exactly one block and
		// more than one block.
		for (String text : new String[] {"", "a", "sixteen bytes!!!", "more than one block of AES text"}) {
			byte[] encrypted = crypto.encrypt(text.getBytes());
			assertArrayEquals(text.getBytes(), aes.doFinal(encrypted));
			assertArrayEquals(text.getBytes(), crypto.decrypt(encrypted));
		}
	}

	@Test
	public void passphraseKeyRoundTripAndWrongKeys() throws Exception {
		byte[] key = crypto.genCipherKey("passphrase");
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("passphrase".getBytes()), key);
		byte[] data = "secret data".getBytes();
		byte[] encrypted = crypto.encrypt(data, key);
		assertArrayEquals(data, crypto.decrypt(encrypted, key));
		// A key from a different passphrase gives null, not wrong bytes or an exception.
		assertNull(crypto.decrypt(encrypted, crypto.genCipherKey("another passphrase")));
		assertNull(crypto.encrypt(data, new byte[5]));
	}
}
