/*
 * For {0x01, 0x02} this returns 0x0102; bytes after the first two are ignored.
 */
package com.example.myapplication.util;

public class ClsUtils {

    //两个字节转short，第一个字节为高位
    public static short getShort(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }
}
