/*
 * Plays a radio stream with ExoPlayer inside a foreground service, exposed through a media session
 * and a player notification. onCreate builds the player and the notification manager. The
 * manager's listener moves the service to the foreground when a notification is posted and stops
 * the service when it is cancelled. onCreate also builds a media session that offers only play and
 * stop. onStartCommand decodes a Streams object from the JSON "stream" extra, plays its url, and
 * keeps it in static fields read by getStream and mediaDescription. Song titles are fetched from
 * RadioActivity.getSongTitle each time a description is built.
 */
package org.renralor.android.egerszegradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.gson.Gson;

import org.renralor.android.egerszegradio.activities.RadioActivity;
import org.renralor.android.egerszegradio.entities.Streams;

public class PlayerService extends Service {
    // mediasession - notification

    private static PlayerService self = null;


    /**
     * Returns null until onStartCommand has started a stream.
     */
    public static PlayerService getServiceObject() {

        return self;
    }
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("egerszegradio", "radioplayer PlayerService onCreate");

        // One player exists per service instance. onStartCommand reuses it for each new stream by
        // replacing its media item.
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.addListener(new PlayerEventListener());



        final String channelId = "egerszegradio_channel_id";
        // startMyOwnForeground uses the same RadioActivity.NOTIFICATION_ID, so both foreground
        // calls target the same notification.
        int notificationId = RadioActivity.NOTIFICATION_ID;

        // Notification Builder
        PlayerNotificationManager.Builder playerNotificationBuilder = new PlayerNotificationManager.Builder( this, notificationId, channelId);



