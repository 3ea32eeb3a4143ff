/*
 * The start: does the host's part, as Android would, here in Robolectric with the stand-in rocker.
 * It starts the app from its manifest (AgentApplication, then the launcher activity), answers the
 * permission request as a user who accepts, brings up the activities the app starts, then plays the
 * steps given on the command line and prints the screen after each (see README).
 */
package com.example.myapplication.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.myapplication.SwingAnimation;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Duration STEP = Duration.ofSeconds(1);
    public static final String[] CONTROLS = {"network", "button_play", "button_music", "button_next",
            "mSwing1Button", "mSwing2Button", "mSwing3Button", "mSwing4Button", "mSwing5Button",
            "mTiming1Button", "mTiming2Button", "mTiming3Button"};

    public final Application application = RuntimeEnvironment.getApplication();
    public final StandInRocker rocker = new StandInRocker(application);
    /** What the app asked of Android (intents to activities not its own), oldest first. */
    public final List<Intent> asked = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        launch();
        System.out.println(screen());
        for (String step : System.getProperty("start.steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                play(step);
                System.out.println("> " + step + "\n" + screen());
            }
        }
    }

    /** Starts the app as its launcher icon does; the user refuses the permissions named, accepts the others. */
    public void launch(String... refused) {
        bringUp(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        Activity main = front();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = request.requestedPermissions[i];
                if (Arrays.asList(refused).contains(permission)) {
                    results[i] = PackageManager.PERMISSION_DENIED;
                } else {
                    shadowOf(application).grantPermissions(permission);
                }
            }
            shadowOf(application).getNextStartedActivity();
            // The answer goes straight to onRequestPermissionsResult while the activity stays
            // resumed, unlike Android, whose permission dialog pauses the activity until the user
            // answers.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        settle(STEP);
    }

    /** One step: a view id to tap, wait:N seconds, positive or negative (dialog buttons), back (the key), or a rocker event. */
    public void play(String step) {
        Dialog dialog = dialog();
        if (step.startsWith("wait:")) {
            settle(Duration.ofSeconds(Long.parseLong(step.substring(5))));
            return;
        }
        switch (step) {
            case "drop": rocker.drop(); break;
            case "away": rocker.away(); break;
            case "near": rocker.near(); break;
            case "pause": rocker.musicPaused(); break;
            case "play": rocker.musicPlaying(); break;
            case "positive":
            case "negative":
                ((AlertDialog) dialog).getButton(step.equals("positive")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "back":
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                if (dialog != null) {
                    throw new IllegalStateException("a dialog is in front of " + step);
                }
                view(step).performClick();
        }
        settle(STEP);
    }

    public Activity front() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** The dialog showing in front, if any. */
    public Dialog dialog() {
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == front()) {
                front = dialog;
            }
        }
        return front;
    }

    public View view(String name) {
        return front().findViewById(id(name));
    }

    /** The controls that are on (their tag set), in CONTROLS order. */
    public List<String> lit() {
        List<String> lit = new ArrayList<>();
        for (String name : CONTROLS) {
            if (view(name).getTag() != null) {
                lit.add(name);
            }
        }
        return lit;
    }

    public int id(String name) {
        return application.getResources().getIdentifier(name, "id", application.getPackageName());
    }

    /** The resource name of the image a control shows. */
    public String image(View view) {
        Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return application.getResources().getResourceEntryName(shadowOf(image).getCreatedFromResId());
    }

    public boolean swinging() {
        return view("dance_pointer").getAnimation() instanceof SwingAnimation;
    }

    /** MainActivity keeps its dance animators while the dance runs (Robolectric ends infinite animators early). */
    public boolean dancing() {
        return ReflectionHelpers.getField(front(), "downanm_up") != null;
    }

    public String screen() {
        Activity front = front();
        if (front == null) {
            return "app ended";
        }
        StringBuilder out = new StringBuilder(front.getClass().getSimpleName()).append('\n');
        ListView log = front.findViewById(id("log_list"));
        if (log != null) {
            for (int i = 0; i < log.getAdapter().getCount(); i++) {
                out.append("  ").append(log.getAdapter().getItem(i)).append('\n');
            }
        } else {
            for (String name : CONTROLS) {
                out.append(String.format("  %-14s %-3s %s%n", name, lit().contains(name) ? "on" : "off", image(view(name))));
            }
            out.append("  swing animation ").append(swinging() ? "running" : "stopped")
                    .append(", dance animation ").append(dancing() ? "running" : "stopped").append('\n');
        }
        Dialog dialog = dialog();
        if (dialog instanceof ProgressDialog) {
            out.append("  busy dialog\n");
        } else if (dialog != null) {
            Object alert = ReflectionHelpers.getField(dialog, "mAlert");
            out.append(String.format("  dialog: title \"%s\" message \"%s\"", field(alert, "mTitle"), field(alert, "mMessage")));
            for (String button : new String[]{"Positive", "Negative"}) {
                Object text = ReflectionHelpers.getField(alert, "mButton" + button + "Text");
                out.append(text == null ? "" : String.format(" [%s \"%s\"]", button.toLowerCase(), text));
            }
            out.append('\n');
        }
        for (Intent intent : asked) {
            out.append("  asked Android: ").append(intent.getAction()).append(intent.getData() == null ? "" : " " + intent.getData()).append('\n');
        }
        asked.clear();
        return out.toString();
    }

    private static Object field(Object alert, String name) {
        Object value = ReflectionHelpers.getField(alert, name);
        return value == null ? "" : value;
    }

    /** Lets time pass, then does what Android would: brings up activities the app started, ends finished ones. */
    public void settle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(application.getPackageName())) {
                bringUp(intent);
            } else {
                // Intents for other packages are only recorded here: nothing opens and no result
                // ever comes back, unlike Android, which starts the other app and, for a request
                // made with startActivityForResult, later delivers onActivityResult.
                asked.add(intent);
            }
        }
        Activity top = front();
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                (controller.get() == top ? controller.pause() : controller).stop().destroy();
                it.remove();
            }
        }
        if (front() != top && front() != null) {
            activities.peek().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bringUp(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (front() != null) {
                // The covered activity is only paused, never stopped, unlike Android, which stops
                // an activity once another fully covers it; so when the top one finishes, the one
                // beneath gets only resume, with no onRestart or onStart.
                activities.peek().pause();
            }
            activities.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
