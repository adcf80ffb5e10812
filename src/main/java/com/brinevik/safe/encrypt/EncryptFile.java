/*
 * Encrypts and decrypts whole files with a keyed byte substitution combined with pairwise swaps on
 * a 16x16 square. The entry points open both files and get the key in one of three ways: from the
 * caller, from the head of the input, or freshly generated and written to the head of the output.
 * They then let cipherFile build the tables and run pfCipher over each chunk. Since pfCipher
 * undoes itself, both directions share cipherFile.
 */
package com.brinevik.safe.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class EncryptFile {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypt a file with a newly generated key, which is written
     * at the head of the output file.
     * @param inFile
     * @param outFile
     */
    public static void encryptFile(String inFile,String outFile) throws IOException {
    	// Null makes the three-argument version generate a fresh 192-byte key and store it ahead
    	// of the ciphertext.
    	encryptFile(inFile,outFile,null);
    }
    public static void encryptFile(String inFile, String outFile,
            byte[] key) throws IOException {
        try {
            FileInputStream fis = new FileInputStream(inFile);
            File dstFile=new File(outFile);
            if(!dstFile.exists()){
            	File parent=dstFile.getParentFile();
            	if(parent != null && !parent.exists()) parent.mkdirs();
            	dstFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(outFile);
            // A caller-supplied key is used as is and nothing is written ahead of the data, so
            // that file must be decrypted with the same key.
            if (key == null)
                key = getKey(fis, fos, true);

            cipherFile(fis, fos, key);

            fis.close();
            fos.close();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught first and leaves the output
            // in place; any other IOException deletes the partial output before rethrowing.
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            new File(outFile).delete();
            throw e;
        }
    }

    /**
     * Decrypt a file whose key is read from the head of the input file.
     * @param inFile
     * @param outFile
     */
    public static void decryptFile(String inFile, String outFile) throws IOException {
    	decryptFile(inFile,outFile,null);
    }
    
    public static void decryptFile(String inFile, String outFile,
            byte[] key) throws IOException {
        try {
            FileInputStream fis = new FileInputStream(inFile);
            File dstFile=new File(outFile);
            if(!dstFile.exists()){
            	File parent=dstFile.getParentFile();
            	if(parent != null && !parent.exists()) parent.mkdirs();
            	dstFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(outFile);
            // With no key given, the first 192 bytes of the input are consumed as the key and the
            // cipher starts after them.
            if (key == null)
                key = getKey(fis, fos, false);

            cipherFile(fis, fos, key);

            fis.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            new File(outFile).delete();
            throw e;
        }
    }

    private static void cipherFile(FileInputStream fis, FileOutputStream fos,
            byte[] key) throws IOException {
        try {
            // Build a 256-byte substitution table from the key, filling the rest
            // with the unused byte values in order, plus its inverse table
            byte[] cipher = new byte[256];
            byte[] invCipher = new byte[256];
            int[] unusedValues = new int[256];
            for (int i = 0; i < 256; i++) {
                unusedValues[i] = i;
            }

            // For cipher to be a permutation the key needs distinct bytes, at most 256 of them;
            // genRadom without repeats gives that.
            int length = key.length;
            byte temp;
            for (int i = 0; i < length; i++) {
                temp = key[i];
                cipher[i] = temp;
                // Java bytes are signed, so negatives are shifted by 256 to index the tables; byte
                // -1 indexes slot 255.
                invCipher[cipher[i] >= 0 ? cipher[i]
                        : 256 + cipher[i]] = (byte) i;
                unusedValues[temp >= 0 ? temp : 256 + temp] = -1;
            }

            // j scans byte values while i fills slots; a used value steps i back so the slot is
            // retried. Example: key {5, 0} yields cipher[2]=1, cipher[3]=2, cipher[4]=3,
            // cipher[5]=4, cipher[6]=6.
            for (int i = length, j = 0; i < 256; i++, j++) {
                if (unusedValues[j] < 0) {
                    i--;
                    continue;
                } else {
                    cipher[i] = (byte) unusedValues[j];
                    invCipher[cipher[i] >= 0 ? cipher[i]
                            : 256 + cipher[i]] = (byte) i;
                    unusedValues[j] = -1;
                }
            }

            int len;
            byte[] buff = new byte[1024];
            while ((len = fis.read(buff, 0, buff.length)) != -1) {
                pfCipher(cipher, invCipher, buff, len);
                fos.write(buff, 0, len);
            }
            fos.close();
            fis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static byte[] getKey(FileInputStream fis, FileOutputStream fos,
            boolean encrypt) throws IOException {
        byte[] key;
        if (encrypt) {
            // 192 distinct bytes from genRadom form the key and are written before any ciphertext,
            // where the decrypt path reads them back.
            key = genRadom(192, false);
            fos.write(key, 0, key.length);
        } else {
            key = new byte[192];
            // One read must return all 192 bytes; anything shorter, including -1 for an empty
            // input, is rejected.
            int length=fis.read(key);
            if(length!=key.length) throw new IOException("待解密文件不合法");
        }
        return key;
    }

    private static void pfCipher(byte[] cipher, byte[] invCipher, byte[] msg,
            int length) {

        int row1, col1, row2, col2;
        // Bytes go in pairs; with an odd length the last byte stays unchanged.
        for (int i = 0; i < length - 1; i += 2) {

            // invCipher gives each byte's position in the substitution table; the signed result is
            // masked to 0..255 below.
            int m1 = invCipher[msg[i] >= 0 ? msg[i] : 256 + msg[i]];
            int m2 = invCipher[msg[i + 1] >= 0 ? msg[i + 1] : 256 + msg[i + 1]];

            m1 = m1 >= 0 ? m1 : 256 + m1;
            m2 = m2 >= 0 ? m2 : 256 + m2;

            // Treat each position as a cell of a 16x16 square: same row swaps
            // the columns, same column swaps the rows, otherwise the columns
            // are exchanged; the transform is its own inverse
            row1 = m1 / 16;
            col1 = m1 % 16;
            row2 = m2 / 16;
            col2 = m2 % 16;

            // Example: positions 0x12 and 0x35 share neither row nor column and become 0x15 and
            // 0x32; 0x12 and 0x17 share row 1 and trade places.
            if (row1 == row2) {
                m1 = row1 * 16 + col2;
                m2 = row1 * 16 + col1;
            } else if (col1 == col2) {
                m1 = row2 * 16 + col1;
                m2 = row1 * 16 + col1;
            } else {
                m1 = row1 * 16 + col2;
                m2 = row2 * 16 + col1;
            }
            msg[i] = cipher[m1];
            msg[i + 1] = cipher[m2];
        }
    }

    /**
	 * 生成随机字节串
	 * 
	 * @param byteLen
	 *            字节长度
	 * @param isContainRepate
	 *            是否允许重复字节
	 * @return 随机字节数组
	 */
	public static byte[] genRadom(int byteLen,boolean isContainRepate) {
		
		byte[] radoms = new byte[byteLen];
		if(isContainRepate){
			for (int i = 0; i < radoms.length; i++) {
				radoms[i] = (byte) RANDOM.nextInt(256);
			}
		}else{
			// Without repeats, a byte equal to an earlier one is redrawn by stepping i back, so
			// byteLen must not exceed 256.
			for (int i = 0; i < radoms.length; i++) {
				radoms[i] = (byte) RANDOM.nextInt(256);
				for(int j=0;j<i;j++){
					if(radoms[j] == radoms[i]){
						i --;
						break;
					}
				}
			}
		}
		return radoms;
	}
	
}
