/*
 * Checks the frame built by head: after setCommandID, ClsUtils.getShort given bytes 6 then 5
 * returns the id. setChecksum puts the low byte of the sum of all earlier bytes in the last byte.
 * bytes20xHexString2 prints each byte as 0x and two hex digits, separated by spaces.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;

import com.example.myapplication.util.ClsUtils;
import com.example.myapplication.util.TypeConversion;

import org.junit.Test;

public class FrameTest {

    @Test
    public void commandIdReadsBackAsProcessBoothRecvMsgReadsItAndChecksumSumsTheFrame() {
        head frame = new head();
        frame.init();
        frame.setCommandID((short) 0x1234);
        byte[] content = frame.getContent();
        // Byte 9 gets 0xF0 so the sum includes a byte above 0x7F, which & 0xFF counts as 240
        // rather than -16.
        content[9] = (byte) 0xF0;
        frame.setChecksum();
        assertEquals(0x1234, ClsUtils.getShort(new byte[]{content[6], content[5]}));
        int sum = 0;
        for (int i = 0; i < content.length - 1; i++) {
            sum += content[i] & 0xFF;
        }
        assertEquals((byte) sum, content[content.length - 1]);
    }

    @Test
    public void hexListsEachByteSpaced() {
        assertEquals("0x00 0xAB 0x7F", TypeConversion.bytes20xHexString2(new byte[]{0, (byte) 0xAB, 0x7F}));
    }
}
