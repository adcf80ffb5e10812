/*
 * Wraps native cipher routines behind a lazily created shared instance; the public encrypt,
 * decrypt and key methods forward to private natives on that instance, using either a built-in
 * default key or a caller-supplied one.
 */
package com.brinevik.safe.encrypt;

public class NativeCrypto {
    public static enum KeyLength {
        key_16, key_24, key_32
    }

    public static NativeCrypto crypto = null;

    static {
		System.loadLibrary("pnc-crypto");
	}

    /**
     * The wrappers below always call through the static crypto field rather than this, so it must
     * be set by this method first.
     */
    public static NativeCrypto getInstance() {
        if (crypto == null)
            crypto = new NativeCrypto();
        return crypto;
    }

    public native byte[] getDefaultKey();

    /**
     * 根据输入码生成密码
     * 
     * @param inputkey
     * @return
     */
    public byte[] genCipherKey(String inputkey) {
        // String.getBytes() uses the platform default charset, so the same input string can yield
        // different key bytes where that charset differs.
        return crypto.genCipherKey(inputkey.getBytes());
    }

    /**
     * 加密对应的原文：使用默认密码进行加密
     * 
     * @param plainText
     * @return
     */
    public byte[] encrypt(byte[] plainText) {
        return crypto.cipher(plainText);
    }
    public byte[] decrypt(byte[] cipherText) {
        return crypto.invCipher(cipherText);
    }

    /**
     * 使用用户传入的密码进行加密解密
     * @param plainText
     * @param cipherKey
     * @return
     */
    public byte[] encrypt(byte[] plainText, byte[] cipherKey) {
        return crypto.cipherByKey(plainText, cipherKey);
    }

    public byte[] decrypt(byte[] cipherText, byte[] cipherKey) {
        return crypto.invCipherByKey(cipherText, cipherKey);
    }

    
    private native byte[] genCipherKey(byte[] inputKey);

    private native byte[] cipher(byte[] plainText);

    private native byte[] invCipher(byte[] cipherText);

    private native byte[] cipherByKey(byte[] plainText, byte[] cipherKey);

    private native byte[] invCipherByKey(byte[] cipherText, byte[] cipherKey);
}
