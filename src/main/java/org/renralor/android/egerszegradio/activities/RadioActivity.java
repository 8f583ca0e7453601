/*
 * Runs the radio screen: it starts and stops playback through PlayerService, polls the song title
 * and a slider image, checks server settings and reacts to phone calls. Startup fetches the
 * settings, and init() then either blocks the app with a ban, offers a retry, or checks the
 * version, shows the server popup and loads the stream list. When that list has exactly one
 * stream, the stream is stored as the play button's tag for onPlayStreamClick. start() and stop()
 * share currentStream, stream_url and the exoPlayer reference, which is re-read from the
 * PlayerService singleton before each decision. Two main-thread handlers repost the title and
 * slider polls every 5 seconds until onDestroy removes them.
 */
package org.renralor.android.egerszegradio.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.renralor.android.egerszegradio.App;
import org.renralor.android.egerszegradio.PlayerService;
import org.renralor.android.egerszegradio.R;
import org.renralor.android.egerszegradio.RemoteServices;
import org.renralor.android.egerszegradio.entities.Beallitas;
import org.renralor.android.egerszegradio.entities.Streams;
import org.renralor.android.egerszegradio.tools.Activities;

/**
 * Covers the deprecated platform APIs used below, such as AsyncTask, TelephonyManager.listen with
 * PhoneStateListener, and PackageInfo.versionCode.
 */
@SuppressWarnings("deprecation")
public class RadioActivity extends TabbedActivityBase {

    /**
     * Static, so every instance shares it. A background title task writes it and getSongTitle()
     * reads it; it stays null until the first successful fetch.
     */
    public static String songtitle;
    public static final int NOTIFICATION_ID = 1234321;
    private TextView tv_songtitle;
    /**
     * Local copy of the service's player. It is refreshed from PlayerService.getServiceObject()
     * before each check, and stop() always ends by setting it to null, which means nothing is
     * playing as far as this screen knows.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * URL of currentStream. start() refuses to run when it is null or empty, and title polling
     * runs only when it is non-empty.
     */
    private String stream_url;
    /**
     * Its tag carries the Streams object that onPlayStreamClick plays.
     */
    private ImageView btn_stream_1;
    private ProgressBar progressBar;
    private RemoteServices remoteServices;

    // A streamek listája
    private List<Streams> streams = null;
    /**
     * Result of the latest settings fetch. It is null when that fetch failed, and init() treats a
     * null value or any missing field as no connection.
     */
    private Beallitas beallitasok = null;
    // hány db háttérben lekérdezendő adatot különítünk el betöltésre
    // vagyis ez a szám fog 0-t eredményezni majd visszatérve a háttérbeli lekérdezésekből
    private int letoltendoAnyagDarab = 0;
    private PhoneStateListener phoneStateListener;
    /**
     * Set when a call stops playback. It keeps stop() from unregistering the call listener, so the
     * later IDLE state can still arrive and resume playback; the IDLE branch clears it.
     */
    public boolean stopByPhoneCall = false;
    /**
     * Created in onCreate on the main thread, so both handlers post to the main looper. This one
     * drives title polling, and mSliderHandler drives the slider poll.
     */
    private Handler mHandler;
    private Handler mSliderHandler;
    SharedPreferences prefs;
    private ImageView im_slider;
    /**
     * Last slider URL acted on. showSlider ignores a poll that returns the same value again.
     */
    private String lastSliderImageURL;
    /**
     * True from the start of a download or hide until its fade-in ends, or until the download
     * fails.
     */
    private boolean isSliderLoading;
    /**
     * Bitmap that the fade-out listener puts into the view at the midpoint of a swap; null blanks
     * the view.
     */
    private Bitmap sliderImage;
    /**
     * Stream now playing. start() passes it to PlayerService as JSON, and its songtitle field
     * names the title source to poll.
     */
    private Streams currentStream;
    /**
     * Only the call listener assigns this. onPlayClick uses it to resume after a call.
     */
    private Streams lastPlayedStream;
    /**
     * Keeps at most one title request in flight. A slow request makes later 5-second ticks skip
     * instead of stacking up.
     */
    private boolean isUpdatingSongTitle = false;

