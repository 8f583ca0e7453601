package org.renralor.android.egerszegradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.egerszegradio.activities.RadioActivity;
import org.renralor.android.egerszegradio.entities.Streams;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static {
        Host.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endService() {
        Host.endService();
    }

    private ServiceController<PlayerService> play(RadioActivity radio) throws Exception {
        radio.findViewById(R.id.im_play).performClick();
        ServiceController<PlayerService> service = Host.nextService();
        TextView title = radio.findViewById(R.id.tv_songtitle);
        assertTrue(Host.until(() -> title.getText().toString().equals("Előadó - Dal címe")));
        return service;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RadioActivity.NOTIFICATION_ID);
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void playStartsThePlayerWithNotificationAndSession() throws Exception {
        RadioActivity radio = Host.startApp();
        ServiceController<PlayerService> service = play(radio);
        Streams stream = new Gson().fromJson(service.getIntent().getStringExtra("stream"), Streams.class);
        SimpleExoPlayer player = service.get().getExoPlayer();
        assertEquals(stream.url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(stream.url.endsWith("/stream.wav"));
        assertTrue(player.getPlayWhenReady());
        assertTrue(Host.until(() -> player.getPlaybackState() == Player.STATE_ENDED));
        assertNull(player.getPlayerError());

        Notification notification = notification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel(notification.getChannelId()).getImportance());
        assertEquals("Előadó - Dal címe", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RadioActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "mediaSession");
        long actions = session.getController().getPlaybackState().getActions();
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP,
                actions & (PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE));
    }

    @Test
    public void streamWithoutUrlIsNotPlayed() throws Exception {
        Host.write("streams.json", "[{\"url\": \"\", \"stream_nev_hu\": \"Néma\", \"songtitle\": \"songtitle.php?stream=1\"}]");
        try {
            RadioActivity radio = Host.startApp();
            radio.findViewById(R.id.im_play).performClick();
            assertEquals("A stream nem elérhető...", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            Host.restore("streams.json");
        }
    }

    @Test
    public void stopEndsPlayerServiceAndTitlePolling() throws Exception {
        RadioActivity radio = Host.startApp();
        ServiceController<PlayerService> service = play(radio);
        SimpleExoPlayer player = service.get().getExoPlayer();
        radio.onStopClick(null);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(service.get().getExoPlayer());
        TextView title = radio.findViewById(R.id.tv_songtitle);
        assertEquals("Egerszeg Rádió", title.getText().toString());
        Host.run(6000);
        assertEquals("Egerszeg Rádió", title.getText().toString());
    }

    @Test
    public void songTitleIsPolledEveryFiveSeconds() throws Exception {
        RadioActivity radio = Host.startApp();
        ServiceController<PlayerService> service = play(radio);
        TextView title = radio.findViewById(R.id.tv_songtitle);
        try {
            Host.write("songtitle.txt", "Új előadó -\r\n Új dal\n");
            assertTrue(Host.until(() -> title.getText().toString().equals("Új előadó - Új dal")));

            MediaSessionConnector connector = (MediaSessionConnector) field(service.get(), "mediaSessionConnector");
            MediaSessionConnector.QueueNavigator navigator = (MediaSessionConnector.QueueNavigator) field(connector, "queueNavigator");
            Object description = navigator.getClass().getMethod("getMediaDescription", Player.class, int.class)
                    .invoke(navigator, service.get().getExoPlayer(), 0);
            assertEquals("Új előadó - Új dal", ((MediaDescriptionCompat) description).getDescription());

            Host.write("songtitle.txt", "");
            Host.run(5000);
            assertTrue(Host.until(() -> title.getText().toString().equals("Kapcsolódási hiba")));
        } finally {
            Host.restore("songtitle.txt");
        }
    }

    @Test
    public void callsStopTheRadioAndItsEndPlaysAgain() throws Exception {
        RadioActivity radio = Host.startApp();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            ServiceController<PlayerService> service = call == TelephonyManager.CALL_STATE_RINGING ? play(radio) : Host.nextService();
            String stream = service.getIntent().getStringExtra("stream");
            shadowOf(phone).setCallState(call);
            Host.until(() -> true);
            assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            Host.until(() -> true);
            assertEquals(stream, shadowOf(app).peekNextStartedService().getStringExtra("stream"));
        }
    }

    @Test
    public void radioScreenOpenedWhilePlayingTakesTheStream() throws Exception {
        RadioActivity first = Host.startApp();
        ServiceController<PlayerService> service = play(first);
        RadioActivity second = Robolectric.buildActivity(RadioActivity.class).setup().get();
        TextView title = second.findViewById(R.id.tv_songtitle);
        assertTrue(Host.until(() -> title.getText().toString().equals("Előadó - Dal címe")));
        second.onStopClick(null);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(Player.STATE_IDLE, service.get().getExoPlayer().getPlaybackState());
    }

    @Test
    public void dismissedNotificationEndsServiceAndLiveWindowErrorPreparesAgain() throws Exception {
        ServiceController<PlayerService> service = play(Host.startApp());
        SimpleExoPlayer player = service.get().getExoPlayer();

        player.stop();
        Constructor<?> listener = Class.forName(PlayerService.class.getName() + "$PlayerEventListener").getDeclaredConstructor(PlayerService.class);
        listener.setAccessible(true);
        ((Player.Listener) listener.newInstance(service.get())).onPlayerError(
                new PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());

        assertTrue(Host.until(() -> notification() != null));
        notification().deleteIntent.send();
        assertTrue(Host.until(() -> shadowOf(service.get()).isStoppedBySelf()));
        service.destroy();
        assertNull(service.get().getExoPlayer());
    }

    @Test
    public void systemRestartWithoutIntentPlaysStoredStreamOrStops() throws Exception {
        ServiceController<PlayerService> service = play(Host.startApp());
        String url = service.get().getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
        service.destroy();
        ServiceController<PlayerService> restarted = Robolectric.buildService(PlayerService.class).create();
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
        assertEquals(url, restarted.get().getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        restarted.destroy();

        // A new process holds no stored stream.
        Field stored = PlayerService.class.getDeclaredField("currentStream");
        stored.setAccessible(true);
        stored.set(null, null);
        ServiceController<PlayerService> empty = Robolectric.buildService(PlayerService.class).create();
        assertEquals(Service.START_NOT_STICKY, empty.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());
        empty.destroy();
    }

    @Test
    public void mediaDescriptionNamesStreamTitleAndIcon() throws Exception {
        play(Host.startApp());
        MediaDescriptionCompat description = PlayerService.mediaDescription(app);
        assertEquals("Előadó - Dal címe", description.getTitle());
        assertEquals("Egerszeg Rádió élő adás", description.getDescription());
        assertNotNull(description.getIconBitmap());
    }
}