        final Context context = this;
        // The notification queries this adapter when it is rebuilt. The title is the current song
        // title, and a tap opens RadioActivity. Text, large icon and subtext stay empty.
        PlayerNotificationManager.MediaDescriptionAdapter adapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentTitle(Player player) {
                return RadioActivity.getSongTitle();
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {

                Intent notification_intent = new Intent(context, RadioActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending
                // intent instead of creating new ones.
                return PendingIntent.getActivity(context ,0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            @Nullable
            @Override
            public String getCurrentContentText(Player player) {
                return null;
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                return null;
            }

            @Nullable
            @Override
            public String getCurrentSubText(Player player) {
                return null;
            }


        };
        playerNotificationBuilder.setMediaDescriptionAdapter(adapter);

        playerNotificationBuilder.setSmallIconResourceId(R.mipmap.ic_launcher);




        PlayerNotificationManager.NotificationListener notificationListener =

        new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted (int notificationId, Notification notification, boolean ongoing) {
                Log.i("egerszegradio", "radioplayer PlayerService startForeground");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startMyOwnForeground();
                        startForeground(notificationId, notification);
                    } else {
                        startForeground(notificationId, notification);

                    }


                }catch (Exception e){
                    e.printStackTrace();
                }
                Log.i("egerszegradio", "PlayerNotificationManager - onNotificationPosted");
                Log.i("egerszegradio", "PlayerNotificationManager - onNotificationPosted - notificationId: "+notificationId);
                Log.i("egerszegradio", "PlayerNotificationManager - onNotificationPosted - notification: "+notification);


            }
        // Cancelling the notification, whether by the user or by the manager, stops the service,
        // and the system then calls onDestroy, which releases the player.
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            stopSelf();

            Log.i("egerszegradio", "PlayerNotificationManager - onNotificationCancelled");
            if (dismissedByUser) {
                Log.i("egerszegradio", "PlayerNotificationManager - onNotificationCancelled - dismissedByUser");
            }
        }
    };
        playerNotificationBuilder.setNotificationListener(notificationListener);
        playerNotificationManager = playerNotificationBuilder.build();
        playerNotificationManager.setPlayer(exoPlayer);




        // The session is activated, and its token is passed to the notification manager, so the
        // notification and external controllers drive the same player.
        mediaSession = new MediaSessionCompat(this, "egerszegradio_media_session_tag");
        mediaSession.setActive(true);



        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());


        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(exoPlayer);

        // External controllers get only stop and play; pause, seek and skip are not enabled.
        mediaSessionConnector.setEnabledPlaybackActions(
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PLAY );





    }

    /**
     * Creates the low-importance channel whose id was given to the notification builder, then
     * enters the foreground with a minimal ongoing notification. The inner version checks repeat
     * the caller's check, so on older versions nothing happens.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "egerszegradio_channel_id";
        String channelName = "Egerszeg Rádió futtatás a háttérben";
        NotificationChannel chan = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android, creating a channel whose id already exists does not make a second
            // channel, so this can run on every posted notification.
            manager.createNotificationChannel(chan);
        }
        NotificationCompat.Builder notificationBuilder=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Egerszeg Rádió")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(RadioActivity.NOTIFICATION_ID, notification);
        }
    }

    private SimpleExoPlayer exoPlayer;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionConnector mediaSessionConnector;
    private MediaSessionCompat mediaSession;



    /**
     * Detaches the player from the connector and the notification manager, then stops and releases
     * it. The field is nulled, so getExoPlayer returns null afterwards.
     */
    @Override
    public void onDestroy() {

        mediaSession.release();
        mediaSessionConnector.setPlayer(null);

        playerNotificationManager.setPlayer(null);



        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
        super.onDestroy();

    }
    /**
     * These are static, so the last chosen stream outlives a single service instance within the
     * process.
     */
    private static String stream_url;
    private static Streams currentStream = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent.
        Bundle bundle = intent != null ? intent.getExtras() : null;

        // Without a "stream" extra, the previously stored stream is played again. After the
        // process was restarted there is none, and the service stops.
        if (bundle != null) {
            if (bundle.containsKey("stream")) {
                String stream = bundle.getString("stream");
                // Gson maps the JSON onto Streams. Only url and stream_nev_hu are read in this
                // class.
                currentStream = new Gson().fromJson(stream, Streams.class);
            }
        }
        if (currentStream == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        MediaItem mediaItem = MediaItem.fromUri(currentStream.url);
        stream_url = currentStream.url;

        // Setting a new item replaces the current one, so each start command that carries a stream
        // switches playback, prepares the player and resumes.
        exoPlayer.setMediaItem(mediaItem);

        exoPlayer.prepare();

        exoPlayer.setPlayWhenReady(true);

        // The navigator reads currentStream and the song title when the session asks for a
        // description, not when it is set, so later title changes appear in the session.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                String song_title  = RadioActivity.getSongTitle();

                return new MediaDescriptionCompat.Builder()
                    .setTitle("Egerszeg Rádió")
                    .setDescription(song_title)
                    .setSubtitle(currentStream.stream_nev_hu)
                .build();

            }
        });
        // self is published only after playback is set up. START_STICKY asks the system to
        // recreate the service if it is killed; the recreated service receives a null intent and
        // falls back to currentStream.
        self = this;
        return START_STICKY;



    }




    /**
     * Builds a description from the launcher icon, the current song title and currentStream's
     * stream_nev_hu, so currentStream must already be set. The icon is attached both as the icon
     * bitmap and under the album-art and display-icon metadata keys. The cast requires the
     * launcher resource to be a bitmap drawable.
     */
    public static MediaDescriptionCompat mediaDescription(Context context) {
            String song_title  = RadioActivity.getSongTitle();

            Bundle extras = new Bundle();
            Bitmap bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.mipmap.ic_launcher, null)).getBitmap();
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);

            return new MediaDescriptionCompat.Builder()
                    .setMediaId(null)
                    .setIconBitmap(bitmap)
                    .setTitle(song_title)
                    .setDescription(currentStream.stream_nev_hu)

                    .setExtras(extras)
                    .build();

    }
    public static Streams getStream() {
        return currentStream;
    }

    public SimpleExoPlayer getExoPlayer() {
        Log.i("egerszegradioservice", "getExoPlayer(): "+exoPlayer);
        return exoPlayer;
    }


    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {


            if (state == Player.STATE_IDLE) {
                Log.i("egerszegradio","onPlaybackStateChanged() STATE_IDLE");
            }
            if (state == Player.STATE_BUFFERING) {
                Log.i("egerszegradio","onPlaybackStateChanged() STATE_BUFFERING");
            }
            if (state == Player.STATE_READY) {
                Log.i("egerszegradio","onPlaybackStateChanged() STATE_READY");
            }
            if (state == Player.STATE_ENDED) {
                Log.i("egerszegradio","onPlaybackStateChanged() STATE_ENDED");
            }



        }


        @Override
        public void onPlayerError(PlaybackException exoPlaybackException) {

            // Only the behind-live-window error is handled: the player has fallen out of the live
            // window, so seeking to the default position jumps back to the live edge and prepare
            // reloads the stream. Other errors are not handled here.
            if (exoPlaybackException.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                Log.i("egerszegradio","onPlayerError() "+exoPlaybackException.errorCode);

                exoPlayer.seekToDefaultPosition();
                exoPlayer.prepare();
            }
        }

    }

}
