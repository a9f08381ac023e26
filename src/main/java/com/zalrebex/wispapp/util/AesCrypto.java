/*
 * Encrypts strings with AES in ECB mode using PKCS5 padding and Base64-encodes the ciphertext
 * without line breaks. The key and the last result are static state shared by all callers: setKey
 * must run before encrypt, and encrypt's output lands in encryptedText.
 */
package com.zalrebex.wispapp.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static SecretKeySpec secretKey;
    private static byte[] key;
    private static String encryptedText;

    public static void setKey(String myKey)
    {
        try {
            // The key is the raw UTF-8 bytes of the string, so its byte length must be a valid AES
            // key size (16, 24 or 32) or cipher init in encrypt throws and null is stored.
            key = myKey.getBytes("UTF-8");
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static String getEncryptedText() {
        return encryptedText;
    }

    public static void setEncryptedText(String encryptedText) {
        AesCrypto.encryptedText = encryptedText;
    }

    // The result is stored via setEncryptedText; read it with getEncryptedText. This method returns null.
    public static String encrypt(String strToEncrypt)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            setEncryptedText(new String(Base64.encode(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.NO_WRAP), "UTF-8"));
        }
        catch (Exception e)
        {
            System.out.println("Error while encrypting: "+e.toString());
            setEncryptedText(null);
        }
        return null;
    }
}