    // Vissza gomb figyelése
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ha a vissza gombot nyomták, az app bezáró promptja felbukkan
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            App.wantToExit(this);
            // A képernyő nyitva marad, amíg a kérdésre nem válaszolnak
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // Az activity felépítése
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen and then takes one of two paths. If PlayerService already has a
        // player, for example after the activity was recreated while music kept playing, the
        // screen adopts that stream and resumes title polling. Otherwise it shows the station
        // name. The slider timer starts in both cases.
        super.onCreate(savedInstanceState);

        setContent(R.layout.radio);
        setCurrent(R.id.rl_radio);
        setHeaderContent(true);

        exoPlayer = null;
        lastSliderImageURL = "";
        isSliderLoading = false;

        // View-ok kikeresése a layoutból
        btn_stream_1 = findViewById(R.id.im_play);
        tv_songtitle = findViewById(R.id.tv_songtitle);
        tv_songtitle.setText("Egerszeg Rádió");
        im_slider = findViewById(R.id.im_slider);
        progressBar = findViewById(R.id.loadingWheel);

        remoteServices = ((App) getApplication()).getRemoteServices();
        // Private preferences file named after the package. Its "tiltas" key keeps the server's
        // ban message across launches.
        prefs =  getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The App flag is false until init() succeeds once in this process. So this fetch runs
        // only on the first open, and onResume handles the fetches after that.
        if(!((App)getApplication()).getTasksDoneAfterOpen())
        {
            // Szerverhez kapcsolódós feladatok végrehajtása aszinkron
            // 1., Beállítások lekérdezése
            letoltendoAnyagDarab = 1;
            try {
                new getBeallitasokFromURLTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Handlerek létrehozása
        mHandler = new Handler();
        mSliderHandler = new Handler();

        // Itt hozzuk létre a hívásfigyelőt,
        // hogyha bejövő hívás van akkor hagyja abba a rádiózást
        phoneStateListener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                try
                {
                    // If the service object is null, the call on it throws and the catch keeps the
                    // previous exoPlayer value.
                    PlayerService service = PlayerService.getServiceObject();
                    exoPlayer = service.getExoPlayer();
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }

                // RINGING and OFFHOOK act the same: when something is playing, the stream is saved
                // and the flag is set before stop(), so stop() leaves this listener registered.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // hívás van, van adatfolyam akkor láthatóan rádiózok
                    if(exoPlayer != null) {
                        // Ha bejön a hívás akkor jegyezzük meg, hogy jött és állítsuk le a rádiót
                        stopByPhoneCall=true;
                        // Mentsük el a jelenleg játszott stream-et, mert visszakapcsol majd
                        lastPlayedStream = currentStream;
                        stop();
                    }
                }
                else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    // nincs hívás
                    if(stopByPhoneCall) {
                        // beszélgettem most éppen, de már a hívás is véget ért
                        stopByPhoneCall=false;
                        // újraindítani itt a rádiót az utoljára hallgatott streammel
                        onPlayClick(null);
                    }
                }
                else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // van stream, beszélek épp
                    if(exoPlayer != null) {
                        // a hívás végén újraindul a rádió
                        stopByPhoneCall=true;
                        // mentsük el az utoljára játszott streamet
                        lastPlayedStream = currentStream;
                        // állítsunk le mindent
                        stop();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // The service object may be null here. The call on it then throws, and the catch below
        // falls back to showing the station name; a null current stream ends the same way.
        PlayerService service = PlayerService.getServiceObject();

        try
        {
            if(service.getExoPlayer() != null) {
                // Ha már szól a rádió, a progress bar eltűnik
                progressBar.setVisibility(View.GONE);

                exoPlayer=service.getExoPlayer();

                // Jelenlegi stream beállítása
                currentStream = PlayerService.getStream();
                stream_url = currentStream.url;
                // The adopted player is live, so call handling and title polling are turned back
                // on just as start() would do.
                registerPhoneStateListener();
                startRepeatingTask();
            }
            else
                updateSongTitle(false);

        }catch (Exception e)
        {
            e.printStackTrace();
            updateSongTitle(false);
        }

        // Slider indítása
        sliderImage = null;
        // The view is blanked first. The timer's first run fires immediately and later runs follow
        // every 5 seconds.
        im_slider.setImageBitmap(null);
        startSliderTask();
    }

