/*
 * Masking with 0xFF keeps negative bytes positive, so (byte) -86 prints as 0xAA, and an empty
 * array gives an empty string.
 */
package com.example.myapplication.util;

public class TypeConversion {

    //字节数组转 "0xAA 0x55 ..." 形式的字符串
    public static String bytes20xHexString2(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("0x%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
