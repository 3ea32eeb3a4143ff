/*
 * Builds one fixed 11-byte command frame. init must run first; setCommandID fills the ID;
 * setChecksum must run last because it sums every byte before it. getContent returns the live
 * array, not a copy.
 */
package com.example.myapplication;

//命令帧：0-1 帧头，2 帧长，5-6 命令ID（低字节在前），7-9 数据，最后一字节校验和
public class head {
    private final byte[] content = new byte[11];

    public void init() {
        java.util.Arrays.fill(content, (byte) 0);
        content[0] = (byte) 0xAA;
        content[1] = (byte) 0x55;
        content[2] = (byte) content.length;
    }

    public void setCommandID(short commandID) {
        content[5] = (byte) commandID;
        // For 0x0013 this stores 0x13 at index 5 and 0x00 at index 6.
        content[6] = (byte) (commandID >> 8);
    }

    //校验和：之前所有字节之和的低8位
    public void setChecksum() {
        content[content.length - 1] = checksum(content);
    }

    public static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    public byte[] getContent() {
        return content;
    }
}
