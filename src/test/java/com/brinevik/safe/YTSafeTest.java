/*
 * Exercises YTSafe under Robolectric by editing the shadow package manager and pointing it at
 * temporary files, then checking what it reports. The signature test depends on call order:
 * getSignatures stays null until an init call records the signatures, and an init made while the
 * file is mapped must not fill them. The device, APK digest and property checks each stand alone
 * against the same application.
 */
package com.brinevik.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.brinevik.safe.utils.HexUtils;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YTSafeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initKeepsContextUnlessHooked() throws Exception {
		// The Signature(String) constructor takes hex text, and getSignatures is expected to
		// return that hex in lower case, so "0102AB" comes back as "0102ab".
		Signature[] signatures = {new Signature("0102AB"), new Signature("C0FFEE")};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
		assertNull(YTSafe.getSignatures());

		// A 4096-byte file of zeros is mapped read-only into the process before init(app, true)
		// runs, and in that state init is expected to leave the signatures null.
		File agent = tmp.newFile("frida-agent.so");
		Files.write(agent.toPath(), new byte[4096]);
		try (FileChannel channel = FileChannel.open(agent.toPath())) {
			channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096);
			YTSafe.init(app, true);
			assertNull(YTSafe.getSignatures());
		}

		// The one-argument init is expected to record both certificates in package order as
		// lower-case hex.
		YTSafe.init(app);
		assertArrayEquals(new String[] {"0102ab", "c0ffee"}, YTSafe.getSignatures());
	}

	@Test
	public void checkDeviceFindsRootApps() {
		// With no extra packages installed the check passes, and installing one package with this
		// name is enough to make it return false.
		assertTrue(YTSafe.checkDevice(app));
		PackageInfo magisk = new PackageInfo();
		magisk.packageName = "com.topjohnwu.magisk";
		shadowOf(app.getPackageManager()).installPackage(magisk);
		assertFalse(YTSafe.checkDevice(app));
	}

	@Test
	public void apkMd5OfPackageCodePath() throws Exception {
		final File apk = tmp.newFile("app.apk");
		byte[] data = new byte[20000];
		// The cast keeps only the low eight bits of i, so index 300 holds 44 and the pattern
		// repeats every 256 bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Files.write(apk.toPath(), data);
		// getApkMd5 hashes the file at the path from getPackageCodePath, so overriding that method
		// aims the digest at the temporary file.
		ContextWrapper context = new ContextWrapper(app) {
			@Override
			public String getPackageCodePath() {
				return apk.getPath();
			}
		};
		// The expected value is the bytes2Hex form of a plain MD5 over the whole file.
		assertEquals(HexUtils.bytes2Hex(MessageDigest.getInstance("MD5").digest(data)), YTSafe.getApkMd5(context));
		apk.delete();
		// Once the file is gone, getApkMd5 returns null rather than throwing.
		assertNull(YTSafe.getApkMd5(context));
	}

	@Test
	public void propertiesComeFromSystemProperties() {
		assertEquals("35", YTSafe.getProperty("ro.build.version.sdk"));
		// An unknown property name yields the empty string, not null.
		assertEquals("", YTSafe.getProperty("no.such.property"));
	}
}
