/*
 * Checks HexUtils on zero, -1, both signed extremes and a one-digit value. Encoding gives two
 * upper-case digits per byte, decoding accepts either case, and an odd-length string decodes to
 * null.
 */
package com.brinevik.safe.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexUtilsTest {
	@Test
	public void convertsBothWaysAndRefusesOddLength() {
		byte[] data = {0, -1, 127, -128, 10};
		assertEquals("00FF7F800A", HexUtils.bytes2Hex(data));
		assertArrayEquals(data, HexUtils.hex2bytes("00ff7F800a"));
		assertNull(HexUtils.hex2bytes("ABC"));
	}
}
