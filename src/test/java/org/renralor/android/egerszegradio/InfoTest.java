package org.renralor.android.egerszegradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.egerszegradio.activities.InformaciokActivity;
import org.renralor.android.egerszegradio.activities.RadioActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    static {
        Host.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static InformaciokActivity openInfo() throws Exception {
        Host.launch().findViewById(R.id.rl_info).performClick();
        return Host.next();
    }

    private static String page(InformaciokActivity info) {
        WebView web = info.findViewById(R.id.webView);
        assertTrue(Host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void infoPageLoadsOwnLinksInPlaceAndBackGoesToRadio() throws Exception {
        InformaciokActivity info = openInfo();
        assertTrue(page(info).contains("Műsorrend"));
        WebView web = info.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        String own = Config.info_url + "infok.php?os=android2&oldal=musor";
        assertFalse(client.shouldOverrideUrlLoading(web, own));
        assertEquals(View.VISIBLE, info.findViewById(R.id.progressBar).getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertEquals("https://www.example.org/", nextStarted());

        shadowOf(web).pushEntryToHistory(Config.info_url + "infok.php?os=android2");
        shadowOf(web).pushEntryToHistory(own);
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(nextStarted());
        assertFalse(info.isFinishing());
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(RadioActivity.class.getName(), nextStarted());
        assertTrue(info.isFinishing());
    }

    @Test
    public void failedFetchShowsFallback() throws Exception {
        Files.delete(Host.data.resolve("infok.html"));
        try {
            assertTrue(page(openInfo()).contains("Alkalmazás fejlesztés:"));
        } finally {
            Host.restore("infok.html");
        }
    }

    @Test
    public void tabsAndHeaderSwitchScreens() throws Exception {
        RadioActivity radio = Host.launch();
        View content = radio.findViewById(R.id.content);
        assertTrue(content.findViewById(R.id.tv_songtitle) != null);
        assertTrue(radio.findViewById(R.id.rl_radio).isSelected());
        assertFalse(radio.findViewById(R.id.rl_info).isSelected());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.btn_close).getVisibility());

        ArrayList<View> links = new ArrayList<>();
        radio.getWindow().getDecorView().findViewsWithText(links, app.getString(R.string.header_developer), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        assertEquals("http://developer.example", nextStarted());
        radio.findViewById(R.id.btn_close).performClick();
        assertTrue(radio.isFinishing());

        InformaciokActivity info = openInfo();
        assertTrue(info.findViewById(R.id.rl_info).isSelected());
        Button close = info.findViewById(R.id.btn_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(app.getString(R.string.tv_stream), close.getText().toString());
        info.findViewById(R.id.rl_info).performClick();
        assertNull(nextStarted());
        assertFalse(info.isFinishing());
        info.findViewById(R.id.rl_radio).performClick();
        assertEquals(RadioActivity.class.getName(), nextStarted());
        assertTrue(info.isFinishing());

        InformaciokActivity closing = openInfo();
        closing.findViewById(R.id.btn_close).performClick();
        assertEquals(RadioActivity.class.getName(), nextStarted());
        assertTrue(closing.isFinishing());
    }
}
