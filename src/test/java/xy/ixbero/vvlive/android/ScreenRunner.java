package xy.ixbero.vvlive.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.time.Duration;

/**
 * Does the host's part of a start, and no more: the launcher activity from the manifest, then each
 * activity that the app starts, printing every screen (activity, visible texts and buttons).
 */
public final class ScreenRunner {

    private final PrintStream out;

    public ScreenRunner(PrintStream out) {
        this.out = out;
    }

    /** Starts the launcher activity and follows the app; returns the screen where it rests. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity of the intent, then each one that it starts, until one starts nothing. */
    public Activity follow(Intent intent) {
        Activity current = null;
        while (intent != null) {
            current = start(intent);
            intent = awaitStarted();
        }
        return current;
    }

    /** Clicks the visible view that shows this text or has this id name, then follows the app. */
    public Activity click(Activity screen, String textOrId) {
        View view = find(screen.getWindow().getDecorView(), textOrId);
        if (view == null) {
            throw new AssertionError("no view '" + textOrId + "' on " + screen.getClass().getSimpleName());
        }
        out.println("-- click " + textOrId);
        view.performClick();
        Intent next = awaitStarted();
        return next == null ? screen : follow(next);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        print(activity);
        return activity;
    }

    /** Runs the main thread's work (timers included) until an activity is started; null after 10 s. */
    public static Intent awaitStarted() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next.getComponent() != null ? next : null;
            }
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(Activity activity) {
        out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static View find(View view, String textOrId) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && textOrId.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                && textOrId.equals(view.getResources().getResourceEntryName(view.getId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), textOrId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
