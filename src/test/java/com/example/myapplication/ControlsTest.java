/*
 * Checks each control against the commands it sends and the lights and animations it leaves, plus
 * close, the log screen and the swing curve. Within a group one swing mode or timer lights at a
 * time, and tapping the lit one sends its OFF command. Music goes with the dance animation, and a
 * command the rocker refuses changes nothing.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.example.myapplication.util.SingletonStarving;
import com.example.myapplication.util.TypeConversion;

import org.junit.Test;

/** The rocker's controls, close and the log screen. */
public class ControlsTest extends AppTest {

    @Test
    public void powerTurnsOnThenEverythingOff() {
        app.launch();
        play("network", "button_play");
        assertLit("network", "button_play");
        // The power control sends SEND_PLAY_SHUT_DOWN both to turn on and to turn off, and turning
        // off also clears the swing.
        play("mSwing1Button", "button_play");
        assertLit("network");
        assertAnimations(false, false);
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS, bean.SEND_PLAY_SHUT_DOWN, bean.SEND_PLAY_SWING_ONE, bean.SEND_PLAY_SHUT_DOWN);
    }

    @Test
    public void musicPlaysWithTheDanceThenNextThenStops() {
        connectPoweredOn();
        // next lights only together with music; the second music tap sends the same play command
        // and turns both off, while power stays lit.
        play("button_music", "button_next");
        assertLit("network", "button_play", "button_music", "button_next");
        assertAnimations(false, true);
        app.play("button_music");
        assertLit("network", "button_play");
        assertAnimations(false, false);
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS, bean.SEND_PLAY_BLUEBOOTH_MUSICE,
                bean.SEND_NEXT_BLUEBOOTH_MUSICE, bean.SEND_PLAY_BLUEBOOTH_MUSICE);
    }

    @Test
    public void swingModeLightsAloneWithTheSwingThenTurnsOff() {
        connectPoweredOn();
        // Tapping mode 3 after mode 5 moves the light instead of adding one; tapping the lit mode
        // 3 sends SEND_PLAY_SWING_OFF.
        play("mSwing5Button", "mSwing3Button");
        assertLit("network", "button_play", "mSwing3Button");
        assertAnimations(true, false);
        app.play("mSwing3Button");
        assertLit("network", "button_play");
        assertAnimations(false, false);
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS, bean.SEND_PLAY_SWING_FIVE, bean.SEND_PLAY_SWING_THREE, bean.SEND_PLAY_SWING_OFF);
    }

    @Test
    public void timerLightsAloneThenTurnsOff() {
        connectPoweredOn();
        play("mTiming1Button", "mTiming2Button");
        assertLit("network", "button_play", "mTiming2Button");
        app.play("mTiming2Button");
        assertLit("network", "button_play");
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS, bean.SEND_PLAY_TIMING_ONE, bean.SEND_PLAY_TIMING_TWO, bean.SEND_PLAY_TIMING_OFF);
    }

    @Test
    public void commandRefusedByTheRockerChangesNothing() {
        connectPoweredOn();
        // The power flag is cleared after connecting, so the swing command is refused, and neither
        // a state change nor an error dialog may follow.
        app.rocker.power = false;
        app.play("mSwing2Button");
        assertLit("network", "button_play");
        assertAnimations(false, false);
        assertNull(app.dialog());
    }

    @Test
    public void rockerOwnMusicStateIsFollowed() {
        connectPoweredOn();
        // play and pause are the rocker changing its own music state; the app follows, and pause
        // leaves next lit.
        app.play("play");
        assertLit("network", "button_play", "button_music", "button_next");
        assertAnimations(false, true);
        app.play("pause");
        assertLit("network", "button_play", "button_next");
        assertAnimations(false, false);
    }

    @Test
    public void closeWhenConnectedAsksTheRockerThenEnds() {
        connectPoweredOn();
        app.play("close_app");
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS, bean.SEND_PLAY_SHUT_APP);
        // When connected, close sends SEND_PLAY_SHUT_APP before the app ends; the next test ends
        // at once with no link.
        assertEquals("app ended", app.screen());
    }

    @Test
    public void closeWhenNotConnectedEndsAtOnce() {
        app.launch();
        app.play("close_app");
        assertEquals("app ended", app.screen());
    }

    @Test
    public void logScreenListsEachReceivedMessageInHex() {
        connectPoweredOn();
        app.play("go_Log");
        assertTrue(app.front() instanceof ZJLogActivity);
        // The expected line is the config reply frame rebuilt: command 0x0001, byte 8 set to 1,
        // and checksum (0xAA + 0x55 + 0x0B + 0x01 + 0x01) & 0xFF = 0x0C.
        head reply = new head();
        reply.init();
        reply.setCommandID(bean.SEND_REQUEST_DEFAULt_CONFIGS);
        reply.getContent()[8] = 1;
        reply.setChecksum();
        String expected = TypeConversion.bytes20xHexString2(reply.getContent());
        // The log screen must show the entry indented by two spaces on its own line, and the
        // newest list entry must be the same hex text.
        assertTrue(app.screen(), app.screen().contains("  " + expected + "\n"));
        assertEquals(expected, SingletonStarving.getInstance().arrayList.get(SingletonStarving.getInstance().arrayList.size() - 1));
        app.play("back");
        assertTrue(app.front() instanceof MainActivity);
    }

    @Test
    public void swingTurnsFromMiddleToLeftToRightAndBack() {
        // Middle -50, left 10, right -110, pivot at 0,0, with linear interpolation over 1000 ms.
        SwingAnimation swing = new SwingAnimation(-50, 10, -110, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        swing.initialize(100, 100, 100, 100);
        swing.setDuration(1000);
        swing.setInterpolator(t -> t);
        // Samples every 125 ms, an eighth of the cycle: two steps of +30 to the left angle, four
        // of -30 to the right, then two of +30 back.
        float[] expected = {-50, -20, 10, -20, -50, -80, -110, -80, -50};
        for (int i = 0; i < expected.length; i++) {
            Transformation transformation = new Transformation();
            swing.getTransformation(i * 125L, transformation);
            float[] values = new float[9];
            transformation.getMatrix().getValues(values);
            // A rotation by d puts sin d at the y-skew and cos d at the x-scale, so atan2 of the
            // two recovers the angle.
            assertEquals("at " + i * 125 + " ms", expected[i], Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])), 0.01);
        }
    }
}