    // Inicializáljuk az összes dolgunkat: szerver lekérdezéséből előhalászott fontos dolgaink
    // Szerveres és verzió ellenőrzés - alertekkel
    private void init() {

        // Any missing field counts as a failed fetch. In that case a ban stored by an earlier run
        // still blocks the app offline; otherwise a dialog offers a retry, which re-runs the
        // settings task and so init(), or a skip, which leaves the streams unloaded.
        if(beallitasok==null || beallitasok.popup==null || beallitasok.android_ver<0 || beallitasok.tiltas==null)  {
            String tiltas = prefs.getString("tiltas", "");
            // Első kérdés: betiltásos-e, ha igen akkor az van, csinálhatunk bármit
            if(tiltas.length()>0)  {
                // betiltották az üzenetet populáljuk ki
                showPopUpBanned(null,tiltas);
                // Returns before the streams load, so the non-cancelable ban dialog, whose only
                // button terminates the app, is the only way on.
                return;
            }
            else {
                // Nincs betiltva, de nem sikerült elérni a szervert
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RadioActivity.this);
                alertDialog.setTitle(getString(R.string.pop_tit_nincskapcsolat));
                alertDialog.setMessage("Nem sikerült kapcsolódni a központi szerverhez!");
                alertDialog.setPositiveButton(getString(R.string.pop_btn_ujra), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Szerver alapú beállítások ellenőrzése, szükség esetén szerverről történő letöltése
                        letoltendoAnyagDarab = 1;
                        try {
                            new getBeallitasokFromURLTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.create().show();
                return;
            }
        }
        else  {
            // az is lehet, hogy betiltottak minket pedig biztos csatlakoztunk a szerverhez, ekkor is ki dobjuk!
            if(beallitasok.tiltas.length()>0)  {
                // a tiltást elmentjük, és az üzenetet populáljuk ki
                prefs.edit().putString("tiltas", beallitasok.tiltas).commit();
                showPopUpBanned(null,beallitasok.tiltas);
                return;
            }

            // Nem tiltottak ki minket! -------------------------------------------------
            // Ha nem tiltottak ki minket nullázzuk a pref tiltás értékét
            prefs.edit().putString("tiltas", "").commit();

            // Verzió ellenőrzés
            int versionCode = -1;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Ha az alkalmazás verzió lekérdezés sikeres volt
            if(versionCode!=-1) {
                // Ha a verzió kisebb mint a szerver által megadott
                if(versionCode < beallitasok.android_ver) {
                    // Kiírjuk a marketes popupot, hogy frissítsük
                    MarketPopup(getString(R.string.pop_tit_ujverzio), getString(R.string.pop_msg_ujverzio));
                }
            }

            // Ha a szerver küldött üzenetet
            if(beallitasok.popup.length() > 0)
                Activities.showPopUp(getString(R.string.app_name), beallitasok.popup,this);

            // Done elmentése
            ((App)getApplication()).setTasksDoneAfterOpen(true);
            // lancok kilistázása ------------------------------------------------------
            try {
                // Streams are requested only after the ban and version checks have passed.
                new contentLoaderTaskWithStreams().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Ha egyetlen stream van, azt a lejátszás gombhoz rendeljük
    private void initStreamButtons() {
        // A tag is set only for exactly one stream. With two or more, no tag is written here, and
        // a tag set by an earlier single-stream load stays on the button.
        if(streams!=null && streams.size()>=1) {

                if(streams.size()==1)
                {
                    Streams stream = streams.get(0);
                    btn_stream_1.setTag(stream);
                }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // True only after a successful init(), so on the first open this is skipped while
        // onCreate's fetch is still running. Later resumes show a non-empty server popup and an
        // outdated-version prompt again.
        if(((App)getApplication()).getTasksDoneAfterOpen())
        {
            // Szerverhez kapcsolódós feladatok végrehajtása aszinkron
            // 1., Beállítások lekérdezése
            letoltendoAnyagDarab = 1;
            try {
                new getBeallitasokFromURLTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onDestroy() {
        // Only the timers and the call listener are released; PlayerService keeps playing, and the
        // next onCreate adopts its player.
        super.onDestroy();
        Log.d("egerszegradio","Activity destroyed");
        stopRepeatingTask();
        stopSliderTask();
        unRegisterPhoneStateListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Can return null before any title has been fetched.
     */
    public static String getSongTitle() {
        return songtitle;
    }

    /**
     * true starts a title fetch if a stream URL is set and no request is pending; false shows the
     * station name. mStatusChecker calls it with true every 5 seconds.
     */
    private void updateSongTitle(boolean mode)
    {
        Log.i("egerszegradio","updateSongTitle()");
        if(mode)
        {
            if(stream_url!=null && stream_url.length()>0 && !isUpdatingSongTitle) {
                // indítjuk a taskot melyben kérdezzük a songtitle-t az adott streamhez
                isUpdatingSongTitle = true;
                try {
                    new contentLoaderTaskWithSongTitle().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
          tv_songtitle.setText("Egerszeg Rádió");
    }

    private void showSlider(String imageURL) {
        // A poll that returns the URL already recorded changes nothing. The field starts as an
        // empty string in onCreate.
        if(!lastSliderImageURL.equals(imageURL)) {
            // Anything that does not start with http, including the empty string a failed poll
            // yields, hides the slider by fading out to a null image. This path does not wait for
            // a swap that is already running.
            if(imageURL.equals("") || !imageURL.startsWith("http")) {
                lastSliderImageURL = imageURL;

                // Kép elrejtése
                sliderImage=null;

                // fade_out indítása
                    Animation anim = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade_out);
                    anim.setAnimationListener(fadeOutAnimationListener);
                    anim.setDuration(1000);
                    im_slider.startAnimation(anim);
            }
            else
            {
                // Csak egyetlen egyel szabad most foglalkozni
                // The URL is recorded when its download starts, so later polls returning it do not
                // start it again, and one that came during another swap is tried at the next poll.
                if (!isSliderLoading) {
                    lastSliderImageURL = imageURL;
                    isSliderLoading=true;
                    // The download's onPostExecute starts the same fade-out and fade-in chain with
                    // the decoded bitmap.
                    new DownloadSliderTask(im_slider).execute(imageURL);
                }
            }
        }
    }

    /**
     * Shared by the hide path and the download path. The bitmap is swapped while the view is faded
     * out, so the change is not seen, and the fade-in is chained after it.
     */
    private Animation.AnimationListener fadeOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Képcsere
            im_slider.setImageBitmap(sliderImage);
            // Új fade_in elindítása
            Animation anim = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade);
            anim.setAnimationListener(fadeInAnimationListener);
            anim.setDuration(1000);
            im_slider.startAnimation(anim);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Clearing the flag here lets the next slider URL start a download. So at most one image swap
     * runs at a time, taking about two seconds of animation plus the download.
     */
    private Animation.AnimationListener fadeInAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // A slider betöltése véget ért
            isSliderLoading=false;
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Reposts itself in finally, so polling continues every 5000 ms even if updateSongTitle
     * throws. Only stopRepeatingTask ends the chain.
     */
    Runnable mStatusChecker = new Runnable() {

        @Override
        public void run() {
            try {
                updateSongTitle(true);
            } finally {
                mHandler.postDelayed(mStatusChecker, 5000); // 5mp
            }
        }
    };

    // Háttérben frissíti az image slider-t: 5mpenként
    Runnable sliderTimer = new Runnable() {

        @Override
        public void run() {
            try {
                new getSliderFromURLTask().execute();
            } finally {
                mSliderHandler.postDelayed(sliderTimer, 5000); // 5mp
            }
        }
    };

    /**
     * Clears the guard so a request flagged as pending before a stop cannot block the new stream's
     * first fetch. Calling run() directly fetches at once, and the next fetch follows 5 seconds
     * later.
     */
    void startRepeatingTask() {
        Log.i("egerszegradio","startRepeatingTask()");
        isUpdatingSongTitle = false;
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        Log.i("egerszegradio","stopRepeatingTask()");
        mHandler.removeCallbacks(mStatusChecker);
    }

    void startSliderTask() {
        sliderTimer.run();
    }

    void stopSliderTask() {
        mSliderHandler.removeCallbacks(sliderTimer);
    }

    /**
     * Acts only when nothing is playing and a call had interrupted a stream, because
     * lastPlayedStream is set only by the call listener.
     */
    public void onPlayClick(View v)
    {
        try
        {
            PlayerService service = PlayerService.getServiceObject();
            exoPlayer = service.getExoPlayer();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Ha a rádió le volt állítva de volt egy aktív stream, amit játszottunk
        if(exoPlayer==null && lastPlayedStream!=null) {
            // Állítsuk vissza
            currentStream = lastPlayedStream;
            stream_url = currentStream.url;
            start();
        }
    }

    public void onPlayStreamClick(View v)
    {
        // Egy stream gombjára programozott call
        stop();

        // stop() ends by setting exoPlayer to null, so this branch runs after every stop() that
        // returns.
        if(exoPlayer==null )
        {
            // The tag is set only in initStreamButtons, and only when there is exactly one stream.
            // Without it, start() tells that the stream is not available.
            Streams stream = (Streams)v.getTag();
            currentStream = stream;
            stream_url = stream != null ? stream.url : null;
            start();
        }
    }

    public void onStopClick(View v)
    {
        stop();
    }

    public void start()
    {
        Log.i("egerszegradio","start()");
        // Without a URL, only a toast is shown: no service is started, no listener is registered
        // and no polling begins.
        if(stream_url!=null && stream_url.length()>0) {
            Log.i("egerszegradio","radioplayer indítás");
            Intent serviceIntent = new Intent(this, PlayerService.class);
            // The stream goes to the service as a JSON extra under "stream" so the service can
            // rebuild it.
            serviceIntent.putExtra("stream", new Gson().toJson(currentStream));
            ContextCompat.startForegroundService(this, serviceIntent);

            // The service starts asynchronously on the main thread after this method returns, so
            // the object read here may be null or an earlier instance. A failed read is caught and
            // leaves exoPlayer unchanged.
            PlayerService service = PlayerService.getServiceObject();
            try {
                exoPlayer = service.getExoPlayer();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            registerPhoneStateListener();
            startRepeatingTask();
        }else
            Toast.makeText(this,"A stream nem elérhető...",Toast.LENGTH_SHORT).show();
    }

    public void stop()
    {
        Log.i("egerszegradio","stop()");
        // When a call causes the stop, the listener stays registered so the end of the call can
        // resume playback.
        if(!stopByPhoneCall)
            unRegisterPhoneStateListener();

        try
        {
            PlayerService service = PlayerService.getServiceObject();
            exoPlayer = service.getExoPlayer();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // The player and service are stopped only when a player was found. After that,
        // currentStream is cleared but lastPlayedStream is kept.
        if(exoPlayer!=null) {
            exoPlayer.stop();
            Log.i("egerszegradio","radioplayer stop() exoPlayer != null");
            // Ha volt akkor leállítjuk a rádiózó servicet is a használt notification-nel együtt
            try {
                stopService(new Intent(this, PlayerService.class));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        exoPlayer = null;
        currentStream = null;

        // Title polling ends and the station name replaces the last title.
        stopRepeatingTask();
        updateSongTitle(false);
    }

    public void registerPhoneStateListener(){
        Log.i("egerszegradio","registerPhoneStateListener()");
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // getSystemService can return null; registration is then skipped and calls do not pause
        // playback.
        if(mgr != null) {
            Log.i("egerszegradio","mgr.listen(LISTEN_CALL_STATE)");
            mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void unRegisterPhoneStateListener()
    {
        Log.i("egerszegradio","unRegisterPhoneStateListener");
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if(mgr != null) {
            Log.i("egerszegradio","mgr.listen(LISTEN_NONE)");
            mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Fetches the three named settings in the background. The result is kept in a field because
     * doInBackground returns null. onPostExecute runs on the main thread, publishes the result,
     * and calls init() and hides the progress bar when the counter reaches 0.
     */
    private class getBeallitasokFromURLTask extends AsyncTask<Object, Object, Object> {
        private Beallitas results = null;

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected Beallitas doInBackground(Object... urls) {

            try
            {
                // Beállítások lekérdezése a szerverről
                results = remoteServices.syncBeallitasok("popup,android_ver,tiltas");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            beallitasok = this.results;
            letoltendoAnyagDarab--;

            if(letoltendoAnyagDarab==0) {
                init();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the slider URL; a failure becomes an empty string, which showSlider treats as hide.
     */
    private class getSliderFromURLTask extends AsyncTask<Object, Object, Object> {
        private String results = null;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Object... urls) {

            try
            {
                results = remoteServices.sliderUrlFromURL();
            }
            catch (Exception e) {
                e.printStackTrace();
                results = "";
            }
            return null;
        }

        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            showSlider(results);
        }
    }

    /**
     * Opens the URL, decodes one bitmap and closes the stream in finally. An exception or
     * undecodable data yields null, which onPostExecute still fades in, blanking the slider.
     */
    private class DownloadSliderTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadSliderTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Written from the background thread, so a failed download does not block later
                // ones.
                isSliderLoading = false;
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            sliderImage=result;

            // fade_out indítása, a végén jön a képcsere
            Animation anim = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade_out);
            anim.setAnimationListener(fadeOutAnimationListener);
            anim.setDuration(1000);
            bmImage.startAnimation(anim);
        }
    }

    /**
     * Fetches the title from the current stream's songtitle source and strips line breaks. If the
     * fetch returns null, replace throws and songtitle becomes null; if it throws, songtitle keeps
     * its previous value.
     */
    private class contentLoaderTaskWithSongTitle extends AsyncTask<Object, Object, Object> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Object... urls) {

            try
            {
                // Az aktuális stream songtitle forrásának lekérdezése
                String file = currentStream.songtitle;

                songtitle = remoteServices.getSongTitle(file);
                songtitle=songtitle.replace("\n","");
                songtitle=songtitle.replace("\r","");

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            isUpdatingSongTitle = false;

            // A null or empty title shows the connection-error text instead.
            if(songtitle!=null && songtitle.length()>=1) {
                tv_songtitle.setText(songtitle);
            }
            else
                tv_songtitle.setText("Kapcsolódási hiba");
        }
    }

    private class contentLoaderTaskWithStreams extends AsyncTask<Object, Object, Object> {

        private List<Streams> results = null;

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected Object doInBackground(Object... urls) {

            try
            {
                // Streamek lekérdezése a szerverről
                results = remoteServices.syncStreams();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            // The field is replaced even when the fetch failed and results is null.
            streams = this.results;
            progressBar.setVisibility(View.GONE);

            if(streams!=null && !streams.isEmpty()) {
                initStreamButtons();
            }
        }
    }

    /**
     * OK opens the store page for the package id and then terminates the app; the other button
     * only closes the dialog.
     */
    private void MarketPopup(String title,String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.pop_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appId = "org.renralor.android.egerszegradio";
                        Uri uriGP = Uri.parse("market://details?id=" + appId );
                        Intent goToMarketGP = new Intent(Intent.ACTION_VIEW, uriGP);
                        startActivity(goToMarketGP);
                        App.terminate();
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.pop_btn_kihagy),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.create().show();
    }

    /**
     * Cannot be dismissed by back or by touching outside. The only button terminates the app.
     * Callers pass a null title.
     */
    private void showPopUpBanned(String title,String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.pop_btn_banned_pos),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.terminate();
                    }
                });
        alertDialog.create().show();
    }
}
