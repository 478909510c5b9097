/*
 * Encrypts and decrypts text with AES in CBC mode and PKCS5 padding, using a fixed key and IV.
 * encrypt returns raw bytes, which encode turns into a lowercase hex string. decrypt takes such a
 * hex string back and returns the plain bytes, so encode(encrypt(s)) passed to decrypt gives the
 * UTF-8 bytes of s.
 */
package plus.sbs.DeshExpressPro;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private static final String KEY = "sbsDeshExpressPK";
    private static final String IV = "fedcba9876543210";

    /**
     * A new Cipher is built and initialised on each call, so encrypt and decrypt share no cipher
     * state between calls.
     */
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }

    public byte[] encrypt(String text) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
    }

    /**
     * Two hex characters form one byte. For example, "0aff" gives bytes 0x0a and (byte) 255 = -1.
     * With an odd length the last character is dropped by the integer division, and a non-hex pair
     * throws NumberFormatException.
     */
    public byte[] decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Throws if the data length is not a whole number of AES blocks or if the padding does not
        // check out.
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    public static String encode(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02x on a negative byte adds 256, so -1 becomes "ff" and every byte yields exactly
            // two characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
