/*
 * Base for the app's Robolectric tests. Each test gets a fresh Start that it drives by named
 * steps, and these helpers turn its queries into assertions on the lit controls, the running
 * animations, the commands app.rocker received and the text of the shown alert.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.example.myapplication.standin.Start;

import java.util.Arrays;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app as the start runs it, against the stand-in rocker, with what the tests check on its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Start app = new Start();

    /**
     * Sets the rocker's power flag before launching, so the connect made by tapping network
     * happens against a powered rocker.
     */
    void connectPoweredOn() {
        app.rocker.power = true;
        app.launch();
        app.play("network");
    }

    void play(String... steps) {
        for (String step : steps) {
            app.play(step);
        }
    }

    /** Exactly these controls are on, and every control shows the image of its state. */
    void assertLit(String... names) {
        // Order matters: the names must equal app.lit() element for element.
        assertEquals(Arrays.asList(names), app.lit());
        for (String name : Start.CONTROLS) {
            String image = app.image(app.view(name));
            boolean on = app.lit().contains(name);
            // The network control is judged by the netbton_open image, and every other control by
            // an image name ending in _on.
            assertEquals(name + " shows " + image, on, name.equals("network") ? image.equals("netbton_open") : image.endsWith("_on"));
        }
    }

    void assertAnimations(boolean swinging, boolean dancing) {
        assertEquals("swinging", swinging, app.swinging());
        assertEquals("dancing", dancing, app.dancing());
    }

    void assertReceived(short... commands) {
        Short[] expected = new Short[commands.length];
        for (int i = 0; i < commands.length; i++) {
            expected[i] = commands[i];
        }
        // The shorts are boxed first because Arrays.asList of a short[] would give a list holding
        // the one array.
        assertEquals(Arrays.asList(expected), app.rocker.received);
    }

    String dialogMessage() {
        Dialog dialog = app.dialog();
        assertTrue("an alert dialog shows", dialog instanceof AlertDialog);
        // AlertDialog has no public getter for its message, so it is read through the private
        // mAlert.mMessage field.
        return String.valueOf((Object) ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mMessage"));
    }
}
