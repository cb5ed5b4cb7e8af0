/*
 * Hashes text to a short hex id made from part of a full MD5 hex string.
 */
package cn.lorvitor.helper;

import java.security.MessageDigest;

/**
 * 16-character MD5: the middle 16 hex digits (8..24) of the 32-digit lower-case MD5 of the UTF-8
 * text.
 */
public class MD5_16 {

    public static String md5(String str) {
        try {
            byte[] bts = MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bts) {
                // & 0xff turns a negative byte such as -1 into 255, printed as ff. %02x keeps
                // leading zeros, so every byte gives two digits and the string is 32 long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.substring(8, 24);
        } catch (Exception e) {
            // Any failure, including a null str, yields "".
            return "";
        }
    }
}
