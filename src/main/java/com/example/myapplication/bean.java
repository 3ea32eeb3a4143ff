/*
 * Holds the 16-bit command IDs that head.setCommandID writes into a frame. The high byte groups
 * them: 0x00 for the general and music commands, 0x10 for the swing modes and 0x20 for the timer.
 */
package com.example.myapplication;

//命令ID
public class bean {
    public static final short SEND_REQUEST_DEFAULt_CONFIGS = 0x0001;
    public static final short SEND_PLAY_SHUT_DOWN = 0x0002;
    public static final short SEND_PLAY_SHUT_APP = 0x0003;
    public static final short SEND_PLAY_BLUEBOOTH_MUSICE = 0x0004;
    public static final short SEND_PAUSE_BLUEBOOTH_MUSICE = 0x0005;
    public static final short SEND_NEXT_BLUEBOOTH_MUSICE = 0x0006;
    /**
     * Off uses low nibble 0 and mode n uses n, so swing mode three is 0x0013.
     */
    public static final short SEND_PLAY_SWING_OFF = 0x0010;
    public static final short SEND_PLAY_SWING_ONE = 0x0011;
    public static final short SEND_PLAY_SWING_TWO = 0x0012;
    public static final short SEND_PLAY_SWING_THREE = 0x0013;
    public static final short SEND_PLAY_SWING_FOUR = 0x0014;
    public static final short SEND_PLAY_SWING_FIVE = 0x0015;
    public static final short SEND_PLAY_TIMING_OFF = 0x0020;
    public static final short SEND_PLAY_TIMING_ONE = 0x0021;
    public static final short SEND_PLAY_TIMING_TWO = 0x0022;
    public static final short SEND_PLAY_TIMING_THREE = 0x0023;
}
