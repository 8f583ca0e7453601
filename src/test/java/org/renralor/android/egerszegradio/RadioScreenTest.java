package org.renralor.android.egerszegradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.egerszegradio.activities.InformaciokActivity;
import org.renralor.android.egerszegradio.activities.RadioActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    static {
        Host.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static Bitmap slider(RadioActivity radio) {
        Drawable image = ((ImageView) radio.findViewById(R.id.im_slider)).getDrawable();
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    @Test
    public void sliderShowsNewImagesAndHidesOtherAnswers() throws Exception {
        RadioActivity radio = Host.launch();
        assertTrue(Host.until(() -> slider(radio) != null));
        Bitmap shown = slider(radio);
        assertEquals(64, shown.getWidth());
        Host.run(6000);
        assertSame(shown, slider(radio));
        try {
            Host.write("slider.txt", "ftp://127.0.0.1/slider.png");
            assertTrue(Host.until(() -> slider(radio) == null));
            Host.write("slider.txt", "");
            Host.run(6000);
            assertNull(slider(radio));
        } finally {
            Host.restore("slider.txt");
        }
        assertTrue(Host.until(() -> slider(radio) != null));
    }

    @Test
    public void menuKeyOffersStreamAndInfo() throws Exception {
        RadioActivity radio = Host.launch();
        radio.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Rádió", "Információk"}, menu.getItems());
        menu.clickOnItem(1);
        assertEquals(InformaciokActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());

        RadioActivity other = Host.launch();
        other.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(RadioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void backAsksBeforeExitAndYesEndsEveryScreen() throws Exception {
        RadioActivity radio = Host.launch();
        radio.findViewById(R.id.rl_info).performClick();
        InformaciokActivity info = Host.next();
        RadioActivity other = Host.launch();

        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pop_msg_kilepes), shadowOf(prompt).getMessage());
        assertFalse(other.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(2500);
        assertFalse(other.isFinishing() || info.isFinishing());
        assertFalse(Host.exitAsked);

        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> other.isFinishing() && info.isFinishing()));
        assertTrue(Host.until(() -> Host.exitAsked));
    }
}
