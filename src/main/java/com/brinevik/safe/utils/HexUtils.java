/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte, with the
 * high nibble first.
 */
package com.brinevik.safe.utils;

public class HexUtils {

    /**
     * byte array to hex string
     *
     */
    public static String bytes2Hex(byte[] data) {
        int len = data.length;
        byte res[] = new byte[len*2];
        for (int i=0; i<len; i++) {
            int temp = 0;
            // Maps signed bytes to 0..255, for example -1 becomes 255.
            if (data[i]<0) {
                temp = 256+data[i];
            } else {
                temp = data[i];
            }
            // For 171 (0xAB), h is 10 and l is 11, giving the characters 'A' and 'B'.
            int h = temp/16;
            int l = temp%16;

            if (h<10) {
                res[i*2] = (byte) (h+'0');
            } else {
                res[i*2] = (byte) (h-10+'A');
            }

            if (l<10) {
                res[i*2+1] = (byte) (l+'0');
            } else {
                res[i*2+1] = (byte) (l-10+'A');
            }
        }
        return new String(res);
    }

    /**
     * hex string to byte array
     *
     */
    public static byte[] hex2bytes(String data) {
        try {
            // Odd-length input prints a stack trace and returns null rather than throwing to the
            // caller.
            if (data.length()%2!=0) {
                throw new IllegalArgumentException("字符串长度是奇数");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        int len = data.length()/2;
        byte res[] = new byte[len];

        for (int i=0; i<len; i++) {
            char h = data.charAt(i*2);
            char l = data.charAt(i*2+1);

            // Lowercase letters are folded to uppercase first, so "ab" and "AB" decode alike.
            if (h>='a') {
                h = (char) (h-('a'-'A'));
            }
            if (h>='A') {
                h = (char) (h-'A'+10);
            } else {
                h = (char) (h-'0');
            }

            if (l>='a') {
                l = (char) (l-('a'-'A'));
            }
            if (l>='A') {
                l = (char) (l-'A'+10);
            } else {
                l = (char) (l-'0');
            }
            // For "ff", h and l are 15, so 255 is stored and the cast makes it -1.
            res[i] = (byte) (h*16+l);
        }
        return res;
    }
}
