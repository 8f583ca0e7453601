package org.renralor.android.egerszegradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, the Android host here: launches SplashScreen as the manifest
 * declares it, runs the main looper for egerszegradio.seconds (20) seconds, creates each activity
 * and service the app starts, and prints each screen's visible texts and each dialog and toast.
 * Run it with the backend stand-in running: mvn -q test -Dtest=AppRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Object> shown = new ArrayList<>();
        Activity current = null;
        String lastScreen = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("egerszegradio.seconds", 20);
        while (System.currentTimeMillis() < end) {
            if (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("== screen " + (lastScreen = type.getSimpleName() + ": " + texts(current.getWindow().getDecorView())));
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null)
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String screen = current == null || current.isFinishing() ? "" : current.getClass().getSimpleName()
                    + ": " + texts(current.getWindow().getDecorView());
            if (!screen.isEmpty() && !screen.equals(lastScreen))
                System.out.println("== screen " + (lastScreen = screen));
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (!shown.contains(dialog) && dialog.isShowing()) {
                    shown.add(dialog);
                    System.out.println("== dialog: " + texts(dialog.getWindow().getDecorView()));
                }
            if (ShadowToast.getLatestToast() != null && !shown.contains(ShadowToast.getLatestToast())) {
                shown.add(ShadowToast.getLatestToast());
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static String texts(View view) {
        if (!view.isShown())
            return "";
        if (view instanceof ProgressBar && view.getId() != View.NO_ID)
            return "[" + view.getResources().getResourceEntryName(view.getId()) + " " + ((ProgressBar) view).getProgress() + "%] ";
        if (view instanceof TextView)
            return "[" + ((TextView) view).getText() + "] ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
