/*
 * Decrypts a DES-encrypted string with a key built from a given key string.
 */
package com.ai.ipu.nosql.util;

import com.ai.ipu.utils.cipher.DES;

/**
 * 解密<br>
 */
public class DecryptUtil {

    /**
     * 解码
     */
    public static String decryptDES(String key, String encryptedPasswd) throws Exception {
        // The key string is turned into a DES key first; any failure is thrown to the caller.
        return DES.decryptString(DES.getKey(key), encryptedPasswd);
    }
}
