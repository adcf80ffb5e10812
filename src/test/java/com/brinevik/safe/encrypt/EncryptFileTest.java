/*
 * Round-trips a fixed text through EncryptFile in both key modes and checks the layout on disk.
 * With a generated key the output is a 192-byte head followed by a body as long as the input. With
 * a caller's key the output is exactly as long as the input. It also checks that failures throw to
 * the caller without leaving an output file, and that genRadom gives 256 distinct bytes when
 * repeats are not allowed.
 */
package com.brinevik.safe.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptFileTest {
	/**
	 * The text is 41 bytes, so the generated-key output must be 192 + 41 = 233 bytes.
	 */
	private static final byte[] TEXT = "An odd-length text, longer than one pair.".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatedKeyIsWrittenAtTheHead() throws Exception {
		// The output path is in a subdirectory that does not exist yet, so encryptFile has to
		// create the parent directory itself.
		File plain = tmp.newFile("plain.txt"), enc = new File(tmp.getRoot(), "out/enc.bin"), dec = tmp.newFile();
		Files.write(plain.toPath(), TEXT);
		EncryptFile.encryptFile(plain.getPath(), enc.getPath());
		byte[] written = Files.readAllBytes(enc.toPath());
		assertEquals(192 + TEXT.length, written.length);
		// The body after the head must differ from the plain text, which shows the key is applied
		// to the data and not just written in front of it.
		assertFalse(Arrays.equals(TEXT, Arrays.copyOfRange(written, 192, written.length)));
		EncryptFile.decryptFile(enc.getPath(), dec.getPath());
		assertArrayEquals(TEXT, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void callersKeyIsNotWritten() throws Exception {
		File plain = tmp.newFile(), enc = tmp.newFile(), dec = tmp.newFile();
		Files.write(plain.toPath(), TEXT);
		// A 192-byte key with no repeated byte values, the same size as the head written in
		// generated-key mode.
		byte[] key = EncryptFile.genRadom(192, false);
		EncryptFile.encryptFile(plain.getPath(), enc.getPath(), key);
		// Because the caller holds the key, nothing is written ahead of the data and the output
		// length equals the input length.
		assertEquals(TEXT.length, enc.length());
		EncryptFile.decryptFile(enc.getPath(), dec.getPath(), key);
		assertArrayEquals(TEXT, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		File shortFile = tmp.newFile(), dec = new File(tmp.getRoot(), "dec.txt");
		Files.write(shortFile.toPath(), TEXT);
		try {
			// A 41-byte file cannot hold a 192-byte head, so decryptFile must throw an IOException
			// and create no output.
			EncryptFile.decryptFile(shortFile.getPath(), dec.getPath());
			fail("a file shorter than its head decrypted");
		} catch (IOException e) {
			assertFalse(dec.exists());
		}
		try {
			// A missing input surfaces as FileNotFoundException, again before any output file
			// exists.
			EncryptFile.encryptFile(new File(tmp.getRoot(), "missing").getPath(), dec.getPath());
			fail("a missing file encrypted");
		} catch (FileNotFoundException e) {
			assertFalse(dec.exists());
		}
	}

	@Test
	public void genRadomRepeatsOnlyWhenAllowed() {
		Set<Byte> distinct = new HashSet<>();
		for (byte b : EncryptFile.genRadom(256, false)) distinct.add(b);
		// Getting 256 distinct values from 256 bytes means every byte value appears exactly once
		// when repeats are off.
		assertEquals(256, distinct.size());
		assertEquals(512, EncryptFile.genRadom(512, true).length);
	}
}
