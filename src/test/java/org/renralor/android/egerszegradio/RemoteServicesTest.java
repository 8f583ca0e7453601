package org.renralor.android.egerszegradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    static {
        Host.start();
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void backendFilesAndUrlsAreOpened() throws Exception {
        byte[] image = Files.readAllBytes(Paths.get("stubs", "slider.png"));
        assertArrayEquals(image, read(app.getRemoteServices().getContentFile("slider.png")));
        assertArrayEquals(image, read(RemoteServices.openUrl(Config.api_url + "get_content.php?filename=slider.png", true)));
        assertNull(app.getRemoteServices().getContentFile("nincs.png"));
        assertNull(RemoteServices.openUrl("http://127.0.0.1:" + closedPort() + "/", false));
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void assertFailsWith(int message, String url) {
        try {
            app.getRemoteServices().getSongTitle(url);
            fail();
        } catch (Exception e) {
            assertEquals(app.getString(message), e.getMessage());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFailureGivesItsOwnMessage() throws Exception {
        assertFailsWith(R.string.msg_net_hiba, "http://127.0.0.1:" + closedPort() + "/songtitle.php?stream=1");
        assertFailsWith(R.string.msg_missing_field, Config.api_url + "interface.php?os=android");
        assertFailsWith(R.string.msg_muvelet_hiba, Config.api_url + "nincs.php?os=android");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFailsWith(R.string.msg_no_net, Config.api_url + "songtitle.php?stream=1");
    }
}
