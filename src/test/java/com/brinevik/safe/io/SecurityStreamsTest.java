/*
 * Tests the stream classes against EncryptFile's format in both directions.
 * SecurityFileOutputStream writes a file that EncryptFile.decryptFile reads, and
 * SecurityFileInputStream and AssetFileInputStream read what EncryptFile.encryptFile wrote. The
 * odd payload size and the 100-byte read buffer make reads stop partway through the data. The
 * error cases check which IOException type the input stream's constructor throws.
 */
package com.brinevik.safe.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.AssetManager;

import com.brinevik.safe.encrypt.EncryptFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityStreamsTest {
	/**
	 * One byte past 2048, so the data does not end on a 2048-byte boundary.
	 */
	private static final byte[] TEXT = new byte[2049];

	static {
		// i * 7 wraps when cast to byte, so index 37 gives 259, stored as 3, and the pattern
		// repeats only every 256 bytes.
		for (int i = 0; i < TEXT.length; i++) TEXT[i] = (byte) (i * 7);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads in 100-byte pieces until -1 and then closes the stream, so each caller passes a fresh
	 * stream and gets back its full contents.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private File encryptWithEncryptFile() throws IOException {
		File plain = tmp.newFile(), enc = tmp.newFile();
		Files.write(plain.toPath(), TEXT);
		EncryptFile.encryptFile(plain.getPath(), enc.getPath());
		return enc;
	}

	@Test
	public void streamFileDecryptsWithEncryptFile() throws Exception {
		// The dir subdirectory does not exist yet, so the output stream has to create it.
		String enc = tmp.getRoot() + "/dir/enc.bin";
		SecurityFileOutputStream out = new SecurityFileOutputStream(enc);
		// Writing the first byte alone and the rest by offset checks that both write methods
		// continue the same encrypted sequence.
		out.write(TEXT[0]);
		out.write(TEXT, 1, TEXT.length - 1);
		out.close();
		SecurityFileInputStream in = new SecurityFileInputStream(enc);
		byte[] back = new byte[TEXT.length];
		back[0] = (byte) in.read();
		// read(byte[], int, int) may return fewer bytes than asked for, so the loop advances by
		// each count until the buffer is full.
		for (int n = 1; n < back.length; ) n += in.read(back, n, back.length - n);
		// After the last byte, one more read must report the end of the stream.
		assertEquals(-1, in.read());
		in.close();
		assertArrayEquals(TEXT, back);

		File dec = tmp.newFile();
		// Decrypting the stream's output with EncryptFile shows the two use one file format, head
		// included.
		EncryptFile.decryptFile(enc, dec.getPath());
		assertArrayEquals(TEXT, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void readsEncryptFileOutput() throws Exception {
		assertArrayEquals(TEXT, readAll(new SecurityFileInputStream(encryptWithEncryptFile().getPath())));
	}

	@Test
	public void missingOrShortFileIsRefused() throws Exception {
		try {
			new SecurityFileInputStream(tmp.getRoot() + "/missing");
			fail();
		} catch (FileNotFoundException expected) {
		}
		File shortFile = tmp.newFile();
		// Ten bytes are too few for the head, so construction fails with a plain IOException,
		// which sets it apart from the missing-file case.
		Files.write(shortFile.toPath(), new byte[10]);
		try {
			new SecurityFileInputStream(shortFile.getPath());
			fail();
		} catch (IOException expected) {
			assertFalse(expected instanceof FileNotFoundException);
		}
	}

	@Test
	public void readsEncryptedAsset() throws Exception {
		File zip = tmp.newFile("assets.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/secret.bin"));
			out.write(Files.readAllBytes(encryptWithEncryptFile().toPath()));
		}
		Context context = RuntimeEnvironment.getApplication();
		// addAssetPath is called by reflection to add the zip as an extra asset source, after
		// which the entry under assets/ opens by its relative name.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), zip.getPath());
		assertArrayEquals(TEXT, readAll(new AssetFileInputStream(context, "secret.bin")));
		try {
			// A name not present in the assets makes the constructor throw FileNotFoundException.
			new AssetFileInputStream(context, "missing.bin");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
