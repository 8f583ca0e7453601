package org.renralor.android.egerszegradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ProgressBar;

import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.egerszegradio.activities.RadioActivity;
import org.renralor.android.egerszegradio.activities.SplashScreen;
import org.renralor.android.egerszegradio.entities.Streams;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static {
        Host.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @After
    public void restoreBackend() throws Exception {
        Host.restore("beallitasok.properties");
        Host.restore("streams.json");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void splashPostsLogStoresVersionAndOpensRadio() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        ProgressBar bar = splash.findViewById(R.id.pb_status);
        assertTrue(bar.isShown());
        assertTrue(Host.until(splash::isFinishing));
        assertTrue(Host.until(() -> bar.getProgress() == 100));
        assertEquals("2.1.0", prefs.getString("appvername", ""));
        String log = new String(Files.readAllBytes(Host.data.resolve("log.txt")), "UTF-8");
        assertTrue(log.contains("\"ostype\":\"android\"") && log.contains("\"vername\":\"2.1.0\""));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        left.pause().stop().destroy();
        Host.run(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appStartsLogoLoaderQueueAndTellsLanguage() {
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncTaskQueue-")));
        assertTrue(((App) app).getLogoLoaderQueue() != null);
        Locale.setDefault(new Locale("hu", "HU"));
        assertEquals("hu", App.getLanguage());
        Locale.setDefault(Locale.GERMANY);
        assertEquals("en", App.getLanguage());
    }

    @Test
    public void notBannedClearsStoredBanAndBindsTheSingleStream() throws Exception {
        prefs.edit().putString("tiltas", "régi tiltás").commit();
        RadioActivity radio = Host.startApp();
        assertEquals("", prefs.getString("tiltas", null));
        Streams stream = (Streams) radio.findViewById(R.id.im_play).getTag();
        assertEquals("Egerszeg Rádió élő adás", stream.stream_nev_hu);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Host.write("streams.json", "[{\"url\": \"a.wav\"}, {\"url\": \"b.wav\"}]");
        RadioActivity two = Host.launch();
        Host.run(3000);
        assertNull(two.findViewById(R.id.im_play).getTag());
        two.findViewById(R.id.im_play).performClick();
        assertEquals("A stream nem elérhető...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void banFromServerIsStoredAndEndsTheApp() throws Exception {
        Host.write("beallitasok.properties", "popup=\nandroid_ver=5\ntiltas=Le vagy tiltva\n");
        RadioActivity radio = Host.launch();
        assertTrue(Host.until(() -> dialog() != null));
        assertEquals("Le vagy tiltva", shadowOf(dialog()).getMessage());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("Le vagy tiltva", prefs.getString("tiltas", ""));
        assertTrue(Host.asksToEnd(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertNull(radio.findViewById(R.id.im_play).getTag());
    }

    @Test
    public void incompleteAnswerShowsStoredBanOrOffersRetry() throws Exception {
        Host.write("beallitasok.properties", "popup=\ntiltas=\n");
        prefs.edit().putString("tiltas", "Korábbi tiltás").commit();
        Host.launch();
        assertTrue(Host.until(() -> dialog() != null));
        assertEquals("Korábbi tiltás", shadowOf(dialog()).getMessage());
        assertFalse(shadowOf(dialog()).isCancelable());

        ShadowAlertDialog.reset();
        prefs.edit().putString("tiltas", "").commit();
        RadioActivity radio = Host.launch();
        assertTrue(Host.until(() -> dialog() != null));
        assertEquals(app.getString(R.string.pop_tit_nincskapcsolat), shadowOf(dialog()).getTitle());
        AlertDialog first = dialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(1000);
        assertFalse(first.isShowing());
        assertTrue(dialog() == first);
        assertNull(radio.findViewById(R.id.im_play).getTag());

        RadioActivity retried = Host.launch();
        assertTrue(Host.until(() -> dialog() != first));
        Host.restore("beallitasok.properties");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.streamBound(retried));
    }

    @Test
    public void newerVersionOffersUpdateAndPopupIsShown() throws Exception {
        Host.write("beallitasok.properties", "popup=Új műsor indul!\nandroid_ver=6\ntiltas=\n");
        RadioActivity radio = Host.launch();
        assertTrue(Host.streamBound(radio));
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.pop_tit_ujverzio), shadowOf(update).getTitle());
        AlertDialog popup = dialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(popup).getTitle());
        assertEquals("Új műsor indul!", shadowOf(popup).getMessage());

        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(500);
        assertFalse(update.isShowing());
        assertFalse(Host.asksToEnd(() -> {}));
        RadioActivity again = Host.launch();
        assertTrue(Host.until(() -> ShadowDialog.getShownDialogs().size() == 4));
        AlertDialog second = (AlertDialog) ShadowDialog.getShownDialogs().get(2);
        assertTrue(Host.asksToEnd(() -> second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertEquals("market://details?id=org.renralor.android.egerszegradio",
                shadowOf(again).getNextStartedActivity().getDataString());
    }
}
