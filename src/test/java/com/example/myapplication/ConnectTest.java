/*
 * Each test drives the app through connect or failure steps, then checks which controls are lit,
 * which animations run, which commands the rocker received and which dialog shows. Every
 * successful connect sends the config request first. Most failure paths end with nothing lit and
 * no dialog; a lost link instead keeps the last state lit behind the reconnect notice.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;

import com.example.myapplication.ble.BLEManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The link to the rocker: connect, disconnect, not connected, link lost, write failure. */
public class ConnectTest extends AppTest {

    @Test
    public void connectRequestsTheConfigAndShowsConnected() {
        app.launch();
        app.play("network");
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS);
        assertLit("network");
        assertNull(app.dialog());
    }

    @Test
    public void configReplyLightsExactlyTheControlsOfTheRockerState() {
        // Timer 3, swing 4 and music on are expected to light mTiming3Button, mSwing4Button and
        // the music and next controls.
        app.rocker.timer = 3;
        app.rocker.swing = 4;
        app.rocker.music = true;
        connectPoweredOn();
        assertLit("network", "button_play", "button_music", "button_next", "mSwing4Button", "mTiming3Button");
        assertAnimations(true, true);
        // Music on also makes the app broadcast a media-button pause key, which must be the first
        // broadcast intent.
        Intent mediaKey = shadowOf(app.application).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, mediaKey.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, ((KeyEvent) mediaKey.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
    }

    @Test
    public void scanTimeOutResetsAndStopsScanning() {
        app.launch();
        app.rocker.away();
        app.play("network");
        assertTrue(app.dialog() instanceof ProgressDialog);
        // Wait steps count seconds: 15 seconds outlast the scan, so the rocker coming near
        // afterwards must not connect.
        play("wait:15", "near", "wait:5");
        assertNull(app.dialog());
        assertLit();
        assertTrue(app.rocker.received.isEmpty());
    }

    @Test
    public void connectThatNeverComesUpResets() {
        app.launch();
        BluetoothDevice rocker = ReflectionHelpers.getField(app.rocker, "device");
        // An interceptor that does nothing leaves the connect without a result, so only the app's
        // connect timeout can end it.
        shadowOf(rocker).setGattConnectionInterceptor(gatt -> { });
        play("network", "wait:15");
        assertNull(app.dialog());
        assertLit();
        // Scanning must be off as well, not only the controls.
        assertFalse(BLEManager.getInstance().isDiscovery());
    }

    @Test
    public void scanThatCannotStartOpensTheAppSettings() {
        app.launch();
        // With BLUETOOTH_SCAN denied, startDiscoveryDevice returns false, and the app must show
        // the permission notice.
        shadowOf(app.application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.play("network");
        assertEquals("请进入系统应用管理打开应用Sample Rocker的附近设备(蓝牙搜索)权限！", dialogMessage());
        app.play("positive");
        // positive presses the dialog's positive button, which must ask for the app's settings
        // page, recorded in app.asked.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app.asked.get(0).getAction());
    }

    @Test
    public void disconnectTurnsEverythingOffAndStaysOff() {
        app.rocker.swing = 1;
        connectPoweredOn();
        // Tapping network a second time disconnects; the later steps and the 20-second wait must
        // not turn anything back on.
        play("network", "drop", "wait:20");
        assertLit();
        assertAnimations(false, false);
        assertNull(app.dialog());
    }

    @Test
    public void controlTappedWhileNotConnectedShowsTheNoticeForAMoment() {
        app.launch();
        app.play("mSwing1Button");
        // A control tapped while offline shows a notice that must be gone one second later, and
        // nothing is sent.
        assertEquals("bluetooth swing not connecting", dialogMessage());
        app.play("wait:1");
        assertNull(app.dialog());
        assertTrue(app.rocker.received.isEmpty());
    }

    @Test
    public void lostLinkReconnectsAndRestoresTheState() {
        app.rocker.swing = 2;
        connectPoweredOn();
        app.play("away");
        assertEquals("Connection lost, reconnecting to the rocker...", dialogMessage());
        // While reconnecting, network is off but the rocker's last state stays lit.
        assertLit("button_play", "mSwing2Button");
        play("wait:40", "near");
        assertNull(app.dialog());
        assertLit("network", "button_play", "mSwing2Button");
        // The config is requested again on reconnect, so it appears twice.
        assertReceived(bean.SEND_REQUEST_DEFAULt_CONFIGS, bean.SEND_REQUEST_DEFAULt_CONFIGS);
    }

    @Test
    public void givingUpTheReconnectResetsEverything() {
        app.rocker.swing = 2;
        connectPoweredOn();
        // positive presses Stop on the reconnect notice; the rocker coming near afterwards must
        // not bring the link back.
        play("away", "positive", "near", "wait:5");
        assertLit();
        assertAnimations(false, false);
        assertNull(app.dialog());
    }

    @Test
    public void reconnectWithoutSuccessFor90SecondsResetsEverything() {
        app.rocker.music = true;
        connectPoweredOn();
        // At 88 seconds the old state is still lit; two more seconds pass the 90-second limit and
        // everything resets.
        play("away", "wait:88");
        assertLit("button_play", "button_music", "button_next");
        play("wait:2");
        assertLit();
        assertAnimations(false, false);
        assertNull(app.dialog());
    }

    @Test
    public void refusedConfigWriteResetsTheControls() {
        connectPoweredOn();
        // With the rocker refusing writes, the config write fails: the state controls are reset
        // while network stays lit.
        app.rocker.refuseWrites = true;
        app.play("drop");
        assertLit("network");
        assertNull(app.dialog());
    }
}
