/*
 * Installs chosen certificate bytes as the app's signatures through the Robolectric package
 * manager, then compares Signature's results with digests computed in the test. Only the first
 * certificate is hashed. An optional salt string is hashed after the certificate bytes. checkApp
 * accepts only the certificate held in TRUSTED.
 */
package com.brinevik.safe.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.brinevik.safe.utils.HexUtils;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
	/** The certificate whose MD5 is the pom's default sign.md5. */
	private static final byte[] TRUSTED = "trusted-cert".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance serves every test, and each test installs its own signatures before it depends
	 * on them.
	 */
	private final Signature signature = new Signature();

	/**
	 * Replaces the signatures array on the package info held by the shadow package manager, so
	 * later Signature calls see exactly these certificates in this order.
	 */
	private void sign(byte[]... certificates) {
		android.content.pm.Signature[] signatures = new android.content.pm.Signature[certificates.length];
		for (int i = 0; i < certificates.length; i++) signatures[i] = new android.content.pm.Signature(certificates[i]);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
	}

	/**
	 * Returns the hex digest of data followed by the UTF-8 bytes of value when value is non-null,
	 * the expected form of both the salted and unsalted results.
	 */
	private static String digest(String algorithm, byte[] data, String value) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(data);
		if (value != null) md.update(value.getBytes("UTF-8"));
		return HexUtils.bytes2Hex(md.digest());
	}

	@Test
	public void digestsOfFirstCertificate() throws Exception {
		// Before any signatures are set, getSignMd5 returns null.
		assertNull(signature.getSignMd5(app));
		sign(TRUSTED, "second".getBytes());
		// Only TRUSTED, the first of the two certificates, feeds the digest, and the second is
		// ignored.
		assertEquals(digest("MD5", TRUSTED, null), signature.getSignMd5(app));
		assertEquals(digest("SHA-1", TRUSTED, null), signature.getSignSha1(app));
		assertEquals(digest("MD5", TRUSTED, "salt"), signature.getSignMd5(app, "salt"));
		assertEquals(digest("SHA-1", TRUSTED, "salt"), signature.getSignSha1(app, "salt"));
		// Adding a salt must change the result.
		assertNotEquals(signature.getSignMd5(app), signature.getSignMd5(app, "salt"));
	}

	@Test
	public void checkAppTrustsOnlyBuiltInCertificate() {
		sign(TRUSTED);
		assertTrue(signature.checkApp(app));
		// Swapping in different certificate bytes makes the check fail, so checkApp compares
		// against a fixed value and not against whatever certificate is installed.
		sign("other-cert".getBytes());
		assertFalse(signature.checkApp(app));
	}
}
