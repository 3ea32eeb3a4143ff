/*
 * Launches the app through app, plays steps, and checks what ends up in front. On a normal start
 * every control is off and the permissions are granted. When Bluetooth LE is missing, Bluetooth is
 * off, a permission is refused, or location is off or not permitted, a dialog appears whose
 * buttons either quit the app or ask Android for something.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

/** The launch and its checks, and the location checks. */
public class LaunchTest extends AppTest {

    @Test
    public void launchShowsEveryControlOffAndAsksForThePermissions() {
        app.launch();
        assertTrue(app.front() instanceof MainActivity);
        assertTrue((app.front().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertLit();
        assertAnimations(false, false);
        assertNull(app.dialog());
        // launch refuses nothing here, so each of the three requested permissions ends up granted.
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}) {
            assertEquals(permission, PackageManager.PERMISSION_GRANTED, app.application.checkSelfPermission(permission));
        }
        // The back key leaves MainActivity in front rather than ending the app.
        app.play("back");
        assertTrue(app.front() instanceof MainActivity);
    }

    @Test
    public void phoneWithoutBluetoothLeGetsADialogThatFinishes() {
        // Bluetooth LE is switched off before launch, so MainActivity meets its absence at start;
        // the resulting dialog has an empty message, and its positive button ends the app.
        shadowOf(app.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        app.launch();
        assertEquals("", dialogMessage());
        app.play("positive");
        assertEquals("app ended", app.screen());
    }

    @Test
    public void bluetoothOffDialogAsksAndroidToTurnItOnOrQuits() {
        BluetoothAdapter adapter = app.application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        app.launch();
        assertEquals("该设备没有打开蓝牙，去打开？", dialogMessage());
        app.play("positive");
        // Positive leaves an ACTION_REQUEST_ENABLE intent in asked; launching a second time brings
        // the dialog back so that negative can be tried.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, app.asked.get(0).getAction());
        app.launch();
        app.play("negative");
        assertEquals("app ended", app.screen());
    }

    @Test
    public void refusedPermissionGivesADialogWhoseButtonQuits() {
        // Refusing BLUETOOTH_CONNECT alone gives a dialog whose message is that permission's own
        // name.
        app.launch(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, dialogMessage());
        app.play("positive");
        assertEquals("app ended", app.screen());
    }

    @Test
    public void locationServiceOffStopsTheConnectWithADialogButNetworkLocationAloneIsEnough() {
        ShadowLocationManager location = shadowOf(app.application.getSystemService(LocationManager.class));
        location.setLocationEnabled(false);
        app.launch();
        // With location off, the network tap gives a dialog with an empty message; after positive
        // the control stays off and the rocker has received no command frame.
        app.play("network");
        assertEquals("", dialogMessage());
        app.play("positive");
        assertFalse(app.lit().contains("network"));
        assertTrue(app.rocker.received.isEmpty());
        location.setLocationEnabled(true);
        // With location on but only the network provider enabled, the same tap connects with no
        // dialog, so GPS is not required.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.play("network");
        assertNull(app.dialog());
        assertTrue(app.lit().contains("network"));
    }

    @Test
    public void missingLocationPermissionDialogOpensTheAppSettings() {
        app.launch();
        // The location permission is taken away after launch, so the missing permission is only
        // met at the tap on button_play rather than at start.
        shadowOf(app.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.play("button_play");
        // The message asks the user to open the system app management and turn on the location
        // permission for the app Sample Rocker.
        assertEquals("请进入系统应用管理打开应用Sample Rocker的位置信息权限！", dialogMessage());
        app.play("positive");
        // Positive asks Android for this app's details page in the settings, addressed by a
        // package: URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app.asked.get(0).getAction());
        assertEquals("package:com.example.myapplication", app.asked.get(0).getDataString());
    }
}
